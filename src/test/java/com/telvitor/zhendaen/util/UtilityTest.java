/*
 * Checks LeScanner's scan start and stop and its permission helpers against an advertising
 * StandInLight, then the utility functions and the real-time clock frame. The scan test records
 * listener events in one string. The utility test appends each result to out, so a single
 * assertEquals shows every value.
 */
package com.telvitor.zhendaen.util;

import static android.Manifest.permission.*;
import static java.util.Calendar.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.ixreno.ble.scan.*;
import com.telvitor.zhendaen.AppHost;
import com.telvitor.zhendaen.db.ClockDB;
import com.telvitor.zhendaen.entity.ClockEntity;
import com.telvitor.zhendaen.stubs.StandInLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.time.Duration;
import java.util.Calendar;

/** Jobs 20 and 22, LeScanner and the utilities, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    @Test
    public void leScannerScansAndChecksTheHost() throws Exception {
        Application app = AppHost.ready();
        StringBuilder events = new StringBuilder();
        OnLeScanListener listener = new OnLeScanListener() {
            public void onScanStart() {
                events.append("start ");
            }

            public void onScanStop() {
                events.append("stop ");
            }

            public void onScanFailed(int code) {
            }

            public void onLeScan(LeScanResult result) {
                events.append(result.getDevice().getName()).append(' ');
            }
        };
        // The light advertises before the first scan, so results arrive during it.
        new StandInLight("44:A6:E5:00:00:01", "L1").advertise();
        LeScanner.startScan(listener);
        // A second startScan while scanning adds no second "start", and later a second stopScan
        // adds no second "stop".
        LeScanner.startScan(listener);
        idle(1000);
        LeScanner.stopScan();
        LeScanner.stopScan();
        idle(1000);
        LeScanner.startScan(listener);
        // There is no stopScan here: the second "stop" in the expected string comes from the
        // scanner ending by itself within 6 s.
        idle(6000);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With the adapter off, startScan reports nothing, not even "start".
        LeScanner.startScan(listener);
        idle(1000);
        // replaceAll folds each run of repeated L1 results into one, so the number of
        // advertisements seen does not matter.
        assertEquals("start L1 stop start L1 stop ", events.toString().replaceAll("(L1 )+", "L1 "));

        assertTrue(LeScanner.hasFineLocationPermission(app));
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        // Coarse location alone satisfies hasLocationPermission but not hasFineLocationPermission.
        assertTrue(LeScanner.hasLocationPermission(app) && !LeScanner.hasFineLocationPermission(app));
        shadowOf(app).denyPermissions(ACCESS_COARSE_LOCATION);
        assertFalse(LeScanner.hasLocationPermission(app));
        Activity activity = Robolectric.setupActivity(Activity.class);
        LeScanner.startAppDetailsActivity(activity);
        // The settings intent's data is "package:" followed by the app's package name.
        assertEquals("package:com.telvitor.zhendaen", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void utilitiesParseEncodeTimeAndMeasure() throws Exception {
        Application app = AppHost.ready();
        String out = "";
        // [abcd]: the length-2 flags record is skipped, the length-5 0xFF record gives four bytes,
        // and the zero length byte ends the parse. A 0xFF length byte, a length of 4 running past
        // the array, and a zero length each give an empty string.
        byte[][] records = {{2, 1, 6, 5, (byte) 0xFF, 'a', 'b', 'c', 'd', 0}, {3, (byte) 0xFF, 'a', 'b'},
                {(byte) 0xFF, 3, 'a', 'b'}, {4, (byte) 0xFF, 'a', 'b'}, {0, (byte) 0xFF, 'a'}};
        for (byte[] r : records) {
            out += "[" + BluetoothUtil.getInstance().parseManufacturerData(r) + "]";
        }
        ClockEntity clock = new ClockEntity("A");
        clock.setFirst_on_off(true);
        clock.setFirst_start_hour(6);
        // Clock A has its first window on from 06:10 to 10:30, and its second window ending at
        // 10:04; all other fields keep the default 10. B keeps every default and is off.
        clock.setFirst_end_minute(30);
        clock.setSecond_end_minute(4);
        ClockDB db = new ClockDB(app);
        db.updateClock(clock);
        db.updateClock(new ClockEntity("B"));
        db.close();
        byte[][] a = MessageUtil.getClockData(app, "A");
        byte[][] b = MessageUtil.getClockData(app, "B");
        // HexString2Bytes drops the unpaired trailing digit and reads either case; an empty array
        // prints as null.
        for (byte[] frame : new byte[][]{a[0], a[1], b[0], b[1], MessageUtil.HexString2Bytes("AD04fF0a1"), {}}) {
            out += " " + MessageUtil.Bytes2HexString(frame);
        }
        // formatTime gives minutes:seconds without wrapping into hours and drops leftover
        // milliseconds: 3735999 is 3735 s, so 62:15.
        for (int ms : new int[]{65000, 75000, 605000, 3735999}) {
            out += " " + MusicUtil.formatTime(ms);
        }
        // The transform of 1, 2, 3 and 4, rounded, is 10, then -2+2i, -2 and -2-2i.
        for (Complex c : FFT.getFFT(new Complex[]{new Complex(1, 0), new Complex(2, 0), new Complex(3, 0), new Complex(4, 0)})) {
            out += " " + Math.round(c.real) + "," + Math.round(c.imaginary);
        }
        int[] wave = new int[16];
        for (int i = 0; i < 16; i++) {
            // Three cycles across 16 samples on an offset of 100; GetFrequency returns 3.0, so the
            // constant offset does not win.
            wave[i] = 100 + (int) Math.round(50 * Math.cos(Math.PI * 3 * i / 8));
        }
        assertEquals("[abcd][ab][][][] ad0401060a0a1e ad05000a0a0a04 ad04000a0a0a0a ad05000a0a0a0a ad04ff0a null"
                + " 01:05 01:15 10:05 62:15 10,0 -2,2 -2,0 -2,-2 3.0", out + " " + FFT.GetFrequency(wave));

        // AD 06, second, minute, hour, day, month, year low byte first.
        long now;
        byte[] frame;
        do {
            now = System.currentTimeMillis();
            frame = MessageUtil.getRTCData();
        } while (now / 1000 != System.currentTimeMillis() / 1000);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        int year = c.get(YEAR);
        // Calendar counts months from 0, hence the +1; the year is split into its low byte, then
        // its high byte.
        assertEquals(String.format("ad06%02x%02x%02x%02x%02x%02x%02x", c.get(SECOND), c.get(MINUTE),
                c.get(HOUR_OF_DAY), c.get(DAY_OF_MONTH), c.get(MONTH) + 1, year & 0xFF, year >> 8),
                MessageUtil.Bytes2HexString(frame));
    }
}
