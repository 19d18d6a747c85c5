/*
 * Runs a Bluetooth Classic device discovery that fills MainAct's list of nearby cards. startScan
 * registers the broadcast receiver and then starts discovery. The receiver clears the list and
 * shows a refresh indicator when discovery starts, adds a card for each found device whose address
 * has the wanted prefix, and hides the indicator and calls finish when discovery ends. finish
 * cancels discovery and unregisters the receiver, and BCConnection.run also calls it on the
 * current instance when a connection thread starts.
 */
package com.sybelor.app.connexion.BC;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sybelor.app.BleQuality;
import com.sybelor.app.MainAct;
import com.sybelor.app.MainCards.CardSybelorNear;
import com.sybelor.app.connexion.BTInitializer;

/**
 * A singleton bound to the MainAct given to instance(MainAct); a call with another MainAct, such as
 * a recreated one, makes a new scanner for it.
 */
public class BCScanner {
    /**
     * Taken from BTInitializer in the constructor and used for both startDiscovery and
     * cancelDiscovery.
     */
    private BluetoothAdapter bluetoothAdapter;
    private MainAct ma;

    /**
     * Runs on the main thread of the MainAct it is registered with, so the adapter and refresh
     * views can be touched directly.
     */
    private final BroadcastReceiver brec = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a found device whose address starts with 63:6F:6F ("coo" in ASCII) gets a card.
            if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
                BluetoothDevice btd = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A device can be reported more than once in a discovery, and each report adds
                // another card.
                if (!btd.getAddress().startsWith("63:6F:6F"))
                    return;

                // The signal value and quality are the same fixed values for every card, not
                // measured ones.
                ma.adapter.basics.addNear(new CardSybelorNear((btd.getName() != null) ? btd.getName() : btd.getAddress(), 4.5f, BleQuality.very_good, btd));
                ma.adapter.notifyDataSetChanged();
            } else if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                // MainAct.old chooses between the swipe-refresh view and MainAct's own refresh
                // methods, and the same choice is made again on finish.
                if (!MainAct.old)   ma.srl.setRefreshing(true);
                else                ma.oldRefresh();
                // The list is emptied when each discovery starts, so it only shows devices found
                // in the latest run.
                ma.adapter.basics.clearNears();
                ma.adapter.notifyDataSetChanged();
            } else if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                    if (!MainAct.old)   ma.srl.setRefreshing(false);
                    else                ma.oldUnrefresh();
                    // After this, the receiver is already unregistered, so a later stopScan only
                    // reaches the caught exception.
                    BCScanner.this.finish();
            }
        }
    };

    private static BCScanner instance;

    private BCScanner(MainAct ma) {
        this.ma = ma;
        this.bluetoothAdapter = BTInitializer.getInstance(ma).getBluetoothAdapter();
    }

    /**
     * MainAct is compared by identity, so the same activity object always gets the same scanner
     * back.
     */
    public static BCScanner instance(MainAct ma) {
        if (instance == null || instance.ma != ma)   instance = new BCScanner(ma);
        return instance;
    }

    /**
     * Returns null until instance(MainAct) has been called once.
     */
    public static BCScanner instance() {
        return instance;
    }

    public void startScan() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        // The receiver is registered before discovery starts, so the discovery-started broadcast
        // is not missed.
        ma.registerReceiver(brec, filter);
        bluetoothAdapter.startDiscovery();
    }

    public void stopScan() {
        this.finish();
    }

    /**
     * The receiver may already be unregistered, when the scan has finished by itself.
     */
    public void finish() {
        bluetoothAdapter.cancelDiscovery();
        try {
            ma.unregisterReceiver(brec);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

}
