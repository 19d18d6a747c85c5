/*
 * Declares device discovery: startDiscovery hands found devices to onNewOne, refreshing is
 * observable LiveData, and checkBt emits BLE client states.
 */
package com.sybelor.app.connexion

import android.arch.lifecycle.LiveData
import android.support.v7.app.AppCompatActivity
import com.polidea.rxandroidble2.RxBleClient
import io.reactivex.Observable

abstract class AbstractDiscoverController {
    abstract val refreshing: LiveData<Boolean>


    abstract fun startDiscovery(app: AppCompatActivity, onNewOne: (DiscoveredDevice) -> Unit)
    abstract fun stop()
    abstract fun checkBt(): Observable<RxBleClient.State>
}
