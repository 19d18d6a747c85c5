/*
 * Holds one shared RxBleClient, created lazily from the first non-null Context passed in.
 */
package com.sybelor.app.connexion

import android.content.Context
import com.polidea.rxandroidble2.RxBleClient

class RxBleClientFactory {
    companion object {
        private var client: RxBleClient? = null

        fun getClient(context: Context? = null): RxBleClient {
            if (client == null && context != null) {
                client = RxBleClient.create(context)
            }

            // Throws NullPointerException if no Context has ever been supplied.
            return client!!
        }
    }
}
