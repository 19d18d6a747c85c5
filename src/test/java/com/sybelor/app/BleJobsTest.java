/*
 * Drives the BLE list screen MainActV2 and the control screen SybelorControlV2 through whole jobs,
 * with Robolectric's shadow adapter and scanner and a simulated device from BleSybelor. Each test
 * starts with the location permission granted and Bluetooth on, and ends with TestStatics.reset().
 * Scans are fed by calling the ScanCallback the app registered on the shadow scanner. Control
 * screen tests first authenticate against the simulated device, then click views, read the bytes
 * written, and close the link. Results that arrive asynchronously are polled with waitUntil,
 * calling idle between checks so main-looper work runs.
 */
package com.sybelor.app;

import static com.sybelor.app.BleSybelor.controller;
import static com.sybelor.app.BleSybelor.waitUntil;
import static com.sybelor.app.ClassicSybelor.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.devadvance.circularseekbar.CircularSeekBar;
import com.sybelor.app.connexion.RxBleClientFactory;
import com.sybelor.app.connexion.WaitTimer;
import com.sybelor.app.custom.TempController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Generation 2 (BLE) jobs: the list, the control screen and its state machine, the watchdog. */
@RunWith(RobolectricTestRunner.class)
public class BleJobsTest {
    /**
     * One address for both the screen's SybelorDevice extra and the simulated device, so both
     * sides refer to the same peripheral.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:01";

    @Before
    public void setUp() {
        // Tests that need the permission denied or Bluetooth off change these afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        TestStatics.reset();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Measuring and laying out the RecyclerView by hand makes it bind its children; the 2000-pixel
     * height leaves room for every card, so the result has one entry per adapter item. A card is
     * named by its sybelor_name text, else "searching" if it holds card_search, else "none".
     */
    private static List<String> cards(MainActV2 list) {
        RecyclerView rec = list.findViewById(R.id.recyc);
        rec.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rec.layout(0, 0, 480, 2000);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rec.getChildCount(); i++) {
            View card = rec.getChildAt(i);
            TextView name = card.findViewById(R.id.sybelor_name);
            shown.add(name != null ? name.getText().toString()
                    : card.findViewById(R.id.card_search) != null ? "searching" : "none");
        }
        return shown;
    }

    /**
     * Polls, up to 10000 ms, for a callback on the shadow scanner that is not yet in seen, records
     * it and returns it. Passing the same list across calls tells a rescan apart from an earlier
     * callback that may still be registered.
     */
    private static ScanCallback newScan(List<ScanCallback> seen) {
        waitUntil("no scan started", 10000, () -> shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getScanCallbacks().stream().anyMatch(c -> !seen.contains(c)));
        ScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getScanCallbacks().stream().filter(c -> !seen.contains(c)).findFirst().get();
        seen.add(scan);
        return scan;
    }

    /**
     * Simulates one advertisement: the shadow device gets the name, then the callback receives a
     * result with a minimal record, an RSSI of -50 and the current time.
     */
    private static void found(ScanCallback scan, String mac, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device,
                android.bluetooth.le.ScanRecord.parseFromBytes(new byte[]{2, 1, 6}), -50, SystemClock.elapsedRealtimeNanos()));
    }

    @Test
    public void listScansForSybelorsAndRefreshes() throws Exception {
        MainActV2 list = Robolectric.buildActivity(MainActV2.class).setup().get();
        List<ScanCallback> scans = new ArrayList<>();
        newScan(scans);
        // Once the first scan runs, the list shows the no-Sybelor card followed by the searching
        // card.
        waitUntil("searching card", 5000, () -> {
            idle(0);
            return cards(list).equals(List.of("none", "searching"));
        });
        // The scan stops by itself after 15 s; nothing answered.
        waitUntil("scan never stopped", 20000, () -> {
            idle(0);
            // With the scan over and nothing found, only the no-Sybelor card stays.
            return cards(list).equals(List.of("none"));
        });

        // SwipeRefreshLayout keeps its listener in a private field, so reflection reads it and
        // calls onRefresh as a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.findViewById(R.id.refresh_layout))).onRefresh();
        // The refresh must register a new callback, distinct from the first one kept in scans.
        ScanCallback scan = newScan(scans);
        waitUntil("searching card", 5000, () -> {
            idle(0);
            return cards(list).equals(List.of("none", "searching"));
        });
        // Names starting with ":)" are shown with that prefix removed, and "Other" gets no card.
        // The second result for the ...11 address renames "Sybelor A" to "Sybelor A2" rather than
        // adding a card. With devices found, the no-Sybelor card is gone.
        found(scan, "AA:BB:CC:DD:EE:11", ":)Sybelor A");
        found(scan, "AA:BB:CC:DD:EE:12", ":)Sybelor B");
        found(scan, "AA:BB:CC:DD:EE:13", "Other");
        found(scan, "AA:BB:CC:DD:EE:11", ":)Sybelor A2");
        waitUntil("cards", 5000, () -> {
            idle(0);
            return cards(list).equals(List.of("Sybelor A2", "Sybelor B", "searching"));
        });
    }

    @Test
    public void listAsksForWhatBluetoothNeedsAndOpensTheVideo() {
        // With the permission denied, the list asks for it at start, using the
        // REQ_LOCATION_PERMISSION request code.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<MainActV2> controller = Robolectric.buildActivity(MainActV2.class).setup();
        MainActV2 list = controller.get();
        assertNotNull(MainActV2Kt.getUUID(list));
        assertEquals(com.sybelor.app.connexion.BTStateControllerKt.REQ_LOCATION_PERMISSION,
                shadowOf(list).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Pausing and resuming makes the list check again. With Bluetooth off, it asks to enable
        // it through a for-result start coded REQ_BT_HARDWARE.
        controller.pause().resume();
        org.robolectric.shadows.ShadowActivity.IntentForResult enable = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        assertEquals(com.sybelor.app.connexion.BTStateControllerKt.REQ_BT_HARDWARE, enable.requestCode);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With Bluetooth on but location services off, the next resume opens the location settings
        // with a plain start, not a for-result one.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager.class)).setLocationEnabled(false);
        controller.pause().resume();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(list).getNextStartedActivity().getAction());

        // The video button sends a VIEW intent for the fixed link checked below.
        list.findViewById(R.id.btn_vid).performClick();
        Intent video = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://www.youtube.com/watch?v=2Mr44P-dJ4c", video.getDataString());
    }

    @Test
    public void withoutBluetoothTheListSaysSo() {
        // A phone with no Bluetooth: the client the application makes sees no adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // The reset comes after Bluetooth is declared unsupported, and the client is then made
        // from the application, so the list finds a client that sees no adapter.
        TestStatics.reset();
        RxBleClientFactory.Companion.getClient(RuntimeEnvironment.getApplication());
        MainActV2 list = Robolectric.buildActivity(MainActV2.class).setup().get();
        // The list reports this in a support-library AlertDialog; its positive button must finish
        // the list.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(list.isFinishing());
    }

    @Test
    public void declinedUpdateEndsTheApp() {
        MainActV2 list = Robolectric.buildActivity(MainActV2.class).setup().get();
        // System.exit would end the test JVM. A SecurityManager whose checkExit throws turns the
        // call into a SecurityException carrying the status, while the empty checkPermission lets
        // every other check pass. The previous manager is put back in finally so later tests run
        // under it.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Request code 1973 with RESULT_CANCELED must reach System.exit(0); getting to the
            // next line means the app kept running.
            list.onActivityResult(1973, Activity.RESULT_CANCELED, null);
            throw new AssertionError("the app went on");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        // finish() must have run before the exit call, since nothing after that call runs once
        // checkExit throws.
        assertTrue(list.isFinishing());
    }

    /** Opens the control screen on the device and lets the device authenticate it. */
    private static ActivityController<SybelorControlV2> authenticated(BleSybelor sybelor) throws Exception {
        // setup() runs the full lifecycle, so the screen starts connecting before the simulated
        // device answers.
        ActivityController<SybelorControlV2> screen = Robolectric.buildActivity(SybelorControlV2.class,
                new Intent().putExtra("SybelorDevice", MAC)).setup();
        sybelor.authenticate(screen.get());
        return screen;
    }

    @Test
    public void controlConnectsAndAuthenticates() throws Exception {
        BleSybelor sybelor = new BleSybelor(MAC);
        ActivityController<SybelorControlV2> screen = authenticated(sybelor);
        // The machine's context records that the device validated the link and the key index it
        // used.
        assertTrue(BleSybelor.context(screen.get()).getValidated());
        assertEquals(Integer.valueOf(BleSybelor.KEY_INDEX), BleSybelor.context(screen.get()).getKeyIndex());
        screen.get().finish();
        sybelor.close(screen);
    }

    @Test
    public void presetsSeekBarAndReportsSetAndShowTheTemperatures() throws Exception {
        BleSybelor sybelor = new BleSybelor(MAC);
        ActivityController<SybelorControlV2> screen = authenticated(sybelor);
        SybelorControlV2 control = screen.get();

        // btn_viande sets 280°C in the label and the TempController, and puts the seek bar at 220,
        // which is 280 less the 60°C at the bar's start.
        control.findViewById(R.id.btn_viande).performClick();
        idle(300);
        assertEquals("280°C", text(control, R.id.asked_temp));
        assertEquals(280, ((TempController) control.findViewById(R.id.temp_controller)).getActualTemp());
        assertEquals(220, ((CircularSeekBar) control.findViewById(R.id.circular)).getProgress());
        // btn_tomato then replaces it with 215°C.
        control.findViewById(R.id.btn_tomato).performClick();
        idle(300);
        assertEquals("215°C", text(control, R.id.asked_temp));
        // The preset left is tinted apart from the one chosen.
        assertNotEquals(control.findViewById(R.id.viande_selector).getBackground().getColorFilter(),
                control.findViewById(R.id.tomato_selector).getBackground().getColorFilter());

        // A drag on the seek bar, from its top to its right: a quarter of 240 above 60°C.
        ClassicSybelor.dragTopToRight(control.findViewById(R.id.circular));
        idle(0);
        assertEquals("120°C", text(control, R.id.asked_temp));
        assertEquals(120, ((TempController) control.findViewById(R.id.temp_controller)).getActualTemp());

        // The device reports "06=+180" encrypted. The app's next write must decrypt to "07=+120",
        // the 120°C set by the drag, padded as frames are. The real temperature label then shows
        // 180°C.
        sybelor.indicateEncrypted("06=+180");
        assertEquals(ClassicSybelor.pad("07=+120"), BleSybelor.decrypt(sybelor.nextWriteBytes()));
        waitUntil("actual temperature", 5000, () -> {
            idle(0);
            return text(control, R.id.real_temp).equals("180°C");
        });
        control.finish();
        sybelor.close(screen);
    }

    @Test
    public void disconnectLeavesSendsTheEndAndFinishesTheMachine() throws Exception {
        BleSybelor sybelor = new BleSybelor(MAC);
        ActivityController<SybelorControlV2> screen = authenticated(sybelor);
        SybelorControlV2 control = screen.get();
        // The disconnect button finishes the screen at once and opens the list.
        control.findViewById(R.id.btn_disco).performClick();
        assertTrue(control.isFinishing());
        assertEquals(MainActV2.class.getName(), shadowOf(control).getNextStartedActivity().getComponent().getClassName());

        // The app drops the link itself, without waiting for the device to.
        assertTrue(sybelor.close(screen, false) < 5000);
        // The last write before the link goes is DECO.
        assertEquals(BleSybelor.DECO, sybelor.nextWrite());
        // The state machine must then reach STATE_FINISHED.
        sybelor.waitForState(control, "STATE_FINISHED");
        // The start of MainActV2 taken above is consumed, so this waits for a second start of the
        // list once the machine finishes, and fails if none comes within 5000 ms.
        waitUntil("list not opened again", 5000, () -> {
            idle(0);
            Intent next = shadowOf(control).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(MainActV2.class.getName());
        });
    }

    /**
     * The watchdog is given an elapsed time without the test waiting it out: WaitTimer's private
     * startTime is moved back by agoMillis.
     */
    private static void setStart(SybelorControlV2 control, long agoMillis) throws Exception {
        WaitTimer timer = controller(control).getWaitTimer();
        Field start = WaitTimer.class.getDeclaredField("startTime");
        start.setAccessible(true);
        start.set(timer, System.currentTimeMillis() - agoMillis);
    }

    private static List<Fragment> askDialogs(SybelorControlV2 control) {
        List<Fragment> asks = new ArrayList<>();
        for (Fragment f : control.getSupportFragmentManager().getFragments()) {
            if (f instanceof WaitAlertDialog) {
                asks.add(f);
            }
        }
        return asks;
    }

    /**
     * Backdating by 31 s passes the point where the watchdog asks. The 300 ms pause and the count
     * of exactly one dialog check that a later tick does not stack a second ask.
     */
    private static AlertDialog ask(SybelorControlV2 control) throws Exception {
        setStart(control, 31000);
        waitUntil("no ask", 5000, () -> {
            idle(0);
            return !askDialogs(control).isEmpty();
        });
        Thread.sleep(300);
        idle(0);
        assertEquals(1, askDialogs(control).size());
        return (AlertDialog) ((WaitAlertDialog) askDialogs(control).get(0)).getDialog();
    }

    @Test
    public void watchdogYesKeepsCookingUpToAnHour() throws Exception {
        BleSybelor sybelor = new BleSybelor(MAC);
        ActivityController<SybelorControlV2> screen = authenticated(sybelor);
        SybelorControlV2 control = screen.get();
        // Answering yes keeps the screen open past the ask.
        ask(control).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);

        // After yes, 36 minutes no longer ends the screen; only passing the hour at 61 minutes
        // does.
        setStart(control, 36 * 60000);
        Thread.sleep(300);
        assertFalse(control.isFinishing());
        setStart(control, 61 * 60000);
        waitUntil("the hour did not end the screen", 5000, control::isFinishing);
        Thread.sleep(300);
        idle(0);
        // The list is started exactly once: the second read finds no further start.
        assertEquals(MainActV2.class.getName(), shadowOf(control).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, shadowOf(control).getNextStartedActivity());
        sybelor.close(screen);
    }

    @Test
    public void watchdogNoLeaves() throws Exception {
        BleSybelor sybelor = new BleSybelor(MAC);
        ActivityController<SybelorControlV2> screen = authenticated(sybelor);
        SybelorControlV2 control = screen.get();
        // Answering no finishes the screen at once.
        ask(control).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(control.isFinishing());
        sybelor.close(screen);
    }
}
