package com.sybelor.app.connexion

import com.sybelor.app.utils.StateHandler
import com.sybelor.app.utils.StateMachineDispatcher
import com.sybelor.app.utils.stackString

class SybelorControlStateMachine(
        val ccc: AbstractSybelorControlController
) : StateMachineDispatcher<ByteArray, CCSMContext>() {
    /**
     * Fixed handshake order, ending in STATE_FINISHED. It and any unregistered name map to null,
     * so they have no successor.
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

    /**
     * Sends the stack trace to the controller's log before the dispatcher's default handling.
     */
    override fun handleError(error: Throwable): Unit? {
        ccc.onErrorToLog(error.stackString())
        return super.handleError(error)
    }

    /**
     * Called from onEnd with the ending state. It is skipped when that state is null.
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
        // Only the cooking state gets the controller.
        StateCook(this, ccc)
        StateSendDeco(this)
        StateFinished(this)
    }

    override fun onEnd(currentState: StateHandler<ByteArray, CCSMContext>?) {
        currentState?.let(onEndLb)
    }
}
