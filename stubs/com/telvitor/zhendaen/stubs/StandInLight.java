package com.telvitor.zhendaen.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * Stand-in for one light, the BLE device these machines lack, played on Robolectric's Bluetooth
 * shadows. It is not the light's firmware: it only lets the app's Bluetooth code run.
 * <p/>
 * While on (advertise()), it sends an advertisement with its name every 100 to 110 ms (a random
 * delay, seeded by its address, keeps lights out of step) to each scan running on the default
 * adapter's BluetoothLeScanner, and answers each connectGatt to its address. Its one GATT
 * service, under random UUIDs, has a writable characteristic, whose frames it keeps in order, and
 * a notifying one with a client configuration descriptor. Its answers
 * (connection, discovery, descriptor and characteristic writes, notifications) reach the app's
 * BluetoothGattCallback on the main looper, as a real light's come later over the air.
 * <pre>
 * StandInLight light = new StandInLight("44:A6:E5:00:00:01", "Light set 1");
 * light.advertise();
 * // ... the app scans and connects; shadowOf(Looper.getMainLooper()).idle() ...
 * light.received();            // frames written to it, oldest first
 * light.notifyFrame(frame);    // a notification, once the app switched them on
 * light.drop();                // the link breaks, the light stays on
 * light.off();                 // no advertising, no link, connections go unanswered
 * </pre>
 */
public class StandInLight {

    private static final long ADVERTISING_INTERVAL = 100;
    /** Bound of the random delay added to each advertising event, so lights do not advertise in step. */
    private static final int ADVERTISING_DELAY = 10;
    private static final int RSSI = -60;
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final byte[] advertisement;
    private final Random random;
    private final BluetoothGattService service =
            new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic writable = new BluetoothGattCharacteristic(UUID.randomUUID(),
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final BluetoothGattCharacteristic notifying = new BluetoothGattCharacteristic(UUID.randomUUID(),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    private final List<byte[]> received = new ArrayList<>();
    private boolean on;
    private boolean notificationsOn;
    /** The current link, or null. */
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    private final Runnable advertising = new Runnable() {
        @Override
        public void run() {
            BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            if (scanner != null) {
                ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), RSSI,
                        SystemClock.elapsedRealtimeNanos());
                for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
            handler.postDelayed(this, ADVERTISING_INTERVAL + random.nextInt(ADVERTISING_DELAY));
        }
    };

    public StandInLight(String address, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        random = new Random(address.hashCode());
        // Flags (LE general discoverable, no BR/EDR), then the complete local name.
        byte[] nameBytes = name.getBytes();
        advertisement = new byte[5 + nameBytes.length];
        advertisement[0] = 2;
        advertisement[1] = 0x01;
        advertisement[2] = 0x06;
        advertisement[3] = (byte) (nameBytes.length + 1);
        advertisement[4] = 0x09;
        System.arraycopy(nameBytes, 0, advertisement, 5, nameBytes.length);

        notifying.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(writable);
        service.addCharacteristic(notifying);
        shadowOf(device).setGattConnectionInterceptor(this::answerConnection);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** Switches the light on: it advertises and answers connections. */
    public void advertise() {
        on = true;
        handler.removeCallbacks(advertising);
        handler.postDelayed(advertising, random.nextInt(ADVERTISING_DELAY));
    }

    /** Switches the light off: it stops advertising, drops its link and answers no connection. */
    public void off() {
        on = false;
        handler.removeCallbacks(advertising);
        drop();
    }

    /** Breaks the current link, as when the light goes out of range; it stays on. */
    public void drop() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    /** Sends frame on the notifying characteristic if the app switched its notifications on. */
    public void notifyFrame(byte[] frame) {
        if (gatt != null && notificationsOn) {
            BluetoothGatt link = gatt;
            BluetoothGattCallback callback = app;
            notifying.setValue(frame.clone());
            answer(link, () -> callback.onCharacteristicChanged(link, notifying));
        }
    }

    /** The frames written to the writable characteristic, oldest first. */
    public List<byte[]> received() {
        return received;
    }

    /** Called by ShadowBluetoothDevice each time the app calls connectGatt. */
    private void answerConnection(BluetoothGatt newGatt) {
        if (!on) {
            return;
        }
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        BluetoothGattCallback callback = shadowGatt.getGattCallback();
        // The shadow answers discovery and writes through this callback, which records and passes
        // them on.
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == g) {
                    gatt = null;
                    notificationsOn = false;
                }
                answer(g, () -> callback.onConnectionStateChange(g, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                answer(g, () -> callback.onServicesDiscovered(g, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                notificationsOn = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                answer(g, () -> callback.onDescriptorWrite(g, descriptor, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                received.add(c.getValue().clone());
                answer(g, () -> callback.onCharacteristicWrite(g, c, status));
            }
        });
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notifying);
        gatt = newGatt;
        app = callback;
        shadowGatt.notifyConnection(device.getAddress());
    }

    /** Delivers an answer on the main looper, unless the app closed that link meanwhile. */
    private void answer(BluetoothGatt g, Runnable delivery) {
        handler.post(() -> {
            if (!shadowOf(g).isClosed()) {
                delivery.run();
            }
        });
    }
}
