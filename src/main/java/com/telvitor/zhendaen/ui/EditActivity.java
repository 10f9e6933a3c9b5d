/*
 * Shows the connected lights, lets the user rename each one or switch them all on or off, and
 * moves on to the function screen. On creation it fills the adapter from BluetoothUtil's connected
 * devices and registers a receiver for three app broadcasts. It then asks BluetoothUtil to connect
 * every checked device by MAC. On destroy it disconnects the checked devices and unregisters the
 * receiver. Tapping a row opens a rename dialog whose new name is written to LightDB and then
 * reloaded into the adapter.
 */
package com.telvitor.zhendaen.ui;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvitor.zhendaen.R;
import com.telvitor.zhendaen.adapter.EditAdapter;
import com.telvitor.zhendaen.db.LightDB;
import com.telvitor.zhendaen.util.BluetoothUtil;
import com.telvitor.zhendaen.util.MessageUtil;
import com.telvitor.zhendaen.util.ToastNoRepeatUtil;

import java.util.ArrayList;
import java.util.List;

public class EditActivity extends BaseActivity implements View.OnClickListener {

    private TextView mTvBack, mTvNext, mTvTitle,mTvTitleHint;
    private Button mBtnLightOn, mBtnLightOff;
    private ListView mListView;
    private BluetoothUtil mBluetoothUtil;

    private EditAdapter mEditAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_edit);

        // The same BluetoothUtil object serves the device list, the connect and disconnect calls
        // and the on/off commands.
        mBluetoothUtil = BluetoothUtil.getInstance();
        initView();
        List<BluetoothDevice> list = getConnectedDeviceList();
        mEditAdapter = new EditAdapter(this, list);
        mListView.setAdapter(mEditAdapter);

        // The receiver is registered before connectDevices is called, so broadcasts that follow
        // the connect requests can reach it and refresh the list.
        registerReceiver(receiver, getIntentFilter());

        // connectDevices takes MAC strings, so the checked devices are reduced to their addresses
        // first.
        List<String> macList = new ArrayList<>();
        for (BluetoothDevice device :
                mBluetoothUtil.getCheckedDevices()) {
            macList.add(device.getAddress());
        }
        mBluetoothUtil.connectDevices(macList);
    }

    private void initView() {
        mBtnLightOn = findViewById(R.id.edit_btn_on);
        mBtnLightOff = findViewById(R.id.edit_btn_off);
        mTvBack = findViewById(R.id.edit_tv_back);
        mTvNext = findViewById(R.id.edit_tv_next);
        mTvTitle = findViewById(R.id.edit_tv_title);
        mTvTitleHint = findViewById(R.id.edit_tv_title_hint);
        mListView = findViewById(R.id.edit_list);

        // One font loaded from assets is shared by the four titles and both buttons.
        Typeface t = Typeface.createFromAsset(getAssets(), "fonts/laok.ttf");
        mTvBack.setTypeface(t);
        mTvNext.setTypeface(t);
        mTvTitle.setTypeface(t);
        mTvTitleHint.setTypeface(t);
        mBtnLightOn.setTypeface(t);
        mBtnLightOff.setTypeface(t);

        // listview的点击事件
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows come from the adapter's device list, so the clicked position maps directly
                // to a BluetoothDevice.
                BluetoothDevice item = (BluetoothDevice) mEditAdapter.getItem(position);
                // A saved nickname takes priority over the device's own name in the rename dialog.
                // A light may report no name; with no nickname the dialog then opens empty.
                String name = item.getName() != null ? item.getName().trim() : "";
                //寻找是否有昵称
                String nickName = mEditAdapter.getNickName(position);
                String currentName = nickName != null ? nickName : name;
                String mac = item.getAddress();
                // The MAC identifies the row to update in LightDB. currentName is also used later
                // to tell whether the name was changed.
                EditNameDialog dialog = new EditActivity.EditNameDialog(EditActivity.this, mac, currentName);
                dialog.show();
            }
        });

        mTvBack.setOnClickListener(this);
        mTvNext.setOnClickListener(this);
        mBtnLightOn.setOnClickListener(this);
        mBtnLightOff.setOnClickListener(this);
    }


    private List<BluetoothDevice> getConnectedDeviceList() {
        return mBluetoothUtil.getConnectedDevices();
    }


    /**
     * These three action strings must match the cases in the receiver's switch; an action left out
     * here never reaches it.
     */
    private IntentFilter getIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.telvitor.zhendaen.constant.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.telvitor.zhendaen.constant.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.telvitor.zhendaen.constant.ACTION_UPDATE_EDIT_LISTVIEW");
        return intentFilter;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_tv_back:
                finish();
                break;
            case R.id.edit_tv_next:
                startActivity(new Intent(EditActivity.this, FunctionActivity.class));
                break;
            case R.id.edit_btn_on:
                // On and off are sent to every connected device at once, not only to a selected
                // row.
                mBluetoothUtil.sendAllConnectedData(MessageUtil.SEND_COMMON_LIGHT_ON, true);
                break;
            case R.id.edit_btn_off:
                mBluetoothUtil.sendAllConnectedData(MessageUtil.SEND_COMMON_LIGHT_OFF, true);
                break;
            default:
                break;
        }
    }

    /**
     * 连接状态改变的广播 刷新设备列表
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Connection changes rebuild the adapter's data from the current connected list. The
            // edit-update action only redraws rows from data the adapter already holds.
            switch (intent.getAction()) {
                case "com.telvitor.zhendaen.constant.ACTION_GATT_SERVICES_DISCOVERED":
                case "com.telvitor.zhendaen.constant.ACTION_GATT_DISCONNECTED":
                    List<BluetoothDevice> list = getConnectedDeviceList();
                    mEditAdapter.setData(list);
                    break;
                case "com.telvitor.zhendaen.constant.ACTION_UPDATE_EDIT_LISTVIEW":
                    mEditAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Disconnects the same checked set that onCreate connected. Unregistering here pairs with
        // the registerReceiver call in onCreate.
        mBluetoothUtil.disconnectDevices(mBluetoothUtil.getCheckedDevices());
        unregisterReceiver(receiver);
        super.onDestroy();
    }


    /**
     * A non-static inner dialog, so its save handler can reach the activity's adapter and
     * getString directly.
     */
    private class EditNameDialog extends Dialog {

        private Context context;
        private TextView tv_cancel;
        private TextView tv_modify;
        private EditText et_name;
        private String mac;
        private String currentName;

        public EditNameDialog(Context context, String mac, String currentName) {
            super(context);
            this.mac = mac;
            this.currentName = currentName;
            this.context = context;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_update_name);
            initView();
        }

        private void initView() {
            tv_cancel = findViewById(R.id.edit_dialog_name_tv_cancel);
            tv_modify = findViewById(R.id.edit_dialog_name_tv_sure);
            et_name = findViewById(R.id.scan_name_et_name);
            et_name.setText(currentName);
            // The cursor is moved to the end only for names of at most 15 characters; a longer
            // name keeps the EditText's default cursor position.
            if (currentName.length() <= 15) {
                et_name.setSelection(currentName.length());
            }
            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            tv_modify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String name = et_name.getText().toString();
                    // An empty name shows a toast and leaves the dialog open, so the user can
                    // correct it.
                    if (name != null && name.length() > 0) {
                        // 判断修改后的名称是否和原先一致
                        if (!name.equals(currentName)) {
                            // 更新数据库
                            LightDB db = new LightDB(context);
                            // The row is written to LightDB first; the adapter then reloads its
                            // lights from the database and redraws. The reload must come after the
                            // write to pick up the new name.
                            db.updateLight(mac, name);
                            db.close();
                            // 刷新列表中的名称
                            mEditAdapter.updateDBLights();
                            mEditAdapter.notifyDataSetChanged();
                            dismiss();
                        } else {
                            // An unchanged name closes the dialog without touching the database.
                            dismiss();
                        }
                    } else {
                        ToastNoRepeatUtil.show(context, getString(R.string.edit_name_set_hint), Toast.LENGTH_LONG);
                    }
                }
            });

        }
    }
}
