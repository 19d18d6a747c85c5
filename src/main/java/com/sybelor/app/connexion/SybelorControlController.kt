/*
 * Keeps the current and desired temperatures as LiveData and links a watchdog timer to the control
 * state machine. connect starts the timer, subscribes to state changes and starts the machine with
 * the device's MAC address. The machine reports errors and new temperatures back through the
 * override callbacks. closeConnection ends the current state, spins until the machine says the
 * link is down, and only then closes rx.
 */
package com.sybelor.app.connexion

import android.arch.lifecycle.MutableLiveData
import com.sybelor.app.utils.post
import org.koin.standalone.inject

class SybelorControlController : AbstractSybelorControlController() {
    /**
     * Starts at 20 and 60 until the device reports real values through onActTempChanged and
     * onChangeDesiredTemp.
     */
    override val actTemp = MutableLiveData<Int>().apply {
        post(20)
    }
    override val desiredTemp = MutableLiveData<Int>().apply {
        post(60)
    }
    var waitTimer: WaitTimer? = null

    /**
     * The machine gets this controller so that its error handling can call onErrorToLog.
     */
    val controlStateMachine = SybelorControlStateMachine(this)

    val rx: IRXBLEConnection by inject()

    var onLog: (msg: String) -> Unit = {}

    override fun connect(
            macAddress: String,
            onChange: (state: String?, nextState: String?) -> Unit,
            onNeedToAsk: () -> Unit,
            onNeedToEnd: () -> Unit,
            onLog: (msg: String) -> Unit
    ) {
        // Until connect runs, waitTimer is null and kickDog does nothing.
        waitTimer = WaitTimer(
                onNeedToAsk,
                onNeedToEnd
        ).apply { start() }
        controlStateMachine.listenStateChange(onChange)
        controlStateMachine.start(CCSMContext(macAddress))
    }

    override fun closeConnection() {
        waitTimer?.reset()
        controlStateMachine.endCurrentState()
        println("Ending Current Statinggg")
        val now = System.currentTimeMillis()
        // Busy-waits until the connection is closed and at least one second has passed
        var globalContext: CCSMContext?
        do {
            // The loop also keeps spinning while globalContext is null. If the link drops after
            // 300 ms, it still waits until more than 1000 ms have passed.
            globalContext = controlStateMachine.globalContext
        } while (globalContext == null || globalContext.connEstablished || System.currentTimeMillis() - now <= 1000)
        println("Ended it")
        // rx is closed only after the wait loop exits.
        rx.close()
    }

    override fun kickDog() {
        waitTimer?.onKick()
    }

    override fun onErrorToLog(str: String) {
        onLog(str)
    }

    override fun onActTempChanged(newActTemp: Int) {
        actTemp.post(newActTemp)
    }

    override fun onChangeDesiredTemp(newTemp: Int) {
        desiredTemp.post(newTemp)
    }

}
