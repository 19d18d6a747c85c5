package com.sybelor.app.connexion;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;

import com.sybelor.app.MainAct;

/**
 * During a generic BT Initialization, we need to know if what the system and the time of call
 * supports BLE. This is the purpose of this object.
 */
public class BTChooser {
    private static BTChooser instance;
    private Activity act;


    /**
     * Check if the device supports Bluetooth LE
     */
    public void makeChoice(){
        LE = hasBle();
    }


    public static BTChooser instance(@Nullable MainAct act){
        if (instance == null) {
            instance = new BTChooser(act);
        }
        return instance;
    }

    public static boolean LE(){
        return instance(null).getLE();
    }

    public static boolean LE(MainAct act){
        return instance(act).getLE();
    }

    private BTChooser(MainAct act){
        this.act = act;
        makeChoice();
    }

    /**
     * Queries the BLE system feature; the result is ignored and BLE is never reported.
     *
     * @return always false
     */
    public boolean hasBle() {
        act.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        return false;
    }


    private boolean LE;

    public boolean getLE() {
        return LE;
    }
}
