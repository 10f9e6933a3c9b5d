/*
 * Checks the screen that sends mode, brightness and clock frames to every connected light. Setup
 * connects two StandInLight devices by running the main and edit screens in turn, then opens the
 * function screen. Each test taps buttons through sent(), which advances the main looper and
 * returns the hex frames each light's writable characteristic received, clearing them so every
 * call sees only new frames. The edit list's clock icons and the ClockDB rows show what the screen
 * stored.
 */
package com.telvitor.zhendaen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.telvitor.zhendaen.AppHost;
import com.telvitor.zhendaen.MainActivity;
import com.telvitor.zhendaen.R;
import com.telvitor.zhendaen.db.ClockDB;
import com.telvitor.zhendaen.stubs.StandInLight;
import com.telvitor.zhendaen.util.BluetoothUtil;
import com.telvitor.zhendaen.util.MessageUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The function screen with two stand-in lights connected through the main and edit screens.
 */
@RunWith(RobolectricTestRunner.class)
public class FunctionActivityTest {

    /**
     * Array order fixes the order of the per-light groups that sent() returns.
     */
    private StandInLight[] lights;
    private EditActivity edit;
    private FunctionActivity fn;

    @Before
    public void connect() throws Exception {
        AppHost.ready();
        lights = new StandInLight[]{new StandInLight("44:A6:E5:00:00:01", "Light set 1"),
                new StandInLight("44:A6:E5:00:00:02", "Light set 2")};
        for (StandInLight light : lights) {
            light.advertise();
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        // One second of looper time lets the scan started by the main screen pick up both
        // advertisements before the devices are ticked.
        idle();
        for (StandInLight light : lights) {
            BluetoothUtil.getInstance().addCheckedDevice(light.getDevice());
        }
        edit = Robolectric.buildActivity(EditActivity.class).setup().get();
        idle();
        // sent() with no ids touches no view, so it can run while fn is still null. It only idles
        // and empties the frames the edit screen's connections wrote, so each test starts with
        // empty lists.
        sent();
        fn = Robolectric.buildActivity(FunctionActivity.class).setup().get();
    }

    /** Clicks the views ids, 1 s before and after, and returns the frames each light got since. */
    private String sent(int... id) {
        // Idling before the taps lets queued connection and answer work finish first.
        idle();
        for (int i : id) {
            fn.findViewById(i).performClick();
        }
        idle();
        // Each light's frames come out in hex, each followed by a space, then a bar. For example,
        // one frame ad0101 to both lights reads "ad0101 |ad0101 |", and no frames at all reads
        // "||".
        StringBuilder s = new StringBuilder();
        for (StandInLight light : lights) {
            for (byte[] frame : light.received()) {
                s.append(MessageUtil.Bytes2HexString(frame)).append(' ');
            }
            // Clearing makes the next call report only frames that arrive after this one.
            light.received().clear();
            s.append('|');
        }
        return s.toString();
    }

    private void idle() {
        // Runs every task due within one simulated second, including the lights' posted answers
        // and advertisements.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The clock icon each row of the edit list shows. */
    private String icons() {
        ListView list = edit.findViewById(R.id.edit_list);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            int res = shadowOf(((ImageView) list.getChildAt(i)
                    .findViewById(R.id.item_iv_clock_status)).getDrawable()).getCreatedFromResId();
            // A row with neither drawable shows as "? ", so a wrong icon appears in the failed
            // assertion.
            s.append(res == R.drawable.ic_clock_on ? "on " : res == R.drawable.ic_clock_off ? "off " : "? ");
        }
        return s.toString();
    }

    private TextView text(int id) {
        return fn.findViewById(id);
    }

    @Test
    public void modesOneToSevenGoToEveryLight() {
        for (int m = 1; m <= 7; m++) {
            // Looking ids up by name lets one loop cover all seven buttons. For example, m = 3
            // resolves function_btn_mode_3 and expects ad0103 on each light.
            int id = fn.getResources().getIdentifier("function_btn_mode_" + m, "id", fn.getPackageName());
            assertEquals("ad010" + m + " |ad010" + m + " |", sent(id));
            // 0xFFFEA400 is the text colour of the picked button.
            assertEquals(0xFFFEA400, text(id).getCurrentTextColor());
        }
        // Mode 7 was picked last, so mode 1 is white again: only the latest pick keeps the colour.
        assertEquals(Color.WHITE, text(R.id.function_btn_mode_1).getCurrentTextColor());
    }

    @Test
    public void brightnessPicksModeEightAtItsLevel() {
        // Each brightness button sends mode 8 with its level's index: 25, 50, 75 and 100 give 00,
        // 01, 02 and 03.
        assertEquals("ad010800 |ad010800 |ad010801 |ad010801 |ad010802 |ad010802 |ad010803 |ad010803 |",
                sent(R.id.function_btn_brightness_25) + sent(R.id.function_btn_brightness_50)
                        + sent(R.id.function_btn_brightness_75) + sent(R.id.function_btn_brightness_100));
        // Mode 8 keeps the brightness picked last; another mode drops the brightness mark.
        assertEquals("ad010801 ad0102 ad010801 |ad010801 ad0102 ad010801 |",
                sent(R.id.function_btn_brightness_50, R.id.function_btn_mode_2, R.id.function_btn_mode_8));
        // After mode 8 the brightness 50 button is marked again.
        assertEquals(0xFFFEA400, text(R.id.function_btn_brightness_50).getCurrentTextColor());
        assertEquals("ad0102 |ad0102 |", sent(R.id.function_btn_mode_2));
        assertEquals(Color.WHITE, text(R.id.function_btn_brightness_50).getCurrentTextColor());
    }

    @Test
    public void clocksAreStoredSentAndShown() {
        assertEquals("off off ", icons());
        // Turning the first window on sends both windows' frames. The ad04 frame carries flag 01
        // and the default 10:10 to 10:10 (0a is 10); the ad05 frame keeps flag 00.
        assertEquals("ad04010a0a0a0a ad05000a0a0a0a |ad04010a0a0a0a ad05000a0a0a0a |",
                sent(R.id.function_tbtn_first));
        assertEquals("on on ", icons());
        text(R.id.function_tv_first_start).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TimePicker picker = dialog.findViewById(R.id.function_dialog_time_picker);
        picker.setHour(7);
        picker.setMinute(30);
        dialog.findViewById(R.id.function_dialog_btn_sure).performClick();
        assertEquals("07:30", text(R.id.function_tv_first_start).getText().toString());
        // Picking 07:30 turns the two bytes after the flag into 07 and 1e (30), so they hold the
        // start hour and minute. The dialog's button already sent, so sent() needs no ids.
        assertEquals("ad0401071e0a0a ad05000a0a0a0a |ad0401071e0a0a ad05000a0a0a0a |", sent());
        // Opened again, the screen shows the stored clock.
        fn = Robolectric.buildActivity(FunctionActivity.class).setup().get();
        assertEquals("07:30", text(R.id.function_tv_first_start).getText().toString());
    }

    @Test
    public void cancelDropsThePick() {
        text(R.id.function_tv_second_end).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TimePicker picker = dialog.findViewById(R.id.function_dialog_time_picker);
        // The picker opens on the default end hour, 10.
        assertEquals(10, picker.getHour());
        picker.setHour(8);
        dialog.findViewById(R.id.function_dialog_btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("10:10", text(R.id.function_tv_second_end).getText().toString());
        // Cancelling sends nothing to either light and stores no row for the first light's
        // address.
        assertEquals("||", sent());
        ClockDB db = new ClockDB(fn);
        assertNull(db.selectClockByMac("44:A6:E5:00:00:01"));
        db.close();
    }

    @Test
    public void clockIconIsOnWhileEitherWindowIs() {
        // Turning on only the second window is enough to show the on icon.
        sent(R.id.function_tbtn_second);
        assertEquals("on on ", icons());
        // First on and second off still shows on; turning the first off again then leaves both
        // windows off.
        sent(R.id.function_tbtn_first, R.id.function_tbtn_second);
        assertEquals("on on ", icons());
        sent(R.id.function_tbtn_first);
        assertEquals("off off ", icons());
    }

    @Test
    public void musicGetsThePickedMode() {
        fn.findViewById(R.id.function_btn_music).performClick();
        Intent intent = shadowOf(fn).getNextStartedActivity();
        assertEquals(MusicActivity.class.getName(), intent.getComponent().getClassName());
        // Before any mode is picked, the intent carries neither extra.
        assertFalse(intent.hasExtra("Mode") || intent.hasExtra("Brightness"));
        // The first started intent was already taken by getNextStartedActivity, so this one comes
        // from the brightness 75 tap followed by the music tap. It carries mode 8 and level 75.
        sent(R.id.function_btn_brightness_75, R.id.function_btn_music);
        intent = shadowOf(fn).getNextStartedActivity();
        assertEquals(8, intent.getIntExtra("Mode", 0));
        assertEquals(75, intent.getIntExtra("Brightness", 0));
    }
}
