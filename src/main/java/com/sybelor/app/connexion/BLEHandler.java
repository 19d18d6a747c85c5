/*
 * Keeps one GATT link to a BLE device and moves framed byte messages between it and
 * ConnexionTransceiver. The constructor publishes itself as the static instance and connects at
 * once through init, and gattCallback drives the rest: a connected state starts service discovery,
 * discovery picks the characteristic whose UUID contains "23c6472", turns on its notifications and
 * sends the "00=0002" handshake, and each notification goes to handleMessage. sendMessage frames
 * outgoing data with '%' and, above 20 bytes, leaves the remaining chunks to onCharacteristicWrite
 * through the shared totalSend and curIndex fields. Sends need the service and characteristic
 * UUIDs that discovery sets.
 */
package com.sybelor.app.connexion;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.sybelor.app.SybelorControl;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.UUID;

/**
 * BLEHandler handles the GATT connection to a sybelor over Bluetooth LE.
 */
public class BLEHandler {

    public static BLEHandler instance;
    public SybelorControl cc;
    public BluetoothDevice dev;
    public UUID service, characteristic;
    public BluetoothGatt gatt;
    /**
     * One-byte '%' marker placed at the start and end of each outgoing message.
     */
    public static byte[] pe = "%".getBytes(Charset.forName("US-ASCII"));
    public int tries;

    /**
     * Connecting starts inside the constructor, so cc and dev must be ready before it is called;
     * each new handler replaces the static instance.
     */
    public BLEHandler(SybelorControl cc, BluetoothDevice dev){
        System.out.println("handler1");
        instance = this;
        tries = 0;
        connected = false;
        curIndex = 0;
        this.dev = dev;
        this.cc = cc;
        System.out.println("vars1");
        init();
    }


    public boolean connected = false;

    /**
     * Callback for the gatt Management,
     * Is called Whenever a interesting BLE Event is appended
     */
    public BluetoothGattCallback gattCallback = new BluetoothGattCallback(){

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("AppGattInfo","Mtu request success (" + mtu + ")");
            }
            else { Log.i("AppGattInfo","Mtu request failed (" + mtu + ")"); }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Retry the connection on GATT error 133, with a new client in place of the failed one,
            // four times at most
            if (status == 133){
                // tries starts at 0 and rises by one per retry, so after four retries the fifth
                // 133 error reports the lost link and stops.
                if(tries >= 4){
                    ConnexionTransceiver.instance.loseCon();
                    return;
                }
                tries++;
                gatt.close();
                // init stores a new client in the gatt field; the one just closed is the
                // callback's argument.
                init();
            }
            // Discovery runs asynchronously and ends in onServicesDiscovered, so validateConn is
            // called before the characteristic is known.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
                connected = true;
                ConnexionTransceiver.instance.validateConn();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connected = false;
                ConnexionTransceiver.instance.loseCon();
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            for (BluetoothGattService i : gatt.getServices()){
                for (BluetoothGattCharacteristic j : i.getCharacteristics()){
                    // UUID.toString gives lower-case hex, so the lower-case fragment matches by
                    // substring; every matching characteristic repeats these steps.
                    if (j.getUuid().toString().contains("23c6472")){
                        characteristic = j.getUuid();
                        service = i.getUuid();
                        gatt.setCharacteristicNotification(j,true);
                        // 0x2902 is the standard Client Characteristic Configuration descriptor,
                        // which tells the peer whether to push value changes.
                        BluetoothGattDescriptor descriptor = j.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        // This second setValue replaces the first, so the value written is the
                        // indication one.
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                        try {
                            // Android GATT runs one operation at a time, so this 2 s pause on the
                            // callback thread lets the descriptor write finish before the
                            // handshake write; any exception here is dropped.
                            Thread.sleep(2000);
                            ConnexionTransceiver.instance.sendRawMessage("00=0002".getBytes(Charset.forName("US-ASCII")));
                        } catch (Exception e) {

                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (characteristic.getUuid().toString().contains("23c6472")) {
                System.out.println(new String(characteristic.getValue(), ConnexionTransceiver.c));
                handleMessage(characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            // Each finished write advances the pending chunked send. With 50 bytes: sendMessage
            // sent bytes 0-18 and set curIndex to 19; here 39 <= 50 sends 19-37 and sets 38; next
            // 58 > 50 sends 38-49 plus '%' and clears the state. Middle chunks hold 19 bytes
            // because copyOfRange excludes its end index.
            if (totalSend != null) {
                if ((curIndex + 20) <= totalSend.length) {
                    byte[] current = Arrays.copyOfRange(totalSend, curIndex, (curIndex + 20) - 1);
                    sendRaw(current);
                    curIndex = curIndex + 20 - 1;
                } else {
                    byte[] current = Arrays.copyOfRange(totalSend, curIndex, totalSend.length);
                    // The end marker goes in the same write as the last chunk.
                    sendRaw(ConnexionTransceiver.concatenateBytes(current, pe));
                    totalSend = null;
                    curIndex = 0;
                }
            } else {
                Log.i("onCharacteristicChange", "Last send successfull");
            }
        }

    };

    /**
     * Message being sent in chunks; null while no chunked send is running.
     */
    public byte[] totalSend;
    public int curIndex;


    /**
     * Function to init the BLE Connection.
     * connect Gatt and Connect.
     */
    public void init(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // From API 23 the transport can be forced to LE, which matters for dual-mode devices;
            // autoConnect false asks for a direct connection.
            gatt = dev.connectGatt(cc, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            System.out.println(gatt == null);
        }
        else{
            gatt = dev.connectGatt(cc, false, gattCallback);
        }
        System.out.println("connected");
    }

    /**
     * close ans disconnect the Gatt
     */
    public void deco(){
        // A closed client cannot be reused; a new connection needs init.
        gatt.disconnect();
        gatt.close();
    }

    /**
     * Pass the message up to the mirror ConnectionTransceiver to parse
     *
     * @param msg The complete message
     */
    public void handleMessage(byte[] msg){
        // Parsing errors are printed and dropped so they do not propagate into the GATT callback.
        try {
            ConnexionTransceiver.instance.handleMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method is called by the ConnectionTransceiver to send a complete message,
     * split into chunks when it is longer than 20 bytes
     *
     * @param message the message to send to the sybelor
     */
    public void sendMessage(final byte[] message){
        cc.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The Handler is created on the UI thread, so the send runs on the main looper 200
                // ms later.
                final Handler handlerSend = new Handler();

                // Delay of 200 ms before sending
                final int delay = 200;

                handlerSend.postDelayed(new Runnable() {
                    public void run() {
                        // 20 bytes is one write's payload under the default ATT MTU of 23;
                        // messages up to that length go in a single write with '%' added on both
                        // sides.
                        if (message.length <= 20) {
                            System.out.println();
                            System.out.println(" --- CALL to BLEHandler SendMessage ---");
                            // When the service is not found, nothing is sent and no error is
                            // reported.
                            if (gatt.getService(service) != null) {
                                BluetoothGattCharacteristic charac = gatt.getService(service).getCharacteristic(characteristic);
                                byte[] total = ConnexionTransceiver.concatenateBytes(pe, ConnexionTransceiver.concatenateBytes(message, pe));
                                System.out.println("Message (ASCII): " + new String(total, ConnexionTransceiver.c));
                                System.out.println("Message (HEX): " + ConnexionTransceiver.getHexs(total));
                                boolean res = charac.setValue(total);
                                gatt.writeCharacteristic(charac);
                                System.out.println(res ? " -- Result: Succesfully sent --" : " -- Result: Error while sending --");
                            }
                        }
                        else{
                            totalSend = message;
                            // The first chunk is 19 message bytes after the one-byte start marker,
                            // so the next chunk starts at index 19.
                            curIndex = 19;
                            byte[] current = Arrays.copyOfRange(message, 0, 19);
                            Log.i("Message Sender", "The message is longer, splitting!");
                            Log.i("Message sender", "The current is " + ConnexionTransceiver.getHexs(current));
                            // The start marker and the first 19 bytes make one 20-byte write;
                            // each next chunk waits for the previous write's callback.
                            sendRaw(ConnexionTransceiver.concatenateBytes(pe, current));
                        }
                    }
                }, delay);
            }
        });
    }

    /**
     * Writes data exactly as given, with no markers, after the same 200 ms UI-thread delay; the
     * chunked send uses it for each piece.
     */
    public void sendRaw(final byte[] data){
        cc.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Handler handlerSend = new Handler();

                // Delay of 200 ms before sending
                final int delay = 200;

                handlerSend.postDelayed(new Runnable() {
                    public void run() {
                        if (gatt.getService(service) != null) {
                            BluetoothGattCharacteristic charac = gatt.getService(service).getCharacteristic(characteristic);
                            System.out.println("Message (ASCII): " + new String(data, ConnexionTransceiver.c));
                            System.out.println("Message (HEX): " + ConnexionTransceiver.getHexs(data));
                            boolean res = charac.setValue(data);
                            gatt.writeCharacteristic(charac);
                            System.out.println(res ? " -- Result: Succesfully sent --" : " -- Result: Error while sending --");
                        }
                    }
                }, delay);
            }
        });
    }

}
