/*
 * Holds one shared BleService, taken from a service binder, plus a caller-managed list of selected
 * BLE devices that is kept apart from the devices the service reports as connected. setBleService
 * must run before any method that touches the service. Of the methods that use it, only
 * getConnectedDevices checks whether it is set. Frames go out through send, to one address or to
 * every connected device, and an internal callback logs each finished characteristic write.
 * parseManufacturerData pulls the manufacturer-specific payload out of a raw scan record as text.
 */
package com.telvitor.zhendaen.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.IBinder;
import android.util.Log;

import com.ixreno.api.DataUtil;
import com.ixreno.api.EncodeUtil;
import com.ixreno.ble.BleCallBack;
import com.ixreno.ble.BleService;
import com.ixreno.ble.scan.LeScanner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BluetoothUtil {

    private static final String TAG = "BluetoothUtil";
    private static final int CONNECT_TIMEOUT = 3000;
    private static final int MAX = 10;

    private static BluetoothUtil mInstance = new BluetoothUtil();
    private BleService mBleService;
    private final List<BluetoothDevice> mCheckedDevices = new ArrayList<>();
    private EncodeUtil mEncodeUtil = new EncodeUtil();
    private BluetoothUtil() {
    }

    public static BluetoothUtil getInstance(){
        return mInstance;
    }

    /**
     * The binder must be a BleService.LocalBinder or the cast throws. The internal write-logging
     * callback is handed over with getService, the connection limit and timeout are set before
     * initialize, and the caller's callback is added last.
     */
    public void setBleService(IBinder service, BleCallBack callBack) {
        mBleService = ((BleService.LocalBinder) service).getService(mBleCallBack);
        mBleService.setMaxConnectedNumber(MAX);
        mBleService.setConnectTimeout(CONNECT_TIMEOUT);
        mBleService.initialize();
        mBleService.addBleCallBack(callBack);
    }

    public boolean contains(BluetoothDevice device) {
        return mCheckedDevices.contains(device);
    }

    /**
     * Replaces the whole selection with the given list rather than appending to it; an empty list
     * clears it.
     */
    public void addCheckedDevices(List<BluetoothDevice> devices) {
        mCheckedDevices.clear();
        mCheckedDevices.addAll(devices);
    }

    public void addCheckedDevice(BluetoothDevice device) {
        if (!mCheckedDevices.contains(device)) {
            mCheckedDevices.add(device);
        }
    }

    public void removeCheckedDevice(BluetoothDevice device) {
        mCheckedDevices.remove(device);
    }

    /**
     * Turns auto-connect off for each selected device, disconnects those the service lists as
     * connected, then empties the selection. disconnectDevices does the same but keeps the list.
     */
    public void clear() {
        for (BluetoothDevice d : mCheckedDevices) {
            mBleService.setAutoConnect(d.getAddress(), false);
            if (mBleService.getConnectedDevices().contains(d)) {
                mBleService.disconnect(d.getAddress());
            }
        }
        mCheckedDevices.clear();
    }

    public void send(String address, byte[] data, boolean highPriority) {
        mBleService.send(address, data, highPriority);
        Log.e(TAG, "send() - " + address + " >>> " + DataUtil.byteArrayToHex(data));
    }

    public void sendAllConnectedData(byte[] data, boolean highPriority) {
        for (BluetoothDevice device : mBleService.getConnectedDevices()) {
            send(device.getAddress(), data, highPriority);
        }
    }

    /**
     * Returns the live list, so changes a caller makes alter the selection itself.
     */
    public List<BluetoothDevice> getCheckedDevices() {
        return mCheckedDevices;
    }

    public List<BluetoothDevice> getConnectedDevices() {
        List<BluetoothDevice> list = new ArrayList<>();
        // Before setBleService has run, this returns an empty list instead of failing.
        if (mBleService != null) {
            list = mBleService.getConnectedDevices();
        }
        return list;
    }

    public void connectDevices(List<String> addressList){
        mBleService.connect(addressList);
    }

    public void disconnectDevices(List<BluetoothDevice> deviceList){
        for (BluetoothDevice d : deviceList) {
            mBleService.setAutoConnect(d.getAddress(), false);
            if (mBleService.getConnectedDevices().contains(d)) {
                mBleService.disconnect(d.getAddress());
            }
        }
    }

    private BleCallBack mBleCallBack = new BleCallBack() {
        @Override
        public void onCharacteristicWrite(String address, BluetoothGattCharacteristic characteristic, int status) {
            Log.i(TAG, "onCharacteristicWrite() - " + address + " >>> " + DataUtil.byteArrayToHex(mEncodeUtil.decodeMessage(characteristic.getValue())) + " status=" + status);

        }
    };

    public void release() {
        mCheckedDevices.clear();
        LeScanner.stopScan();
    }

    public String parseManufacturerData(byte[] scanRecord) {

        String str = "";
        int index = -1;
        // Takes the first 0xFF byte anywhere in the record as the manufacturer-data type marker,
        // so index points at the payload's first byte. index stays -1 with no match, and is 1 for
        // a marker at position 0; both are rejected below because the length byte must sit before
        // the marker.
        for (int i = 0; i < scanRecord.length; i++) {
            if (scanRecord[i] == (byte) 0xFF) {
                index = i + 1;
                break;
            }
        }

        if (index < 2) {
            return str;
        }

        // Formatting the byte as two hex digits and reading them back in base 16 gives its
        // unsigned value, and the length counts the type byte, hence minus 1. Example: bytes 0x05,
        // 0xFF, 'A', 'B', 'C', 'D' give 5 - 1 = 4 bytes and return "ABCD". A length byte of 0
        // gives -1 and returns an empty string.
        int dataLen = Integer.valueOf(String.format(Locale.US, "%02x", scanRecord[index - 2]), 16) - 1;
        if (dataLen < 0 || dataLen > scanRecord.length - index) {
            return str;
        }
        byte[] temp = new byte[dataLen];
        System.arraycopy(scanRecord, index, temp, 0, dataLen);
        str = new String(temp);
        Logger.i(TAG, "getManufacturerData() - " + str);
        return str;
    }

}
