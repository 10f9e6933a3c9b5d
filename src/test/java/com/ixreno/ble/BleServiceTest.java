/*
 * Drives BleService under Robolectric with two StandInLight objects, A and B, covering connecting
 * through BluetoothUtil, the connection limit and timeout, reconnecting after a drop, and write
 * queuing. Every callback is logged into events as "tag event digit hex", where the digit is the
 * last character of the MAC. Tests advance the main looper by hand with idle, so timers and posted
 * work run only at chosen points. Before each test, setUp binds the service with an untagged
 * recorder, sets a 3000 ms connect timeout and initializes it.
 */
package com.ixreno.ble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import com.ixreno.api.DataUtil;
import com.telvitor.zhendaen.stubs.StandInLight;
import com.telvitor.zhendaen.util.BluetoothUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Job 21 and the rules BleService rests on. */
@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {

    /**
     * The two MACs differ only in their last character, which add() reads at index 16 to name the
     * light 1 or 2 in every event.
     */
    private static final String A = "44:A6:E5:00:00:01", B = "44:A6:E5:00:00:02";
    private final List<String> events = new ArrayList<>();
    private StandInLight a, b;
    private BleService service;

    @Before
    public void setUp() {
        a = new StandInLight(A, "1");
        b = new StandInLight(B, "2");
        service = Robolectric.setupService(BleService.class);
        ((BleService.LocalBinder) service.onBind(null)).getService(recorder(""));
        service.setConnectTimeout(3000);
        service.initialize();
    }

    private BleCallBack recorder(String tag) {
        return new BleCallBack() {
            public void onConnected(String m) { add(tag + "connected ", m, null); }
            public void onDisconnected(String m) { add(tag + "disconnected ", m, null); }
            public void onConnectTimeout(String m) { add(tag + "timeout ", m, null); }
            public void onServicesDiscovered(String m) { add(tag + "discovered ", m, null); }
            public void onCharacteristicChanged(String m, BluetoothGattCharacteristic c) { add(tag + "changed ", m, c.getValue()); }
            public void onCharacteristicWrite(String m, BluetoothGattCharacteristic c, int s) { add(tag + "write ", m, c.getValue()); }
        };
    }

    private void add(String event, String mac, byte[] value) {
        // trim() drops the trailing space left when an event carries no bytes, so a connection
        // event reads "connected 1" and a notification reads "changed 2 07".
        events.add((event + mac.charAt(16) + " " + DataUtil.byteArrayToHex(value)).trim());
    }

    private void idle(long ms) {
        // idleFor advances the looper's clock and runs every task due within that span; idle(0)
        // runs only work that is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String frames(StandInLight light) {
        return light.received().stream().map(DataUtil::byteArrayToHex).collect(Collectors.toList()).toString();
    }

    @Test
    public void throughBluetoothUtil() {
        a.advertise();
        b.advertise();
        BluetoothUtil util = BluetoothUtil.getInstance();
        // A second recorder, tagged "2 ", goes through BluetoothUtil. Each callback is then logged
        // twice, untagged first and tagged second, as the expected list below shows.
        util.setBleService(service.onBind(null), recorder("2 "));
        util.connectDevices(Arrays.asList(A, B));
        idle(0);
        assertEquals(Arrays.asList(a.getDevice(), b.getDevice()), util.getConnectedDevices());
        events.clear();
        util.send(A, new byte[]{(byte) 0xAD, 3, 1}, false);
        // B notifies a frame while A's write is still queued, so one idle step delivers both the
        // write and the change events.
        b.notifyFrame(new byte[]{7});
        idle(0);
        assertEquals("[AD 03 01]", frames(a));
        assertEquals("[write 1 AD 03 01, 2 write 1 AD 03 01, changed 2 07, 2 changed 2 07]", events.toString());
        events.clear();
        util.disconnectDevices(Arrays.asList(a.getDevice()));
        // 5000 ms leaves room for the disconnect to complete; B must stay in the connected list
        // afterwards.
        idle(5000);
        assertEquals("[disconnected 1, 2 disconnected 1]", events.toString());
        assertEquals(Arrays.asList(b.getDevice()), util.getConnectedDevices());
    }

    @Test
    public void maximumAndTimeout() {
        // With a limit of 1, B can connect only once A's attempt is over. A is not advertising, so
        // that attempt can end only by timing out.
        service.setMaxConnectedNumber(1);
        b.advertise();
        service.connect(Arrays.asList(A, B));
        // Nothing is reported at 2999 ms. At exactly 3000 ms A times out, and B connects and is
        // discovered in the same step.
        idle(2999);
        assertEquals("[]", events.toString());
        idle(1);
        assertEquals("[timeout 1, connected 2, discovered 2]", events.toString());
        events.clear();
        a.advertise();
        // The limit is already reached by B, so asking for A produces no event yet.
        service.connect(Arrays.asList(A));
        idle(0);
        assertEquals("[]", events.toString());
        // When B goes off and disconnects, the pending A connects and is discovered.
        b.off();
        idle(0);
        assertEquals("[disconnected 2, connected 1, discovered 1]", events.toString());
    }

    @Test
    public void autoConnectOnAndOff() {
        a.advertise();
        service.connect(Arrays.asList(A));
        idle(0);
        // drop() breaks the link; the expected list shows the service reconnecting and
        // rediscovering on its own.
        a.drop();
        idle(0);
        // After off(), the reconnect attempt ends in a timeout, and no further connect follows
        // even though A advertises again.
        a.off();
        idle(3000);
        a.advertise();
        idle(3000);
        assertEquals("[connected 1, discovered 1, disconnected 1, connected 1, discovered 1,"
                + " disconnected 1, timeout 1]", events.toString());
        service.connect(Arrays.asList(A));
        idle(0);
        events.clear();
        // With auto-connect turned off, a disconnect is reported once and nothing reconnects, so
        // the connected list ends up empty.
        service.setAutoConnect(A, false);
        service.disconnect(A);
        idle(5000);
        assertEquals("[disconnected 1]", events.toString());
        assertTrue(service.getConnectedDevices().isEmpty());
    }

    @Test
    public void oneWriteAtATimeHighPriorityFirst() {
        a.advertise();
        b.advertise();
        BluetoothUtil.getInstance().setBleService(service.onBind(null), recorder(""));
        service.connect(Arrays.asList(A, B));
        idle(0);
        // Only the first frame for each light goes out at once: 01 to A and 04 to B, the latter
        // from sendAllConnectedData. Everything else waits for the previous write's callback.
        service.send(A, new byte[]{1}, false);
        service.send(A, new byte[]{2}, false);
        service.send(A, new byte[]{3}, true);
        BluetoothUtil.getInstance().sendAllConnectedData(new byte[]{4}, false);
        service.send(A, new byte[]{5}, true);
        assertEquals("[01] [04]", frames(a) + " " + frames(b));
        idle(0);
        // Once the looper runs, A's queue sends the high-priority frames 03 and 05 before the
        // normal ones 02 and 04, each group in arrival order.
        assertEquals("[01, 03, 05, 02, 04] [04]", frames(a) + " " + frames(b));
    }
}
