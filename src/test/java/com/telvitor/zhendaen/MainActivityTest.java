/*
 * Tests MainActivity against StandInLight objects, with AppHost.ready() before each test. open(n,
 * ms) makes lights 1 to n advertise, builds a new screen and runs the looper for ms. click, tap
 * and touch act on views, then idle. rows() and state() turn the list, the progress bar and the
 * scan count into strings the assertions compare. Time moves only through idle, so scan start and
 * stop, the dialogs and list updates happen at the points each test picks.
 */
package com.telvitor.zhendaen;

import static android.Manifest.permission.*;
import static com.telvitor.zhendaen.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.telvitor.zhendaen.db.LightDB;
import com.telvitor.zhendaen.stubs.StandInLight;
import com.telvitor.zhendaen.ui.EditActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.*;

/** Jobs 1 to 7, the main screen with stand-in lights, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private MainActivity a;
    /**
     * Lights are kept across open calls within a test, so a later open(n) only adds the lights
     * beyond those already advertising.
     */
    private final List<StandInLight> lights = new ArrayList<>();
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = AppHost.ready();
    }

    @Test
    public void startListsMatchingLightsOnceWhileScanning() {
        LightDB db = new LightDB(app);
        // Light 2 gets a saved name in the database, which the list shows in place of its
        // advertised name.
        db.updateLight("44:A6:E5:00:00:02", "Desk");
        db.close();
        // Of the four advertisers, only lights 1 and 2 end up listed. Light 3 has a different MAC
        // prefix and light 4 a different name.
        new StandInLight("44:A6:E6:00:00:03", "Light set 3").advertise();
        new StandInLight("44:A6:E5:00:00:04", "Lamp 4").advertise();
        open(2, 1000);
        // TreeSet sorts the rows, so discovery order does not matter. " 0 1" means the bar is
        // shown and one scan is running.
        assertEquals("[- Desk, - Light set 1] 0 1", new TreeSet<>(rows()) + state());
        idle(4100);
        // 5100 ms after opening, the scan has ended and the bar is hidden.
        assertEquals(" 4 0", state());
        click(main_tv_seek_light);
        // Tapping seek starts a fresh scan and shows the bar again.
        assertEquals(" 0 1", state());
        // Pausing the screen stops the scan within 100 ms.
        controller.pause();
        idle(100);
        assertEquals(" 4 0", state());
    }

    /** Bar visibility (0 shown, 4 hidden), scans running. */
    private String state() {
        // 0 is View.VISIBLE and 4 is View.INVISIBLE; the number after it is how many scan
        // callbacks are registered with the adapter's LE scanner.
        return " " + v(main_progressBar_seek).getVisibility() + " "
                + shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size();
    }

    @Test
    public void scanChecksAskForBluetoothPermissionAndLocation() {
        // With Bluetooth off, the screen asks to enable it; cancelling that request finishes the
        // screen.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        open(0, 100);
        Intent asked = shadowOf(a).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.getAction());
        shadowOf(a).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        // Each answer call opens a new screen, first with the location permission denied and then
        // with the GPS provider off.
        answer(R.string.scan_tips_no_location_permission, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        answer(R.string.scan_tips_location_service_disabled, Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }

    /** A new screen's dialog: OK opens action, cancel closes the screen. */
    private void answer(int message, String action) {
        open(0, 100);
        // The positive button starts the matching settings action and keeps the screen open; the
        // negative button then finishes it.
        press(message, AlertDialog.BUTTON_POSITIVE);
        assertEquals(action, shadowOf(a).getNextStartedActivity().getAction());
        assertFalse(a.isFinishing());
        press(message, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
    }

    private void press(int message, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog message is checked before a button is pressed, so the wrong dialog fails
        // here.
        assertEquals(a.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        idle(100);
    }

    @Test
    public void tappingRowsAndSelectAllCheckLights() {
        open(3, 6000);
        String marks = "";
        // Rows 0, 0 and 2 are tapped, then select-all twice. The marks run "+--", "---", "--+",
        // "+++", "---", so select-all checks every row, and pressing it again with all checked
        // clears them.
        for (int row : new int[]{0, 0, 2, -1, -1}) {
            if (row < 0) {
                click(main_tBtn_select_all);
            } else {
                tap(row);
            }
            // Keeps the first character of each row, + or -, as one string per step.
            marks += rows().stream().map(r -> r.substring(0, 1)).reduce("", String::concat) + " ";
        }
        assertEquals("+-- --- --+ +++ --- ", marks);
    }

    @Test
    public void selectAllIsEnabledForOneToEightLights() {
        for (int n : new int[]{0, 1, 8, 9}) {
            open(n, 100);
            // At 100 ms the scan is still running, and select-all is disabled for every count.
            assertFalse(v(main_tBtn_select_all).isEnabled());
            idle(6000);
            assertEquals(n, ((ListView) v(main_list)).getCount());
            // After 6000 ms the list holds n rows, and select-all is enabled for 1 and 8 lights
            // but not for 0 or 9.
            assertEquals(n > 0 && n < 9, v(main_tBtn_select_all).isEnabled());
        }
    }

    @Test
    public void seekingAgainKeepsOnlyCheckedLights() {
        open(3, 6000);
        tap(1);
        String checked = rows().get(1);
        // All lights stop advertising, so a new seek finds nothing and only the row checked before
        // stays in the list.
        lights.forEach(StandInLight::off);
        click(main_tv_seek_light);
        idle(6000);
        assertEquals("[" + checked + "]", rows().toString());
    }

    @Test
    public void nextNeedsACheckedLight() {
        open(1, 6000);
        click(main_tv_next);
        // Next with nothing checked shows a toast and starts no activity.
        assertEquals(a.getString(R.string.main_not_select_light), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        tap(0);
        click(main_tv_next);
        assertEquals(EditActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void languagePickChangesLabelsAndLaterScreens() {
        // Each entry is a flag suffix followed by the expected icon name and the seek and next
        // labels in that language.
        String[] picks = {"french Chercher les lampes Suivant", "german Lampen suchen Weiter", "american Seek lights Next",
                "english Seek lights Next", "dutch Lampen zoeken Volgende"};
        open(0, 0);
        for (String pick : picks) {
            click(main_iv_language);
            PopupWindow pop = shadowOf(app).getLatestPopupWindow();
            String flag = "pop_language_iv_" + pick.split(" ")[0];
            // The flag view is looked up by resource name, as pop_language_iv_ plus the suffix.
            pop.getContentView().findViewById(app.getResources().getIdentifier(flag, "id", app.getPackageName())).performClick();
            assertFalse(pop.isShowing());
            // The popup closes and the icon and labels change on the screen that is already open.
            assertEquals("ic_" + pick, labels());
        }
        // Fresh resources, as after a restart.
        RuntimeEnvironment.setQualifiers("en");
        open(0, 0);
        assertEquals("ic_dutch Lampen zoeken Volgende", labels());
    }

    /** Language icon name, seek and next labels. */
    private String labels() {
        // getCreatedFromResId gives the drawable's resource id, and its entry name is the icon
        // name, such as ic_dutch.
        int icon = shadowOf(((ImageView) v(main_iv_language)).getDrawable()).getCreatedFromResId();
        return app.getResources().getResourceEntryName(icon) + " " + ((TextView) v(main_tv_seek_light)).getText() + " "
                + ((TextView) v(main_tv_next)).getText();
    }

    @Test
    public void arrowsScrollAndBackAsksBeforeExit() {
        open(2, 6000);
        touch(main_iv_arrow_up);
        // With two lights, the up arrow smooth-scrolls the list to position 2 and the bottom arrow
        // back to 0.
        assertEquals(2, shadowOf((ListView) v(main_list)).getSmoothScrolledPosition());
        touch(main_iv_arrow_bottom);
        assertEquals(0, shadowOf((ListView) v(main_list)).getSmoothScrolledPosition());
        // Back only opens the exit dialog; the screen finishes once OK is pressed.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        press(R.string.main_exit_dialog_text_message, AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    /** Lights 1 to n advertise; a new screen opens and runs ms. */
    private void open(int n, int ms) {
        // Numbering continues from the lights already made, so light i gets MAC 44:A6:E5:00:00:0i
        // and the name "Light set i".
        while (lights.size() < n) {
            String i = String.valueOf(lights.size() + 1);
            lights.add(new StandInLight("44:A6:E5:00:00:0" + i, "Light set " + i));
            lights.get(lights.size() - 1).advertise();
        }
        // setup() takes the activity through create, start and resume and makes it visible, so
        // views are laid out before the looper runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        idle(ms);
    }

    private View v(int id) {
        return a.findViewById(id);
    }

    private void click(int id) {
        v(id).performClick();
        idle(100);
    }

    /** A finger on the laid-out screen, at the centre of the button where the view's word stands. */
    private void touch(int id) {
        // The id belongs to the word inside the button, so the touch goes to the parent's centre.
        View button = (View) v(id).getParent();
        int[] at = new int[2];
        button.getLocationInWindow(at);
        float x = at[0] + button.getWidth() / 2f, y = at[1] + button.getHeight() / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Dispatching through the decor view lets normal hit-testing choose the target; a down
            // and an up at the same point make a tap.
            a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        idle(100);
    }

    private void tap(int row) {
        ListView list = (ListView) v(main_list);
        // Position and id are both the row index, and the view is the visible child at that index.
        list.performItemClick(list.getChildAt(row), row, row);
        idle(100);
    }

    private void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Rows as "mark name", + when checked. */
    private List<String> rows() {
        ListView list = (ListView) v(main_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row counts as checked when its status icon was created from checkbox_checked.
            int box = shadowOf(((ImageView) row.findViewById(item_iv_check_status)).getDrawable()).getCreatedFromResId();
            rows.add((box == R.drawable.checkbox_checked ? "+ " : "- ") + ((TextView) row.findViewById(item_tv_devicename)).getText());
        }
        return rows;
    }
}
