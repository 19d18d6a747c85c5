package com.sybelor.app.connexion.BLE;

import android.bluetooth.BluetoothDevice;

import com.sybelor.app.BleQuality;
import com.sybelor.app.MainAct;
import com.sybelor.app.MainCards.CardSybelorNear;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

/**
 * Scans for BLE devices for about 20 seconds and lists each result as a nearby-device card.
 */
public class BLEScanner {
    private static BLEScanner instance;
    private RxBleClient client;
    private MainAct ma;

    private Disposable scanner;

    public BLEScanner(MainAct ma) {
        this.ma = ma;
        client = BLEFactory.client(ma);
    }

    public void startScan() {
        long tt = System.currentTimeMillis();
        // Uses default scan settings. Every matching result is added, on the main thread, including
        // repeated advertisements of the same device.
        scanner = client.scanBleDevices(new ScanSettings.Builder().build())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ScanResult>() {
            @Override
            public void accept(ScanResult scanResult) throws Exception {
                long tt2 = System.currentTimeMillis();
                // 20000 ms is 20 s. The limit is checked only when a result arrives, so with no
                // advertisements the scan keeps going. The result that triggers disposal is still
                // added.
                if (tt2 - tt >= 20000) {
                    scanner.dispose();
                }
                RxBleDevice rble = scanResult.getBleDevice();
                BluetoothDevice btd = rble.getBluetoothDevice();
                // Only addresses starting with 63:6F:6F ("coo" in ASCII) become cards.
                if (!btd.getAddress().startsWith("63:6F:6F"))
                    return;
                ma.adapter.basics.addNear(new CardSybelorNear((btd.getName() != null) ? btd.getName() : btd.getAddress(), 4.5f, BleQuality.very_good, btd));
                ma.adapter.notifyDataSetChanged();
            }
        }, Throwable::printStackTrace);
    }

    public void finishScan() {
        // Requires a prior startScan(), because scanner is only set there.
        scanner.dispose();
    }
    public static BLEScanner instance(MainAct ma) {
        // A call with another MainAct, such as a recreated one, makes a new scanner for it.
        if (instance == null || instance.ma != ma)   instance = new BLEScanner(ma);
        return instance;
    }

    public static BLEScanner instance() {
        return instance;
    }

}
