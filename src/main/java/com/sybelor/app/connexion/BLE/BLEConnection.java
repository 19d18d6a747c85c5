/*
 * Manages a Bluetooth Low Energy link to a Sybelor through RxAndroidBle. start opens the
 * connection. Once it is up, start reads CHARACTERISTIC once and passes the value to
 * handleMessage. It then discovers services and enables notifications on every characteristic
 * whose UUID string contains the matching fragment. sendMessage frames a message with '%' on both
 * sides and writes it to CHARACTERISTIC. It only works after start's connection has arrived,
 * because rxconn is set inside that callback. close disposes the connection subscription, and that
 * ends the link.
 */
package com.sybelor.app.connexion.BLE;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.sybelor.app.SybelorControl;
import com.sybelor.app.connexion.SybelorConnection;
import com.sybelor.app.connexion.ConnexionTransceiver;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.Closeable;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class BLEConnection implements SybelorConnection, Closeable {
    /**
     * Kept as a one-byte array so it can be joined to messages with
     * ConnexionTransceiver.concatenateBytes.
     */
    private static final byte[] frameDelimiter = "%".getBytes(StandardCharsets.US_ASCII);
    /**
     * The Sybelor's data characteristic, the one whose UUID holds "23c6472".
     */
    private static final UUID CHARACTERISTIC = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");

    private SybelorControl cc;
    private BluetoothDevice dev;

    private RxBleConnection rxconn;
    private RxBleDevice rxdevice;

    /**
     * The subscription to establishConnection. Disposing it, as close does, tears down the BLE
     * connection.
     */
    private Disposable conn;

    public BLEConnection(SybelorControl cc, BluetoothDevice dev) {
        this.cc = cc;
        this.dev = dev;
        // Only looks up the device in the shared client. No connection is attempted until start.
        rxdevice = BLEFactory.client().getBleDevice(dev.getAddress());
    }


    public void start() {
        // With autoConnect false, this is a direct connection attempt that fails rather than
        // waiting for the device to come in range.
        conn = rxdevice.establishConnection(false).subscribe(rxconn -> {
            this.rxconn = rxconn;
            // The characteristic is read once the connection is made.
            this.rxconn
                    .readCharacteristic(CHARACTERISTIC)
                    .subscribe(new Consumer<byte[]>(){
                        @Override
                        public void accept(byte[] characteristicValue) throws Exception {
                            // Read characteristic value.
                            handleMessage(characteristicValue);
                        }
                    }, e -> {
                        e.printStackTrace();
                    });
            this.rxconn.discoverServices().subscribe(discoveredServices -> {
                for (BluetoothGattService dS : discoveredServices.getBluetoothGattServices()) {
                    for (BluetoothGattCharacteristic c : dS.getCharacteristics()) {
                        // UUID.toString gives lowercase hex, so the lowercase fragment matches the
                        // Sybelor characteristic.
                        if (c.getUuid().toString().contains("23c6472")) {
                            // flatMap unwraps the notification Observable, so each notified value
                            // reaches the subscriber below.
                            this.rxconn.setupNotification(c)
                                    .doOnNext(notificationObservable -> {})
                                    .flatMap(notificationObservable -> notificationObservable)
                                    .subscribe(bs -> {
                                        // Notified values are only logged here and are not passed
                                        // on to handleMessage.
                                        Log.i("BLEConnection", "Notification Enabled");
                                    }, e -> {
                                        e.printStackTrace();
                                    });
                        }
                    }
                }
            }, e -> {
                e.printStackTrace();
            });
        }, e -> {
            // A failed or dropped connection closes the control.
            e.printStackTrace();
            cc.finish();
        });
    }

    @Override
    public synchronized void handleMessage(byte[] message) throws Exception {

    }

    @Override
    public synchronized void sendMessage(byte[] message) {
        // For a one-byte message {0x41}, the two concatenations produce three bytes: '%', 0x41,
        // '%'.
        message = ConnexionTransceiver.concatenateBytes(frameDelimiter, message);
        message = ConnexionTransceiver.concatenateBytes(message, frameDelimiter);
        // The write result is ignored, and a failed write is only printed, without closing the
        // connection.
        rxconn.writeCharacteristic(CHARACTERISTIC, message).subscribe(bytes -> {}, e -> {
            e.printStackTrace();
        });
    }

    @Override
    public void close() {
        if (conn != null) conn.dispose();
    }
}
