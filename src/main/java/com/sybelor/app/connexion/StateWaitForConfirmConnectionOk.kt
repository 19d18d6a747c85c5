/*
 * Waits, after the connection is established, for the peer's auth-valid reply before the
 * connection counts as validated. Starting the state launches a coroutine that ends it after 5000
 * ms, and ending the state cancels that coroutine. Incoming frames are checked with
 * isSybelorMessage, then matched against the MESSAGE_AUTH_VALID regex. Any match ends the state,
 * but only the character 'O' sets context.validated. An error also ends the state.
 */
package com.sybelor.app.connexion

import com.sybelor.app.utils.StateHandler
import com.sybelor.app.utils.StateMachineDispatcher
import com.sybelor.app.utils.ascii
import com.sybelor.app.utils.hexs
import com.sybelor.app.utils.isSybelorMessage
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.koin.standalone.KoinComponent

/**
 * quand l'auth est ok la genius valide la demande de connection pas le telephone
 * donc le telephone attent la réponse pour considéré la connection comme réussie
 */
class StateWaitForConfirmConnectionOk(
    dispatcher: StateMachineDispatcher<ByteArray, CCSMContext>
) : StateHandler<ByteArray,CCSMContext>(STATE_WAIT_FOR_CONFIRM_CONNECTION_OK,dispatcher), KoinComponent {

    var timeout: Job? = null

    override fun onStateStarted() {
        super.onStateStarted()
        timeout = GlobalScope.launch {
            val before = System.currentTimeMillis()
            // Polls the clock without suspending, so cancel() stops this loop only through the
            // isActive check.
            while (isActive) {
                val now = System.currentTimeMillis()
                if ((now-before) >= 5000 ) {
                    println("Ending current cause blabla")
                    dispatcher.endCurrentState()
                    return@launch
                }
            }
            println("Ended Activation")
        }
    }

    override fun onStateEnded() {
        super.onStateEnded()
        timeout?.cancel()
    }

    /**
     * Entry requires the connection to be established and listening, not yet validated, and
     * firmVersion, keyIndex, rand1 and rand2 to be set.
     */
    override fun ensureAllGood(): Boolean =
        context!!.connEstablished && context!!.connListen && !context!!.validated && context!!.firmVersion  != null && context!!.keyIndex != null && context!!.rand1 != null && context!!.rand2 != null

    override fun handleError(error: Throwable) {
        error.printStackTrace()
        dispatcher.endCurrentState()
    }

    override fun handleIncoming(data: ByteArray) {
        println("HANDLING IN CON_OK: " + data.hexs())
        if(data.isSybelorMessage()) {
            if(MESSAGE_AUTH_VALID.containsMatchIn(data.ascii())) {
                val match = MESSAGE_AUTH_VALID.find(data.ascii())
                match!!.let {
                    // The first character of capture group 2 holds the result.
                    val reason : Char = it.groupValues[2].toCharArray().first()
                    println("StateWaitForConfirm: received $reason")
                    if(reason == 'O') {
                        context!!.validated = true
                    }
                    // Cancelled here so the 5 s loop stops before this state ends.
                    timeout?.cancel()
                    dispatcher.endCurrentState()
                }
            }
        }

    }
}
