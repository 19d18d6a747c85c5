package com.sybelor.app;

import com.sybelor.app.connexion.RxBleClientFactory;

import java.lang.reflect.Field;

/** Clears the app's static singletons, which Robolectric keeps from one test to the next. */
final class TestStatics {

    static void reset() {
        try {
            Field client = RxBleClientFactory.class.getDeclaredField("client");
            client.setAccessible(true);
            client.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
