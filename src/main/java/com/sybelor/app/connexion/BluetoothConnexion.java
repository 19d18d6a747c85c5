/*
 * Finds classic Bluetooth devices through the adapter's discovery and a broadcast receiver, and
 * lists as cards those whose name starts with ":)" and whose type is dual. The constructor calls
 * init(), which requests location permission or asks for Bluetooth to be turned on. discover()
 * registers brec for found, started and finished broadcasts and starts discovery. The started
 * broadcast empties the list and found broadcasts add cards. The finished broadcast calls end(),
 * which cancels discovery and unregisters brec.
 */
package com.sybelor.app.connexion;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.sybelor.app.BleQuality;
import com.sybelor.app.MainAct;
import com.sybelor.app.MainCards.CardSybelorNear;

import java.util.ArrayList;

public class BluetoothConnexion {
    private BluetoothAdapter ba;
    private MainAct ma;
    private int tryInteration;
    public boolean discovering;

    private ArrayList<BluetoothDevice> discovered;

    /**
     * Set by every constructor call, so getInstance() returns the last connection built.
     */
    private static BluetoothConnexion instance;

    private MainAct.MyAdapter adapt;

    public BluetoothConnexion(MainAct ma) {
        instance = this;
        this.ma = ma;
        ba = BluetoothAdapter.getDefaultAdapter();
        // init() runs before discovered and adapt are set; it reads only ma, ba and tryInteration,
        // which still holds its default 0.
        init();
        tryInteration = 0;
        discovering = false;
        this.discovered = new ArrayList<>();
        adapt = ma.adapter;
    }

    public void init(){
        Log.i("ok," ,"init()");

        if (ContextCompat.checkSelfPermission(ma, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(ma, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1011);
        }else{
            checkBt();
        }
    }

    public void checkBt(){
        if ((ba == null || !ba.isEnabled()) && (tryInteration <= 2)) {
            Intent eI = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
           ma.startActivityForResult(eI, 1001);
        }
    }

    public void discover(){
        System.out.println("Discovering in normal");
        IntentFilter intf = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        intf.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intf.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // brec stays registered until end(), which the finished broadcast calls.
        this.ma.registerReceiver(brec,intf);
        ba.startDiscovery();
    }

    public  final BroadcastReceiver brec = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(BluetoothDevice.ACTION_FOUND)){
                BluetoothDevice b = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // There is no check against discovered here, so each matching found broadcast adds
                // one more card.
                if(b.getName() != null && b.getName().startsWith(":)") && b.getType()==BluetoothDevice.DEVICE_TYPE_DUAL){
                    discovered.add(b);
                    adapt.basics.addLastNear(new CardSybelorNear(b.getName() != null ? b.getName() : b.getAddress(),4.5F, BleQuality.very_good,b));
                    adapt.notifyDataSetChanged();
                }
            }else if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)){
                // Cards are cleared when discovery starts, not in discover().
                discovering = true;
                if(MainAct.old) ma.oldRefresh();
                adapt.basics.discover();
                adapt.basics.clearNears();
                adapt.notifyDataSetChanged();
            }else if(intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)){
                adapt.basics.undiscover();
                discovering = false;
                if(MainAct.old) ma.oldUnrefresh();
                adapt.notifyDataSetChanged();
                end();

            }
        }
    };

    /**
     * Builds a connection only on first use; later calls ignore ma.
     */
    public static BluetoothConnexion getInstance(MainAct ma){
        if(instance == null) instance = new BluetoothConnexion(ma);
        return instance;
    }

    /**
     * Returns null until a connection has been built.
     */
    public static BluetoothConnexion getInstance(){
        return instance;
    }

    public void end(){
        Log.i("BluetoothCon","Ending");
        ba.cancelDiscovery();
        // unregisterReceiver throws IllegalArgumentException when brec is not registered, for
        // example when end() is called without discover(); the catch lets end() finish.
        try {
            ma.unregisterReceiver(brec);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
