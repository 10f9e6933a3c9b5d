/*
 * Records microphone audio to a file and, while recording, turns loudness into a level that picks
 * one of seven mode frames sent to every connected BLE device. startRecord starts the recorder and
 * calls updateMicStatus once. That method reschedules itself on a Handler every SPACE milliseconds
 * for as long as the recorder field is set. stopRecord releases the recorder and clears the field,
 * so the next scheduled run ends the loop. Each run also broadcasts the last sent level locally
 * under POST_DB.
 */
package com.telvitor.zhendaen.util;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.ImageView;

import com.telvitor.zhendaen.ui.MusicActivity;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class RecordManager {

    private static final int SAMPLE_RATE = 44100;
    private static final double FREQUENCY = 500;
    private static final double RESOLUTION = 10;
    private static final long RECORD_TIME = 2000;  //毫秒
    private static final String FILE_NAME = "MicRecord";

    private final String TAG = "RecordManager";

    public static final int MAX_LENGTH = 60 * 60 * 1000;// 最大录音时长1000*60*60;
    private File file;
    private MediaRecorder mMediaRecorder;
    private long endTime;
    private long startTime;
    private File mSampleFile;
    private boolean btSwitch = true;
    private boolean flag = true;
    /**
     * Level last sent to the devices. Starting at -1 means the first reading of 5 or more triggers
     * a send.
     */
    private int lastDb = -1;
    public static final String POST_DB = "POST_DB";
    private Activity context;
    private int bufferSize = 0;
    private final Handler mHandler = new Handler();
    private Runnable mUpdateMicStatusTimer = new Runnable() {
        public void run() {
            updateMicStatus();
        }
    };
/**
 * Set only by the two- and three-argument constructors, as is context; updateMicStatus reaches
 * both through sendModeData and broadcastUpdate.
 */
private BluetoothUtil mBluetoothUtil;
    public RecordManager(File file) {
        this.file = file;
    }

    public RecordManager(File file, Activity activity) {
        this.file = file;
        this.context = activity;
        mBluetoothUtil = BluetoothUtil.getInstance();
    }

    public RecordManager(File file, ImageView view, Activity activity) {
        this.file = file;
        this.view = view;
        this.context = activity;
        mBluetoothUtil = BluetoothUtil.getInstance();
    }
    private ImageView view;

    /**
     * Delay in milliseconds between amplitude polls.
     */
    private int SPACE = 300;
    private int BASE = 600;

    /**
     * A recorder left from a previous call is reused; one that fails to prepare or start is
     * released, so the next call makes a new one. The setup follows MediaRecorder's required
     * order: source, format, encoder, output file, prepare, start.
     */
    public void startRecord() {
        if (mMediaRecorder == null)
            mMediaRecorder = new MediaRecorder();
        try {
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            mMediaRecorder.setOutputFile(file.getAbsolutePath());
            mMediaRecorder.setMaxDuration(MAX_LENGTH);
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            startTime = System.currentTimeMillis();
            // First poll; from here updateMicStatus keeps rescheduling itself.
            updateMicStatus();
            Log.i("ACTION_START", "startTime" + startTime);
        } catch (IllegalStateException e) {
            Log.i(TAG, "call startAmr(File mRecAudioFile) failed!" + e.getMessage());
            mMediaRecorder.release();
            mMediaRecorder = null;
        } catch (IOException e) {
            Log.i(TAG, "call startAmr(File mRecAudioFile) failed!" + e.getMessage());
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        try {
            // An existing sample file is deleted and an empty one created. If deletion fails, the
            // method returns with the old file in place, and IO errors here are ignored.
            mSampleFile = new File(MusicActivity.SAVED_DIRS + FILE_NAME);
            if (mSampleFile.exists()) {
                if (!mSampleFile.delete()) {
                    return;
                }
            }
            mSampleFile.createNewFile();
        } catch (IOException e) {

        }
    }

    public long stopRecord() {
        if (mMediaRecorder == null) return 0L;
        endTime = System.currentTimeMillis();
        Log.i("ACTION_END", "endTime" + endTime);
        // stop() can throw, so its exception is caught to let reset and release still run and the
        // field be cleared.
        try {
            mMediaRecorder.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mMediaRecorder.reset();
        mMediaRecorder.release();
        mMediaRecorder = null;
        Log.i("ACTION_LENGTH", "Time" + (endTime - startTime));
        return endTime - startTime;
    }

    private void updateMicStatus() {
        if (mMediaRecorder != null) {
            double ratio = mMediaRecorder.getMaxAmplitude();
            Log.e(TAG, "基准值" + 20 * Math.log10(ratio));
            int db = 0;// 分贝
            // A ratio of 1 or less leaves db at 0, so the logarithm is never taken of zero or
            // less.
            if (ratio > 1)
                db = (int) (20 * Math.log10(ratio));
            System.out.println("分贝值：" + db + "     " + Math.log10(ratio));
            // Measures the distance from 40 dB and scales it by 2. Example: ratio 3162 gives log10
            // of about 3.5 and db 70, so bright is |70 - 40| * 100 / 50 = 60, which falls in the
            // below-70 band and sends mode 2. Silence gives db 0, bright 80 and mode 7; speed is
            // only logged.
            int bright = Math.abs(db - 40) * 100 / 50;
            int speed = 100 - bright;
            // A frame is sent only when the level moves more than 5 from the last sent value.
            // Bands 40 to 49 and 50 to 59 both send mode 1.
            if (Math.abs(bright - lastDb) > 5){
                if (bright < 20) {
                    sendModeData(4);
                } else if(bright< 30){
                    sendModeData(6);
                } else if(bright < 40){
                    sendModeData(3);
                } else if(bright < 50){
                    sendModeData(1);
                } else if(bright < 60){
                    sendModeData(1);
                } else if(bright < 70){
                    sendModeData(2);
                } else if(bright < 80){
                    sendModeData(5);
                } else {
                    sendModeData(7);
                }
                lastDb = bright;
            }
            System.out.println("亮度：" + bright + "     速度" + speed);
            // Sends lastDb, the last level that was sent, which can differ from this reading.
            broadcastUpdate(POST_DB,lastDb);
            mHandler.postDelayed(mUpdateMicStatusTimer,SPACE);
        }
    }

    private void broadcastUpdate(final String action, int data) {
        final Intent intent = new Intent(action);
        intent.putExtra("DB",data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void sendModeData(int index) {

        // Indexes outside 1 to 7 keep this default frame.
        byte[] data = MessageUtil.SEND_NINE_TYPE_ONE;
        switch (index){
            case 1:
                data = MessageUtil.SEND_NINE_TYPE_ONE;
                break;
            case 2:
                data = MessageUtil.SEND_NINE_TYPE_TWO;
                break;
            case 3:
                data = MessageUtil.SEND_NINE_TYPE_THREE;
                break;
            case 4:
                data = MessageUtil.SEND_NINE_TYPE_FOUR;
                break;
            case 5:
                data = MessageUtil.SEND_NINE_TYPE_FIVE;
                break;
            case 6:
                data = MessageUtil.SEND_NINE_TYPE_SIX;
                break;
            case 7:
                data = MessageUtil.SEND_NINE_TYPE_SEVEN;
                break;

        }

        List<BluetoothDevice> devices = mBluetoothUtil.getConnectedDevices();
        for (BluetoothDevice device : devices) {
            // Each frame goes out at high priority to every device connected at that moment.
            mBluetoothUtil.send(device.getAddress(), data, true);
        }
    }

    public int getDb() {
            // Integer percentage of quiet: amplitude 0 gives 100 and 32767 gives 0. It needs an
            // active recorder.
            return 100 - (mMediaRecorder.getMaxAmplitude() * 100 / Short.MAX_VALUE);
    }

    /**
     * 频率分析
     */
    private double frequencyAnalyse(){
        // Reads SAMPLE_RATE (44100) big-endian shorts and passes the last 32, as ints, to
        // FFT.GetFrequency. Returns 0 if the file is unset or any read fails, including a file
        // shorter than 88200 bytes.
        if (mSampleFile == null) return 0;
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(mSampleFile));
            short[] buffer = new short[SAMPLE_RATE];
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] = in.readShort();
            }
            int[] input = new int[32];
            System.arraycopy(buffer, buffer.length - 32, input, 0, 32);
            return FFT.GetFrequency(input);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;

    }
}
