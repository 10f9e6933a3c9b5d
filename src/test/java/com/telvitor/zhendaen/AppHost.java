package com.telvitor.zhendaen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.location.LocationManager;

import com.ixreno.ble.BleService;
import com.ixreno.ble.scan.LeScanner;
import com.telvitor.zhendaen.util.BluetoothUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The host's part of a run, what a phone gives the app: Bluetooth on, location permission held,
 * location on, and BleService bound when MainActivity asks for it. The app's process-wide
 * singletons start afresh, as in a new process.
 */
public final class AppHost {

    private AppHost() {
    }

    public static Application ready() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                Robolectric.setupService(BleService.class).onBind(null));
        Field scanner = LeScanner.class.getDeclaredField("instance");
        scanner.setAccessible(true);
        scanner.set(null, null);
        Field service = BluetoothUtil.class.getDeclaredField("mBleService");
        service.setAccessible(true);
        service.set(BluetoothUtil.getInstance(), null);
        BluetoothUtil.getInstance().getCheckedDevices().clear();
        return app;
    }
}
