package com.sybelor.app

import android.app.Activity
import android.content.Context
import java.util.UUID

fun Activity.getUUID(): UUID? {
    val sharedPref = this.getSharedPreferences("COMMON_Appccool", Context.MODE_PRIVATE)
    return try {
        // fromString throws on both a missing and a malformed id, so both return null.
        UUID.fromString(sharedPref?.getString("devId", null))
    } catch (e: Exception) {
        null
    }
}

fun Activity.registerClient() {
    val sharedPref = this.getSharedPreferences("COMMON_Appccool", Context.MODE_PRIVATE)
    if (sharedPref != null) {
        with(sharedPref.edit()) {
            // Each call replaces any stored id with a fresh random one.
            putString("devId", UUID.randomUUID().toString())
            apply()
        }
    }
}
