/*
 * Drives the music and add-music screens against one connected StandInLight and Robolectric's
 * media player, recorder and dialog shadows. open() stores songs in SongDB, registers the playable
 * ones with the player shadow, connects the light by running the main and edit screens, and opens
 * the music screen with mode 3. Tests tap views through tap(), which idles 10 ms so posted work
 * runs. They then read the list through rows(), the player shadow created last, and the light's
 * frames through sent(). The media store tests install StandInMediaStore and fill it through
 * media() before opening the add screen.
 */
package com.telvitor.zhendaen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixreno.api.DataUtil;
import com.telvitor.zhendaen.AppHost;
import com.telvitor.zhendaen.MainActivity;
import com.telvitor.zhendaen.R;
import com.telvitor.zhendaen.db.SongDB;
import com.telvitor.zhendaen.entity.Song;
import com.telvitor.zhendaen.stubs.StandInLight;
import com.telvitor.zhendaen.stubs.StandInMediaStore;
import com.telvitor.zhendaen.util.RecordManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 16 to 19: the music list, the lights following the microphone, deleting and adding songs. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    private Application app;
    private StandInLight light;
    private ActivityController<MusicActivity> music;
    /** The player the app created last. */
    private ShadowMediaPlayer player;

    @Before
    public void setUp() throws Exception {
        app = AppHost.ready();
        // Both permissions start granted, so playing (which records) and listing the store both
        // run; tests that deny one do so later.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The listener runs for each MediaPlayer the app builds, so player always holds the newest
        // one. Tests copy an earlier one into a local to check that it ended.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player = shadow);
    }

    /**
     * Saves the songs (a name starting with x has a file no player can open), connects a light as
     * the main and edit screens do, and opens the music list with mode 3.
     */
    private ListView open(String... names) {
        SongDB db = new SongDB(app);
        for (String name : names) {
            Song song = new Song();
            song.setSong(name);
            song.setPath("/music/" + name + ".mp3");
            db.insert(song);
            if (!name.startsWith("x")) {
                // MediaInfo(60000, 0) makes a 60 s song that the shadow prepares with no delay.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(song.getPath())),
                        new ShadowMediaPlayer.MediaInfo(60000, 0));
            }
        }
        db.close();
        light = new StandInLight("44:A6:E5:00:00:01", "Light set 1");
        light.advertise();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // One second lets the scan see the light's advertisements, so row 0 of the main list
        // exists before it is clicked.
        idle(1000);
        ((ListView) main.get().findViewById(R.id.main_list)).performItemClick(null, 0, 0);
        main.get().findViewById(R.id.main_tv_next).performClick();
        main.pause();
        // The edit screen is built from the intent the main screen started, so it gets the device
        // the main screen passed on.
        Robolectric.buildActivity(EditActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        idle(1000);
        // Clearing here leaves only the frames the music screen sends.
        light.received().clear();
        // Mode 3 is the frame the light gets back when playback stops or the screen closes.
        music = Robolectric.buildActivity(MusicActivity.class, new Intent(app, MusicActivity.class).putExtra("Mode", 3)).setup();
        return music.get().findViewById(R.id.list_music);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps the view, then idles. */
    private void tap(View view) {
        view.performClick();
        idle(10);
    }

    /** The rows' names as shown, the one in the playing colour in brackets. */
    private static String rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_song_name);
            // 0xFFF1713A is the playing colour. For example, "[a] b c" means a is playing.
            rows.add(name.getCurrentTextColor() == 0xFFF1713A ? "[" + name.getText() + "]" : name.getText().toString());
        }
        return String.join(" ", rows);
    }

    /** The frames the light received since the last call. */
    private String sent() {
        List<String> frames = new ArrayList<>();
        for (byte[] frame : light.received()) {
            frames.add(DataUtil.byteArrayToHex(frame));
        }
        light.received().clear();
        // Frames are in DataUtil's spaced hex form, such as "AD 01 07", joined by ", "; no frames
        // gives "".
        return String.join(", ", frames);
    }

    /** The latest AlertDialog's message, after its positive button was tapped. */
    private static String confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Tapping the positive button runs the app's action, such as opening settings, before the
        // message is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        return shadowOf(dialog).getMessage().toString();
    }

    private static int icon(ImageView view) {
        // Gives the resource id the drawable was made from, for comparison with R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** A sound in the media store, with its album's art; music says whether it is a song. */
    private void media(String title, String albumKey, String art, boolean music) {
        ContentValues song = new ContentValues();
        song.put("title", title);
        // A row with is_music 0 is left out by the add screen, as "ring" shows.
        song.put("is_music", music ? 1 : 0);
        song.put("_data", "/music/" + title + ".mp3");
        // album_key links the song to the album row, whose album_art becomes the stored song's
        // album.
        song.put("album_key", albumKey);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
        ContentValues album = new ContentValues();
        album.put("album_key", albumKey);
        album.put("album_art", art);
        app.getContentResolver().insert(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, album);
    }

    /** Job 16. */
    @Test
    public void musicListPlaysPausesResumesAndSteps() {
        ListView list = open("a", "b", "c");
        MusicActivity screen = music.get();
        ImageView play = screen.findViewById(R.id.iv_play);
        tap(play);
        ShadowMediaPlayer first = player;
        assertEquals("[a] b c", rows(list));
        // The first tap plays row 0 and switches the button to the pause icon.
        assertEquals(STARTED, first.getState());
        assertEquals(R.drawable.ic_pause, icon(play));
        tap(play);
        assertEquals(PAUSED, first.getState());
        assertEquals(R.drawable.ic_play, icon(play));
        // The third tap resumes the same player rather than building a new one, since first is
        // STARTED again.
        tap(play);
        assertEquals(STARTED, first.getState());
        tap(screen.findViewById(R.id.iv_next));
        assertEquals("a [b] c", rows(list));
        // Stepping on ends the previous player and highlights b.
        assertEquals(END, first.getState());
        tap(screen.findViewById(R.id.iv_pre));
        assertEquals("[a] b c", rows(list));
        // Clicking position 2 plays c directly.
        list.performItemClick(null, 2, 2);
        idle(10);
        assertEquals("a b [c]", rows(list));
        assertEquals(STARTED, player.getState());
    }

    /** Job 17; Robolectric's own MediaRecorder reports amplitude 0 (0 dB, brightness 80): mode 7, sent once. */
    @Test
    public void microphoneLevelDrivesLightsAndBars() {
        open("a");
        ImageView play = music.get().findViewById(R.id.iv_play);
        ViewGroup bars = music.get().findViewById(R.id.lay_contain);
        tap(play);
        for (int i = 0; i < 31; i++) {
            // Once playing, each of the 31 bars has a height above 5 and a laid-out width.
            assertTrue(bars.getChildAt(i).getLayoutParams().height > 5 && bars.getChildAt(i).getWidth() > 0);
        }
        idle(1000);
        // The recorder is polled over time, so one second of idling yields a single AD 01 07.
        assertEquals("AD 01 07", sent());
        tap(play);
        idle(1000);
        // Pausing sends the screen's mode 3 back.
        assertEquals("AD 01 03", sent());
        music.pause().stop().destroy();
        idle(100);
        // Destroying the screen sends mode 3 again, even though playback was already paused.
        assertEquals("AD 01 03", sent());
    }

    /**
     * RecordManager's rule: the level's distance from 40 dB picks the mode, sent when it moves more
     * than 5; a manager made with a view sends too.
     */
    @Test
    @Config(shadows = Mic.class)
    public void levelPicksTheModeFrame() {
        open("a");
        Mic.level = 100;
        tap(music.get().findViewById(R.id.iv_play));
        // This first slot is empty because no frame arrives within the 10 ms that tap() idles.
        StringBuilder frames = new StringBuilder(sent());
        // Each level is held for 300 ms. The slots give 04, 06 and 01; nothing for 1200, whose
        // level moved too little from 1000's; then 03, 02, 05 and 07.
        for (int level : new int[]{50, 20, 1000, 1200, 600, 3200, 6000, 10000}) {
            Mic.level = level;
            idle(300);
            frames.append('|').append(sent());
        }
        assertEquals("|AD 01 04|AD 01 06|AD 01 01||AD 01 03|AD 01 02|AD 01 05|AD 01 07", frames.toString());
        // Built with a null second argument and the music screen as its view, this manager sends
        // on startRecord at once, with Mic.level still 10000.
        RecordManager withView = new RecordManager(new File(app.getCacheDir(), "voice"), null, music.get());
        withView.startRecord();
        assertEquals("AD 01 07", sent());
        withView.stopRecord();
    }

    /** A microphone whose level a test sets. */
    @Implements(MediaRecorder.class)
    public static class Mic extends ShadowMediaRecorder {
        static int level;

        @Implementation
        protected int getMaxAmplitude() {
            return level;
        }
    }

    /** Job 18. */
    @Test
    public void deletesMarkedSongsAndDropsUnplayableOnes() {
        ListView list = open("a", "x", "c", "d");
        MusicActivity screen = music.get();
        tap(screen.findViewById(R.id.iv_play));
        // Row 2 is c; ticking its select box marks it for deletion.
        tap(list.getChildAt(2).findViewById(R.id.iv_select));
        tap(screen.findViewById(R.id.music_iv_delete));
        // Deleting c leaves a playing and highlighted, while x is still listed until someone tries
        // it.
        assertEquals("[a] x d", rows(list));
        assertEquals(STARTED, player.getState());
        // Clicking x shows the wrong-format toast, removes x from the list and moves on to d,
        // which plays.
        list.performItemClick(null, 1, 1);
        idle(10);
        assertEquals(app.getString(R.string.wrong_format_song), ShadowToast.getTextOfLatestToast());
        assertEquals("a [d]", rows(list));
        assertEquals(STARTED, player.getState());
        // With the microphone denied, picking a song opens a dialog whose positive button leads to
        // the app details settings.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        list.performItemClick(null, 0, 0);
        assertEquals(app.getString(R.string.msg_request_record_permission), confirm());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void playOrderWrapsRepeatsAndStaysInRange() {
        ListView list = open("a", "b", "c");
        MusicActivity screen = music.get();
        View pre = screen.findViewById(R.id.iv_pre), next = screen.findViewById(R.id.iv_next), mode = screen.findViewById(R.id.lay_play_mode);
        tap(screen.findViewById(R.id.iv_play));
        // Previous on the first song wraps to the last, and next on c wraps back to a.
        tap(pre);
        assertEquals("a b [c]", rows(list));
        tap(next);
        assertEquals("[a] b c", rows(list));
        // The mode button cycles from all, to single, to random and back to all, as the iv_mode
        // icon shows.
        tap(mode);
        assertEquals(R.drawable.ic_single_circle, icon(screen.findViewById(R.id.iv_mode)));
        ShadowMediaPlayer first = player;
        tap(next);
        tap(pre);
        assertEquals("[a] b c", rows(list));
        // In single mode, next and previous both replay a, each time with a new, started player.
        assertTrue(first != player && player.getState() == STARTED);
        tap(mode);
        assertEquals(R.drawable.ic_random_circle, icon(screen.findViewById(R.id.iv_mode)));
        for (int i = 0; i < 20; i++) {
            tap(i % 2 == 0 ? next : pre);
            // Random mode must always highlight exactly one of a, b and c, so the index stays in
            // range over 20 steps.
            assertTrue(rows(list).matches("[^\\[]*\\[[abc]\\][^\\[]*"));
        }
        tap(mode);
        assertEquals(R.drawable.ic_all_circle, icon(screen.findViewById(R.id.iv_mode)));
    }

    /**
     * Deleting the playing or the paused song stops it, and Play then starts a listed song; the
     * last song left being unplayable empties the list.
     */
    @Test
    public void deletingThePlayingSongStopsIt() {
        ListView list = open("a", "b", "x", "d");
        ImageView play = music.get().findViewById(R.id.iv_play);
        View delete = music.get().findViewById(R.id.music_iv_delete);
        list.performItemClick(null, 3, 3);
        idle(10);
        // Ticks the playing d and the unplayed a.
        tap(list.getChildAt(3).findViewById(R.id.iv_select));
        tap(list.getChildAt(0).findViewById(R.id.iv_select));
        tap(delete);
        assertEquals(END, player.getState());
        // The light got the recording frame while d played, then mode 3 once deletion stopped it;
        // no row stays highlighted.
        assertEquals("AD 01 07, AD 01 03", sent());
        assertEquals("b x", rows(list));
        // With no current song, Play starts the first listed one, b.
        tap(play);
        assertEquals("[b] x", rows(list));
        assertEquals(STARTED, player.getState());
        // This tap pauses b, and deleting the paused song also ends its player.
        tap(play);
        tap(list.getChildAt(0).findViewById(R.id.iv_select));
        tap(delete);
        assertEquals(END, player.getState());
        assertEquals("x", rows(list));
        // Only x is left: Play tries it, shows the toast and drops it, leaving the list empty and
        // the button on the play icon.
        tap(play);
        assertEquals(app.getString(R.string.wrong_format_song), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getCount());
        assertEquals(R.drawable.ic_play, icon(play));
    }

    /** Job 19: from the music list's add button to the song in the list. */
    @Test
    public void addsTheTickedSongsFromTheMediaStore() {
        // Registers StandInMediaStore under the "media" authority that the MediaStore URIs in
        // media() use.
        Robolectric.setupContentProvider(StandInMediaStore.class, "media");
        media("b", "k1", "/art/1.png", true);
        media("ring", "k3", "/art/3.png", false);
        media("c", "k2", "/art/2.png", true);
        // With no names, open() still connects the light and shows an empty list.
        ListView list = open();
        tap(music.get().findViewById(R.id.music_iv_add));
        // The add screen is built from the intent the music screen started.
        Activity add = Robolectric.buildActivity(AddMusicActivity.class, shadowOf(music.get()).getNextStartedActivity()).setup().get();
        ListView songs = add.findViewById(R.id.list_add_music);
        idle(10);
        // "ring" is not listed; b and c keep their insertion order.
        assertEquals("b c", rows(songs));
        tap(songs.getChildAt(1));
        tap(add.findViewById(R.id.add_music_iv_ok));
        assertTrue(add.isFinishing());
        // Pausing and resuming makes the music screen reload its list from SongDB, which now holds
        // c.
        music.pause().resume();
        idle(10);
        assertEquals("c", rows(list));
        // c's album column gets the art of its album k2.
        assertEquals("/art/2.png", new SongDB(app).queryAll().get(0).getAlbum());
    }

    @Test
    public void addScreenOkNeedsATickAndListingNeedsPermission() {
        Robolectric.setupContentProvider(StandInMediaStore.class, "media");
        media("b", "k1", null, true);
        media("c", "k2", null, true);
        Activity add = Robolectric.buildActivity(AddMusicActivity.class).setup().get();
        ListView songs = add.findViewById(R.id.list_add_music);
        View ok = add.findViewById(R.id.add_music_iv_ok);
        idle(10);
        // OK with nothing ticked, and again after ticking and unticking row 0, leaves the screen
        // open.
        tap(ok);
        tap(songs.getChildAt(0));
        tap(songs.getChildAt(0));
        tap(ok);
        assertFalse(add.isFinishing());
        // Select-all ticks both rows, so OK stores two songs and finishes.
        tap(add.findViewById(R.id.add_music_selection_all));
        tap(ok);
        assertTrue(add.isFinishing());
        assertEquals(2, new SongDB(app).queryAll().size());
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        add = Robolectric.buildActivity(AddMusicActivity.class).setup().get();
        // Without storage permission the add screen opens its dialog at once, and confirming leads
        // to the app details settings.
        assertEquals(app.getString(R.string.music_no_storage_permission), confirm());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(add).getNextStartedActivity().getAction());
    }
}
