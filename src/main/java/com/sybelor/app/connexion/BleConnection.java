/*
 * Scans for Bluetooth LE devices with the platform scanner and shows each matching one as a card
 * in MainAct's adapter. The constructor records itself in the static instance, takes the adapter
 * from the BluetoothManager and calls init(), which opens dialogs asking for location permission
 * and for Bluetooth to be turned on. startScan() empties the list, starts a scan with scanCallback
 * and posts stopScan() ten seconds later. scanCallback adds each new device whose address has the
 * expected prefix. MainAct.old selects between the swipe refresh indicator and
 * oldRefresh()/oldUnrefresh() for showing progress.
 */
package com.sybelor.app.connexion;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.TextView;

import com.sybelor.app.BleQuality;
import com.sybelor.app.MainAct;
import com.sybelor.app.MainCards.CardSybelorNear;

import java.util.ArrayList;

public class BleConnection {
    public BluetoothAdapter ba;
    public MainAct ma;
    public BluetoothLeScanner scanner;
    /**
     * init() opens the Bluetooth dialog only while this is at most 2; the constructor sets it to
     * 0.
     */
    public int tryInteration;
    public boolean discovering;

    /**
     * Devices added during the current scan; startScan() empties it, and scanCallback uses it to
     * drop repeated results.
     */
    public ArrayList<BluetoothDevice> discovered;

    /**
     * Set by every constructor call, so it refers to the most recently built connection.
     */
    public static BleConnection instance;

    public BleConnection(MainAct ma) {
        instance = this;
        BluetoothManager bm = (BluetoothManager) ma.getSystemService(Context.BLUETOOTH_SERVICE);
        ba = bm.getAdapter();
        discovering = false;
        tryInteration = 0;
        this.ma = ma;
        discovered = new ArrayList<>();
        // Called last, because init() reads ma and ba.
        init();
    }

    public void init() {

        // Without the location permission, a dialog asks for it; Annuler closes the activity.
        if (ContextCompat.checkSelfPermission(ma, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            AlertDialog.Builder ab = new AlertDialog.Builder(ma);
            ab.setTitle("Position");
            TextView tv = new TextView(ma);
            tv.setText("L'application sybelor a besoin de l'accès à la position, pour pouvoir accéder aux fonctionnalité Bluetooth !");
            ab.setView(tv);

            ab.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();

                    // The result arrives in the activity's onRequestPermissionsResult with request
                    // code 1011.
                    ActivityCompat.requestPermissions(ma, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1011);
                }
            });

            ab.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ma.finish();

                }
            });
            ab.show();
        }

        // show() returns at once, so when permission is missing and Bluetooth is off, both dialogs
        // open one after the other without waiting for an answer.
        if ((ba == null || !ba.isEnabled()) && (tryInteration <= 2)) {

            AlertDialog.Builder ab = new AlertDialog.Builder(ma);
            ab.setTitle("Bluetooth");
            TextView tv = new TextView(ma);
            tv.setText("L'application sybelor a besoin du bluetooth pour fonctionner!");
            ab.setView(tv);

            ab.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                    Intent eI = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

                    // The system's answer reaches the activity's onActivityResult with request
                    // code 1001.
                    ma.startActivityForResult(eI, 1001);
                }
            });

            ab.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ma.finish();

                }
            });
            ab.show();
        }
    }

    public void startScan() {
        // ba must be non-null and Bluetooth on here, since the scanner returned is used on the
        // next line.
        scanner = ba.getBluetoothLeScanner();
        scanner.startScan(scanCallback);
        Log.i("BLE Scanner", "Began scan");
        if (!MainAct.old) {
            ma.srl.setRefreshing(true);

        }else{
            ma.oldRefresh();
        }
        // Cards from the previous scan are removed, so only devices seen in this scan are listed.
        discovered.clear();
        ma.adapter.basics.clearNears();
        ma.adapter.notifyDataSetChanged();

        // Scan stops by itself after 10 seconds
        Handler h = new Handler();
        // Each call posts its own stop. With startScan() at 0 s and again at 4 s, the first timer
        // fires at 10 s and stops the second scan too, because both scans use the same
        // scanCallback.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScan();
            }
        }, 10000);

    }

    public void stopScan() {
        Log.i("BLE Scanner", "ended scan");
        if (!MainAct.old) {
            ma.srl.setRefreshing(false);
        }else{
            ma.oldUnrefresh();
        }
        // scanner is set only by startScan(), so a stop before any scan only updates the
        // indicator.
        if(scanner!=null) scanner.stopScan(scanCallback);

    }

    /**
     * One shared callback object, so stopScan() can stop the scan that startScan() began with it.
     */
    ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

           Log.i("BLEScan Callback", "Device found");
           BluetoothDevice device = result.getDevice();

            // Only a device whose address starts with 63:6F:6F, seen for the first time in this
            // scan, is added.
            if (!device.getAddress().startsWith("63:6F:6F") || discovered.contains(device))
                return;
            discovered.add(device);
            // The name falls back to the address when the device reports none; 4.5f and
            // BleQuality.very_good are fixed values, not taken from the scan result.
            ma.adapter.basics.addNear(new CardSybelorNear(device.getName()!=null ?device.getName() : device.getAddress(), 4.5f,BleQuality.very_good,device));
            ma.adapter.notifyDataSetChanged();

        }
    };

    public static boolean hasBle(Activity ac) {
        if (!ac.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;

        }else{
            return false;
        }
    }
}
