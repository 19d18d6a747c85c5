/*
 * Declares the contract for checking Bluetooth readiness; waitForChange implementations keep their
 * subscription in waitDisp so stopWait can end it.
 */
package com.sybelor.app.connexion

import android.support.v7.app.AppCompatActivity
import io.reactivex.disposables.Disposable

abstract class AbstractBTStateController {
    var waitDisp: Disposable? = null

    abstract val onNotReady:()->Unit

    abstract fun onNotReady(todo: () -> Unit)
    abstract fun waitForChange()
    abstract fun isReady(): Boolean
    /**
     * Does nothing while waitDisp is still null.
     */
    fun stopWait() {
        waitDisp?.dispose()
    }

    abstract fun doNeeded(app: AppCompatActivity)


}
