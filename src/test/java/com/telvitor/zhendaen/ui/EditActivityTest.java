/*
 * Tests EditActivity with three connected lights. setUp saves a clock for lights 1 and 2 and the
 * name "Desk" for light 1, then starts all three lights advertising. It checks every row on
 * MainActivity, presses next and builds EditActivity from the intent that was started. Each test
 * then reads what the lights received through got(i), the rows through rows(list), or the
 * broadcasts the app sent.
 */
package com.telvitor.zhendaen.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixreno.api.DataUtil;
import com.telvitor.zhendaen.AppHost;
import com.telvitor.zhendaen.MainActivity;
import com.telvitor.zhendaen.R;
import com.telvitor.zhendaen.db.ClockDB;
import com.telvitor.zhendaen.db.LightDB;
import com.telvitor.zhendaen.entity.ClockEntity;
import com.telvitor.zhendaen.stubs.StandInLight;
import com.telvitor.zhendaen.util.BluetoothUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** Jobs 8 to 12; lights 1 and 2 have clocks. */
@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

    private static final String MAC = "44:A6:E5:00:00:0";
    private final StandInLight[] lights = new StandInLight[3];
    private Application app;
    private ActivityController<MainActivity> main;
    private ActivityController<EditActivity> edit;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        app = AppHost.ready();
        ClockEntity a = new ClockEntity(MAC + 1), b = new ClockEntity(MAC + 2);
        // Light 1 has its first clock on and light 2 its second; light 3 has no clock entry at
        // all.
        a.setFirst_on_off(true);
        b.setSecond_on_off(true);
        ClockDB clocks = new ClockDB(app);
        clocks.updateClock(a);
        clocks.updateClock(b);
        clocks.close();
        LightDB names = new LightDB(app);
        names.updateLight(MAC + 1, "Desk");
        names.close();
        for (int i = 0; i < 3; i++) {
            lights[i] = new StandInLight(MAC + (i + 1), "Light set " + (i + 1));
            lights[i].advertise();
        }
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle(1000);
        for (int i = 0; i < 3; i++) {
            ((ListView) main.get().findViewById(R.id.main_list)).performItemClick(null, i, i);
        }
        main.get().findViewById(R.id.main_tv_next).performClick();
        // Main is paused and stopped as when a new screen covers it; rename() later restarts it.
        main.pause().stop();
        // Building from the started intent gives EditActivity whatever extras main put in it.
        edit = Robolectric.buildActivity(EditActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        idle(1000);
        list = edit.get().findViewById(R.id.edit_list);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String got(int i) {
        return lights[i].received().stream().map(DataUtil::byteArrayToHex).collect(Collectors.joining(", "));
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // getView builds every row from the adapter, including ones off screen, and getCount
            // covers all items.
            View row = list.getAdapter().getView(i, null, list);
            ImageView clock = row.findViewById(R.id.item_iv_clock_status);
            // Rows without a clock icon, as on the main list, get no suffix; otherwise the icon's
            // resource gives " on" or " off".
            rows.add(((TextView) row.findViewById(R.id.item_tv_devicename)).getText() + (clock == null ? ""
                    : shadowOf(clock.getDrawable()).getCreatedFromResId() == R.drawable.ic_clock_on ? " on" : " off"));
        }
        // Sorting makes the comparison independent of connection order.
        Collections.sort(rows);
        return rows;
    }

    @Test
    public void discoveredLightGetsTimeAndItsClock() {
        // Every light first receives an AD 06 frame with seven more bytes. Lights with a saved
        // clock then get AD 04 and AD 05 frames whose second byte matches the saved flag, 01 for
        // the clock that is on. Light 3 gets only the time frame.
        String time = "AD 06( [0-9A-F]{2}){7}";
        assertTrue(got(0), got(0).matches(time + ", AD 04 01 0A 0A 0A 0A, AD 05 00 0A 0A 0A 0A"));
        assertTrue(got(1), got(1).matches(time + ", AD 04 00 0A 0A 0A 0A, AD 05 01 0A 0A 0A 0A"));
        assertTrue(got(2), got(2).matches(time));
        lights[0].notifyFrame(new byte[]{1, 2});
        // A notification and then a drop on light 1; within 100 ms it reconnects.
        lights[0].drop();
        idle(100);
        // Only light 1's broadcasts are kept. The action is cut from character 38 on, leaving
        // names such as GATT_CONNECTED, followed by the hex of any data extra.
        String events = shadowOf(app).getBroadcastIntents().stream().filter(i -> i.getStringExtra("BROAD_EXTRA_MAC").equals(MAC + 1))
                .map(i -> i.getAction().substring(38) + " " + DataUtil.byteArrayToHex(i.getByteArrayExtra("BROAD_EXTRA_DATA")))
                .collect(Collectors.toList()).toString();
        // The notified bytes arrive as DATA_AVAILABLE between the first discovery and the
        // disconnect, and a reconnect and rediscovery follow.
        assertEquals("[GATT_CONNECTED , GATT_SERVICES_DISCOVERED , DATA_AVAILABLE 01 02, GATT_DISCONNECTED ,"
                + " GATT_CONNECTED , GATT_SERVICES_DISCOVERED ]", events);
    }

    @Test
    public void listsConnectedLights() {
        assertEquals("[Desk on, Light set 2 on, Light set 3 off]", rows(list).toString());
        // A light that goes off drops out of the list within 100 ms.
        lights[1].off();
        idle(100);
        assertEquals("[Desk on, Light set 3 off]", rows(list).toString());
    }

    @Test
    public void rename() {
        list.performItemClick(null, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText text = dialog.findViewById(R.id.scan_name_et_name);
        View sure = dialog.findViewById(R.id.edit_dialog_name_tv_sure);
        text.setText("");
        // An empty name is refused with a toast, and the dialog stays open.
        sure.performClick();
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        text.setText("Porch");
        sure.performClick();
        assertFalse(dialog.isShowing());
        // The row text keeps its clock suffix, hence "Porch " with a space.
        assertTrue(rows(list).toString().contains("Porch "));
        list.performItemClick(null, 0, 0);
        dialog = ShadowDialog.getLatestDialog();
        // Reopening the dialog fills in the saved nickname, and confirming it unchanged closes the
        // dialog.
        assertEquals("Porch", ((EditText) dialog.findViewById(R.id.scan_name_et_name)).getText().toString());
        dialog.findViewById(R.id.edit_dialog_name_tv_sure).performClick();
        assertFalse(dialog.isShowing());
        // After the edit screen is destroyed and main resumes, the main list shows the new name,
        // with no suffix because its rows have no clock icon.
        edit.pause().stop().destroy();
        main.restart().resume();
        idle(100);
        assertTrue(rows(main.get().findViewById(R.id.main_list)).contains("Porch"));
    }

    /** A connected light that reports no name opens the dialog with its nickname, or empty. */
    @Test
    public void renameANamelessLight() {
        for (StandInLight light : lights) {
            // With no device names, the dialog can only fill in a saved nickname, so only light 1
            // shows "Desk".
            shadowOf(light.getDevice()).setName(null);
        }
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            list.performItemClick(null, i, i);
            names.add(((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.scan_name_et_name)).getText().toString());
        }
        Collections.sort(names);
        assertEquals("[, , Desk]", names.toString());
    }

    @Test
    public void allOnAllOff() {
        edit.get().findViewById(R.id.edit_btn_on).performClick();
        idle(100);
        edit.get().findViewById(R.id.edit_btn_off).performClick();
        idle(100);
        for (int i = 0; i < 3; i++) {
            // All-on and then all-off reach every light, as AD 03 01 and then AD 03 00, the last
            // two frames each received.
            assertTrue(got(i), got(i).endsWith(", AD 03 01, AD 03 00"));
        }
    }

    @Test
    public void nextAndLeave() {
        edit.get().findViewById(R.id.edit_tv_next).performClick();
        // Next starts FunctionActivity, and back finishes the edit screen.
        assertEquals(FunctionActivity.class.getName(), shadowOf(edit.get()).getNextStartedActivity().getComponent().getClassName());
        edit.get().findViewById(R.id.edit_tv_back).performClick();
        assertTrue(edit.get().isFinishing());
        edit.pause().stop().destroy();
        // Destroying the edit screen and waiting 5000 ms leaves BluetoothUtil with no connected
        // devices.
        idle(5000);
        assertTrue(BluetoothUtil.getInstance().getConnectedDevices().isEmpty());
    }
}
