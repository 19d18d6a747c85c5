/*
 * Declares the peer control contract: connect takes a MAC address plus callbacks for changes,
 * prompts, ending and logging, while temperatures are published as LiveData and fed through the
 * on… methods.
 */
package com.sybelor.app.connexion

import android.arch.lifecycle.LiveData
import org.koin.standalone.KoinComponent

abstract class AbstractSybelorControlController : KoinComponent{

    abstract val desiredTemp: LiveData<Int>
    abstract val actTemp: LiveData<Int>

    abstract fun kickDog()
    abstract fun closeConnection()
    abstract fun connect(macAddress: String, onChange: (String?, String?) -> Unit, onNeedToAsk: () -> Unit, onNeedToEnd: () -> Unit, onLog: (String) -> Unit)
    abstract fun onActTempChanged(newActTemp:Int)
    abstract fun onChangeDesiredTemp(newTemp:Int)
    abstract fun onErrorToLog(str:String)

}
