/*
 * Fakes a generation-2 Sybelor for Robolectric tests. The constructor registers a device whose
 * GATT connections discover the service. acceptConnection wraps the app's GATT callback so that
 * every characteristic write is recorded, and indicate feeds frames back to the app through that
 * same callback. Tests read the app's writes in order with nextWrite or nextWriteBytes, answer
 * with indicate or indicateEncrypted, and watch the app's state machine through state, context and
 * waitForState. authenticate chains these into the whole handshake, and close destroys the screen
 * while a second thread plays the device dropping the link.
 */
package com.sybelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.sybelor.app.connexion.AesKeyMap;
import com.sybelor.app.connexion.CCSMContext;
import com.sybelor.app.connexion.SybelorControlController;
import com.sybelor.app.utils.StateHandler;

import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Plays a generation-2 Sybelor over Robolectric's BLE shadows: its GATT service with the
 * indicate/write characteristic, the link, and its side of the state machine's protocol (18-byte
 * frames '%' + 16 + '%', AES/ECB with the key the device picks). Every write of the app is kept.
 */
final class BleSybelor {
    /**
     * The characteristic the app writes to and receives indications on; the service built in the
     * constructor holds it.
     */
    static final UUID CHARACTERISTIC = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    /**
     * The standard client characteristic configuration descriptor; the app writes it to turn
     * indications on, and that write is what sets indicationsOn.
     */
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The key index the device announces in its "03=" frame; crypt picks the same entry of
     * AesKeyMap.keys, so both sides encrypt with one key.
     */
    static final int KEY_INDEX = 4;
    /**
     * Sent in the "02=" and "12=" frames; authenticate expects the app to encrypt the first eight
     * characters of each, joined into one 16-byte block.
     */
    static final String RAND1 = "Q7w2E9r4T6y1U", RAND2 = "a8S3d5F0g2H4j";
    /**
     * The clear 18-byte frame the tests see the app write when it ends a link; close watches the
     * writes for it.
     */
    static final String DECO = "%08=0%%%%%%%%%%%%%";

    final BluetoothDevice device;
    private final BluetoothGattCharacteristic characteristic;
    private BluetoothGatt gatt;
    /**
     * Filled on the GATT callback thread and read by the test thread, so a copy-on-write list lets
     * both share it without locks.
     */
    private final List<byte[]> writes = new CopyOnWriteArrayList<>();
    /**
     * Index of the next write to hand out; nextWrite and nextWriteBytes share it, so together they
     * hand out each kept write once, in order.
     */
    private int read;
    /**
     * Time of the app's descriptor write, or 0 before it; volatile because the callback thread
     * sets it and indicate polls it from the test thread.
     */
    private volatile long indicationsOn;

    BleSybelor(String mac) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(":)Sybelor");
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        // The service is attached inside the connection interceptor, so each GATT the app opens
        // discovers it and may enable notifications on the characteristic.
        shadowOf(device).setGattConnectionInterceptor(g -> {
            shadowOf(g).addDiscoverableService(service);
            shadowOf(g).allowCharacteristicNotification(characteristic);
        });
    }

    /**
     * Polls the condition every 5 ms until it holds; once millis have passed, the assertion fails
     * with the message what, and an interrupt also ends the wait as an AssertionError.
     */
    static void waitUntil(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Accepts the app's GATT connection, keeping what the app writes. */
    void acceptConnection() {
        // The app connects asynchronously, so this waits up to ten seconds for its first GATT.
        waitUntil("no GATT connection", 10000, () -> !shadowOf(device).getBluetoothGatts().isEmpty());
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        // The wrapper hands each callback on to the app unchanged; it is installed before
        // notifyConnection, so no write made after the connection escapes the record.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // The value is copied at write time, so a later setValue on the same
                // characteristic cannot change a kept write.
                writes.add(c.getValue().clone());
                app.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                app.onCharacteristicChanged(g, c);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
                // Stamped after the app has handled the descriptor write; indicate counts its 300
                // ms grace from this moment.
                indicationsOn = System.currentTimeMillis();
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, mtu, status);
            }
        });
        // Reports the link as connected, which lets the app go on to service discovery and its
        // handshake.
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    /** The app's next write, as ASCII. */
    String nextWrite() {
        // Waits up to ten seconds for a write not yet read: for example, with three writes kept
        // and read at 3, it waits for a fourth.
        waitUntil("no write from the app", 10000, () -> writes.size() > read);
        return new String(writes.get(read++), StandardCharsets.US_ASCII);
    }

    byte[] nextWriteBytes() {
        waitUntil("no write from the app", 10000, () -> writes.size() > read);
        return writes.get(read++);
    }

    void indicate(byte[] value) {
        // RxAndroidBle drops values until its indication subscription is made.
        waitUntil("indications never enabled", 10000, () -> indicationsOn != 0 && System.currentTimeMillis() - indicationsOn > 300);
        // The value goes on the shared characteristic and then straight to the current callback,
        // which is the wrapper that passes it on to the app.
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    void indicate(String clear) {
        // A clear frame: '%', then the padded text, then '%'.
        indicate(("%" + ClassicSybelor.pad(clear) + "%").getBytes(StandardCharsets.US_ASCII));
    }

    void indicateEncrypted(String clear) throws Exception {
        // crypt uses no padding, so the padded text must be a whole number of 16-byte blocks; only
        // the first 16 bytes of the result fill the frame between its two '%'.
        byte[] frame = new byte[18];
        frame[0] = '%';
        System.arraycopy(crypt(Cipher.ENCRYPT_MODE, ClassicSybelor.pad(clear).getBytes(StandardCharsets.US_ASCII)), 0, frame, 1, 16);
        frame[17] = '%';
        indicate(frame);
    }

    /** Decrypts an 18-byte frame of the app. */
    static String decrypt(byte[] frame) throws Exception {
        // Bytes 0 and 17 are the '%' delimiters, so only bytes 1 to 16 are decrypted.
        assertEquals(18, frame.length);
        return new String(crypt(Cipher.DECRYPT_MODE, Arrays.copyOfRange(frame, 1, 17)), StandardCharsets.US_ASCII);
    }

    static byte[] crypt(int mode, byte[] data) throws Exception {
        // ECB without padding encrypts each 16-byte block on its own and takes only input that is
        // a multiple of 16 bytes.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(AesKeyMap.keys[KEY_INDEX], "AES"));
        return cipher.doFinal(data);
    }

    void drop() {
        // Simulates the device ending the link with a success status, as in a normal disconnect.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    // ---- the app's side, as the tests watch it ----

    static SybelorControlController controller(SybelorControlV2 screen) {
        // Cast to the concrete controller to reach its state machine.
        return (SybelorControlController) screen.getCcc();
    }

    static String state(SybelorControlV2 screen) {
        StateHandler<byte[], CCSMContext> current = controller(screen).getControlStateMachine().getCurrentState();
        // Null while the state machine has no current state.
        return current == null ? null : current.getName();
    }

    static CCSMContext context(SybelorControlV2 screen) {
        return controller(screen).getControlStateMachine().getGlobalContext();
    }

    void waitForState(SybelorControlV2 screen, String state) {
        // Allows 15 seconds and names the state actually reached in the failure message.
        waitUntil("state " + state + " not reached, at " + state(screen), 15000, () -> state.equals(state(screen)));
    }

    /** Plays the device through the whole handshake, up to the cooking state. */
    void authenticate(SybelorControlV2 screen) throws Exception {
        acceptConnection();
        // The app's first frame, sent in clear; the device waits for it before sending its
        // parameters.
        assertEquals("%00=0020%%%%%%%%%%", nextWrite());
        waitForState(screen, "STATE_RECEIVE_PARAMS");
        indicate("01=0100");
        // Each wait lets the app store the value before the next frame arrives, so frames do not
        // outrun the state machine.
        waitUntil("firmware version", 5000, () -> context(screen).getFirmVersion() != null);
        indicate("02=" + RAND1);
        waitUntil("first random", 5000, () -> context(screen).getRand1() != null);
        indicate("12=" + RAND2);
        waitUntil("second random", 5000, () -> context(screen).getRand2() != null);
        indicate("03=" + KEY_INDEX);
        // The expected answer: "Q7w2E9r4" + "a8S3d5F0" makes one 16-byte block, encrypted with key
        // KEY_INDEX.
        byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, (RAND1.substring(0, 8) + RAND2.substring(0, 8)).getBytes(StandardCharsets.US_ASCII));
        // The app's 21-byte answer arrives as two writes: 18 bytes holding "%04=" and the first 14
        // cipher bytes, then the last two cipher bytes and the closing '%'.
        byte[] first = nextWriteBytes();
        byte[] second = nextWriteBytes();
        assertEquals("%04=", new String(first, 0, 4, StandardCharsets.US_ASCII));
        assertTrue(Arrays.equals(Arrays.copyOfRange(encrypted, 0, 14), Arrays.copyOfRange(first, 4, 18)));
        assertTrue(Arrays.equals(new byte[]{encrypted[14], encrypted[15], '%'}, second));
        waitForState(screen, "STATE_WAIT_FOR_CONFIRM_CONNECTION_OK");
        // The device confirms with "05=O", after which the app moves to its cooking state.
        indicate("05=O");
        waitForState(screen, "STATE_COOK");
    }

    /** Destroys the screen as Android does after it finished; the device drops the link once told to. */
    void close(ActivityController<SybelorControlV2> screen) throws Exception {
        close(screen, true);
    }

    /**
     * As close, but a device that leaves the link to the app drops it only after ten seconds, or
     * once the app has dropped it. Returns how long the destroy took.
     */
    long close(ActivityController<SybelorControlV2> screen, boolean deviceDrops) throws Exception {
        // Plays the device on its own thread while the test thread runs the destroy, so a destroy
        // that waits for the device can still finish.
        Thread device = new Thread(() -> {
            long end = System.currentTimeMillis() + 10000;
            // Spins for at most ten seconds: with deviceDrops it waits for the app's DECO write,
            // otherwise for the app to close the GATT, and in both cases it drops the link at the
            // end.
            while (System.currentTimeMillis() < end && (deviceDrops
                    ? writes.stream().noneMatch(w -> DECO.equals(new String(w, StandardCharsets.US_ASCII)))
                    : shadowOf(gatt).isConnected())) {
                Thread.onSpinWait();
            }
            drop();
        });
        device.start();
        long start = System.currentTimeMillis();
        screen.pause().stop().destroy();
        long took = System.currentTimeMillis() - start;
        // Joining makes sure the drop has happened before the duration is returned.
        device.join();
        return took;
    }
}
