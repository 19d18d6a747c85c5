/*
 * Holds one RxBleClient for the whole process, created lazily. Only the MainAct passed on the
 * first getInstance call is used to create it, and later arguments are ignored.
 */
package com.sybelor.app.connexion.BLE;

import com.sybelor.app.MainAct;
import com.polidea.rxandroidble2.RxBleClient;

public class BLEFactory {
    private static BLEFactory instance;
    private RxBleClient client;

    public static BLEFactory getInstance(MainAct ma) {
        if (instance == null)   instance = new BLEFactory(ma);
        return instance;
    }

    public static RxBleClient client() {
        // Expects an earlier call with a MainAct to have created the client.
        return BLEFactory.getInstance(null).getClient();
    }

    public static RxBleClient client(MainAct ma) {
        return BLEFactory.getInstance(ma).getClient();
    }

    private BLEFactory(MainAct ma) {
        client = RxBleClient.create(ma);
    }

    public RxBleClient getClient() {
        return client;
    }


}
