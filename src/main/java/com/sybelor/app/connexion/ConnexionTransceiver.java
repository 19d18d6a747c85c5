/*
 * Runs the app side of a framed Bluetooth exchange with a device. handleMessage takes each
 * received packet and steps a state machine through deco, handshake, first_rand, auth and run.
 * During the handshake it assembles a random value in two halves, picks a key from AesKeyMap by
 * the received index, and sends back the encrypted random; a reply containing "O" moves to run and
 * saves the index. In run, 16-byte AES blocks carry temperature updates. Outgoing frames are
 * padded with '%' to multiples of 16 by magnify and routed to the BLE or classic handler according
 * to the static LE flag. Saved indexes let init, loadLast or loadLastConn resume in run without a
 * new handshake.
 */
package com.sybelor.app.connexion;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.sybelor.app.SybelorControl;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ConnexionTransceiver {
    public interface ConnexionListener {
        void onConnexionStartValidate();
        void onConnexionLost();
        void cantConnect();
    }

    /**
     * Chooses between BLEHandlerV2 and BluetoothConnexionHandler in every method that reaches a
     * transport.
     */
    public static boolean LE = false;
    private SybelorControl cc;
	public ConnectionState state;

	public boolean needToSend;
	private int keyIndex;
	private byte[] key;
	/**
	 * Holds the random from message 02, then the same value with message 12's half appended;
	 * getCryptedRandom encrypts it.
	 */
	private String rand;
	private String firmVersion;
	public int actTemp;
	public boolean hasAlreadyReceivedTemp;
	public static ConnexionTransceiver instance;
	public static final String TAG = "ConTransc";

	public static ConnexionListener defaultListener = new ConnexionListener() {
		@Override
		public void onConnexionStartValidate() {}

		@Override
		public void onConnexionLost() {}

		@Override
		public void cantConnect() {}
	};

	public static Charset c = Charset.forName("US-ASCII");
	/**
	 * Filler byte that magnify appends, and that the parsers strip out of received values.
	 */
	private static final byte paddingByte = "%".getBytes(c)[0];
	public ConnexionListener listener;
	/**
	 * Counts decrypted packets that lack '='; the tenth triggers deconnect(true).
	 */
	private int errors;
	/**
	 * Set by validateConn and cleared by loseCon, so only the first loss after a validation is
	 * reported as lost.
	 */
	private boolean hasBeenConnected;
	public ConnexionTransceiver(SybelorControl sybelorControl) {
		instance = this;
		cc = sybelorControl;
		this.listener = defaultListener;
		state = ConnectionState.deco;
		hasAlreadyReceivedTemp = false;

		errors = 0;
		actTemp = 0;
	}


	/**
	 * Resumes only if the address saved under "ladrs" equals the current device address; the
	 * default "-1" cannot match one, so a first run starts the full handshake. Needs the handler
	 * instance for the active transport to exist.
	 */
	public void init() {
		SharedPreferences sp = cc.getPreferences(Context.MODE_PRIVATE);
		String mac = sp.getString("ladrs", "-1");
		Log.i(TAG, "init: mac is:" + mac);
		String currentMac;
		if (LE)
			currentMac = BLEHandlerV2.instance.dev.getAddress();
		else
			currentMac = BluetoothConnexionHandler.instance.device.getAddress();
		Log.i(TAG, "init: current:" + currentMac);
		if (mac.equals(currentMac)) {
			loadLast(sp);
		}
	}

	/**
	 * Reads the values written by saveKeyIndex; -1 means no index was stored, and the state stays
	 * unchanged.
	 */
	public void loadLast(SharedPreferences sp) {
		int kix = sp.getInt("kidx", -1);
		if (kix != -1) {
			Log.i(TAG, "loadLast: Loading,  key index is: " + kix);
			keyIndex = kix;
			key = AesKeyMap.keys[kix];
			hasAlreadyReceivedTemp = true;
			actTemp = sp.getInt("temp", 130);
			state = ConnectionState.run;
		}
	}

	/**
	 * Writes to a different preference file than saveKeyIndex; loadLastConn reads it back.
	 */
	public void saveCurrent() {
		SharedPreferences sp = cc.getSharedPreferences("fr.hazwell.sybelor.conn", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt("keyI", keyIndex);
		ed.apply();
	}


	
	/**
	 * Reached when an encrypted packet arrives outside run or without a key; with no saved index,
	 * deconnect(false) ends the app.
	 */
	public void loadLastConn() {
		SharedPreferences sp = cc.getSharedPreferences("fr.hazwell.sybelor.conn", Context.MODE_PRIVATE);
		if (sp.contains("keyI")) {
			keyIndex = sp.getInt("keyI", 0);
			key = AesKeyMap.keys[keyIndex];
			state = ConnectionState.run;
		} else {
			deconnect(false);
		}
	}

	/**
	 * Traite un message recu
	 * 
	 * @param msgB message brut
	 * @throws Exception si le paquet clair est invalide
	 */
	public void handleMessage(byte[] msgB) throws Exception {

		// A packet of fewer than 2 bytes is treated as a lost link.
		if (msgB.length < 2) {
			listener.onConnexionLost();
			System.out.println();
			return;
		}
		
		//Afficher msg dans la console debug
		System.out.println("--- REICEIVED RAW -----");
		System.out.println("--- WE ARE IN STATE : " + state.name() + " ---");
		System.out.println("HEX: " + getHexs(msgB));
		System.out.println(" ");
		String msg = new String(msgB, c);
		System.out.println("ASCII: " + new String(msgB, c));
		System.out.println(" ");
		
		// Le paquet recu est narmal ("%NN=..."), sinon c'est un paquet crypté, qui peut contenir '='
		if (msg.length() > 3 && Character.isDigit(msg.charAt(1)) && Character.isDigit(msg.charAt(2)) && msg.charAt(3) == '=') {
			System.out.println("---The packet is clear---");
			//On enleve le premier et le dernier caractere
			msg = msg.substring(1,msg.length() -1 );
			System.out.println("Filtered packet (HEX): " + getHexs(msg.getBytes(c)));
			String[] messageItems = msg.split("=");
			System.out.println(msg);
			
			if (msg.contains("=")) {
				String messageId = messageItems[0];
				String messageContent = messageItems[1];
				System.out.println("[authp] MESSAGE: " + msg);

				// Message 09 disconnects in any state, and the chain below still runs.
				if (messageId.equals("09")) {
					deconnect(false);
				}
				
				// Each id acts only in its matching state; an id that arrives out of order is
				// ignored without an error.
				if (messageId.equals("01") && state == ConnectionState.deco) {
					state = ConnectionState.handshake;
					System.out.println("Reiceived firmware VERSION");
				}
				else if (messageId.equals("02") && state == ConnectionState.handshake) {
					// Random bytes may include '=', which the split broke apart, so the pieces are
					// rejoined with '=' and the '%' padding is removed: "02=ab=c%" gives "ab=c".
					StringBuilder randB = new StringBuilder();
					for (int i = 1; i < messageItems.length; i++) {
						if (i > 1)
						randB.append("=");
						
						randB.append(messageItems[i].replace("%", ""));
					}

					rand = randB.toString();
					Log.i("MessageHandler", "Received first half random");
					System.out.println("First half random is (ASCII): " + rand);
					System.out.println("First half random is (HEX): " + getHexs(rand.getBytes(c)));
					state = ConnectionState.first_rand;
				}
				else if (messageId.equals("12") && state == ConnectionState.first_rand) {
					StringBuilder randB = new StringBuilder();
					for (int i = 1; i < messageItems.length; i++) {
						if (i > 1)
						randB.append("=");
						randB.append(messageItems[i].replace("%",""));
					}

					rand += randB.toString();
					System.out.println("Full Random is (ASCII): " + rand);
					System.out.println("Full Random is (HEX): " + getHexs(rand.getBytes(c)));
					state = ConnectionState.auth;
				}
				else if (messageId.equals("03") && state == ConnectionState.auth) {
					messageContent = messageContent.replace("%","");
					
					System.out.println("--- Reiceived key index ---");

					// A non-numeric index makes parseInt throw; an out-of-range one is rejected
					// before the key table is indexed.
					int receivedIndex = Integer.parseInt(messageContent.trim());
					if (receivedIndex < 0 || receivedIndex >= AesKeyMap.keys.length) {
						throw new Exception("Invalid received data");
					}
					keyIndex = receivedIndex;
					key =  AesKeyMap.keys[keyIndex];

					System.out.println("index is: " + keyIndex);
					System.out.println("key is (HEX): [hidden]");
					System.out.println(" ");
					// On BLE the reply is "04=" plus 16 bytes, written unpadded by
					// sendRawwMessage; the classic reply is already a multiple of 16.
					byte[] cRand2 = getCryptedRandom();
					if (LE)
						sendRawwMessage(cRand2);
					else
						sendRawMessage(cRand2);

				}
				else if (messageId.equals("05") && state == ConnectionState.auth) {
					messageContent = messageContent.replace("%","");
					System.out.println("[authp] code OK");
					// Any 'O' in the content accepts the connection; otherwise the app sends 08,
					// closes the transport and ends.
					if (messageContent.contains("O")) {
						state = ConnectionState.run;
						cc.publishTempToSybelor();
						saveCurrent();
					}
					else {
						safeDeco();
						state = ConnectionState.deco;
						listener.onConnexionLost();
					}
				}
				else if (messageId.equals("06") && state == ConnectionState.run) {
					// Line breaks, the 0x04 byte and '%' are removed before parsing, since
					// Integer.valueOf throws on any other character.
					messageContent = messageContent.replace("\n", "").replace("\r", "");
					messageContent = messageContent.replace(new String(new byte[]{(byte) 0x04}), "");
					messageContent = messageContent.replace("%","");
					hasAlreadyReceivedTemp = true;
					actTemp = Integer.valueOf(messageContent);
					cc.runOnUiThread(new Runnable() {
						@Override
						public void run() {
						}
					});
				}
			}
			else {
				throw new Exception("Invalid received data");
			}

			System.out.println("---- END HANDLE MESSAGE ----");
			System.out.println(" ");
			System.out.println(" ");
		}
		else {
			System.out.println("enc received: " + getHexs(msgB));
			// An encrypted frame needs more than 18 bytes; bytes 1 to 16 form the single AES
			// block, and byte 0 is skipped.
			if (msgB.length <= 18)
				return;
			byte[] cmsg = subArray(msgB, 1, 17);
			System.out.println("enc received: " + getHexs(cmsg));
			if (state == ConnectionState.run && key != null) {
				byte[] ecm = AES256Cipher.decrypt(key, cmsg);
				System.out.println("Decrypted some bytes (HEX): " + getHexs(ecm));
				String ms = new String(ecm, c);
				if (ms.contains("=")) {
					String[] messageItems = ms.split("=");
					// A decrypted "06=NN%…" updates the displayed temperature and publishes it
					// back to the device.
					if (messageItems[0].equalsIgnoreCase("06")) {
						hasAlreadyReceivedTemp = true;
						needToSend = true;
						String temp = messageItems[1].replace("%", "");
						actTemp = Integer.valueOf(temp);
						cc.runOnUiThread(() -> {
								cc.real.setText(actTemp + "°C");
						});
						if (needToSend) {
							cc.publishTempToSybelor();
						}
					}
				}
				else {
					// Repeated undecodable blocks end in deconnect(true), which recreates the
					// activity once, because of the deconnected latch.
					errors += 1;
					Log.i(TAG, "handleMessage: Counting a new Error");
					if (errors >= 10) {
						deconnect(true);
					}
				}
			}
			else {
				loadLastConn();
			}
		}
		System.out.println();
	}

	/**
	 * BLE encrypts rand, keeps 16 bytes and prefixes "04=". Classic pads "04="+rand and encrypts
	 * it block by block: a 20-character rand gives 23 characters, padded to 32, so two 16-byte
	 * blocks. Returns null if encryption throws.
	 */
	public byte[] getCryptedRandom() {
		//[authp] msg is "04=(RANDOM NUMBER)", then we crypt the random number
		if (LE) {
			try {
				System.out.println(" ");
				System.out.println(" ---- STARTING CRYPTION ----");
				byte[] valueToCrypt = rand.getBytes(StandardCharsets.US_ASCII);

				System.out.println("To crypt is (HEX): " + getHexs(valueToCrypt));
				byte[] cryptedValue = AES256Cipher.encrypt(key, valueToCrypt);
				cryptedValue = truncate(cryptedValue, 16);
				System.out.println("Crypted result is (HEX): " + getHexs(cryptedValue));
				return concatenateBytes("04=".getBytes(c), cryptedValue);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		else{
			try {
				System.out.println(" ");
				System.out.println(" ---- STARTING CRYPTION ----");
				String mrand = "04=" + rand;
				mrand = magnify(mrand);
				System.out.println(" To Crypt: " + mrand);

				// Because mrand is padded to a multiple of 16, nu is a whole number and each
				// substring has exactly 16 characters.
				float limit = mrand.length();
				float nu = limit / 16;
				System.out.println("nu: " + nu);

				byte[] fullTreated = new byte[0];
				String act;

				// Chiffrement par blocs de 16 octets
				for (int i = 0; i < nu; i++) {
					act = mrand.substring(i * 16, i * 16 + 16);
					System.out.println("Act: " + act);
					byte[] crand = act.getBytes(c);
					byte[] encT = AES256Cipher.encrypt(key, crand);
					encT = truncate(encT, 16);
					fullTreated = concatenateBytes(fullTreated, encT);
				}
				return fullTreated;


			}
			catch (Exception e) {
				e.printStackTrace();
				System.out.println("Unable to crypt");
			}
			return null;
		}
	}

	/**
	 * Copies from index f inclusive to l exclusive.
	 */
	public static byte[] subArray(byte[] array, int f, int l) {
		return Arrays.copyOfRange(array,f,l);
	}

	/**
	 * Keeps the first size bytes; bytes must hold at least size entries.
	 */
	public static byte[] truncate(final byte[] bytes, int size) {
		byte[] nu = new byte[size];
		for (int i = 0; i < size; i++) {
			nu[i] = bytes[i];
		}
		return nu;
	}

	public boolean isRunning() {
		if (LE)
			return BLEHandlerV2.instance.connected;
		return BluetoothConnexionHandler.instance != null && BluetoothConnexionHandler.instance.running;
	}

	/**
	 * Sent in clear; sendRawMessage pads it to 16 bytes.
	 */
	public void sendDeco() {
		String msg = "08=0";
		byte[] msgB = msg.getBytes(c);
		sendRawMessage(msgB);
	}

	/**
	 * Only valid in run with a key loaded, as set by the handshake or by a saved index.
	 */
	public void sendEncMessage(String messageToSend) throws Exception{
		if (state != ConnectionState.run || key == null){
			throw new Exception("Can't send Encrypted message, auth values are ko");
		}

		String smsg = magnify(messageToSend);
		System.out.println("Encoding (ASCII): " + smsg);
		System.out.println("Encoding (HEX): " + getHexs(smsg.getBytes(c)));
		// magnify of an already padded string returns it unchanged, so the padding is applied
		// once.
		sendRawMessage(AES256Cipher.encrypt(key, magnify(smsg).getBytes(c)));
	}

	public static String magnify(String raw) {
		System.out.println("text: " + raw.length());
		return new String(magnify(raw.getBytes(c)), c);
	}

	/**
	 * For 19 bytes: 19/16 = 1.1875, floor plus 1 gives 2, so 32 bytes with 13 '%' bytes. A length
	 * that is a multiple of 16, including 0, returns the same array.
	 */
	public static byte[] magnify(byte[] raw) {
		System.out.println();
		System.out.println("----- magnify -----");
		byte[] nu;

		// Pas de padding si la longueur est deja un multiple de 16
		if ((raw.length %16) == 0) {
			nu = raw;
		}
		else {
			int todiv = raw.length;
			float nub = (float) todiv / 16;
			nu = new byte[((int) Math.floor(nub)+1) * 16];
			for (int i = 0; i < nu.length; i++) {
				if (i < raw.length)
					nu[i] = raw[i];
				else {
					nu[i] = paddingByte;
				}
			}
		}
		return nu;
	}

	/**
	 * Latch that lets only the first deconnect call act, for the life of this instance.
	 */
	boolean deconnected = false;
	/**
	 * true recreates the activity and keeps the saved data; false wipes it, sends 08 and kills the
	 * app.
	 */
	public void deconnect(boolean safe) {
		if (deconnected)
			return;
		deconnected = true;
		if (safe) {
			safeReco();
		} else {
			clearSaved();
			safeDeco();
		}
	}

	/**
	 * ed.clear also wipes "ladrs", "kidx" and "temp" from the activity preferences, so init cannot
	 * resume either.
	 */
	public void clearSaved() {
		// The key index saved by saveCurrent goes too, so loadLastConn cannot skip the handshake.
		cc.getSharedPreferences("fr.hazwell.sybelor.conn", Context.MODE_PRIVATE).edit().remove("keyI").apply();
		SharedPreferences sp = cc.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.clear();
		ed.apply();
	}

	/**
	 * Stores what init and loadLast read back: the device address, the key index and the last
	 * temperature.
	 */
	public void saveKeyIndex(String mac, int keyIndex) {
		SharedPreferences sp = cc.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt("kidx", keyIndex);
		ed.putString("ladrs", mac);
		ed.putInt("temp", actTemp);
		
		ed.apply();
	}

	/**
	 * Deconnection propre de l'application
	 * deconnection du sybelor, fin des services, fermeture de l'application
	 */
	private void safeDeco() {
		sendDeco();
		finishAll("Safe deco has been launched");
		cc.kill();
	}

	/**
	 * Recrée l'activité.
	 */
	private void safeReco() {
		cc.recreate();
	}

	/**
	 * Closes only the transport that LE selects; a null instance is skipped.
	 */
	public void finishAll(String message) {
		if (LE) {
			if (BLEHandlerV2.instance != null)
				BLEHandlerV2.instance.closeAll();
		} else if (BluetoothConnexionHandler.instance != null) {
			BluetoothConnexionHandler.instance.stop("finishAll < " + message);
		}
	}
	
	/**
	 * Always pads before writing; the classic path pads again, which changes nothing.
	 */
	public void sendRawMessage(byte[] toSend) {
		System.out.println(" ");
		System.out.println("--- CALL to ConnexionTransceiver.sendRawMessage ---");
		System.out.println("Message (HEX): " + getHexs(toSend));
		System.out.println("Message (ASCII): " + new String(toSend, c));
		System.out.println(" ");
		byte[] snu = magnify(toSend);
		try {
			System.out.println("Message (magnified, HEX)" + getHexs(snu));
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (LE) {
			if (BLEHandlerV2.instance != null)
				BLEHandlerV2.instance.write(snu);
			return;
		}
		if (BluetoothConnexionHandler.instance != null) {
			BluetoothConnexionHandler.instance.sendRawMessage(magnify(toSend));
		}
	}

	/**
	 * Differs from sendRawMessage only on BLE, where the bytes are written unpadded.
	 */
	public void sendRawwMessage(byte[] toSend) {
		System.out.println(" ");
		System.out.println("--- CALL to ConnexionTransceiver.sendRawwMessage ---");
		System.out.println("Message (HEX): " + getHexs(toSend));
		System.out.println("Message (ASCII): " + new String(toSend, c));
		System.out.println(" ");
		try {
			System.out.println("Message (magnified, HEX)" + getHexs(toSend));
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (LE) {
			if (BLEHandlerV2.instance != null)
				BLEHandlerV2.instance.write(toSend);
		}
		else
			if (BluetoothConnexionHandler.instance != null) {
				BluetoothConnexionHandler.instance.sendRawMessage(magnify(toSend));
			}
	}

	/**
	 * Any exception from the writes is swallowed, and the bytes written so far are returned.
	 */
	public static byte[] concatenateBytes(byte[] a, byte[] b) {
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		try {
			ba.write(a);
			ba.write(b);
		} catch (Exception e) {

		}
		return  ba.toByteArray();
	}

	/**
	 * Yields uppercase pairs with a trailing space, such as "0A FF ".
	 */
	public static String getHexs(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes)
			hex.append(String.format("%02X ", b));
		return hex.toString();
	}

	public void registerConnexionListener(ConnexionListener listener) {
		this.listener = listener;
	}

	/**
	 * Reports a loss only after validateConn; otherwise, including a second loss in a row, it
	 * reports cantConnect.
	 */
	public void loseCon() {
		if (hasBeenConnected) {
			listener.onConnexionLost();
			hasBeenConnected = false;
		} else {
			listener.cantConnect();
		}
	}

	public void validateConn() {
		hasBeenConnected = true;

		listener.onConnexionStartValidate();
	}
}
