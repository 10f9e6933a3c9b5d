/*
 * Plays the songs stored in SongDB through a MediaPlayer while a RecordManager records into a
 * "voice" file. It also draws 31 bars from sound levels that arrive as local "POST_DB" broadcasts:
 * the levels are kept in a 32-slot history, passed through FFT.getFFT, and the real parts size the
 * bars on the UI thread. Playback state lives in isPlay, firstPlay, mode and the adapter's play
 * index, and play, pause, goOn, stop, pre and next each update that state together with the
 * recorder. When playback pauses or stops, or the screen is destroyed, sendModeData writes a
 * command chosen from the Mode and Brightness extras to every connected Bluetooth device.
 */
package com.telvitor.zhendaen.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.PermissionChecker;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.ixreno.ble.scan.LeScanner;
import com.telvitor.zhendaen.R;
import com.telvitor.zhendaen.adapter.MusicListAdapter;
import com.telvitor.zhendaen.db.SongDB;
import com.telvitor.zhendaen.entity.Song;
import com.telvitor.zhendaen.util.BluetoothUtil;
import com.telvitor.zhendaen.util.Complex;
import com.telvitor.zhendaen.util.DimensUtil;
import com.telvitor.zhendaen.util.FFT;
import com.telvitor.zhendaen.util.MessageUtil;
import com.telvitor.zhendaen.util.RecordManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MusicActivity extends BaseActivity implements View.OnClickListener ,AdapterView.OnItemClickListener{
    private static final String TAG = "MusicActivity";

    /**
     * Null until play creates a player, and set back to null by stop after release; firstPlay
     * tells callers whether a paused player exists that can be resumed.
     */
    private MediaPlayer mPlayer=null;

    /**
     * Play mode cycled by the mode button: 0 advances through the list and wraps, 1 repeats the
     * current index, and 2 picks a random index.
     */
    private int mode=0;
    private boolean isPlay = false;
    /**
     * True while no player session exists. play clears it and stop sets it again, so while it is
     * true the play button creates a player instead of resuming, and the previous and next buttons
     * do nothing.
     */
    private boolean firstPlay=true;

    //播放相关
    private ImageView mIvPlay,ivPre,ivNext,mIvMode;

    private ListView mListMusic;

    private ArrayList<Song> songList;

    private MusicListAdapter mAdapter;
    private Timer mEnableTimer;
    private BluetoothUtil mBluetoothUtil;
    /**
     * Mode and brightness from the starting intent (defaults 9 and 100), used only to pick the
     * command in sendModeData.
     */
    private int mMode;
    private int mBrightness;

    public static final String SAVED_DIRS = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ZhenDa_02/";


    //录音数据相关
    private File mDir;
    private RecordManager mRecordManager;
    private ArrayList<View> mViews;

    /**
     * Sliding history of the last 32 received levels, with the newest at index 0.
     */
    private int[] dbs=new int[32];
    private boolean firstReceive=true;

    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("POST_DB".equals(action)){
                int db = intent.getIntExtra("DB", 0);

                // The first level only fills slot 0; the rest of the array is still zero.
                if(firstReceive){
                    firstReceive = false;
                    dbs[0] = db;

                }else{
                    // Shifts from the top down so that no value is overwritten before it is
                    // copied. dbs[31] is dropped and the new level goes into slot 0; for example
                    // [5, 3, ...] followed by 7 becomes [7, 5, 3, ...].
                    for (int i = dbs.length-2; i >=0; i--) {
                        if(i == 0){
                            dbs[i+1] = dbs[i];
                            dbs[i] = db;
                        }else{
                            dbs[i+1] = dbs[i];
                        }
                    }
                }

                Complex[] comps = new Complex[32];
                for (int i = 0; i < comps.length; i++) {
                    comps[i] = new Complex(dbs[i],0);
                }
                // The whole 32-value history is transformed on every broadcast, and only the real
                // part of each result is kept, truncated to int.
                Complex[] fft = FFT.getFFT(comps);
                final int[] newDbs = new int[32];
                for (int i = 0; i < newDbs.length; i++) {
                    newDbs[i] = (int)fft[i].real;
                }

                // Bar layout is updated through runOnUiThread, with the heights captured in the
                // final newDbs array.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Result 0 is skipped, so results 1 to 31 map onto the 31 bar views. The
                        // height is value/100 of 48 dp plus 5 px: if dp2Px returns 144, a value of
                        // 50 gives 72 + 5 = 77 px.
                        for (int i = 1; i < 32; i++) {
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                    (int)( (double)newDbs[i] / 100 * DimensUtil.dp2Px(MusicActivity.this,48)) + 5,1);
                            params.setMargins(5, 0, 5, 0);
                            mViews.get(i-1).setLayoutParams(params);
                        }
                    }
                });

            }
        }
    };

    private IntentFilter makeFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("POST_DB");
        return filter;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_music);

        Intent intent = getIntent();
        mMode = intent.getIntExtra("Mode",9);
        mBrightness = intent.getIntExtra("Brightness", 100);

        mBluetoothUtil = BluetoothUtil.getInstance();
        // Registered here and unregistered in onDestroy, so the bars keep updating for the whole
        // life of the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, makeFilter());

        initView();
    }

    private void initView(){
        SongDB db=new SongDB(this);
        // Songs are loaded here so the adapter can be built; onResume queries again each time the
        // screen returns, for example after AddMusicActivity.
        songList=db.queryAll();
        db.close();

        ImageView ivAdd = findViewById(R.id.music_iv_add);
        ivAdd.setOnClickListener(this);
        ivAdd.setColorFilter(Color.WHITE);

        ImageView ivDelete = findViewById(R.id.music_iv_delete);
        ivDelete.setOnClickListener(this);
        ivDelete.setColorFilter(Color.WHITE);

        findViewById(R.id.lay_play_mode).setOnClickListener(this);

        ivPre=findViewById(R.id.iv_pre);
        ivPre.setColorFilter(Color.WHITE);
        ivPre.setOnClickListener(this);
        ivNext=findViewById(R.id.iv_next);
        ivNext.setColorFilter(Color.WHITE);
        ivNext.setOnClickListener(this);

        findViewById(R.id.function_tv_back).setOnClickListener(this);

        mListMusic=findViewById(R.id.list_music);
        mIvMode=findViewById(R.id.iv_mode);
        mIvMode.setColorFilter(Color.WHITE);
        mIvPlay=findViewById(R.id.iv_play);
        mIvPlay.setColorFilter(Color.WHITE);
        mIvPlay.setOnClickListener(this);

        mAdapter=new MusicListAdapter(this,songList);
        mListMusic.setAdapter(mAdapter);
        mListMusic.setOnItemClickListener(this);

        LinearLayout linearLayout = findViewById(R.id.lay_contain);
        mViews = new ArrayList<>();
        // Builds 31 equal-weight bars with zero height; the receiver later resizes them by index.
        for (int i = 0; i < 31; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    0,1);
            params.setMargins(5, 0, 5, 0);
            View view = new View(this);
            view.setBackgroundColor(Color.parseColor("#FEA400"));
            view.setLayoutParams(params);
            linearLayout.addView(view);

            mViews.add(view);
        }

        // Creates the save directory if needed before RecordManager is given a file named "voice"
        // inside it.
        if(mDir == null){
            mDir = new File(SAVED_DIRS);
        }
        if(!mDir.exists()){
            mDir.mkdirs();
        }
        mRecordManager = new RecordManager(new File(mDir,"voice"),this);
    }

    private void setAllEnabled(boolean enabled){
        ivPre.setEnabled(enabled);
        ivNext.setEnabled(enabled);
        mIvPlay.setEnabled(enabled);
    }

    /**
     * Disables previous, next and play for 400 ms after a press, then re-enables them on the UI
     * thread.
     */
    private void startEnableTimer(){
        if(mEnableTimer == null){
            mEnableTimer = new Timer();
        }
        setAllEnabled(false);
        mEnableTimer.schedule(new TimerTask() {
            @Override public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setAllEnabled(true);
                    }
                });

            }
        },400);
    }

    /**
     * A cancelled Timer cannot schedule again, so the field is cleared and startEnableTimer
     * creates a fresh one.
     */
    private void cancelEnableTimer(){
        if(mEnableTimer != null){
            mEnableTimer.cancel();
            mEnableTimer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SongDB db=new SongDB(this);
        songList=db.queryAll();
        db.close();

        mAdapter.changeList(songList);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Sends the command for the starting mode when the screen is destroyed, then stops
        // recording and releases any player.
        sendModeData(mMode);

        if(mRecordManager != null){
            mRecordManager.stopRecord();
            mRecordManager = null;
        }
        if(mPlayer!=null){
            mPlayer.stop();
            mPlayer.release();
        }
        cancelEnableTimer();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.lay_play_mode:
                switch (mode){
                    case 0:
                        mode=1;
                        mIvMode.setImageResource(R.drawable.ic_single_circle);
                        break;
                    case 1:
                        mode=2;
                        mIvMode.setImageResource(R.drawable.ic_random_circle);
                        break;
                    case 2:
                        mode=0;
                        mIvMode.setImageResource(R.drawable.ic_all_circle);
                        break;
                }
                break;

            case R.id.iv_play:
                // Each press restarts the 400 ms lockout.
                cancelEnableTimer();
                startEnableTimer();
                if(!isPlay){
                    // Playing and resuming both start recording, so they need RECORD_AUDIO;
                    // without it a dialog is shown and nothing plays.
                    if(isHoldRecordAudioPermission()){
                        if(mAdapter.getCount() > 0){
                            // With nothing selected, or a saved index past a deleted song,
                            // playback starts at the first song.
                            if(mAdapter.getPlayIndex() == -1 || mAdapter.getPlayIndex() >= mAdapter.getCount()){
                                mAdapter.setPlayIndex(0);
                            }

                            // A true firstPlay means no player exists, so one is created for the
                            // play index; otherwise the paused player resumes.
                            if(firstPlay){
                                play(mAdapter.getPlayIndex());
                            }else{
                                goOn();
                            }
                        }
                    }else{//未获取录音权限
                        //REQUEST资源权限
                        showRequestDialog();
                    }

                }else{
                    pause();
                }

                break;
            case R.id.iv_pre:
                cancelEnableTimer();
                startEnableTimer();
                // pre and next release the current player and play another, so they only run once
                // a player session exists.
                if(!firstPlay){
                    pre();
                }
                break;
            case R.id.iv_next:
                cancelEnableTimer();
                startEnableTimer();
                if(!firstPlay){
                    next();
                }
                break;
            case R.id.function_tv_back:
                finish();
                break;

            case R.id.music_iv_add:
                startActivity(new Intent(this,AddMusicActivity.class));
                break;

            case R.id.music_iv_delete:
                ArrayList<Song> list = mAdapter.getList();
                SongDB db=new SongDB(this);
                // Each song marked by isAdd is deleted from the database by its getSong value; the
                // adapter list is replaced only after the loop, from a fresh query.
                for (Song song : list) {
                    if(song.isAdd()){
                        // An out-of-range play index is clamped to 0 before it is used to look up
                        // the current song.
                        int playIndex = mAdapter.getPlayIndex() < 0 || mAdapter.getPlayIndex() >= list.size()? 0: mAdapter.getPlayIndex();
                        // Stops the playing or paused song first if it is among those deleted.
                        if(list.get(playIndex).getSong().equals(song.getSong()) && !firstPlay){
                            stop();
                        }
                        db.delete(song.getSong());
                    }
                }

                songList=db.queryAll();
                mAdapter.changeList(songList);
                db.close();
                break;
        }
    }

    private void showRequestDialog(){
        new AlertDialog.Builder(this).setCancelable(false)
                .setMessage(R.string.msg_request_record_permission)
                .setPositiveButton(R.string.to_grant_permission, (dialog,which)->{
                    LeScanner.startAppDetailsActivity(this);
                })
                .setNegativeButton(R.string.main_exit_dialog_text_cancel,(dialog,which)->{
                    // Cancelling only resets the play icon.
                    mIvPlay.setImageResource(R.drawable.ic_play);
                }).show();
    }

    private boolean isHoldRecordAudioPermission(){
        int res = PermissionChecker.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        return res == PermissionChecker.PERMISSION_GRANTED;
    }

    /**
     * Creates a new player for songList[index], marks the session as playing and starts recording
     * alongside it. Each finished song calls next, so playback continues according to mode.
     */
    private void play(int index){
        firstPlay=false;
        isPlay = true;
        mIvPlay.setImageResource(R.drawable.ic_pause);
        // MediaPlayer.create returns null when the file cannot be prepared, which selects the
        // branch below.
        mPlayer= MediaPlayer.create(this, Uri.parse(songList.get(index).getPath()));
        mAdapter.setPlayIndex(index);

        if(mPlayer != null){
            Log.e(TAG,"player is not null");
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    next();
                }
            });
            mPlayer.start();

            mRecordManager.startRecord();

        }else if(mPlayer == null){//当有因格式错误而导致无法播放的歌曲时
            Log.e(TAG,"player is null");
            Toast.makeText(this,R.string.wrong_format_song,Toast.LENGTH_SHORT).show();

            // The unplayable song is removed from the database and the list is reloaded, so every
            // later index shifts down by one.
            SongDB songDB = new SongDB(this);
            songDB.delete(songList.get(index).getSong());
            songList = songDB.queryAll();
            mAdapter.changeList(songList);
            songDB.close();
            // With no song left there is nothing to play next.
            if(songList.isEmpty()){
                stop();
                return;
            }

            // Steps back one index, wrapping 0 to the last song, so that advancing by one lands on
            // the song that followed the deleted one. Deleting index 2 of five leaves four songs,
            // newIndex is 1 and next moves to 2; deleting index 0 gives newIndex 3, which next
            // wraps to 0.
            int tmp = index <= 0 ? songList.size() : index;
            int newIndex = tmp - 1;
            mAdapter.setPlayIndex(newIndex);
            // In mode 1, next would replay newIndex, so newIndex + 1 is played directly, wrapping
            // to 0 after the last song.
            if(mode == 1){
                if(newIndex < songList.size() - 1){
                    Log.e(TAG,"index = " + newIndex);
                    play(newIndex + 1);
                }else{
                    Log.e(TAG,"index = " + newIndex);
                    play(0);
                }
            }else{
                Log.e(TAG,"index = " + newIndex);
                next();
            }

        }
    }

    /**
     * Pauses without releasing the player so goOn can resume it; recording stops and the mode
     * command is sent.
     */
    private void pause(){
        isPlay=false;
        mIvPlay.setImageResource(R.drawable.ic_play);
        mPlayer.pause();

        if(mRecordManager != null){
            mRecordManager.stopRecord();
        }
        
        sendModeData(mMode);
    }

    private void goOn(){
        mPlayer.start();
        isPlay=true;
        mIvPlay.setImageResource(R.drawable.ic_pause);

        mRecordManager.startRecord();
    }

    /**
     * Releases the player and sets firstPlay, so the next play press creates a new player; it also
     * runs when mPlayer is already null.
     */
    private void stop(){
        isPlay=false;
        firstPlay=true;
        if(mPlayer!=null){
            mPlayer.stop();
            mPlayer.release();
        }
        mPlayer=null;
        mIvPlay.setImageResource(R.drawable.ic_play);

        if(mRecordManager != null){
            mRecordManager.stopRecord();
        }

        sendModeData(mMode);
    }

    /**
     * Releases the current player, then plays the previous index (wrapping -1 to the last song) in
     * mode 0, the same index in mode 1, or a random index in mode 2.
     */
    private void pre(){
        switch (mode){
            case 0:
                stop();
                int index = mAdapter.getPlayIndex();
                index--;
                if(index==-1){
                    mAdapter.setPlayIndex(mAdapter.getCount()-1);
                    play(mAdapter.getCount()-1);
                }else {
                    mAdapter.setPlayIndex(index);
                    play(index);
                }
                break;

            case 1:
                stop();
                play(mAdapter.getPlayIndex());
                break;

            case 2:
                stop();
                int indexRan = new Random().nextInt(mAdapter.getCount());
                mAdapter.setPlayIndex(indexRan);
                play(indexRan);
                break;
        }
    }

    /**
     * Works like pre but moves forward, wrapping past the last index to 0; for example, index 3 of
     * four songs goes to 0.
     */
    private void next(){
        switch (mode){
            case 0:
                stop();
                int index = mAdapter.getPlayIndex();
                index++;
                if(index>=mAdapter.getCount()){
                    mAdapter.setPlayIndex(0);
                    play(0);
                }else {
                    mAdapter.setPlayIndex(index);
                    play(index);
                }
                break;

            case 1:
                stop();
                play(mAdapter.getPlayIndex());
                break;

            case 2:
                stop();
                int indexRan = new Random().nextInt(mAdapter.getCount());
                mAdapter.setPlayIndex(indexRan);
                play(indexRan);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap stops any current session first so its player is released before a new one is
        // created for the tapped position.
        if(isHoldRecordAudioPermission()){
            if(firstPlay){
                mAdapter.setPlayIndex(position);
                play(position);
            }else {
                stop();
                mAdapter.setPlayIndex(position);
                play(position);
            }
        }else{//未获取录音权限
            //REQUEST资源权限
            showRequestDialog();
        }

    }

    /**
     * Picks the command for a mode: 1 to 7 each map to one constant, 8 chooses by brightness 25,
     * 50, 75 or 100, and 9 picks SEND_COMMON_LIGHT_OFF. Any other mode, or mode 8 with another
     * brightness, keeps the default SEND_NINE_TYPE_ONE.
     */
    private void sendModeData(int mode){
        byte[] sendData = MessageUtil.SEND_NINE_TYPE_ONE;
        switch (mode) {
            case 1:
                sendData = MessageUtil.SEND_NINE_TYPE_ONE;
                break;
            case 2:
                sendData = MessageUtil.SEND_NINE_TYPE_TWO;
                break;
            case 3:
                sendData = MessageUtil.SEND_NINE_TYPE_THREE;
                break;
            case 4:
                sendData = MessageUtil.SEND_NINE_TYPE_FOUR;
                break;
            case 5:
                sendData = MessageUtil.SEND_NINE_TYPE_FIVE;
                break;
            case 6:
                sendData = MessageUtil.SEND_NINE_TYPE_SIX;
                break;
            case 7:
                sendData = MessageUtil.SEND_NINE_TYPE_SEVEN;
                break;
            case 8:
                switch (mBrightness) {
                    case 25:
                        sendData = MessageUtil.SEND_NINE_TYPE_EIGHT_BRIGHT_ZERO;
                        break;
                    case 50:
                        sendData = MessageUtil.SEND_NINE_TYPE_EIGHT_BRIGHT_ONE;
                        break;
                    case 75:
                        sendData = MessageUtil.SEND_NINE_TYPE_EIGHT_BRIGHT_TWO;
                        break;
                    case 100:
                        sendData = MessageUtil.SEND_NINE_TYPE_EIGHT_BRIGHT_THREE;
                        break;
                }
                break;
            case 9:
                sendData = MessageUtil.SEND_COMMON_LIGHT_OFF;
                break;
        }

        // The same bytes are sent by address to each device that BluetoothUtil reports as
        // connected.
        for (BluetoothDevice device : mBluetoothUtil.getConnectedDevices()) {
            mBluetoothUtil.send(device.getAddress(), sendData, true);
        }
    }

}
