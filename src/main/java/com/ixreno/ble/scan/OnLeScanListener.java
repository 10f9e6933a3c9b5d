/*
 * Receives the start, the stop, a failure code and each result of a BLE scan.
 */
package com.ixreno.ble.scan;

/**
 * <p/>
 * Description:扫描回调
 */
public interface OnLeScanListener {

    void onScanStart();

    void onScanStop();

    void onScanFailed(int errorCode);

    void onLeScan(LeScanResult leScanResult);
}
