/*
 * Sets up listening on the connection for the connection state machine. On start it hands the
 * injected connection three callbacks: one forwards incoming bytes to the dispatcher, one sets
 * connListen in the shared context, and one routes errors. The state then busy-waits on that
 * shared flag and ends itself in a finally block, so the dispatcher moves on whether setup
 * succeeded, timed out or threw.
 */
package com.sybelor.app.connexion

import com.sybelor.app.utils.StateHandler
import com.sybelor.app.utils.StateMachineDispatcher
import com.sybelor.app.utils.timeoutRetryOnError
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * Waits briefly, sets up the listen callbacks and then blocks until the connection is listening
 */
class StateEstablishListen(dispatcher: StateMachineDispatcher<ByteArray, CCSMContext>) : StateHandler<ByteArray, CCSMContext>(STATE_ESTABLISH_LISTEN, dispatcher), KoinComponent {

    val rxbleConnection : IRXBLEConnection by inject()

    override fun onStateStarted() {
        try {
            runBlocking {
                timeoutRetryOnError(3, 3000) {
                    runBlocking {
                        delay(2200)
                    }
                    println("Try to listen")
                    rxbleConnection.listen({
                        println("HALO")
                        dispatcher.handle(it)
                    }, {
                        context!!.connListen = true
                    }, {
                        // Only this setup failure is rethrown; every other error goes to the
                        // dispatcher's error handling instead.
                        if (it is BleUnableToSetupIndication) {
                            throw it
                        } else {
                            dispatcher.handleError(it)
                        }
                    })
                }
                // Spin until the listen setup callback reports success, for ten seconds at most
                val start = System.currentTimeMillis()
                while (context!!.connListen == false && System.currentTimeMillis() - start < 10000) {

                }
                println("Listened")
            }
        } finally {
            dispatcher.endCurrentState()
        }
    }

    override fun handleIncoming(data: ByteArray) {
    }

    /**
     * Holds only while the link is established and listening has not yet been flagged.
     */
    override fun ensureAllGood(): Boolean = context!!.connEstablished && !context!!.connListen

    override fun handleError(error: Throwable) {
        error.printStackTrace()
        dispatcher.endCurrentState()
    }

}
