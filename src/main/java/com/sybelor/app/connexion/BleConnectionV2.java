/*
 * Scans for Bluetooth LE devices through RxAndroidBle and lists matching ones as cards in
 * MainAct's adapter. init() requests location permission or, once it is granted, calls checkBt()
 * to ask for Bluetooth to be turned on. startDiscovery() disposes any running scan and subscribes
 * a new one. On subscription the list is emptied and marked as discovering, each new matching
 * device becomes a card, and the mark is removed when the stream ends. scanSub holds the live
 * subscription and stopDiscovery() releases it.
 */
package com.sybelor.app.connexion;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.sybelor.app.BleQuality;
import com.sybelor.app.MainAct;
import com.sybelor.app.MainCards.CardSybelorNear;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.scan.ScanSettings;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class BleConnectionV2 {
    private BluetoothAdapter ba;
    private MainAct ma;
    private int tryInteration;
    public RxBleClient client;
    public static BleConnectionV2 instance;

    /**
     * Copied from ma.adapter in the constructor, so it stays null if MainAct has not created its
     * adapter yet.
     */
    private MainAct.MyAdapter adapt;

    private ArrayList<BluetoothDevice> discovered;
    private Disposable scanSub;

    public BleConnectionV2(MainAct ma) {
        instance = this;
        BluetoothManager bm = (BluetoothManager) ma.getSystemService(Context.BLUETOOTH_SERVICE);
        ba = bm.getAdapter();
        this.ma =ma;
        adapt = this.ma.adapter;
        this.discovered = new ArrayList<>();
        client = RxBleClient.create(ma);

    }

    public void init(){
        Log.i("ok," ,"init()");

        // When the permission is missing, checkBt() is not called here; the result comes to the
        // activity with request code 1011.
        if (ContextCompat.checkSelfPermission(ma, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(ma, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1011);
        }else{
            checkBt();
        }
    }

    public void checkBt(){
        // tryInteration is never assigned in this class, so it keeps its default 0 and the limit
        // of 2 always holds.
        if ((ba == null || !ba.isEnabled()) && (tryInteration <= 2)) {
            Intent eI = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
           ma.startActivityForResult(eI, 1001);
        }
    }

    public void discover(){
        startDiscovery();
    }

    public void startDiscovery() {
        // Disposes the previous subscription first, so at most one scan runs through scanSub.
        stopDiscovery();
        // The timeout counts from the last emitted result, not from the start. The stream fails
        // with a TimeoutException only once 10 s pass with no result, and every result restarts
        // the count, including those for devices already seen. The first doFinally sits above the
        // timeout, so stopDiscovery() also runs when the timeout cancels the scan.
        scanSub = client.scanBleDevices(new ScanSettings.Builder()
                .build())
                .doFinally(this::stopDiscovery)
                .timeout(10, TimeUnit.SECONDS)
                // After the timeout, so its error too reaches the list on the main thread.
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> {
                    discovered.clear();
                    adapt.basics.clearNears();
                    adapt.basics.discover();
                    adapt.notifyDataSetChanged();
                })
                .doFinally(()->{
                    // Runs on completion, on error and on disposal, so the discovering mark is
                    // removed however the scan ends.
                    adapt.basics.undiscover();
                    adapt.notifyDataSetChanged();
                })
                .subscribe(result -> {
                    final BluetoothDevice device = result.getBleDevice().getBluetoothDevice();
                    // A device already seen in this scan adds nothing more.
                    if (discovered.contains(device))
                        return;
                    discovered.add(device);
                    // Every device is kept in discovered, but only devices whose address starts
                    // with this prefix or whose name starts with ":)" become cards.
                    if(device.getAddress().startsWith("63:6F:6F") || (device.getName() != null && device.getName().startsWith(":)"))){
                        adapt.basics.addLastNear(new CardSybelorNear(device.getName() != null ? device.getName() : device.getAddress(),4.5F, BleQuality.very_good,device));
                        adapt.notifyDataSetChanged();
                    }
        }, e->{
            // A timeout arrives here as a TimeoutException.
            e.printStackTrace();
            if(scanSub != null) scanSub.dispose();
        });
        System.out.println("Discovery started");
    }

    /**
     * Does nothing when scanSub is null. It runs both from startDiscovery() and from the upstream
     * doFinally, so a call after disposal only logs.
     */
    public void stopDiscovery() {
        Log.i("BLEV2","callToStopDiscovery");
        if (scanSub != null) {
            Log.i("BLEV2","hasToBeDisposed");
            if (!scanSub.isDisposed()) scanSub.dispose();
            Log.i("BLEV2","Disposed");
            scanSub = null;
        }
    }
}
