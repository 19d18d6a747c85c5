/*
 * Drives the generation-1 screens end to end in Robolectric. The device list MainAct discovers
 * ClassicSybelor fakes, a card opens SybelorControl, and the fake answers the handshake and reads
 * the frames the app sends. Static helpers from ClassicSybelor handle discovery, layout,
 * broadcasts and looper idling, and connected bundles the path from the list to an authenticated
 * link that most tests share. Several tests end the link through a button, a device frame or the
 * watchdog alert, then check the frame the app writes and that the screen finishes. tearDown stops
 * the shared connection handler and resets statics, because these outlive each test.
 */
package com.sybelor.app;

import static com.sybelor.app.ClassicSybelor.broadcast;
import static com.sybelor.app.ClassicSybelor.card;
import static com.sybelor.app.ClassicSybelor.connectFrom;
import static com.sybelor.app.ClassicSybelor.discover;
import static com.sybelor.app.ClassicSybelor.grantLocation;
import static com.sybelor.app.ClassicSybelor.idle;
import static com.sybelor.app.ClassicSybelor.laidOut;
import static com.sybelor.app.ClassicSybelor.startList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sybelor.app.connexion.BluetoothConnexionHandler;
import com.sybelor.app.connexion.ConnectionState;
import com.sybelor.app.connexion.ConnexionTransceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

/** Generation 1 (classic Bluetooth) jobs, from the list to the device and back. */
@RunWith(RobolectricTestRunner.class)
public class ClassicJobsTest {

    @After
    public void tearDown() {
        // BluetoothConnexionHandler.instance survives from one test to the next, so a link left
        // open would carry into the following test; it is stopped first and the statics are reset
        // after.
        if (BluetoothConnexionHandler.instance != null) {
            BluetoothConnexionHandler.instance.stop("test end");
        }
        TestStatics.reset();
    }

    private static String text(View root, int id) {
        // Reads the text of the view with this id under root; it fails with a ClassCastException
        // if that view is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    @Test
    public void deviceListShowsDualModeSybelorsAndRefreshes() {
        // With the adapter off, granting location makes the list ask for Bluetooth to be turned
        // on, which is checked below through the ACTION_REQUEST_ENABLE intent.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ClassicSybelor.acceptEula();
        ActivityController<MainAct> controller = Robolectric.buildActivity(MainAct.class).setup();
        MainAct list = controller.get();
        idle(2000);
        assertFalse(list.isFinishing());
        // 1011 is the request code the list uses for its location permission;
        // refusedLocationEndsTheApp answers with the same code.
        assertEquals(1011, shadowOf(list).getLastRequestedPermission().requestCode);
        grantLocation(list);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(list).getNextStartedActivity().getAction());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        // Four devices are discovered, but only the two named dual-mode ones reach the list: the
        // three items are the "Connectable" spacer plus cards A and B, so the LE-only and unnamed
        // devices are left out.
        ClassicSybelor a = ClassicSybelor.dual("00:11:22:33:44:01", ":)Sybelor A");
        ClassicSybelor b = ClassicSybelor.dual("00:11:22:33:44:02", ":)Sybelor B");
        ClassicSybelor le = new ClassicSybelor("00:11:22:33:44:03", ":)Sybelor LE", BluetoothDevice.DEVICE_TYPE_LE, BluetoothDevice.BOND_NONE);
        ClassicSybelor unnamed = new ClassicSybelor("00:11:22:33:44:04", null, BluetoothDevice.DEVICE_TYPE_DUAL, BluetoothDevice.BOND_NONE);
        discover(a, le, unnamed, b);
        RecyclerView rec = laidOut(list);
        assertEquals(3, rec.getAdapter().getItemCount());
        assertEquals("Connectable", text(rec.getChildAt(0), R.id.spacer_text));
        assertNotNull(card(list, "Sybelor A"));
        assertNotNull(card(list, "Sybelor B"));

        // Swipe refresh discovers again; this time nothing answers.
        list.onRefresh();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // When a discovery finds nothing, two items remain, and the second one holds the
        // card_nocooxy view.
        discover();
        rec = laidOut(list);
        assertEquals(2, rec.getAdapter().getItemCount());
        assertNotNull(rec.getChildAt(1).findViewById(R.id.card_nocooxy));
        // Takes the list through pause, stop and destroy so its teardown runs before tearDown.
        controller.pause().stop().destroy();
    }

    @Test
    public void refusedLocationEndsTheApp() {
        MainAct list = startList().get();
        assertFalse(list.isFinishing());
        // The grant result -1 is PackageManager.PERMISSION_DENIED for the one permission asked.
        list.onRequestPermissionsResult(1011, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{-1});
        assertTrue(list.isFinishing());
        // wantToBeKilled marks that the list finished because of the refusal.
        assertTrue(list.wantToBeKilled);
    }

    @Test
    public void videoTipOpensTheVideo() {
        MainAct list = startList().get();
        list.findViewById(R.id.btn_vid).performClick();
        // The video button starts an ACTION_VIEW intent whose data is the fixed video address.
        Intent video = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://youtu.be/aB14qo4GTO4", video.getDataString());
    }

    /** Lists the device, connects to it from its card and authenticates, pairing it first. */
    private static ActivityController<SybelorControl> connected(ClassicSybelor sybelor) throws Exception {
        MainAct list = startList().get();
        grantLocation(list);
        discover(sybelor);
        ActivityController<SybelorControl> control = connectFrom(list, "Sybelor");
        // A device that is already bonded skips this step; otherwise the bond state is set and
        // ACTION_BOND_STATE_CHANGED is broadcast, so the app sees pairing finish before the fake
        // authenticates.
        if (sybelor.device.getBondState() != BluetoothDevice.BOND_BONDED) {
            shadowOf(sybelor.device).setBondState(BluetoothDevice.BOND_BONDED);
            broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, sybelor.device);
        }
        sybelor.authenticate();
        return control;
    }

    @Test
    public void connectPairsAuthenticatesAndSendsTheTarget() throws Exception {
        // Attempts counted by earlier connections do not end this one.
        TestStatics.setTries(15);
        // Starts unbonded, so connected goes through the pairing broadcast.
        ClassicSybelor sybelor = new ClassicSybelor("00:11:22:33:44:05", ":)Sybelor",
                BluetoothDevice.DEVICE_TYPE_DUAL, BluetoothDevice.BOND_NONE);
        SybelorControl control = connected(sybelor).get();
        assertEquals("Sybelor", text(control, R.id.action_title));
        // After authentication, the app's first encrypted frame carries the target "07=+60".
        assertEquals(ClassicSybelor.pad("07=+60"), sybelor.readEncrypted(1));
        assertTrue(ConnexionTransceiver.instance.isRunning());

        // A later bond change leaves the running link alone.
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, sybelor.device);
        // A report of "06=+150" gets the same target frame back, which shows the link still runs
        // after the extra bond broadcast.
        sybelor.sendEncrypted("06=+150");
        assertEquals(ClassicSybelor.pad("07=+60"), sybelor.readEncrypted(1));
        assertTrue(ConnexionTransceiver.instance.isRunning());
    }

    @Test
    public void refusedAuthenticationDisconnects() throws Exception {
        ClassicSybelor sybelor = ClassicSybelor.dual("00:11:22:33:44:06", ":)Sybelor");
        MainAct list = startList().get();
        grantLocation(list);
        discover(sybelor);
        SybelorControl control = connectFrom(list, "Sybelor").get();
        // handshakeToKey stops before the confirmation, so the test sends the refusal "05=N"
        // itself.
        sybelor.handshakeToKey();
        sybelor.send("05=N");
        // A refused key makes the app send the clear end frame, the same one the disconnect button
        // and the watchdog produce.
        assertEquals("%08=0%%%%%%%%%%%%%", sybelor.readClear());
        // After the connection state reaches deco, the transceiver has stopped and the control
        // screen is finishing.
        ClassicSybelor.waitFor(ConnectionState.deco);
        assertFalse(ConnexionTransceiver.instance.isRunning());
        assertTrue(control.isFinishing());
    }

    @Test
    public void presetsDialSeekBarAndReportsShareTheTemperature() throws Exception {
        ClassicSybelor sybelor = ClassicSybelor.dual("00:11:22:33:44:07", ":)Sybelor");
        SybelorControl control = connected(sybelor).get();
        sybelor.readEncrypted(1);

        // The meat preset sets the dial to 250 and the seek bar to 190, and shows 250°C.
        control.findViewById(R.id.btn_viande).performClick();
        idle(300);
        assertEquals(250, control.tc.getActualTemp());
        assertEquals(190, control.csb.getProgress());
        assertEquals("250°C", text(control, R.id.asked_temp));

        // A drag on the seek bar, from its top to its right, moves the dial to a quarter turn.
        ClassicSybelor.dragTopToRight(control.csb);
        // The dial and the asked-temperature label both follow the seek bar, here to 120.
        assertEquals(120, control.tc.getActualTemp());
        assertEquals("120°C", text(control, R.id.asked_temp));

        // The device's report of 180 is answered with the current target of 120, and once the
        // looper runs it shows as the real temperature.
        sybelor.sendEncrypted("06=+180");
        assertEquals(ClassicSybelor.pad("07=+120"), sybelor.readEncrypted(1));
        idle(0);
        assertEquals("180°C", text(control, R.id.real_temp));

        // A clear report ending in a line break, then an encrypted one whose cipher text holds '='.
        sybelor.send("06=190\r\n");
        // The clear report is checked on the transceiver's actTemp rather than on screen, with up
        // to five seconds allowed.
        BleSybelor.waitUntil("clear report lost", 5000, () -> ConnexionTransceiver.instance.actTemp == 190);
        // Counts up from 200 to the first report whose encrypted block, read as one ISO-8859-1
        // character per byte, contains '='; sending it checks that a '=' inside the cipher text
        // does not break the app's parsing.
        int report = 200;
        while (!new String(ClassicSybelor.crypt(Cipher.ENCRYPT_MODE, ClassicSybelor.pad("06=+" + report)),
                StandardCharsets.ISO_8859_1).contains("=")) {
            report++;
        }
        sybelor.sendEncrypted("06=+" + report);
        assertEquals(ClassicSybelor.pad("07=+120"), sybelor.readEncrypted(1));
        idle(0);
        assertEquals(report + "°C", text(control, R.id.real_temp));

        // The dial follows only a drag that begins on its centre image, placed by its first draw.
        control.tc.recalculate();
        int cx = control.tc.getWidth() / 2, cy = control.tc.getHeight() / 2;
        // A drag that starts 5 px from the top, off the centre image, leaves the dial at 120; a
        // drag from the centre upward lowers it.
        ClassicSybelor.drag(control.tc, cx, 5, control.tc.getWidth() - 5, cy);
        assertEquals(120, control.tc.getActualTemp());
        ClassicSybelor.drag(control.tc, cx, cy, cx, 5);
        assertTrue(control.tc.getActualTemp() < 120);
    }

    @Test
    public void disconnectButtonAndDeviceEndTheLinkAndReturnToTheList() throws Exception {
        ClassicSybelor sybelor = ClassicSybelor.dual("00:11:22:33:44:08", ":)Sybelor");
        ActivityController<SybelorControl> control = connected(sybelor);
        sybelor.readEncrypted(1);
        // keyI appears in this preferences file once the link has saved its key, within five
        // seconds of authentication.
        SharedPreferences saved = control.get().getSharedPreferences("fr.hazwell.sybelor.conn", 0);
        BleSybelor.waitUntil("key not saved", 5000, () -> saved.contains("keyI"));
        control.get().findViewById(R.id.btn_disco).performClick();
        // After the disconnect button, the app writes the clear end frame, stops the transceiver
        // and finishes.
        assertEquals("%08=0%%%%%%%%%%%%%", sybelor.readClear());
        assertFalse(ConnexionTransceiver.instance.isRunning());
        assertTrue(control.get().isFinishing());
        // The saved key goes with a deliberate disconnect, so no later frame can skip the handshake.
        assertFalse(saved.contains("keyI"));
        control.pause().stop().destroy();
        // Destroying the finished screen starts MainAct, which brings the user back to the list.
        assertEquals(MainAct.class.getName(),
                shadowOf(control.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deviceDisconnectMessageEndsTheLink() throws Exception {
        ClassicSybelor sybelor = ClassicSybelor.dual("00:11:22:33:44:09", ":)Sybelor");
        ActivityController<SybelorControl> control = connected(sybelor);
        sybelor.readEncrypted(1);
        // "09=0" from the device is answered with the clear end frame.
        sybelor.send("09=0");
        assertEquals("%08=0%%%%%%%%%%%%%", sybelor.readClear());
        // The link's thread closes the screen once the frame is out.
        BleSybelor.waitUntil("screen not closed", 5000, () -> {
            // Each poll runs the main looper, so that the close the link's thread posts there can
            // take effect.
            idle(0);
            return control.get().isFinishing();
        });
    }

    @Test
    public void watchdogAsksAndStopsWithoutAnAnswer() throws Exception {
        ClassicSybelor sybelor = ClassicSybelor.dual("00:11:22:33:44:10", ":)Sybelor");
        ActivityController<SybelorControl> control = connected(sybelor);
        sybelor.readEncrypted(1);
        // The same broadcast the watchdog task sends; it raises a dialog on the control screen.
        broadcast(TimeAlertDialogTask.ACTION_SEND_ALERT, null);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // The positive button closes the dialog, and the link then lasts through three minutes of
        // idle time.
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(ask.isShowing());
        idle(3 * 60 * 1000);
        assertTrue(ConnexionTransceiver.instance.isRunning());
        assertFalse(control.get().isFinishing());

        // This time the alert goes unanswered, and two minutes later the app writes the end frame
        // and finishes.
        broadcast(TimeAlertDialogTask.ACTION_SEND_ALERT, null);
        idle(2 * 60 * 1000);
        assertEquals("%08=0%%%%%%%%%%%%%", sybelor.readClear());
        assertTrue(control.get().isFinishing());
    }

    @Test
    public void watchdogStopButtonDisconnects() throws Exception {
        ClassicSybelor sybelor = ClassicSybelor.dual("00:11:22:33:44:11", ":)Sybelor");
        ActivityController<SybelorControl> control = connected(sybelor);
        sybelor.readEncrypted(1);
        broadcast(TimeAlertDialogTask.ACTION_SEND_ALERT, null);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button ends the link at once, with no two-minute wait.
        ask.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals("%08=0%%%%%%%%%%%%%", sybelor.readClear());
        assertTrue(control.get().isFinishing());
        // The closed screen keeps no pending two-minute timeout.
        control.pause().stop().destroy();
        assertFalse(control.get().toHandler.hasMessages(0));

        // A task told to skip its wait (second value above 3) sends no alert.
        int sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        // A fresh task on the application context; its effect is measured against the broadcast
        // count taken just before.
        TimeAlertDialogTask skipped = new TimeAlertDialogTask(control.get().getApplicationContext());
        // The screen's own 30-minute task holds the serial executor.
        assertFalse(skipped.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 30, 4).get(5, TimeUnit.SECONDS));
        // Any alert the task posted would have arrived by now, so an unchanged count shows that
        // none was sent.
        idle(0);
        assertEquals(sent, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
    }

    @Test
    public void ratingScreenShowsItsExtrasAndGoesHome() {
        // The two extras are shown on the rating screen just as given.
        Intent intent = new Intent().putExtra(NoteSybelor.SYBELOR_NAME, "Sybelor A").putExtra(NoteSybelor.LOCATION_NAME, "Le Parc");
        NoteSybelor note = Robolectric.buildActivity(NoteSybelor.class, intent).setup().get();
        assertEquals("Sybelor A", text(note, R.id.note_your_sybelor));
        assertEquals("Le Parc", text(note, R.id.note_location));
        // The done button finishes the rating screen and opens the list.
        note.findViewById(R.id.note_done_btn).performClick();
        assertTrue(note.isFinishing());
        assertEquals(MainAct.class.getName(), shadowOf(note).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dayChooserListsTheFourDays() {
        // EulaActivity serves only as a host whose support fragment manager can show the dialog.
        EulaActivity host = Robolectric.buildActivity(EulaActivity.class).setup().get();
        DateChoose.newInstance().show(host.getSupportFragmentManager(), "days");
        idle(0);
        DateChoose days = (DateChoose) host.getSupportFragmentManager().findFragmentByTag("days");
        RecyclerView rec = days.rv;
        // Measuring and laying out by hand at 480 by 2000 px gives the RecyclerView room for every
        // row, so all four rows become children.
        rec.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rec.layout(0, 0, 480, 2000);
        assertEquals(4, rec.getChildCount());
        // Each row's day name and day number are joined with a space before the comparison.
        String[] expected = {"Lundi 2", "Mardi 3", "Mercredi 4", "Jeudi 5"};
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i], text(rec.getChildAt(i), R.id.date_day) + " " + text(rec.getChildAt(i), R.id.date_day_nb));
        }
    }
}
