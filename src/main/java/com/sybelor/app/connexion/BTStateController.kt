/*
 * Drives Bluetooth readiness from the shared RxBleClient: doNeeded maps the current state to the
 * matching user prompt, and waitForChange runs the stored onNotReady callback on state changes
 * while isReady is false.
 */
package com.sybelor.app.connexion

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import com.polidea.rxandroidble2.RxBleClient

/**
 * Request codes that let the activity's result callbacks tell the two prompts apart.
 */
const val REQ_BT_HARDWARE = 11101
const val REQ_LOCATION_PERMISSION = 3053

class BTStateController : AbstractBTStateController() {


    override lateinit var onNotReady: () -> Unit
    override fun onNotReady(todo: () -> Unit) {
        onNotReady = todo
    }


    override fun doNeeded(app:AppCompatActivity) {
        // A null state does nothing, and READY needs no prompt.
        RxBleClientFactory.getClient().state?.apply {
            when (this) {
                RxBleClient.State.BLUETOOTH_NOT_AVAILABLE -> noBTCapabilitiesDialog(app).show()
                RxBleClient.State.LOCATION_PERMISSION_NOT_GRANTED -> ActivityCompat.requestPermissions(app, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), REQ_LOCATION_PERMISSION)
                RxBleClient.State.BLUETOOTH_NOT_ENABLED -> app.startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQ_BT_HARDWARE)
                RxBleClient.State.LOCATION_SERVICES_NOT_ENABLED -> app.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                RxBleClient.State.READY -> {
                }
            }
        }
    }


    override fun waitForChange() {
        //Observer le changement d'etat
        waitDisp = RxBleClientFactory.getClient().observeStateChanges().subscribe({
            // Runs on every non-READY state change, not only on leaving READY.
            if (! isReady()) onNotReady.invoke()
        },{}

        )
    }

    override
    fun isReady():Boolean =
        RxBleClientFactory.getClient().state?.let { it==RxBleClient.State.READY } ?: false


}
