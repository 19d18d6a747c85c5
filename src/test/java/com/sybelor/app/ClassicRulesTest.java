/*
 * Checks single rules with no device at all: ConnexionTransceiver.handleMessage gets frames
 * directly, magnify is called on strings and blocks, and MainCardOrderHolder is given cards by
 * hand.
 */
package com.sybelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.bluetooth.BluetoothAdapter;

import com.sybelor.app.MainCards.CardSybelorNear;
import com.sybelor.app.connexion.ConnectionState;
import com.sybelor.app.connexion.ConnexionTransceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** The rules the classic jobs rest on: the handshake's order, its key check, framing, the list. */
@RunWith(RobolectricTestRunner.class)
public class ClassicRulesTest {

    @After
    public void tearDown() {
        TestStatics.reset();
    }

    private static void receive(ConnexionTransceiver t, String clear) throws Exception {
        // Wraps the text in '%' without padding it, so these frames are shorter than 18 bytes.
        t.handleMessage(("%" + clear + "%").getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void handshakeMessagesOutOfTurnAreIgnoredAndABadKeyIndexIsRefused() throws Exception {
        ConnexionTransceiver t = new ConnexionTransceiver(null);
        // Before "01=" the transceiver stays in deco and drops the random and the key index.
        receive(t, "02=abcdefgh");
        receive(t, "03=1");
        assertEquals(ConnectionState.deco, t.state);
        // "01=" moves it to handshake, and a lone "12=" does not move it further.
        receive(t, "01=0100");
        receive(t, "12=abcdefgh");
        assertEquals(ConnectionState.handshake, t.state);
        receive(t, "02=abcdefgh");
        receive(t, "12=ijklmnop");
        // The state reaches auth only after both "02=" and "12=" have arrived.
        assertEquals(ConnectionState.auth, t.state);
        // Key indices 10 and -1 are refused with an exception, and the state stays auth.
        assertThrows(Exception.class, () -> receive(t, "03=10"));
        assertThrows(Exception.class, () -> receive(t, "03=-1"));
        assertEquals(ConnectionState.auth, t.state);
    }

    @Test
    public void magnifyPadsToWholeBlocksWithPercent() {
        // "04=abc" has 6 characters, so ten '%' fill one 16-character block; 19 characters need
        // two blocks, which makes 32.
        assertEquals("04=abc%%%%%%%%%%", ConnexionTransceiver.magnify("04=abc"));
        assertEquals(32, ConnexionTransceiver.magnify("04=abcdefghijklmnop").length());
        byte[] block = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        // A byte array that is already 16 long comes back as the same object, not as a copy.
        assertSame(block, ConnexionTransceiver.magnify(block));
    }

    @Test
    public void aDeviceListedAgainReplacesItsCardInPlace() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        MainCardOrderHolder holder = new MainCardOrderHolder();
        holder.addLastNear(new CardSybelorNear(":)A", 4.5f, BleQuality.very_good, adapter.getRemoteDevice("00:11:22:33:44:01")));
        holder.addLastNear(new CardSybelorNear(":)B", 4.5f, BleQuality.very_good, adapter.getRemoteDevice("00:11:22:33:44:02")));
        CardSybelorNear renamed = new CardSybelorNear(":)A2", 4.5f, BleQuality.very_good, adapter.getRemoteDevice("00:11:22:33:44:01"));
        // The third card has A's address, so it takes the place of A's card and the count stays at
        // two near cards.
        holder.addLastNear(renamed);
        assertEquals(2, holder.getNearCount());
        // The spacer comes first, then the near cards in their order.
        assertSame(renamed, holder.getAllCards().get(1));
        // bleName drops the ":)" prefix, so ":)B" reads "B".
        assertEquals("B", ((CardSybelorNear) holder.getAllCards().get(2)).bleName);
    }
}
