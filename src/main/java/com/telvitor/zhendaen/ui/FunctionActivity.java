/*
 * Ties one screen to BluetoothUtil, ClockDB and SharedPreferencesUtil. onCreate restores the last
 * mode and brightness and the clock of the first connected light; initView binds the views and
 * shows that state; onClick routes each tap. A mode or brightness tap goes through pickMode, which
 * stores the pick, recolours the buttons and sends one frame to every connected light. A toggle,
 * or a time set through TimePickerDialog, changes mClock and goes through saveClock. saveClock
 * writes that clock and sends it for every connected light, so after any save they all hold the
 * same two windows.
 */
package com.telvitor.zhendaen.ui;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telvitor.zhendaen.R;
import com.telvitor.zhendaen.db.ClockDB;
import com.telvitor.zhendaen.entity.ClockEntity;
import com.telvitor.zhendaen.util.BluetoothUtil;
import com.telvitor.zhendaen.util.MessageUtil;
import com.telvitor.zhendaen.util.SharedPreferencesUtil;

import java.util.List;
import java.util.Locale;

/**
 * Picks the light mode of every connected light, edits the two clock windows stored for each of
 * them and opens the music screen with the mode picked last.
 */
public class FunctionActivity extends BaseActivity implements View.OnClickListener {

    private static final String ACTION_UPDATE_EDIT_LISTVIEW = "com.telvitor.zhendaen.constant.ACTION_UPDATE_EDIT_LISTVIEW";
    private static final int COLOR_PICKED = Color.parseColor("#FEA400");

    /**
     * Index i is mode i + 1. The eighth button has no entry in MODE_DATA and sends a brightness
     * frame instead.
     */
    private static final int[] MODE_IDS = {R.id.function_btn_mode_1, R.id.function_btn_mode_2,
            R.id.function_btn_mode_3, R.id.function_btn_mode_4, R.id.function_btn_mode_5,
            R.id.function_btn_mode_6, R.id.function_btn_mode_7, R.id.function_btn_mode_8};
    /**
     * Brightness 25, 50, 75 and 100 of mode 8, in that order.
     */
    private static final int[] BRIGHTNESS_IDS = {R.id.function_btn_brightness_25,
            R.id.function_btn_brightness_50, R.id.function_btn_brightness_75,
            R.id.function_btn_brightness_100};
    /**
     * Frames for modes 1 to 7, indexed by mode - 1.
     */
    private static final byte[][] MODE_DATA = {MessageUtil.SEND_NINE_TYPE_ONE,
            MessageUtil.SEND_NINE_TYPE_TWO, MessageUtil.SEND_NINE_TYPE_THREE,
            MessageUtil.SEND_NINE_TYPE_FOUR, MessageUtil.SEND_NINE_TYPE_FIVE,
            MessageUtil.SEND_NINE_TYPE_SIX, MessageUtil.SEND_NINE_TYPE_SEVEN};
    /**
     * Frames for mode 8, indexed by brightness / 25 - 1: 25 gives index 0 and 100 gives index 3.
     */
    private static final byte[][] BRIGHTNESS_DATA = {MessageUtil.SEND_NINE_TYPE_EIGHT_BRIGHT_ZERO,
            MessageUtil.SEND_NINE_TYPE_EIGHT_BRIGHT_ONE, MessageUtil.SEND_NINE_TYPE_EIGHT_BRIGHT_TWO,
            MessageUtil.SEND_NINE_TYPE_EIGHT_BRIGHT_THREE};

    private TextView[] mBtnModes = new TextView[MODE_IDS.length];
    private TextView[] mBtnBrightness = new TextView[BRIGHTNESS_IDS.length];
    private ToggleButton mTbtnFirst, mTbtnSecond;
    private TextView mTvFirstStart, mTvFirstEnd, mTvSecondStart, mTvSecondEnd;
    private BluetoothUtil mBluetoothUtil;

    /**
     * Mode and brightness picked last, kept in SharedPreferencesUtil; mode 0 means none picked yet.
     */
    private int mMode;
    /**
     * pickMode only stores 25, 50, 75 or 100. The value starts at 100 when nothing is stored.
     */
    private int mBrightness;
    /**
     * The clock shown here; every change is stored for each connected light.
     */
    private ClockEntity mClock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_function);

        mBluetoothUtil = BluetoothUtil.getInstance();
        mMode = SharedPreferencesUtil.getValue(this, "Mode", 0);
        mBrightness = SharedPreferencesUtil.getValue(this, "Brightness", 100);

        // Shows the clock stored for the first connected light, or the defaults when there is none.
        List<BluetoothDevice> devices = mBluetoothUtil.getConnectedDevices();
        if (!devices.isEmpty()) {
            ClockDB clockDB = new ClockDB(this);
            // Other connected lights may hold a different stored clock until the next save
            // overwrites them all.
            mClock = clockDB.selectClockByMac(devices.get(0).getAddress());
            clockDB.close();
        }
        if (mClock == null) {
            // Holds ClockEntity's defaults with no mac. saveClock sets the mac before each write.
            mClock = new ClockEntity(null);
        }
        // Runs after mMode and mClock are set, because initView shows both.
        initView();
    }

    private void initView() {
        for (int i = 0; i < MODE_IDS.length; i++) {
            mBtnModes[i] = findViewById(MODE_IDS[i]);
            mBtnModes[i].setOnClickListener(this);
        }
        for (int i = 0; i < BRIGHTNESS_IDS.length; i++) {
            mBtnBrightness[i] = findViewById(BRIGHTNESS_IDS[i]);
            mBtnBrightness[i].setOnClickListener(this);
        }
        mTbtnFirst = findViewById(R.id.function_tbtn_first);
        mTbtnSecond = findViewById(R.id.function_tbtn_second);
        mTvFirstStart = findViewById(R.id.function_tv_first_start);
        mTvFirstEnd = findViewById(R.id.function_tv_first_end);
        mTvSecondStart = findViewById(R.id.function_tv_second_start);
        mTvSecondEnd = findViewById(R.id.function_tv_second_end);

        // Runs after every view is bound and walks the whole tree under function_root.
        setTypeface(findViewById(R.id.function_root), Typeface.createFromAsset(getAssets(), "fonts/laok.ttf"));

        findViewById(R.id.function_tv_back).setOnClickListener(this);
        findViewById(R.id.function_btn_music).setOnClickListener(this);
        mTbtnFirst.setOnClickListener(this);
        mTbtnSecond.setOnClickListener(this);
        mTvFirstStart.setOnClickListener(this);
        mTvFirstEnd.setOnClickListener(this);
        mTvSecondStart.setOnClickListener(this);
        mTvSecondEnd.setOnClickListener(this);

        // setChecked fires no click, so showing the stored state saves nothing.
        mTbtnFirst.setChecked(mClock.isFirst_on_off());
        mTbtnSecond.setChecked(mClock.isSecond_on_off());
        mTvFirstStart.setText(formatTime(mClock.getFirst_start_hour(), mClock.getFirst_start_minute()));
        mTvFirstEnd.setText(formatTime(mClock.getFirst_end_hour(), mClock.getFirst_end_minute()));
        mTvSecondStart.setText(formatTime(mClock.getSecond_start_hour(), mClock.getSecond_start_minute()));
        mTvSecondEnd.setText(formatTime(mClock.getSecond_end_hour(), mClock.getSecond_end_minute()));
        showPickedMode();
    }

    /**
     * Gives every text under view the laok font.
     */
    private void setTypeface(View view, Typeface typeface) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setTypeface(group.getChildAt(i), typeface);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.function_tv_back:
                finish();
                break;
            case R.id.function_btn_music:
                // With no mode picked yet MusicActivity keeps its own defaults.
                Intent intent = new Intent(this, MusicActivity.class);
                if (mMode != 0) {
                    intent.putExtra("Mode", mMode);
                    intent.putExtra("Brightness", mBrightness);
                }
                startActivity(intent);
                break;
            case R.id.function_tbtn_first:
                // The toggle has already flipped when onClick runs, so isChecked gives the new
                // state.
                mClock.setFirst_on_off(mTbtnFirst.isChecked());
                saveClock();
                break;
            case R.id.function_tbtn_second:
                mClock.setSecond_on_off(mTbtnSecond.isChecked());
                saveClock();
                break;
            case R.id.function_tv_first_start:
            case R.id.function_tv_first_end:
            case R.id.function_tv_second_start:
            case R.id.function_tv_second_end:
                // The picker starts at the time the view shows, "HH:mm".
                String[] time = ((TextView) v).getText().toString().split(":");
                // formatTime always writes two digits, a colon and two digits, so time[0] is the
                // hour and time[1] the minute.
                new TimePickerDialog(this, (TextView) v, Integer.parseInt(time[0]),
                        Integer.parseInt(time[1])).show();
                break;
            default:
                for (int i = 0; i < MODE_IDS.length; i++) {
                    if (v.getId() == MODE_IDS[i]) {
                        // Example: the third mode button gives mode 3, and the eighth gives mode 8
                        // at the brightness picked last.
                        pickMode(i + 1, mBrightness);
                    }
                }
                // A brightness picks mode 8 at that brightness.
                for (int i = 0; i < BRIGHTNESS_IDS.length; i++) {
                    if (v.getId() == BRIGHTNESS_IDS[i]) {
                        // Example: index 1 gives brightness 50, and pickMode then sends
                        // BRIGHTNESS_DATA[1].
                        pickMode(8, (i + 1) * 25);
                    }
                }
                break;
        }
    }

    /**
     * Remembers the pick and sends its frame to every connected light.
     */
    private void pickMode(int mode, int brightness) {
        // The pick is kept and shown whether or not any light is connected.
        mMode = mode;
        mBrightness = brightness;
        SharedPreferencesUtil.putValue(this, "Mode", mode);
        SharedPreferencesUtil.putValue(this, "Brightness", brightness);
        showPickedMode();
        // Example: mode 3 sends MODE_DATA[2], and mode 8 at brightness 75 sends
        // BRIGHTNESS_DATA[2].
        byte[] data = mode < 8 ? MODE_DATA[mode - 1] : BRIGHTNESS_DATA[brightness / 25 - 1];
        mBluetoothUtil.sendAllConnectedData(data, true);
    }

    /**
     * Marks the picked mode, and the picked brightness while mode 8 is on.
     */
    private void showPickedMode() {
        for (int i = 0; i < mBtnModes.length; i++) {
            // With mMode 0, no mode button is marked.
            mBtnModes[i].setTextColor(i + 1 == mMode ? COLOR_PICKED : Color.WHITE);
        }
        for (int i = 0; i < mBtnBrightness.length; i++) {
            // A brightness is marked only while mode 8 is the pick, even though mBrightness is
            // kept under the other modes.
            mBtnBrightness[i].setTextColor(mMode == 8 && (i + 1) * 25 == mBrightness ? COLOR_PICKED : Color.WHITE);
        }
    }

    /**
     * Called by TimePickerDialog with the time picked for one of the four time views.
     */
    public void setTimerValue(TextView textView, int hour, int minute) {
        textView.setText(formatTime(hour, minute));
        // The view is matched by identity. Any other view only has its text changed, and the clock
        // is still saved.
        if (textView == mTvFirstStart) {
            mClock.setFirst_start_hour(hour);
            mClock.setFirst_start_minute(minute);
        } else if (textView == mTvFirstEnd) {
            mClock.setFirst_end_hour(hour);
            mClock.setFirst_end_minute(minute);
        } else if (textView == mTvSecondStart) {
            mClock.setSecond_start_hour(hour);
            mClock.setSecond_start_minute(minute);
        } else if (textView == mTvSecondEnd) {
            mClock.setSecond_end_hour(hour);
            mClock.setSecond_end_minute(minute);
        }
        saveClock();
    }

    private String formatTime(int hour, int minute) {
        // Locale.US keeps the digits ASCII, so onClick can split the text on ':' and parse each
        // part. Example: 7 and 5 give "07:05".
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }

    /**
     * Stores the clock for every connected light, sends that light its two clock frames and lets
     * the edit list redraw its clock icons.
     */
    private void saveClock() {
        // With no light connected nothing is stored or sent, but the broadcast below still goes
        // out.
        for (BluetoothDevice device : mBluetoothUtil.getConnectedDevices()) {
            String mac = device.getAddress();
            // The one mClock is reused for each light, so after the loop its mac is the last
            // light's.
            mClock.setMac(mac);
            // A ClockDB is opened and closed for each light.
            ClockDB clockDB = new ClockDB(this);
            clockDB.updateClock(mClock);
            clockDB.close();
            // The row for this mac is written before its clock frames are asked for.
            for (byte[] frame : MessageUtil.getClockData(this, mac)) {
                mBluetoothUtil.send(mac, frame, true);
            }
        }
        sendBroadcast(new Intent(ACTION_UPDATE_EDIT_LISTVIEW));
    }
}
