/*
 * Main screen that scans for nearby devices matching an address and name prefix, lets the user
 * tick the ones to configure and then moves on to EditActivity. onCreate binds BleService; once it
 * is connected, its binder and mBleCallBack go to BluetoothUtil, which also holds the set of
 * ticked devices. A scan starts on every resume after Bluetooth, location permission and location
 * service checks, and stops on pause. Scan events are posted to mHandler, which updates the list,
 * the progress bar and the select-all toggle on the main thread. Connection events are rebroadcast
 * as intents carrying the device address, and each device whose services are discovered is sent
 * the clock time and, if it has an open alarm, its alarm and colour data.
 */
package com.telvitor.zhendaen;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ixreno.api.DataUtil;
import com.ixreno.ble.BleCallBack;
import com.ixreno.ble.BleService;
import com.ixreno.ble.scan.LeScanResult;
import com.ixreno.ble.scan.LeScanner;
import com.ixreno.ble.scan.OnLeScanListener;
import com.telvitor.zhendaen.adapter.LeDeviceListAdapter;
import com.telvitor.zhendaen.db.ClockDB;
import com.telvitor.zhendaen.ui.BaseActivity;
import com.telvitor.zhendaen.ui.EditActivity;
import com.telvitor.zhendaen.util.BluetoothUtil;
import com.telvitor.zhendaen.util.Logger;
import com.telvitor.zhendaen.util.MessageUtil;
import com.telvitor.zhendaen.util.SharedPreferencesUtil;
import com.telvitor.zhendaen.util.ToastNoRepeatUtil;

/**
 * Description:主界面
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Uses the runtime class name, so a subclass logs under its own tag.
     */
    private final String TAG = this.getClass().getSimpleName();
    private TextView mTvSeekLights;
    private ToggleButton mTbtnSelectAll;
    private ListView mListView;
    private BluetoothUtil mBluetoothUtil = null;
    private TextView mTvNext;
    /**
     * Message codes for mHandler; scan callbacks never touch views directly but post one of these
     * instead.
     */
    private final int WHAT_REFRESH_DEVICE_LIST = 0;
    private final int WHAT_SCAN_START = 1;
    private final int WHAT_SCAN_STOP = 2;
    private LeDeviceListAdapter mLeDeviceListAdapter = null;
    /**
     * Holds only the most recent matching device. Each WHAT_REFRESH_DEVICE_LIST message carries
     * its own device, so devices reported in quick succession are all added.
     */
    private BluetoothDevice mNewScanBluetoothDevice;
    private ImageView mIvLanguage;
    private ProgressBar mSeekProgressBar;
    private SharedPreferencesUtil sp;
    private ImageView mIvArrowUp;
    private ImageView mIvArrowDown;

    /**
     * Turns each connection event from BleService into a broadcast whose action names the event
     * and whose BROAD_EXTRA_MAC extra identifies the device, so other screens can react without
     * holding this activity.
     */
    private final BleCallBack mBleCallBack = new BleCallBack() {


        @Override
        public void onConnected(String mac) {
            Logger.i(TAG, "onConnected() - " + mac);
            // 连接成功

            sendBleBroadcast("com.telvitor.zhendaen.constant.ACTION_GATT_CONNECTED", mac);
        }

        @Override
        public void onDisconnected(final String mac) {
            Logger.e(TAG, "onDisconnected() - " + mac);
            // 连接断开

            sendBleBroadcast("com.telvitor.zhendaen.constant.ACTION_GATT_DISCONNECTED", mac);
        }

        @Override
        public void onConnectTimeout(String mac) {
            Logger.e(TAG, "onConnectTimeout() - " + mac);
            // 连接超时

            sendBleBroadcast("com.telvitor.zhendaen.constant.ACTION_GATT_CONNECT_TIMEOUT", mac);
        }

        @Override
        public void onServicesDiscovered(String mac) {
            Logger.i(TAG, "onServicesDiscovered() - " + mac);
            // Order after discovery: announce it, send the clock-time packet at once, then queue
            // the packets that sendClockMsg delays by 400 and 500 ms so they follow the time
            // packet.
            sendBleBroadcast("com.telvitor.zhendaen.constant.ACTION_GATT_SERVICES_DISCOVERED", mac);
            // 校准时间
            byte[] bytes = MessageUtil.getRTCData();
            mBluetoothUtil.send(mac, bytes, true);
            //发送灯闭开和灯颜色信息
            sendClockMsg(mac);

        }

        @Override
        public void onServicesUndiscovered(String mac, int status) {
            Logger.w(TAG, "onServicesUndiscovered() - " + mac);
            // 服务发现失败
            sendBleBroadcast("com.telvitor.zhendaen.constant.ACTION_GATT_SERVICES_UNDISCOVERED", mac);
        }

        @Override
        public void onCharacteristicChanged(String mac, BluetoothGattCharacteristic characteristic) {

            Logger.e(TAG, "onCharacteristicChanged() - " + mac + " Rx: " + DataUtil.byteArrayToHex(characteristic.getValue()));
            //字符数据回调。订阅该特征回调后，每次数据的变化都会调用。

            Intent intent = new Intent("com.telvitor.zhendaen.constant.ACTION_DATA_AVAILABLE");
            // Receivers get the raw characteristic bytes, unparsed, under BROAD_EXTRA_DATA.
            intent.putExtra("BROAD_EXTRA_MAC", mac);
            intent.putExtra("BROAD_EXTRA_DATA", characteristic.getValue());

            sendBroadcast(intent);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate()");
        // Created before initView, which reads the saved language from it.
        sp = new SharedPreferencesUtil(this);
        // Window features must be requested before setContentView, so this line has to stay above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        mBluetoothUtil = BluetoothUtil.getInstance();
        // Binding is asynchronous: BLE callbacks only start after mConnection's onServiceConnected
        // has handed the binder to BluetoothUtil. BIND_AUTO_CREATE starts the service if it is not
        // already running.
        bindService(new Intent(MainActivity.this, BleService.class), mConnection, Context.BIND_AUTO_CREATE);
        initView();

    }

    private void initView() {
        mTvSeekLights = findViewById(R.id.main_tv_seek_light);
        mTvNext = findViewById(R.id.main_tv_next);
        mSeekProgressBar = findViewById(R.id.main_progressBar_seek);
        mTbtnSelectAll = findViewById(R.id.main_tBtn_select_all);
        mListView = findViewById(R.id.main_list);
        mIvLanguage = findViewById(R.id.main_iv_language);
        mIvArrowUp = findViewById(R.id.main_iv_arrow_up);
        mIvArrowDown = findViewById(R.id.main_iv_arrow_bottom);
        // One asset font is applied to the three text controls; all other text keeps the default
        // face.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/laok.ttf");
        mTvSeekLights.setTypeface(typeface);
        mTbtnSelectAll.setTypeface(typeface);
        mTvNext.setTypeface(typeface);

        mLeDeviceListAdapter = new LeDeviceListAdapter(this);
        mListView.setAdapter(mLeDeviceListAdapter);

        mListView.setOnItemClickListener(mOnItemClickListener);
        mTvSeekLights.setOnClickListener(this);
        mTvNext.setOnClickListener(this);
        mIvLanguage.setOnClickListener(this);
        mIvArrowUp.setOnClickListener(this);
        mIvArrowDown.setOnClickListener(this);
        // Checking selects every listed device through the adapter; unchecking clears the whole
        // selection in BluetoothUtil, where ticked devices are kept. Both paths then redraw the
        // list.
        mTbtnSelectAll.setOnClickListener(view -> {
            if (mTbtnSelectAll.isChecked()) {
                mLeDeviceListAdapter.selectedAll();
            } else {
                mBluetoothUtil.clear();
            }
            mLeDeviceListAdapter.notifyDataSetChanged();
        });

        //设置语言图标
        setupLanguageIcon(sp.getLanguage());
    }

    // 设置语言图标
    private void setupLanguageIcon(String language) {
        // Codes other than these five leave the icon set by the layout unchanged.
        switch (language) {
            case "en":
                mIvLanguage.setImageResource(R.drawable.ic_english);
                break;
            case "nl":
                mIvLanguage.setImageResource(R.drawable.ic_dutch);
                break;
            case "fr":
                mIvLanguage.setImageResource(R.drawable.ic_french);
                break;
            case "de":
                mIvLanguage.setImageResource(R.drawable.ic_german);
                break;
            case "us":
                mIvLanguage.setImageResource(R.drawable.ic_american);
                break;
        }
    }

    private void sendBleBroadcast(String action, String mac) {
        Intent intent = new Intent(action);
        intent.putExtra("BROAD_EXTRA_MAC", mac);
        sendBroadcast(intent);
    }

    private void sendBleBroadcast(String action, String mac, byte[] data) {
        Intent intent = new Intent(action);
        intent.putExtra("BROAD_EXTRA_MAC", mac);
        intent.putExtra("BROAD_EXTRA_DATA", data);
        sendBroadcast(intent);
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // From here on, BleService events reach mBleCallBack; nothing in this activity talks
            // to BleService before this runs.
            mBluetoothUtil.setBleService(service, mBleCallBack);
            Log.i(TAG, "onServiceConnected()");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    //lister
    private final OnLeScanListener mLeScanListener = new OnLeScanListener() {
        @Override
        public void onScanFailed(int errorCode) {

        }

        @Override
        public void onScanStop() {
            // Start and stop are forwarded as messages so the view changes run on mHandler's
            // thread; the auto-stop from LeScanner arrives here five seconds after the start.
            mHandler.sendEmptyMessage(WHAT_SCAN_STOP);
        }

        @Override
        public void onScanStart() {
            mHandler.sendEmptyMessage(WHAT_SCAN_START);
        }

        @Override
        public void onLeScan(LeScanResult leScanResult) {
            BluetoothDevice device = leScanResult.getDevice();
            // Keeps only devices whose address begins with the given prefix and whose name starts
            // with "Light set"; a device with a null name is dropped before startsWith is reached.
            // Example: "Light set 2" with a matching address is added, while the same name under
            // another address is ignored.
            if (device.getAddress().startsWith("44:A6:E5") && device.getName() != null && device.getName().startsWith("Light set")) {
                mNewScanBluetoothDevice = device;
                mHandler.obtainMessage(WHAT_REFRESH_DEVICE_LIST, device).sendToTarget();
            }
        }
    };

    /**
     * Created without a Looper, so it runs on the thread that constructs the activity, the main
     * thread, where all the view updates below happen.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_REFRESH_DEVICE_LIST:
                    mLeDeviceListAdapter.addDevice((BluetoothDevice) msg.obj);
                    break;
                case WHAT_SCAN_START:
                    // During a scan the toggle is disabled and unchecked; unticked devices are
                    // cleared so the new scan can list them again, while ticked ones stay listed.
                    mTbtnSelectAll.setEnabled(false);
                    mTbtnSelectAll.setChecked(false);
                    mSeekProgressBar.setVisibility(View.VISIBLE);
                    mLeDeviceListAdapter.clearUncheckDevices(mBluetoothUtil.getCheckedDevices());
                    mLeDeviceListAdapter.notifyDataSetChanged();
                    break;
                case WHAT_SCAN_STOP:
                    mSeekProgressBar.setVisibility(View.INVISIBLE);
                    // Select-all is offered only for 1 to 8 listed devices; with 0 or 9 the toggle
                    // stays disabled.
                    mTbtnSelectAll.setEnabled(mLeDeviceListAdapter.getCount() > 0 && mLeDeviceListAdapter.getCount() <= 8);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the Bluetooth prompt, the location settings or
        // the app settings rechecks the preconditions and scans if they now hold.
        startLeScan();
    }

    private void startLeScan() {
        if (isReadyScan()) {
            LeScanner.startScan(mLeScanListener);
        }
    }

    private boolean isReadyScan() {
        // Checks run in order: Bluetooth on, then (API 23 and up only) location permission, then
        // location service. Each failure shows its own prompt and returns false, and no scan
        // starts until a later resume passes every check.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter.isEnabled()) {
            //版本小于6.0不需要额外处理定位权限和定位服务
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return true;
            }

            if (LeScanner.hasLocationPermission(this)) {
                if (!LeScanner.isLocationEnabled(this)) {
                    // Not cancellable, so the user must either open the settings or leave the
                    // screen.
                    new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setMessage(R.string.scan_tips_location_service_disabled)
                            .setPositiveButton(R.string.to_enable, (dialog, which) -> LeScanner.requestEnableLocation(MainActivity.this))
                            .setNegativeButton(R.string.main_exit_dialog_text_cancel, (dialog, which) -> {
                                finish();
                            })
                            .show();

                    return false;
                } else {
                    //版本大于6.0并且定位服务开启
                    return true;
                }
            } else {
                new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setMessage(R.string.scan_tips_no_location_permission)
                        .setPositiveButton(R.string.to_grant_permission, (dialog, which) -> LeScanner.startAppDetailsActivity(MainActivity.this))
                        .setNegativeButton(R.string.main_exit_dialog_text_cancel, (dialog, which) -> {
                            finish();
                        })
                        .show();
                return false;
            }

        } else {
            // Declining this prompt finishes the activity through onActivityResult.
            LeScanner.requestEnableBluetooth(MainActivity.this);
            return false;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the scan whenever the screen leaves the foreground; onResume starts a new one.
        LeScanner.stopScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Declining to enable Bluetooth closes this screen.
        if (requestCode == LeScanner.REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED) {
            //用户取消了蓝牙opt，结束activity
            finish();
        }
    }


    /**
     * The DB is closed before any sending, since only the boolean is needed. With no open alarm
     * for this address nothing more is sent; otherwise bytes[0] goes out 400 ms and bytes[1] 500
     * ms after discovery, 100 ms apart.
     */
    protected void sendClockMsg(String mac) {
        // 发送时钟信息
        ClockDB clockDB = new ClockDB(this);
        boolean hasClockOpen = clockDB.selectIfHasClockOpen(mac);
        clockDB.close();
        if (hasClockOpen) {
            // 有闹钟
            byte[][] bytes = MessageUtil.getClockData(this, mac);
            //写入闹钟信息
            mHandler.postDelayed(() -> mBluetoothUtil.send(mac, bytes[0], true), 400);

            // 间隔写入颜色信息
            mHandler.postDelayed(() -> mBluetoothUtil.send(mac, bytes[1], true), 500);

        }
    }

    //Item点击事件
    private final AdapterView.OnItemClickListener mOnItemClickListener = (parent, view, position, id) -> {
        // Tapping toggles the device's membership in BluetoothUtil's selection, and the redraw
        // shows the new state.
        BluetoothDevice device = mLeDeviceListAdapter.getItem(position);
        if (mBluetoothUtil.contains(device)) {
            mBluetoothUtil.removeCheckedDevice(device);
        } else {
            mBluetoothUtil.addCheckedDevice(device);
        }

        mLeDeviceListAdapter.notifyDataSetChanged();
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_tv_seek_light://搜索灯
                // If a scan is already running, LeScanner ignores the start, but the listener is
                // set again.
                startLeScan();
                break;
            case R.id.main_tv_next://下一步
                // Moving on requires at least one ticked device; otherwise a toast explains why.
                if (mBluetoothUtil.getCheckedDevices().size() > 0) {
                    startActivity(new Intent(MainActivity.this, EditActivity.class));
                } else {
                    ToastNoRepeatUtil.show(this, getString(R.string.main_not_select_light), Toast.LENGTH_LONG);
                }
                break;
            case R.id.main_iv_language://语言切换
                showSelectLanguagePop(mIvLanguage);
                break;
            case R.id.main_iv_arrow_up:
                listViewScrollUp();
                break;
            case R.id.main_iv_arrow_bottom:
                listViewScrollDown();
                break;
        }
    }

    private void listViewScrollUp() {
        // Scrolls by one list position per tap.
        mListView.smoothScrollByOffset(1);
    }

    private void listViewScrollDown() {
        mListView.smoothScrollByOffset(-1);

    }

    private void showSelectLanguagePop(View anchor) {
        View contentView = LayoutInflater.from(this).inflate(R.layout.pop_language, null);
        ImageView ivEN = contentView.findViewById(R.id.pop_language_iv_english);
        ImageView ivNL = contentView.findViewById(R.id.pop_language_iv_dutch);
        ImageView ivFR = contentView.findViewById(R.id.pop_language_iv_french);
        ImageView ivDE = contentView.findViewById(R.id.pop_language_iv_german);
        ImageView ivUS = contentView.findViewById(R.id.pop_language_iv_american);
        // The last argument makes the popup focusable, so it takes input until dismissed.
        PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);
        // Returning false lets every touch continue to the popup's own views; the interceptor only
        // logs.
        popupWindow.setTouchInterceptor((v, event) -> {
            Log.i(TAG, "onTouch()");
            return false;
        });
        //点击外边或Back 返回可消失popupwindow 需要先setBackgroundDrawable
        Drawable d = getResources().getDrawable(R.drawable.ic_transparent);
        popupWindow.setBackgroundDrawable(d);

        // Each flag saves its language, updates the visible texts and closes the popup.
        ivEN.setOnClickListener(v -> {
            switchLanguage("en");
            popupWindow.dismiss();
        });
        ivNL.setOnClickListener(v -> {
            switchLanguage("nl");
            popupWindow.dismiss();
        });
        ivFR.setOnClickListener(v -> {
            switchLanguage("fr");
            popupWindow.dismiss();
        });
        ivDE.setOnClickListener(v -> {
            switchLanguage("de");
            popupWindow.dismiss();
        });
        ivUS.setOnClickListener(v -> {
            switchLanguage("us");
            popupWindow.dismiss();
        });

        popupWindow.showAsDropDown(anchor);
    }

    private void switchLanguage(String language) {
        sp.setLanguage(language);
        // Strings are read from the context returned by setupLanguageConfiguration rather than
        // from this activity, so they come in the newly chosen language.
        Context context = setupLanguageConfiguration();

        // Only these three labels and the flag icon are refreshed here; any other text keeps its
        // old language until it is loaded again.
        TextView tvSeekLights = findViewById(R.id.main_tv_seek_light);
        tvSeekLights.setText(context.getString(R.string.seek_lights));
        TextView tvSelectAll = findViewById(R.id.main_tBtn_select_all);
        tvSelectAll.setText(context.getString(R.string.select_all));
        TextView tvNext = findViewById(R.id.main_tv_next);
        tvNext.setText(context.getString(R.string.main_next));
        setupLanguageIcon(language);

    }


    @Override
    public void onBackPressed() {
        // Back asks for confirmation instead of closing at once.
        exitDialog();
    }

    private void exitDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, 0);
        builder.setTitle(getString(R.string.main_exit_dialog_text_title));
        builder.setMessage(getString(R.string.main_exit_dialog_text_message));
        // A null listener on Cancel simply dismisses the dialog.
        builder.setNegativeButton(getString(R.string.main_exit_dialog_text_cancel), null);
        builder.setPositiveButton(getString(R.string.main_exit_dialog_text_exit), (dialog, which) -> finish());
        builder.show();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy()");
        // Releases BluetoothUtil, then unbinds the service that onCreate bound.
        mBluetoothUtil.release();
        unbindService(mConnection);
    }
}
