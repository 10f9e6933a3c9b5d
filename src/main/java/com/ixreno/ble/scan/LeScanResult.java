/*
 * Immutable scan hit built by LeScanner: the device, its signal strength and its advertisement
 * bytes, which are parsed once here into a LeScanRecord.
 */
package com.ixreno.ble.scan;

import android.bluetooth.BluetoothDevice;

import com.ixreno.ble.LeScanRecord;

/**
 * <p/>
 * Description:扫描结果封装类
 */
public final class LeScanResult {

    private final BluetoothDevice device;
    private final int rssi;
    private final LeScanRecord leScanRecord;

    /**
     * Package-private, so only scan-package code creates results, and parsing happens once at
     * construction.
     */
    LeScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        leScanRecord = LeScanRecord.parseFromBytes(scanRecord);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public LeScanRecord getLeScanRecord() {
        return leScanRecord;
    }

    public int getRssi() {
        return rssi;
    }

}
