/*
 * Sets up the app at process start: it requests the BLE client from RxBleClientFactory, then
 * registers the dependency module with Koin so activities can inject controllers. The discovery,
 * Bluetooth state and connection bindings are singles, so one instance each is shared. The control
 * controller is a factory, so every injection gets a new SybelorControlController.
 */
package com.sybelor.app

import android.app.Application
import com.sybelor.app.connexion.AbstractBTStateController
import com.sybelor.app.connexion.AbstractSybelorControlController
import com.sybelor.app.connexion.AbstractDiscoverController
import com.sybelor.app.connexion.BTStateController
import com.sybelor.app.connexion.SybelorControlController
import com.sybelor.app.connexion.DiscoverController
import com.sybelor.app.connexion.IRXBLEConnection
import com.sybelor.app.connexion.RXBLEConnection
import com.sybelor.app.connexion.RxBleClientFactory
import org.koin.android.ext.android.startKoin
import org.koin.dsl.module.module

class SybelorApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        RxBleClientFactory.getClient(applicationContext)
        val appModule = module {
            single<AbstractDiscoverController> { DiscoverController() }
            single<AbstractBTStateController> { BTStateController() }
            factory<AbstractSybelorControlController> { SybelorControlController() }
            single<IRXBLEConnection> { RXBLEConnection() }
        }
        // Must run before any activity resolves its by inject() properties. Application.onCreate
        // runs before any activity is created, so this order holds.
        startKoin(applicationContext, listOf(appModule))
        println("Application class started")
    }
}
