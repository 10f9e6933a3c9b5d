/*
 * Receives the events that BleService passes on, each tagged with the light's address. BleService
 * calls every registered instance on the main thread, and the empty bodies let a subclass leave
 * out any event.
 */
package com.ixreno.ble;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * <p/>
 * Description:BLE事件回调，只需重写关心的方法
 */
public class BleCallBack {

    public void onConnected(String mac) {
    }

    public void onDisconnected(String mac) {
    }

    public void onConnectTimeout(String mac) {
    }

    public void onServicesDiscovered(String mac) {
    }

    public void onServicesUndiscovered(String mac, int status) {
    }

    public void onCharacteristicChanged(String mac, BluetoothGattCharacteristic characteristic) {
    }

    public void onCharacteristicWrite(String mac, BluetoothGattCharacteristic characteristic, int status) {
    }
}
