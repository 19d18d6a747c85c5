/*
 * Closes the connection when this state starts and clears the context's established flag. Its
 * checks always pass, and incoming data and errors are ignored.
 */
package com.sybelor.app.connexion

import com.sybelor.app.utils.StateHandler
import com.sybelor.app.utils.StateMachineDispatcher
import com.sybelor.app.utils.tryRun
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class StateFinished(dispatcher: StateMachineDispatcher<ByteArray, CCSMContext>) : StateHandler<ByteArray, CCSMContext>(STATE_FINISHED, dispatcher), KoinComponent {

    val rx : IRXBLEConnection by inject()

    override fun onStateStarted() {
        super.onStateStarted()
        // Closing runs on GlobalScope, so onStateStarted returns without waiting for close to
        // finish.
        GlobalScope.launch {
            this.tryRun {
                rx.close()
                // Closing drops the link, and no failure callback comes for it any more.
                context?.connEstablished = false
            }
        }
    }

    override fun ensureAllGood(): Boolean = true

    override fun handleIncoming(data: ByteArray) {
    }

    override fun handleError(error: Throwable) {
    }

}
