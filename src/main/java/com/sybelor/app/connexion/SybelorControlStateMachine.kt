/*
 * Sets out the '%'-framed text messages of the device protocol as regexes and ASCII byte arrays,
 * plus a linear state machine that runs the session. onStart enters STATE_ESTABLISH_CONNECTION.
 * Then onStateEnded sends each finished state to the next one, through the handshake and
 * STATE_COOK to STATE_SEND_DECO and STATE_FINISHED. Errors go to the controller's log as a stack
 * string before the dispatcher's default handling. onEndLb lets a caller see the state that was
 * current when the machine ended.
 */
@file:JvmName("SybelorControlStateMachineKt")

package com.sybelor.app.connexion

import com.sybelor.app.utils.StateHandler
import com.sybelor.app.utils.StateMachineDispatcher
import com.sybelor.app.utils.stackString
import com.sybelor.app.utils.asciiBytes

/**
 * Group 2 holds the payload. For example, "%01=ABCD%" gives "ABCD", and the two random-value
 * patterns require exactly 13 characters.
 */
val MESSAGE_FIRM_VERSION = "%(01=(....))%".toRegex()
val MESSAGE_FIRST_RAND = "%(02=(.{13}))%".toRegex()
val MESSAGE_SEC_RAND = "%(12=(.{13}))%".toRegex()
/**
 * Group 2 captures a single digit, which must be followed by exactly 12 more characters before the
 * closing '%'.
 */
val MESSAGE_KEY_INDEX = "%(03=(\\d).{12})%".toRegex()
/**
 * The lazy .+? stops the match at the first '%' after the payload, so messages that arrive
 * together are not merged.
 */
val MESSAGE_AUTH_VALID = "%(05=(.).+?)%".toRegex()

val MESSAGE_RECEIVE_DECO = "%(09=0.+?)%".toRegex()
/**
 * Converted to bytes once, so it can be sent without building it again.
 */
val MESSAGE_SEND_DECO = "%08=0%%%%%%%%%%%%%".asciiBytes()

/**
 * Only this file can reassign it; other code can just read it.
 */
var MESSAGE_SEND_TEMP_CLEAR_CODE = "07="
    private set
val MESSAGE_RECEIVE_TEMP_CLEAR = "(06=(.+?))%".toRegex()

const val SEND_APP_MESSAGE = "00=0020"


const val STATE_FINISHED = "STATE_FINISHED"
const val STATE_WAIT_FOR_CONFIRM_CONNECTION_OK = "STATE_WAIT_FOR_CONFIRM_CONNECTION_OK"
const val STATE_SEND_ENCRYPTED = "STATE_SEND_ENCRYPTED"
const val STATE_RECEIVE_PARAMS = "STATE_RECEIVE_PARAMS"
const val STATE_SEND_APP_VERSION = "STATE_SEND_APP_VERSION"
const val STATE_ESTABLISH_LISTEN = "STATE_ESTABLISH_LISTEN"
const val STATE_ESTABLISH_CONNECTION = "STATE_ESTABLISH_CONNECTION"
const val STATE_SEND_DECO = "STATE_SEND_DECO"
const val STATE_COOK = "STATE_COOK"

class SybelorControlStateMachine(
        val ccc: AbstractSybelorControlController
) : StateMachineDispatcher<ByteArray, CCSMContext>() {
    /**
     * Any name not listed, including STATE_FINISHED, maps to null, so that state has no successor.
     */
    override fun onStateEnded(currentState: StateHandler<ByteArray, CCSMContext>): String? = when (currentState.name) {
        STATE_ESTABLISH_CONNECTION -> STATE_ESTABLISH_LISTEN
        STATE_ESTABLISH_LISTEN -> STATE_SEND_APP_VERSION
        STATE_SEND_APP_VERSION -> STATE_RECEIVE_PARAMS
        STATE_RECEIVE_PARAMS -> STATE_SEND_ENCRYPTED
        STATE_SEND_ENCRYPTED -> STATE_WAIT_FOR_CONFIRM_CONNECTION_OK
        STATE_WAIT_FOR_CONFIRM_CONNECTION_OK -> STATE_COOK
        STATE_COOK -> STATE_SEND_DECO
        STATE_SEND_DECO -> STATE_FINISHED
        else -> null
    }

    override fun onStart(): String? = STATE_ESTABLISH_CONNECTION

    override fun handleError(error: Throwable): Unit? {
        ccc.onErrorToLog(error.stackString())
        return super.handleError(error)
    }

    /**
     * It does nothing by default; assign it to react when the machine ends.
     */
    var onEndLb: (state: StateHandler<ByteArray, CCSMContext>)->Unit = {}

    init {
        // States register themselves with the dispatcher on construction
        StateEstablishConnection(this)
        StateEstablishListen(this)
        StateSendAppVersion(this)
        StateReceiveParams(this)
        StateSendEncrypted(this)
        StateWaitForConfirmConnectionOk(this)
        StateCook(this, ccc)
        StateSendDeco(this)
        StateFinished(this)
    }

    /**
     * If there is no current state, onEndLb is not called.
     */
    override fun onEnd(currentState: StateHandler<ByteArray, CCSMContext>?) {
        currentState?.let(onEndLb)
    }
}
