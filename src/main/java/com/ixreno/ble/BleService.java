/*
 * Runs BLE links to the lights as a bound service. connect fills a waiting queue, and
 * connectWaiting turns queued addresses into GATT connections up to the limit; each disconnect or
 * timeout frees a place that the queue then takes. Every GATT callback is reposted to the
 * main-thread handler, where the Light for the address is looked up. State and discovery events
 * from a gatt that is no longer current are ignored there. After connecting, discovery picks the
 * write and notify characteristics, enables notifications and then reports the light. send and
 * writeNext then feed that light's queues one write at a time. initialize must run before connect.
 */
package com.ixreno.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Description:BLE连接服务
 * <p/>
 * Keeps the GATT connections to the lights: at most mMaxConnectedNumber are connecting or
 * connected at once, the rest wait for a free place. A light's characteristics are found by their
 * properties, the first writable one for frames and the first notifying one for answers. Frames go
 * to a light one at a time, each after the previous write is answered. GATT events arrive on a
 * binder thread; they are handled on the main thread and passed to every added BleCallBack.
 */
public class BleService extends Service {

    private static final String TAG = "BleService";
    /**
     * Client Characteristic Configuration descriptor, the Bluetooth SIG's assigned number 0x2902.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder mBinder = new LocalBinder();
    /**
     * The GATT callbacks below post their work here, so the events change mLights, mWaiting and
     * each Light on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BleCallBack> mBleCallBacks = new ArrayList<>();
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Counts every entry in mLights, including lights still connecting.
     */
    private int mMaxConnectedNumber = 7;
    /**
     * Milliseconds from connectGatt to the first state report before the attempt is dropped.
     */
    private int mConnectTimeout = 10000;
    /**
     * Lights that are connecting or connected, by address.
     */
    private final Map<String, Light> mLights = new LinkedHashMap<>();
    /**
     * Addresses waiting for a free connection place, in the order they were asked for.
     */
    private final LinkedList<String> mWaiting = new LinkedList<>();
    /**
     * Addresses put back on the waiting queue after a disconnect. A connect timeout does not
     * requeue them.
     */
    private final Set<String> mAutoConnect = new HashSet<>();

    /**
     * One light's connection and its frames waiting to be written.
     */
    private class Light {
        BluetoothGatt gatt;
        boolean connected;
        /**
         * True while a write has been handed to the stack and its onCharacteristicWrite has not
         * arrived. writeNext starts nothing while it is set.
         */
        boolean writing;
        /**
         * Set during discovery. send drops frames while this is null.
         */
        BluetoothGattCharacteristic writeCharacteristic;
        final LinkedList<byte[]> highFrames = new LinkedList<>();
        final LinkedList<byte[]> frames = new LinkedList<>();
        /**
         * Removed on the first state report for this gatt. If it runs first, it closes the
         * attempt.
         */
        Runnable timeout;
    }

    public class LocalBinder extends Binder {
        /**
         * Each call registers the callback again, so an instance passed twice hears every event
         * twice.
         */
        public BleService getService(BleCallBack callBack) {
            addBleCallBack(callBack);
            return BleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * connectWaiting opens connections through the adapter fetched here, so this must run before
     * connect.
     */
    public void initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager.getAdapter();
    }

    /**
     * Only affects connections started later. Lights already in mLights stay, even above a lowered
     * limit.
     */
    public void setMaxConnectedNumber(int maxConnectedNumber) {
        mMaxConnectedNumber = maxConnectedNumber;
    }

    /**
     * @param connectTimeout 毫秒
     */
    public void setConnectTimeout(int connectTimeout) {
        // Applies to attempts started after the change.
        mConnectTimeout = connectTimeout;
    }

    public void addBleCallBack(BleCallBack callBack) {
        mBleCallBacks.add(callBack);
    }

    public void setAutoConnect(String address, boolean enable) {
        if (enable) {
            mAutoConnect.add(address);
        } else {
            mAutoConnect.remove(address);
        }
    }

    /**
     * Connects each light that is neither connected, connecting nor waiting, and switches its
     * auto-connect on.
     */
    public void connect(List<String> addresses) {
        for (String address : addresses) {
            setAutoConnect(address, true);
            // An address that is already connecting, connected or waiting is skipped, so
            // duplicates in the list queue it only once.
            if (!mLights.containsKey(address) && !mWaiting.contains(address)) {
                mWaiting.add(address);
            }
        }
        connectWaiting();
    }

    private void connectWaiting() {
        // Example: with the limit 7 and nothing connected, nine new addresses start seven
        // connections and leave two waiting until a place frees.
        while (!mWaiting.isEmpty() && mLights.size() < mMaxConnectedNumber) {
            final String address = mWaiting.removeFirst();
            final Light light = new Light();
            // autoConnect is false, so this is a direct attempt, bounded by the timeout below.
            light.gatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
            // Runs on the main thread when no state report arrives in time.
            light.timeout = () -> {
                Log.w(TAG, "connect timeout - " + address);
                light.gatt.close();
                mLights.remove(address);
                for (BleCallBack callBack : mBleCallBacks) {
                    callBack.onConnectTimeout(address);
                }
                // The freed place goes to the next waiting address.
                connectWaiting();
            };
            // The place counts as taken from here on, so the loop condition sees it on the next
            // pass.
            mLights.put(address, light);
            mHandler.postDelayed(light.timeout, mConnectTimeout);
        }
    }

    public void disconnect(String address) {
        Light light = mLights.get(address);
        if (light != null) {
            // Cleanup waits for the STATE_DISCONNECTED report. If auto-connect is still on for the
            // address, that report queues it again.
            light.gatt.disconnect();
        }
    }

    public List<BluetoothDevice> getConnectedDevices() {
        List<BluetoothDevice> devices = new ArrayList<>();
        for (Light light : mLights.values()) {
            // Lights still connecting are left out. The order follows when each connection was
            // started, because mLights keeps insertion order.
            if (light.connected) {
                devices.add(light.gatt.getDevice());
            }
        }
        return devices;
    }

    /**
     * Queues data for the light; a high-priority frame goes ahead of the normal frames waiting.
     * A light that is not connected, or whose services are not discovered, drops it.
     */
    public void send(String address, byte[] data, boolean highPriority) {
        Light light = mLights.get(address);
        if (light == null || light.writeCharacteristic == null) {
            Log.w(TAG, "send() - not ready: " + address);
            return;
        }
        if (highPriority) {
            light.highFrames.add(data);
        } else {
            light.frames.add(data);
        }
        writeNext(light);
    }

    /**
     * Hands frames to the stack one at a time, and takes a high frame whenever one is waiting.
     * Example: with high [H] and normal [A, B] queued, the frames go out as H, A, B, each after
     * the previous onCharacteristicWrite.
     */
    private void writeNext(Light light) {
        while (!light.writing && !(light.highFrames.isEmpty() && light.frames.isEmpty())) {
            byte[] data = light.highFrames.isEmpty() ? light.frames.poll() : light.highFrames.poll();
            light.writeCharacteristic.setValue(data);
            // A refused write drops its frame and the next one is tried.
            light.writing = light.gatt.writeCharacteristic(light.writeCharacteristic);
        }
    }

    private void onConnectionStateChange(String address, BluetoothGatt gatt, int status, int newState) {
        Light light = mLights.get(address);
        // A report for an address already removed, or from a gatt other than the address's current
        // one, is ignored.
        if (light == null || light.gatt != gatt) {
            return;
        }
        // Any state report for the current gatt ends the connect timeout, including states other
        // than connected and disconnected.
        mHandler.removeCallbacks(light.timeout);
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            light.connected = true;
            for (BleCallBack callBack : mBleCallBacks) {
                callBack.onConnected(address);
            }
            // If discovery cannot start, the light is reported as undiscovered with GATT_FAILURE.
            // It stays connected with no write characteristic.
            if (!gatt.discoverServices()) {
                onServicesDiscovered(address, gatt, BluetoothGatt.GATT_FAILURE);
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Closing releases the gatt, and removing the entry frees its place. connectWaiting
            // below hands that place to the next waiting address, which may be this one again.
            gatt.close();
            mLights.remove(address);
            for (BleCallBack callBack : mBleCallBacks) {
                callBack.onDisconnected(address);
            }
            // 自动重连
            if (mAutoConnect.contains(address)) {
                mWaiting.add(address);
            }
            connectWaiting();
        }
    }

    /**
     * On failure, writeCharacteristic stays null, so send keeps dropping this light's frames.
     */
    private void onServicesDiscovered(String address, BluetoothGatt gatt, int status) {
        Light light = mLights.get(address);
        if (light == null || light.gatt != gatt) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            for (BleCallBack callBack : mBleCallBacks) {
                callBack.onServicesUndiscovered(address, status);
            }
            return;
        }
        BluetoothGattCharacteristic notifyCharacteristic = null;
        // Services are walked in order, and the first writable and the first notifying
        // characteristic are taken; they may be the same one. A write characteristic kept from an
        // earlier discovery is not replaced.
        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                int properties = c.getProperties();
                if (light.writeCharacteristic == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                    light.writeCharacteristic = c;
                }
                if (notifyCharacteristic == null && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    notifyCharacteristic = c;
                }
            }
        }
        if (notifyCharacteristic != null) {
            // This only turns on local delivery. The light starts notifying once the descriptor
            // below is written.
            gatt.setCharacteristicNotification(notifyCharacteristic, true);
            BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CLIENT_CONFIG);
            // The light is reported once its descriptor write is answered, so no frame meets it.
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // On success the report waits for onDescriptorWrite. With no descriptor or a
                // refused write, the light is reported just below.
                if (gatt.writeDescriptor(descriptor)) {
                    return;
                }
            }
        }
        for (BleCallBack callBack : mBleCallBacks) {
            callBack.onServicesDiscovered(address);
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "onConnectionStateChange() - " + gatt.getDevice() + " status=" + status + " newState=" + newState);
            String address = gatt.getDevice().getAddress();
            // The address is read on the binder thread, and the handling runs later on the main
            // thread.
            mHandler.post(() -> BleService.this.onConnectionStateChange(address, gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            String address = gatt.getDevice().getAddress();
            mHandler.post(() -> BleService.this.onServicesDiscovered(address, gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            String address = gatt.getDevice().getAddress();
            // Reports the light whatever the descriptor write's status was.
            mHandler.post(() -> {
                for (BleCallBack callBack : mBleCallBacks) {
                    callBack.onServicesDiscovered(address);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String address = gatt.getDevice().getAddress();
            // The callbacks see the result before the next frame is handed over. A light removed
            // in the meantime only gets the callbacks.
            mHandler.post(() -> {
                for (BleCallBack callBack : mBleCallBacks) {
                    callBack.onCharacteristicWrite(address, characteristic, status);
                }
                Light light = mLights.get(address);
                if (light != null) {
                    // Clearing the flag lets writeNext start the next queued frame.
                    light.writing = false;
                    writeNext(light);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            String address = gatt.getDevice().getAddress();
            mHandler.post(() -> {
                for (BleCallBack callBack : mBleCallBacks) {
                    callBack.onCharacteristicChanged(address, characteristic);
                }
            });
        }
    };
}
