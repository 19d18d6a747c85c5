/*
 * Talks to a BLE device through RxAndroidBle. The constructor only stores its inputs;
 * connectPeripheral opens the link, finds the characteristic whose UUID contains "23c6472",
 * subscribes to its indications, which handle passes to ConnexionTransceiver on an io thread, and
 * sends the "00=0002" handshake 2 s later. write frames a message with '%' and sends it as one
 * long write, so it needs the conn and characteristic that a finished connectPeripheral sets.
 * Failures end in ConnexionTransceiver.loseCon, and closeAll drops the link and any pending
 * writes.
 */
package com.sybelor.app.connexion;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.sybelor.app.SybelorControl;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class BLEHandlerV2 {

    public static BLEHandlerV2 instance;
    public SybelorControl cc;
    public BluetoothDevice dev;
    public UUID characteristic;

    public static byte[] pe = "%".getBytes(Charset.forName("US-ASCII"));
    public int tries;
    /**
     * Set once the link is up and null before that, so an earlier write fails and reports a lost
     * connection.
     */
    private RxBleConnection conn;

    public BLEHandlerV2(SybelorControl cc, BluetoothDevice dev, RxBleClient rxClient){
        System.out.println("handler1");
        instance = this;
        tries = 0;
        connected = false;
        curIndex = 0;
        this.dev = dev;
        this.cc = cc;
        System.out.println("vars1");
        this.rxClient = rxClient;
        this.disposables = new CompositeDisposable();
    }

    public boolean connected = false;

    private RxBleClient rxClient;
    private CompositeDisposable disposables;

    public void connectPeripheral(){
        // The RxAndroidBle device is looked up by the MAC address of the stored Android device.
        RxBleDevice device = rxClient.getBleDevice(dev.getAddress());

        System.out.println("Has to connect now");

        // With autoConnect false the link is made directly and lasts while this subscription is
        // live; disposing it disconnects.
        Disposable connectionDisposable = device.establishConnection(false)
                .flatMapSingle(rxBleConnection -> {
                    conn = rxBleConnection;
                    System.out.println("Got a connection");
                    return conn.discoverServices();
                })
                .map(RxBleDeviceServices::getBluetoothGattServices)
                .map(bluetoothGattServices -> {
                    System.out.println("Checking the service");
                    // Stops at the first characteristic whose UUID string contains the fragment;
                    // finding none sends the whole chain to the error branch below.
                    for (BluetoothGattService service : bluetoothGattServices) {
                        for (BluetoothGattCharacteristic charac : service.getCharacteristics()) {
                            if (charac.getUuid().toString().contains("23c6472")) {
                                return charac;
                            }
                        }
                    }
                    System.out.println("Has To return NULL SOrry dude");
                    throw new NoSuchElementException("No Sybelor characteristic");
                })
                .subscribe(bluetoothGattCharacteristic -> {
                    System.out.println("Got the characteristic");
                    characteristic = bluetoothGattCharacteristic.getUuid();
                    // setupIndication emits an Observable of values once notifications are set up;
                    // flatMap turns it into one stream of byte arrays.
                    conn.setupIndication(bluetoothGattCharacteristic)
                            .flatMap(observable -> observable)
                            .observeOn(Schedulers.io())
                            .subscribe(bytes -> {
                                handle(bytes);
                            }, Throwable::printStackTrace);
                    System.out.println("Registered indication");
                    System.out.println("Registered the Notification");
                    // Start the handshake after 2 s
                    Observable.just(conn)
                            .delay(2, TimeUnit.SECONDS)
                            .subscribeOn(Schedulers.io())
                            .subscribe(connection -> {
                                ConnexionTransceiver.instance.sendRawMessage("00=0002".getBytes(StandardCharsets.US_ASCII));
                            });
                }, e -> {
                    // No link or no characteristic: the transceiver is told the connection is lost.
                    e.printStackTrace();
                    ConnexionTransceiver.instance.loseCon();
                });

        disposables.add(connectionDisposable);
    }

    /**
     * Example: "AB" becomes the four bytes "%AB%"; the long-write builder splits the payload into
     * MTU-sized writes, so there is no 20-byte limit here.
     */
    public void write(byte[] toSend){
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            os.write("%".getBytes(StandardCharsets.US_ASCII));
            os.write(toSend);
            os.write("%".getBytes(StandardCharsets.US_ASCII));
            System.out.println("--- Sending message to sybelor via BLE ---");
            System.out.println("Sending a message to the sybelor in BLE: " + new String(toSend, StandardCharsets.US_ASCII));
            System.out.println(" - Message (HEX) : " + ConnexionTransceiver.getHexs(toSend));
            Disposable writeDisposable = conn.createNewLongWriteBuilder()
                    .setBytes(os.toByteArray())
                    .setCharacteristicUuid(characteristic)
                    .build()
                    .subscribe(response -> {
                        // The response holds the whole written payload, printed here in hex.
                        System.out.println("I TOLD U BOB");
                        System.out.println(ConnexionTransceiver.getHexs(response));
                        System.out.println("Sent");
                    }, e -> {
                        // A failed write is treated as a lost connection.
                        e.printStackTrace();
                        ConnexionTransceiver.instance.loseCon();
                    });
            disposables.add(writeDisposable);
            System.out.println("Sended the fucking message BOB, I TOLD U");
        } catch (Exception e){
            // Nothing was sent, for example before the connection is made.
            e.printStackTrace();
            ConnexionTransceiver.instance.loseCon();
        }
    }

    private void handle(byte[] msg){
        try {
            // Without a transceiver the received value is dropped.
            if (ConnexionTransceiver.instance == null) return;
            ConnexionTransceiver.instance.handleMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void closeAll(){
        // A disposed CompositeDisposable disposes anything added later at once, so after this call
        // the handler cannot connect or write again and a new one is needed.
        disposables.dispose();
    }

    public byte[] totalSend;
    public int curIndex;
}
