/*
 * Shows a 24-hour TimePicker preset to the hour and minute given at construction, with OK and
 * cancel buttons. OK reads the picker and hands the chosen time and the target TextView back to
 * the owning FunctionActivity through setTimerValue, then dismisses the dialog; cancel only
 * dismisses it.
 */
package com.telvitor.zhendaen.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import com.telvitor.zhendaen.R;

public class TimePickerDialog extends Dialog implements View.OnClickListener{
    private FunctionActivity mContext;
    private TextView mTextView;
    private int hour = 0;
    private int minute = 0;
    private TimePicker mTimePicker;
    private Button mBtnOk, mBtnCancel;

    /**
     * The TextView is only stored and passed back to setTimerValue, so the activity decides how
     * the time is shown.
     */
    public TimePickerDialog(FunctionActivity context, TextView textview, int hour, int minute) {
        super(context);
        mContext = context;
        this.hour = hour;
        this.minute = minute;
        mTextView = textview;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_time_picker);
        initView();
    }

    private void initView() {
        mTimePicker = findViewById(R.id.function_dialog_time_picker);
        // The preset values are applied here, in onCreate, because the picker view exists only
        // after setContentView.
        mTimePicker.setIs24HourView(true);
        mTimePicker.setCurrentHour(hour);
        mTimePicker.setCurrentMinute(minute);
        mBtnOk = findViewById(R.id.function_dialog_btn_sure);
        mBtnCancel = findViewById(R.id.function_dialog_btn_cancel);

        mBtnOk.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.function_dialog_btn_sure:
                updateTimerValue();
                dismiss();
                break;
            case R.id.function_dialog_btn_cancel:
                dismiss();
                break;
        }
    }

    private void updateTimerValue() {
        int hour = mTimePicker.getCurrentHour();
        int minute = mTimePicker.getCurrentMinute();
        mContext.setTimerValue(mTextView, hour, minute);
    }
}
