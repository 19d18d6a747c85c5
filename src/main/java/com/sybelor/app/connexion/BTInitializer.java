/*
 * Checks, in order, that the phone has a Bluetooth adapter, that coarse location is granted and
 * that Bluetooth is on, then starts scanning. Each step either moves to the next or launches a
 * system request and stops; the answer to that request comes back through the activity, outside
 * this class. finishInit starts the classic or LE scanner as BTChooser says, and a missing adapter
 * ends the process.
 */
package com.sybelor.app.connexion;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.sybelor.app.MainAct;
import com.sybelor.app.connexion.BC.BCScanner;
import com.sybelor.app.connexion.BLE.BLEScanner;

import java.util.Random;

/**
 * This is a class used to make sure the Bluetooth is correctly activated and that all the
 * permissions are granted
 * We'll need it for both the BCINTF and the BLEINTF so the best way to handle it is by making a singleton
 */
public class BTInitializer {

    private MainAct act;
    private BluetoothAdapter bluetoothAdapter;
    private boolean initialized;
    private Random random;
    private int currentResult;

    private BTInitializer(MainAct m) {
        act = m;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        initialized = false;
        random = new Random();
    }

    public void init() {
        initBluetoothCapabilities();
    }

    /**
     * Returns true only when coarse location is granted.
     */
    public boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(act, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return false;
        return ContextCompat.checkSelfPermission(act, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean checkPhoneHasBluetooth() {
        return bluetoothAdapter != null;
    }

    /**
     * Tests that the adapter exists and is switched on; no runtime permission is checked.
     */
    public boolean checkBluetoothPermission() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public void askSystemLocation() {
        // 1011 is the request code the activity receives with the permission result.
        ActivityCompat.requestPermissions(act, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1011);
    }

    public void askSystemBluetooth() {
        //Ask for Bluetooth
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // A random request code from 0 to 9998, kept so getCurrentResult can match the activity
        // result.
        currentResult = random.nextInt(9999);
        act.startActivityForResult(enableBtIntent, currentResult);
    }

    public void initBluetoothCapabilities() {
        if (checkPhoneHasBluetooth())
            initLocationPermission();
        else
            endAct();
    }

    public void initLocationPermission() {
        if (checkLocationPermission()) {
            initBluetoothPermission();
        } else {
            askSystemLocation();
        }
    }

    public void initBluetoothPermission() {
        if (checkBluetoothPermission()) {
            finishInit();
        } else {
            askSystemBluetooth();
        }
    }

    public void finishInit() {
        initialized = true;
        // BTChooser.hasBle returns false, so this branch picks BCScanner.
        if (BTChooser.LE(act)) {
            BLEScanner.instance(act).startScan();
        } else {
            BCScanner.instance(act).startScan();
        }
    }

    public void endAct() {
        // Without an adapter nothing can scan, so the whole process exits.
        System.runFinalization();
        System.exit(0);
    }


    /**
     * The activity is used only on the first call; later calls ignore the argument and reuse the
     * stored one.
     */
    public static BTInitializer getInstance(@Nullable MainAct act) {
        if (instance == null) {
            instance = new BTInitializer(act);
        }
        return instance;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return this.bluetoothAdapter;
    }

    public int getCurrentResult() {
        return this.currentResult;
    }

    private static BTInitializer instance;
}
