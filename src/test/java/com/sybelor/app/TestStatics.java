/*
 * Puts the app's static singletons and flags back to null, false or zero, so Bluetooth, connection
 * and activity state from one test does not leak into the next. Fields that are not visible from
 * this package are reached by reflection, and the rest are assigned directly.
 */
package com.sybelor.app;

import com.sybelor.app.connexion.BLEHandler;
import com.sybelor.app.connexion.BLEHandlerV2;
import com.sybelor.app.connexion.BleConnectionV2;
import com.sybelor.app.connexion.BluetoothConnexion;
import com.sybelor.app.connexion.BluetoothConnexionHandler;
import com.sybelor.app.connexion.ConnexionTransceiver;
import com.sybelor.app.connexion.RxBleClientFactory;

import java.lang.reflect.Field;

/** Clears the app's static singletons, which Robolectric keeps from one test to the next. */
final class TestStatics {

    static void reset() {
        // Reflection failures, such as a renamed field, become an AssertionError, so the calling
        // test fails without having to declare checked exceptions.
        try {
            clear(RxBleClientFactory.class, "client");
            clear(BluetoothConnexion.class, "instance");
            setTries(0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        BluetoothConnexionHandler.instance = null;
        ConnexionTransceiver.instance = null;
        ConnexionTransceiver.LE = false;
        MainAct.currentInstance = null;
        MainAct.old = false;
        MainAct.oldRefreshing = false;
        SybelorControl.currentInstance = null;
        BleConnectionV2.instance = null;
        BLEHandler.instance = null;
        BLEHandlerV2.instance = null;
    }

    /** Sets the connection attempts that BluetoothConnexionHandler has counted. */
    static void setTries(int count) throws ReflectiveOperationException {
        Field tries = BluetoothConnexionHandler.class.getDeclaredField("tries");
        tries.setAccessible(true);
        // The null target makes this a write to a static field, and setInt requires the field to
        // be of type int.
        tries.setInt(null, count);
    }

    private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The field is static, so the instance argument is null, and the stored reference is
        // cleared to null.
        field.set(null, null);
    }
}
