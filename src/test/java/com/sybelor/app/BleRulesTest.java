/*
 * Tests the pieces the BLE jobs rest on one at a time, without a screen. States, the dispatcher,
 * the discover controller, the framing helpers, the card manager and the WaitTimer are built
 * directly and fed frames, callbacks or backdated start times. frame() makes device frames, and
 * listening() and handshaken() make contexts for a connected link that is listening, the second
 * also holding the handshake values. Private fields are reached by reflection where the code gives
 * no accessor, and TestStatics.reset() runs after each test.
 */
package com.sybelor.app;

import static com.sybelor.app.BleSybelor.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.sybelor.app.connexion.CCSMContext;
import com.sybelor.app.connexion.DiscoverController;
import com.sybelor.app.connexion.DiscoveredDevice;
import com.sybelor.app.connexion.StateCook;
import com.sybelor.app.connexion.StateReceiveParams;
import com.sybelor.app.connexion.StateWaitForConfirmConnectionOk;
import com.sybelor.app.connexion.SybelorControlController;
import com.sybelor.app.connexion.SybelorControlStateMachine;
import com.sybelor.app.connexion.WaitTimer;
import com.sybelor.app.utils.KtUtilsKt;
import com.sybelor.app.utils.StateHandler;
import com.sybelor.app.utils.StateMachineDispatcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlinx.coroutines.Job;

/** The rules the BLE jobs rest on: the handshake's order and checks, framing, the list, the watchdog. */
@RunWith(RobolectricTestRunner.class)
public class BleRulesTest {

    @After
    public void tearDown() {
        TestStatics.reset();
    }

    /**
     * The clear text is padded as ClassicSybelor.pad does and put between two '%', the form the
     * device sends.
     */
    private static byte[] frame(String clear) {
        return ("%" + ClassicSybelor.pad(clear) + "%").getBytes(StandardCharsets.US_ASCII);
    }

    private static CCSMContext listening() {
        // Only the MAC is given; the other constructor values stay false or null, and the
        // established and listening flags are then set, the state the handshake states expect.
        CCSMContext context = new CCSMContext("AA:BB:CC:DD:EE:01", false, false, false, null, null, null, null);
        context.setConnEstablished(true);
        context.setConnListen(true);
        return context;
    }

    /** A listening context that holds all the parameters the device sends. */
    private static CCSMContext handshaken(int keyIndex) {
        // The randoms are eight-byte arrays, the size the checks accept.
        CCSMContext context = listening();
        context.setFirmVersion("0100");
        context.setRand1(new byte[8]);
        context.setRand2(new byte[8]);
        context.setKeyIndex(keyIndex);
        return context;
    }

    @Test
    public void paramsAreTakenOnlyInOrderAndTheKeyIndexMustBeADigit() throws Exception {
        SybelorControlStateMachine machine = new SybelorControlStateMachine(new SybelorControlController());
        StateReceiveParams params = new StateReceiveParams(machine);
        CCSMContext context = listening();
        params.setContext(context);
        // A 02 frame before the 01 frame is dropped, so rand1 stays null; likewise the 12 frame is
        // dropped while rand1 is missing.
        params.handleIncoming(frame("02=Q7w2E9r4T6y1U"));
        assertNull(context.getRand1());
        params.handleIncoming(frame("01=0100"));
        params.handleIncoming(frame("12=a8S3d5F0g2H4j"));
        assertEquals("0100", context.getFirmVersion());
        assertNull(context.getRand2());
        params.handleIncoming(frame("02=Q7w2E9r4T6y1U"));
        params.handleIncoming(frame("12=a8S3d5F0g2H4j"));
        // Each random keeps only the first eight characters of the value sent.
        assertArrayEquals("Q7w2E9r4".getBytes(StandardCharsets.US_ASCII), context.getRand1());
        assertArrayEquals("a8S3d5F0".getBytes(StandardCharsets.US_ASCII), context.getRand2());
        // "x" is not a digit, so the key index stays null; "7" is taken as 7.
        params.handleIncoming(frame("03=x"));
        assertNull(context.getKeyIndex());
        params.handleIncoming(frame("03=7"));
        assertEquals(Integer.valueOf(7), context.getKeyIndex());
        // A random's size is checked as about eight bytes, one more or less.
        assertTrue(KtUtilsKt.about(7, 8));

        // An error ends the state together with its timeout, which would end a later state.
        params.onStateStarted();
        // onStateStarted has just created the timeout job; handleError must cancel it, read here
        // from the private field.
        params.handleError(new Exception("link lost"));
        Field timeout = StateReceiveParams.class.getDeclaredField("timeout");
        timeout.setAccessible(true);
        assertTrue(((Job) timeout.get(params)).isCancelled());
    }

    @Test
    public void aStateEndedTwiceAdvancesOnceAndAFailedSwitchIsReported() throws Exception {
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        Map<String, AtomicInteger> starts = new ConcurrentHashMap<>();
        // A stub dispatcher whose states are named: it starts with A, follows A with B and
        // anything else with C. Ending C throws, and handleError collects that failure.
        StateMachineDispatcher<byte[], String> machine = new StateMachineDispatcher<byte[], String>() {
            @Override
            public String onStart() {
                return "A";
            }

            @Override
            public void onEnd(StateHandler<byte[], String> state) {
            }

            @Override
            public String onStateEnded(StateHandler<byte[], String> state) {
                if (state.getName().equals("C")) {
                    throw new IllegalStateException("no state after C");
                }
                return state.getName().equals("A") ? "B" : "C";
            }

            @Override
            public Unit handleError(Throwable error) {
                errors.add(error);
                return Unit.INSTANCE;
            }
        };
        for (String name : new String[]{"A", "B", "C"}) {
            starts.put(name, new AtomicInteger());
            // The handlers are not stored here; the machine reaches them by name once they are
            // constructed with it. Each start is counted per name.
            new StateHandler<byte[], String>(name, machine) {
                @Override
                public boolean ensureAllGood() {
                    return true;
                }

                @Override
                public void onStateStarted() {
                    starts.get(getName()).incrementAndGet();
                }

                @Override
                public void handleIncoming(byte[] data) {
                }

                @Override
                public void handleError(Throwable error) {
                }
            };
        }
        machine.start("context");
        // Both requests come before the first switch can run.
        synchronized (machine) {
            machine.endCurrentState();
            machine.endCurrentState();
        }
        // Two end requests while A is current give one start of B and none of C: the second
        // request does not also end B.
        waitUntil("A not ended", 2000, () -> starts.get("B").get() > 0);
        Thread.sleep(200);
        assertEquals(1, starts.get("B").get());
        assertEquals(0, starts.get("C").get());
        // Ending B starts C; ending C makes onStateEnded throw, and that failure must reach
        // handleError.
        machine.endCurrentState();
        waitUntil("C not started", 2000, () -> starts.get("C").get() > 0);
        machine.endCurrentState();
        waitUntil("failed switch not reported", 2000, () -> !errors.isEmpty());
    }

    @Test
    public void aFailedScanStopsSoANewOneCanStart() throws Exception {
        // EulaActivity serves only as a host activity for the scan.
        AppCompatActivity host = Robolectric.buildActivity(EulaActivity.class).setup().get();
        DiscoverController discover = new DiscoverController();
        // Without the location permission, with Bluetooth off, the scan fails at once.
        discover.startDiscovery(host, device -> Unit.INSTANCE);
        // Gives the failed scan time to stop.
        Thread.sleep(300);
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Discovery is restarted only once getScanDisp is null, that is once the failed scan has
        // let go of its subscription. A callback on the shadow scanner then shows that a new scan
        // runs.
        waitUntil("no new scan", 5000, () -> {
            if (discover.getScanDisp() == null) {
                discover.startDiscovery(host, device -> Unit.INSTANCE);
            }
            return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
        });
        discover.stop();
    }

    @Test
    public void aTimeoutStopsASpinningStepAndAFailedSendEndsItsState() throws Exception {
        // A step spinning until it is interrupted, as the app-version send does, gives up in time.
        AtomicInteger gaveUp = new AtomicInteger();
        // timeouter(100, ...) must interrupt a block that spins until interrupted and throw, which
        // the thread counts once. The thread is a daemon so that, should it hang, it does not keep
        // the JVM alive after join gives up at 3000 ms.
        Thread step = new Thread(() -> {
            try {
                KtUtilsKt.timeouter(100, () -> {
                    while (!Thread.currentThread().isInterrupted()) {
                        Thread.onSpinWait();
                    }
                    return Unit.INSTANCE;
                });
            } catch (Exception e) {
                gaveUp.incrementAndGet();
            }
        });
        step.setDaemon(true);
        step.start();
        step.join(3000);
        assertEquals(1, gaveUp.get());

        // A key index the device sends beyond the table ends the encrypted send.
        SybelorControlStateMachine machine = new SybelorControlStateMachine(new SybelorControlController());
        // A key index of 99 lies outside the table, so the machine moves on to
        // STATE_WAIT_FOR_CONFIRM_CONNECTION_OK; stop() then ends the machine before the reset.
        machine.start(handshaken(99));
        waitUntil("the encrypted send never ended", 5000, () -> machine.getCurrentState() != null
                && "STATE_WAIT_FOR_CONFIRM_CONNECTION_OK".equals(machine.getCurrentState().getName()));
        machine.stop();
    }

    @Test
    public void aRefusedAuthenticationIsNeverCooked() {
        SybelorControlController controller = new SybelorControlController();
        SybelorControlStateMachine machine = new SybelorControlStateMachine(controller);
        StateWaitForConfirmConnectionOk confirm = new StateWaitForConfirmConnectionOk(machine);
        StateCook cook = new StateCook(machine, controller);
        CCSMContext context = handshaken(1);
        confirm.setContext(context);
        cook.setContext(context);
        // "05=N" leaves the context unvalidated and StateCook refuses to start; "05=O" validates
        // it and StateCook accepts.
        confirm.handleIncoming(frame("05=N"));
        assertFalse(context.getValidated());
        assertFalse(cook.ensureAllGood());
        confirm.handleIncoming(frame("05=O"));
        assertTrue(cook.ensureAllGood());
    }

    @Test
    public void framesAreSixteenBytesPaddedWithPercentBetweenTwoPercents() {
        // "00=0020" is padded to 16 bytes with nine '%' and framed by two more, 18 bytes in all;
        // isSybelorMessage accepts this, but not the unpadded 9-byte "%00=0020%".
        byte[] appVersion = KtUtilsKt.framed(KtUtilsKt.padded(KtUtilsKt.asciiBytes("00=0020")));
        assertEquals("%00=0020%%%%%%%%%%", new String(appVersion, StandardCharsets.US_ASCII));
        assertTrue(KtUtilsKt.isSybelorMessage(appVersion));
        assertFalse(KtUtilsKt.isSybelorMessage(KtUtilsKt.asciiBytes("%00=0020%")));
        // magnify grows 20 bytes to 32, the next multiple of 16, and returns a 16-byte array as
        // the very same instance.
        assertEquals(32, KtUtilsKt.magnify(new byte[20]).length);
        byte[] block = new byte[16];
        assertTrue(block == KtUtilsKt.magnify(block));
    }

    @Test
    public void aSybelorSeenAgainIsRenamedNotRepeated() {
        // BLECardManager needs an adapter; this stub has no items and creates no views, since only
        // the card list is checked.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return null;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        };
        BLECardManager cards = new BLECardManager(adapter);
        // With no refresh and no devices, the only card is the no-Sybelor card.
        assertTrue(cards.getAllCards()[0] instanceof NoSybelorCard);
        cards.onRefreshChanged(true);
        cards.onNewSybelorDiscovered(new DiscoveredDevice(":)A", "AA:BB:CC:DD:EE:11"));
        cards.onNewSybelorDiscovered(new DiscoveredDevice(":)B", "AA:BB:CC:DD:EE:12"));
        // The same address comes again, so A's card takes the name A2, with ":)" stripped, and
        // keeps its place ahead of B.
        cards.onNewSybelorDiscovered(new DiscoveredDevice(":)A2", "AA:BB:CC:DD:EE:11"));
        BLECard[] all = cards.getAllCards();
        assertEquals(3, all.length);
        assertEquals(new DiscoveredCard("A2", "AA:BB:CC:DD:EE:11"), all[0]);
        assertEquals(new DiscoveredCard("B", "AA:BB:CC:DD:EE:12"), all[1]);
        assertTrue(all[2] instanceof SearchingCard);
        // Ending the refresh drops the searching card, leaving two.
        cards.onRefreshChanged(false);
        assertEquals(2, cards.getAllCards().length);
        cards.onRefreshChanged(true);
        // A new refresh makes the no-Sybelor and searching cards the first two again.
        assertEquals(Arrays.asList(BLEViewType.NO_SYBELOR, BLEViewType.SEARCHING),
                Arrays.asList(cards.getAllCards()[0].getType(), cards.getAllCards()[1].getType()));
    }

    /**
     * The watchdog is given an elapsed time without the test waiting it out: WaitTimer's private
     * startTime is moved back by millis.
     */
    private static void startedAgo(WaitTimer timer, long millis) throws Exception {
        Field start = WaitTimer.class.getDeclaredField("startTime");
        start.setAccessible(true);
        start.set(timer, System.currentTimeMillis() - millis);
    }

    @Test
    public void watchdogAsksOnceEndsOnceAndAKickLeavesOnlyTheHour() throws Exception {
        AtomicInteger asks = new AtomicInteger(), ends = new AtomicInteger();
        // The first lambda counts asks and the second counts ends.
        WaitTimer timer = new WaitTimer(() -> { asks.incrementAndGet(); return Unit.INSTANCE; },
                () -> { ends.incrementAndGet(); return Unit.INSTANCE; });
        timer.start();
        // 31 s triggers one ask, and 36 minutes one end. The 200 ms pause then shows that neither
        // repeats on later ticks.
        startedAgo(timer, 31000);
        waitUntil("no ask", 2000, () -> asks.get() > 0);
        startedAgo(timer, 36 * 60000);
        waitUntil("no end", 2000, () -> ends.get() > 0);
        Thread.sleep(200);
        assertEquals(1, asks.get());
        assertEquals(1, ends.get());
        timer.reset();

        timer.start();
        // After a kick, 36 minutes no longer ends the timer; only 61 minutes does, bringing the
        // ends to two.
        timer.onKick();
        startedAgo(timer, 36 * 60000);
        Thread.sleep(200);
        assertEquals(1, ends.get());
        startedAgo(timer, 61 * 60000);
        waitUntil("no end after the hour", 2000, () -> ends.get() > 1);
        Thread.sleep(200);
        assertEquals(2, ends.get());
        timer.reset();
    }
}
