/*
 * Runs a time-limited Bluetooth LE scan through one lazily created shared instance, using the
 * legacy adapter callback below API 21 and BluetoothLeScanner from 21 on. Static startScan stores
 * the listener and then enables scanning. Each hit is wrapped in a LeScanResult and passed to the
 * listener, along with start, stop and failure events. The scanning flag guards both start and
 * stop, so repeated calls do nothing, and a main-looper Handler ends the scan five seconds after
 * it starts unless stopScan comes first. The other static helpers check location permission and
 * service state and open the system screens that enable Bluetooth, location or app permissions.
 */
package com.ixreno.ble.scan;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import java.util.List;

/**
 * <p/>
 * Description:扫描类，会根据手机Api版本选择sdk中的扫描
 */
public final class LeScanner {
    private static LeScanner instance;

    /**
     * Request code that requestEnableBluetooth passes to startActivityForResult; callers compare
     * it in onActivityResult to recognise the user's answer.
     */
    public static final int REQUEST_ENABLE_BT = 233;
    /**
     * Bound to the main looper, so the auto-stop runnable, and the onScanStop it triggers, run on
     * the main thread whichever thread started the scan.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True from the moment a scan is started until it is stopped; checked before both starting and
     * stopping so neither runs twice.
     */
    private boolean scanning;
    /**
     * Replaced on every startScan, even while a scan is running, so a second caller takes over the
     * events of the scan already in progress without restarting it.
     */
    private OnLeScanListener listener;
    /**
     * Posted with a 5000 ms delay on each start; it goes through setScanEnabled(false) so the same
     * stop path and onScanStop notification apply as for a manual stop.
     */
    private Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            setScanEnabled(false);
        }
    };
    /**
     * Legacy callback; reads the listener field on each hit, so a replaced listener takes effect
     * at once.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (listener != null) {
                listener.onLeScan(new LeScanResult(device, rssi, scanRecord));
            }
        }
    };
    /**
     * Only created on API 21 and later, where ScanCallback exists; it stays null on older devices,
     * which never reach scanLollipop.
     */
    private ScanCallbackHandler scanCallback;

    private class ScanCallbackHandler extends ScanCallback {

        /**
         * Batches are only logged, never forwarded; with the report delay of 0 set in
         * scanLollipop, results arrive one by one through onScanResult instead.
         */
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);

            Log.i("LeScanner", "onBatchScanResults() - " + results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);

            // The code is translated to its constant name for the log only; the listener still
            // receives the raw errorCode, and unlisted codes fall to the default message.
            String msg;
            switch (errorCode) {
                case SCAN_FAILED_ALREADY_STARTED:       // 1
                    msg = "SCAN_FAILED_ALREADY_STARTED";
                    break;
                case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:   // 2
                    msg = "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED";
                    break;
                case SCAN_FAILED_FEATURE_UNSUPPORTED:   // 4
                    msg = "SCAN_FAILED_FEATURE_UNSUPPORTED";
                    break;
                case SCAN_FAILED_INTERNAL_ERROR:    // 3
                    msg = "SCAN_FAILED_INTERNAL_ERROR";
                    break;
                default:
                    msg = "onScanFailed() - unknown error: " + errorCode;
                    break;
            }

            Log.e("LeScanner", msg);

            if (listener != null) {
                listener.onScanFailed(errorCode);
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            Log.d("LeScanner", "onScanResult() - " + result.getDevice() + " [" + result.getDevice().getName() + "]");
            if (listener != null) {
                // Results without a ScanRecord are dropped, since LeScanResult needs the raw
                // advertisement bytes to parse.
                ScanRecord scanRecord = result.getScanRecord();
                if (scanRecord != null) {
                    LeScanResult leScanResult = new LeScanResult(result.getDevice(), result.getRssi(), scanRecord.getBytes());
                    listener.onLeScan(leScanResult);
                }
            }
        }
    }

    private LeScanner() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanCallback = new ScanCallbackHandler();
        }
    }

    /**
     * Created on first use by startScan or stopScan and reused afterwards, so the scanning flag
     * and listener carry over between callers.
     */
    private static LeScanner getInstance() {
        if (instance == null) {
            instance = new LeScanner();
        }
        return instance;
    }

    /**
     * Both branches share the scanning flag, listener and auto-stop runnable and differ only in
     * the platform scan API.
     */
    private void setScanEnabled(boolean enable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            scanPreLollipop(enable);
        } else {
            scanLollipop(enable);
        }
    }

    private void scanPreLollipop(boolean enable) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Starts only if Bluetooth is on and no scan is running; otherwise nothing happens, and
        // the timer of a running scan is not reset.
        if (enable && adapter.isEnabled() && !scanning) {
            scanning = true;
            long scanTime = 5000L;
            handler.postDelayed(stopScanRunnable, scanTime);

            //noinspection deprecation
            adapter.startLeScan(leScanCallback);
            if (listener != null) {
                listener.onScanStart();
            }
        }

        if (!enable && scanning) {
            // Cancelling the pending auto-stop matters when a new scan follows: stopping at 2 s
            // and restarting at 3 s would otherwise let the old runnable fire at 5 s and end the
            // new scan after only 2 s.
            handler.removeCallbacks(stopScanRunnable);

            //noinspection deprecation
            adapter.stopLeScan(leScanCallback);
            scanning = false;
            if (listener != null) {
                listener.onScanStop();
            }
        }
    }

    private void scanLollipop(boolean enable) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (enable && adapter.isEnabled() && !scanning) {
            scanning = true;
            long scanTime = 5000L;
            handler.postDelayed(stopScanRunnable, scanTime);

            // Balanced mode with a report delay of 0 delivers each advertisement straight to
            // onScanResult; the null filter list below means every nearby device is reported, and
            // filtering is left to the listener.
            ScanSettings scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                    .setReportDelay(0L)
                    .build();
            adapter.getBluetoothLeScanner().startScan(null, scanSettings, scanCallback);
            if (listener != null) {
                listener.onScanStart();
            }
        }

        if (!enable && scanning) {
            handler.removeCallbacks(stopScanRunnable);

            // getBluetoothLeScanner can return null once Bluetooth is off; stopScan is then
            // skipped, but the flag and listener are still reset.
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
            scanning = false;
            if (listener != null) {
                listener.onScanStop();
            }
        }
    }

    /**
     * 判断定位权限
     *
     * @param context
     * @return
     */
    public static boolean hasFineLocationPermission(Context context) {
        return PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 判断是否有权限
     *
     * @param context
     * @return
     */
    public static boolean hasLocationPermission(Context context) {
        // Either fine or coarse location is enough for a true result.
        return PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 判断定位服务是否开启
     *
     * @param context
     * @return true 表示开启
     */
    public static boolean isLocationEnabled(Context context) {
        // Only the GPS provider is checked; a missing LocationManager or a disabled GPS provider
        // both give false.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 提示打开蓝牙
     *
     * @param activity
     */
    public static void requestEnableBluetooth(Activity activity) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The answer arrives in the activity's onActivityResult under REQUEST_ENABLE_BT.
        activity.startActivityForResult(intent, REQUEST_ENABLE_BT);
    }

    /**
     * 提示打开定位服务
     *
     * @param activity
     */
    public static void requestEnableLocation(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(intent);
    }

    /**
     * 打开应用设置界面
     *
     * @param activity
     */
    public static void startAppDetailsActivity(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI opens the settings screen on this app's own details page, where
        // permissions can be granted.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    /**
     * 开始扫描
     *
     * @param listener
     */
    public static void startScan(OnLeScanListener listener) {
        // The listener is set before enabling, so onScanStart from this very call already reaches
        // it.
        getInstance().listener = listener;
        getInstance().setScanEnabled(true);
    }

    /**
     * 停止扫描
     */
    public static void stopScan() {
        // Does nothing when no scan is running, so callers can invoke it unconditionally, as
        // onPause does.
        getInstance().setScanEnabled(false);
    }

}
