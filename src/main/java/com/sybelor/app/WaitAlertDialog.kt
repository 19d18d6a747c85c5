package com.sybelor.app

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment

class WaitAlertDialog : DialogFragment() {

    /**
     * Yes calls dogKicker and No calls stopper; both default to doing nothing.
     */
    var stopper: () -> Unit = {}
    var dogKicker: () -> Unit = {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the Builder class for convenient dialog construction
        val builder = activity?.let { AlertDialog.Builder(it) }
        builder?.setMessage("Continuer la cuisson?")
                ?.setPositiveButton("Oui") { _, _ -> dogKicker() }
                ?.setNegativeButton("Non") { _, _ -> stopper() }
        // Create the AlertDialog object and return it
        return builder?.create() ?: throw IllegalStateException("Activity can't be null")
    }
}
