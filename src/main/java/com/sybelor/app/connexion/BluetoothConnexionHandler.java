/*
 * Runs one classic Bluetooth connection to a device on its own thread. It wraps each outgoing
 * message between two '%' bytes and passes incoming bytes on to ConnexionTransceiver.instance. The
 * constructor resets the static attempt count and calls init(), which closes anything left from an
 * earlier attempt and looks the device up by address. For an unbonded device, init() registers
 * bondHandler and starts bonding; each bond broadcast for that address calls init() again, and
 * once the device is bonded the thread starts. run() connects, lets ConnexionTransceiver set up,
 * then polls the input until stop() clears running or the socket disconnects.
 */
package com.sybelor.app.connexion;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.sybelor.app.SybelorControl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class BluetoothConnexionHandler extends Thread {

    private DataInputStream dis;
    private DataOutputStream dos;
    /**
     * Set true just before start() and false by stop(); while it is false, sendRawMessage() does
     * nothing and the read loop ends.
     */
    public boolean running;
    private BluetoothSocket socket;

    public BluetoothDevice device;
    /**
     * Time of the latest init(), or of the latest poll that found at least 2 bytes; run()
     * disconnects once it is 20 s old.
     */
    private long lastMsg;

    private SybelorControl cc;

    private static final String TAG = "BCH";
    /**
     * The standard Serial Port Profile UUID, used for every socket that connect() creates.
     */
    private static final UUID id = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static BluetoothConnexionHandler instance;

    // Frame delimiter written before and after each message
    private static final byte paddingByte = "%".getBytes(StandardCharsets.US_ASCII)[0];
    /**
     * Static, and reset by each new handler, so it counts the attempts of one connection.
     */
    private static int tries = 0;

    /**
     * Set in run() as soon as connect() returns, whether or not the connection succeeded.
     */
    public long initTime;


    public BluetoothConnexionHandler(BluetoothDevice b, SybelorControl cc) {
        instance = this;
        tries = 0;

        // Set before init() because close(), called at the start of init(), unregisters through
        // this.cc.
        this.cc = cc;

        init(b.getAddress(), cc);
    }

    public void init(String macAdress,SybelorControl cc) {
        tries++;
        lastMsg = System.currentTimeMillis();
        // Closes the streams of a previous attempt and stops listening to bond changes; false means
        // the thread is not interrupted.
        close("restarting", false);

        // The constructor's call counts as the first, and each bond broadcast for this device adds
        // one. From the 15th call on, each init() also asks ConnexionTransceiver to disconnect.
        if (tries >= 15) {
            ConnexionTransceiver.instance.deconnect(false);
        }

        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAdress);

        Log.i(TAG, "init: " + BluetoothAdapter.getDefaultAdapter());

        try {
            int d = Integer.valueOf("+ 7");
            Log.i(TAG, "init: INTEGEUR " + d);
        }catch (Exception e){
            System.out.println(e.getMessage());
            e.printStackTrace();
        }

        // Until the device is bonded, each init() re-registers bondHandler and calls createBond()
        // again; the thread starts only from the bonded branch.
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            // Registered on the application context until the next close(), so bond changes stop
            // reaching this handler once its thread has started.
            cc.getApplicationContext().registerReceiver(bondHandler,filter);

            Log.i(TAG, "init: We had the bonb of " + device.createBond());
        } else {
            this.cc = cc;
            running = true;
            Log.i("BluetoothConnexion", "Starting bch");
            start();
        }

    }

    /**
     * ACTION_BOND_STATE_CHANGED arrives for every device, so only broadcasts for this handler's
     * address restart init(), whatever the new bond state.
     */
    private BroadcastReceiver bondHandler = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)){
                BluetoothDevice b = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

               Log.i(TAG, "onReceive: " + intent.getAction() + " // " + intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,BluetoothDevice.BOND_NONE) + " // " + b.getName());

                if(b.getAddress().equals(device.getAddress())){
                    init(device.getAddress(), cc);
                }


            }

        }
    };

    /**
     * Makes up to three attempts, each with a new socket and a 500 ms wait. If the third attempt
     * fails it closes the socket and returns without creating the streams.
     */
    public void connect() {
        try {
            socket = device.createRfcommSocketToServiceRecord(id);
            Thread.sleep(500);
            socket.connect();
        } catch (Exception e) {
            try {
                Thread.sleep(100);
                e.printStackTrace();
                // The failed socket is closed before it is replaced.
                socket.close();
                socket = device.createRfcommSocketToServiceRecord(id);
                Thread.sleep(500);
                socket.connect();
            } catch (Exception e2) {
                try {
                    Thread.sleep(100);
                    e.printStackTrace();
                    socket.close();
                    socket = device.createRfcommSocketToServiceRecord(id);
                    Thread.sleep(500);
                    socket.connect();
                } catch (Exception e3) {
                    e3.printStackTrace();
                    close("connect failed", false);
                    return;
                }
            }
        }
        // Reached only after a successful connect. The output is buffered, so written bytes reach
        // the socket only at flush().
        try {
            dis = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

            Log.i(TAG, "connect: Connection Success");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        try {
            // connect() returns even when all attempts fail; the closed socket then reports not
            // connected and the read loop is skipped.
            connect();
            System.out.println("Run of the BCH");
            initTime = System.currentTimeMillis();

            // ConnexionTransceiver.instance must be set before the thread starts; unlike the later
            // uses, it is not checked for null here.
            ConnexionTransceiver.instance.init();

            // In state run, only cc.animateTemp runs on the UI thread with actTemp; in any other
            // state, a fixed message is sent first.
            if(ConnexionTransceiver.instance.state == ConnectionState.run){
                cc.runOnUiThread(()->cc.animateTemp(ConnexionTransceiver.instance.actTemp));
            }else{
                ConnexionTransceiver.instance.sendRawMessage("00=0002".getBytes(Charset.forName("US-ASCII")));
            }

            long lastPing = System.currentTimeMillis();

            // The loop never waits. With nothing available, aval is 0, readFully reads nothing and
            // handleMessage() receives an empty array.
            while (running && socket.isConnected()) {
                    int aval = dis.available();
                    // Only a poll that finds 2 or more bytes counts as a message; a single byte
                    // leaves lastMsg unchanged.
                    if (aval >= 2) {
                        lastMsg = System.currentTimeMillis();
                    }

                    // No message received for 20 seconds: give up the connection
                    if (System.currentTimeMillis() - lastMsg >= 20000) {
                        // A disconnect is requested here, but the loop itself ends only when
                        // running turns false or the socket disconnects.
                        if(ConnexionTransceiver.instance != null) ConnexionTransceiver.instance.deconnect(false);
                    }

                    byte[] b = new byte[aval];
                    dis.readFully(b);
                    // needToSend is cleared at most once every 3 s. If it is set at 1 s after a
                    // ping at 0 s, it stays set until the first poll at or after 3 s. Nothing is
                    // sent here.
                    if (ConnexionTransceiver.instance != null && ConnexionTransceiver.instance.needToSend && (System.currentTimeMillis()-lastPing >= 3000)){
                        ConnexionTransceiver.instance.needToSend = false;
                        lastPing = System.currentTimeMillis();
                    }
                    // An exception from handleMessage() leaves the loop through the catch, which
                    // disconnects.
                    handleMessage(b);

            }

            // A normal end of the loop disconnects too.
            if(ConnexionTransceiver.instance != null) ConnexionTransceiver.instance.deconnect(false);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("Connection", "Connection stopped");
            if(ConnexionTransceiver.instance != null) ConnexionTransceiver.instance.deconnect(false);
        }
    }

    /**
     * thread_end true also interrupts this thread.
     */
    private void close(String reason, boolean thread_end) {
        Log.i(TAG, "Call to close()");
        Log.i(TAG, "close, reason is : " + reason);
        try {
            // Fails with IllegalArgumentException when bondHandler is not registered, as on the
            // first init() or after bonding, and that case is ignored.
            cc.getApplicationContext().unregisterReceiver(bondHandler);
        } catch (IllegalArgumentException e) {
            // not registered
        }
        // An IOException from any close skips the steps after it, the interrupt included.
        try {
            if (dis != null) {
                dis.close();
            }
            if (dos != null) {
                dos.close();
            }
            if (socket != null) {
                socket.close();
            }
            if (thread_end) {
                this.interrupt();
            }
        } catch (IOException e) {

        }
    }

    private void handleMessage(byte[] bs) throws Exception {
        ConnexionTransceiver.instance.handleMessage(bs);
    }



    /**
     * synchronized, so frames from different threads do not interleave. For the message AB the
     * bytes written are %, A, B, %.
     */
    public synchronized void sendRawMessage(byte[] msg) {
            System.out.println();
            System.out.println("--- Sending message to sybelor via Normal Bluetooth ---");
            System.out.println("Sending a message to the sybelor: " + new String(msg));
            if(!running){
                Log.i(TAG, "sendRawMessage: System is not running so, nothing is done");
                return;
            }
            // running is set before connect() has created the streams, so an early send writes to
            // a null dos and takes the NullPointerException branch, which reports the connection
            // lost.
            try {
                dos.write(paddingByte);
                dos.write(msg);
                dos.write(paddingByte);
                System.out.println(" - Message prepared !");
                System.out.println(" - Message (HEX) : " + ConnexionTransceiver.getHexs(msg));
                dos.flush();
                System.out.println(" - Flushed succesfully !");
            } catch (NullPointerException e) {
            e.printStackTrace();
                if(ConnexionTransceiver.instance != null) {
                    ConnexionTransceiver.instance.listener.onConnexionLost();
                    ConnexionTransceiver.instance.finishAll(" : NullPointerException in sendRawMessage();");
                }
            } catch (Exception e) {
            e.printStackTrace();
                if(ConnexionTransceiver.instance != null) {
                    ConnexionTransceiver.instance.listener.onConnexionLost();
                    ConnexionTransceiver.instance.finishAll("Exception fired in sendRawMessage();");
                }
            }
    }



    /**
     * running is cleared before close(), so the read loop and sendRawMessage() stop; close() then
     * interrupts the thread.
     */
    public void stop(String reason) {
        running = false;
        close("stop < " + reason, true);
    }
}
