@file:JvmName("DiscoverControllerKt")

package com.sybelor.app.connexion

import android.arch.lifecycle.MutableLiveData
import android.support.v7.app.AppCompatActivity
import com.sybelor.app.utils.post
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.scan.ScanResult
import com.polidea.rxandroidble2.scan.ScanSettings
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import com.sybelor.app.R

/**
 * The builder is returned unshown, so the caller must call show(); pressing Ok finishes the given
 * activity.
 */
fun noBTCapabilitiesDialog(context: AppCompatActivity): AlertDialog.Builder {
    return AlertDialog.Builder(context)
            .setTitle(R.string.no_bt_capabilities_title)
            .setMessage(R.string.no_bt_capabilities_msg)
            .setPositiveButton("Ok") { _, _ ->
                context.finish()
            }
}

class DiscoverController : AbstractDiscoverController() {
    override val refreshing = MutableLiveData<Boolean>().apply { post(false) }

    override fun checkBt(): Observable<RxBleClient.State> {
        return RxBleClientFactory.getClient().observeStateChanges()
    }

    var scanDisp: Disposable? = null
    override fun startDiscovery(app: AppCompatActivity, onNewOne: (DiscoveredDevice) -> Unit) {
        GlobalScope.launch {
            // The check and the start are one step, so two quick calls start one scan.
            synchronized(this@DiscoverController) {
                // A non-null scanDisp means a scan is running, so a repeat call returns here, though
                // the stop timer below is still restarted on every call.
                if (scanDisp != null) {
                    return@launch
                }
                println("Begin discover")

                val rxBleClient = RxBleClientFactory.getClient()

                refreshing.post(true)
                scanDisp = rxBleClient.scanBleDevices(
                        ScanSettings.Builder()
                                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                                .build()
                )
                        .subscribe({ scanResult ->
                            if (isSybelor(scanResult)) {
                                val bleDevice = scanResult.bleDevice
                                val name = bleDevice.bluetoothDevice.name ?: bleDevice.bluetoothDevice.address
                                val mac = bleDevice.bluetoothDevice.address
                                onNewOne(DiscoveredDevice(name, mac))
                            }
                        }, {
                            // A failed scan is stopped, once this start is over, so refreshing turns
                            // false and a new scan can start.
                            try {
                                it.printStackTrace()
                            } catch (e: Exception) {
                            }
                            GlobalScope.launch { stop() }
                        })
            }
        }
        // stops the scan after 15 seconds; a newer call's timer replaces this one
        stopTimer?.cancel()
        stopTimer = GlobalScope.launch {
            try {
                // 15000 ms is 15 s; stop() then ends whatever scan is current.
                delay(15000)
                stop()
            } catch (e: Exception) {
            }
        }
    }

    private var stopTimer: Job? = null

    @Synchronized
    override fun stop() {
        println("Stopping")
        scanDisp?.dispose()
        // Clearing the field lets the next startDiscovery begin a fresh scan.
        scanDisp = null
        refreshing.post(false)
    }
    private fun isSybelor(sr: ScanResult): Boolean {
        // Only names starting with ":)" match; unnamed devices never match.
        return sr.bleDevice.bluetoothDevice.name?.startsWith(":)") ?: false
    }
}
