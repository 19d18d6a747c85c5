@file:JvmName("DiscoverControllerKt")

package com.sybelor.app.connexion

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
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
