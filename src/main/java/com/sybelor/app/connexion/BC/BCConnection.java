package com.sybelor.app.connexion.BC;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.support.annotation.NonNull;

import com.sybelor.app.SybelorControl;
import com.sybelor.app.connexion.SybelorConnection;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Bluetooth Classic (RFCOMM) link to a Sybelor. It runs as its own thread, and every outgoing
 * message is framed by frameDelimiter on both sides.
 */
public class BCConnection extends Thread implements SybelorConnection, Closeable {
    /**
     * A single ASCII byte written before and after each outgoing message.
     */
    private static final byte frameDelimiter = "%".getBytes(StandardCharsets.US_ASCII)[0];

    private DataInputStream dis;
    private DataOutputStream dos;

    private BluetoothSocket sock;

    private BluetoothDevice btd;
    private SybelorControl cc;

    /**
     *
     * @param cc The SybelorControl to which the connection is linked
     * @param btd The {@link BluetoothDevice BluetoothDevice} corresponding to the Sybelor, obtained via {@link BCScanner BCScanner}
     */
    public BCConnection(@NonNull SybelorControl cc, @NonNull BluetoothDevice btd) {
        this.btd = btd;
        this.cc = cc;
        // Failures in this block are not thrown to the caller. The catch closes the connection and
        // finishes the SybelorControl.
        try {
            if (this.cc == null || this.btd == null) {
                throw new NullPointerException("Either the SybelorControl or the BluetoothDevice parameters are null");
            }
            // This is the standard Serial Port Profile UUID for RFCOMM serial links.
            this.sock = this.btd.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            if (this.sock == null) {
                throw new NullPointerException("Socket can't be null");
            }
            // connect() blocks, so the constructor holds the calling thread until the link is up
            // or has failed.
            this.sock.connect();
            this.dis = new DataInputStream(this.sock.getInputStream());
            this.dos = new DataOutputStream(this.sock.getOutputStream());
        } catch (Exception e) {
            this.escape();
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // Requires BCScanner.instance(MainAct) to have been called earlier, because instance()
        // returns null until then.
        BCScanner.instance().finish();
        try {
            // read blocks until bytes come, and returns -1 once the link is closed.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = dis.read(buffer)) > 0) {
                handleMessage(Arrays.copyOf(buffer, read));
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.escape();
        }
    }

    @Override
    public synchronized void handleMessage(byte[] msg) throws Exception {

    }

    /**
     * Envois UNIQUEMENT le message au Sybelor, le frameDelimiter est ajouté a ce message au sein de la méthode
     * @param msg le message (byte[]) à envoyer au Sybelor, le `frameDelimiter` est ici ajouté
     */
    @Override
    public synchronized void sendMessage(@NonNull byte[] msg) {
        // Null or empty messages are dropped, so no empty "%%" frame is ever sent.
        if (msg == null || msg.length < 1) return;
        try {
            // For example, the two bytes "ON" go out as the four bytes "%ON%".
            dos.write(frameDelimiter);
            dos.write(msg);
            dos.write(frameDelimiter);
            dos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // Any write failure tears down the whole connection and finishes the control.
            this.escape();
        }
    }

    public void escape() {
        // close() catches its own exceptions, so cc.finish() always runs after it.
        this.close();
        cc.finish();
    }

    @Override
    public synchronized void close() {
        // Every step shares one try, so an exception from an earlier close skips the later ones.
        // The socket is closed even when its connect failed.
        try {
            if (dis != null)  dis.close();
            if (dos != null)  dos.close();
            if (sock != null)   sock.close();
            this.interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
