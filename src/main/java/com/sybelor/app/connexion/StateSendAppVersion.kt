/*
 * Sends SEND_APP_MESSAGE to the device as ASCII bytes, padded and framed, over the injected BLE
 * connection, then ends the current state whether or not the send succeeded. Each attempt runs
 * inside timeoutRetryOnError(5, 6000). The send's success callback sets the volatile sended flag,
 * and the attempt's thread busy-spins on that flag. Incoming data is only logged, and errors end
 * the state.
 */
package com.sybelor.app.connexion

import com.sybelor.app.utils.StateHandler
import com.sybelor.app.utils.StateMachineDispatcher
import com.sybelor.app.utils.padded
import com.sybelor.app.utils.asciiBytes
import com.sybelor.app.utils.framed
import com.sybelor.app.utils.timeoutRetryOnError
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class StateSendAppVersion(dispatcher: StateMachineDispatcher<ByteArray, CCSMContext>) : StateHandler<ByteArray, CCSMContext>(STATE_SEND_APP_VERSION, dispatcher), KoinComponent {

    val rxbleConnection : IRXBLEConnection by inject()
    // Set by the send callback on another thread while the sender spins on it.
    @Volatile private var sended = false



    override fun onStateStarted() {
        try {
           println("Sending apping")

                runBlocking {
                    timeoutRetryOnError(5, 6000) {

                        runBlocking {
                            // Each attempt, including the first, waits 250 ms before sending.
                            delay(250)
                        }

                        // Cleared before every attempt so that a success left over from an earlier
                        // attempt cannot end this attempt's spin early.
                        sended = false
                        println("Sending App")
                        val start = System.currentTimeMillis()
                        rxbleConnection.sendBytes(SEND_APP_MESSAGE.asciiBytes().padded().framed(), {
                            sended = true
                        }, {
                            // The send error is rethrown from the error callback.
                            throw it
                        })


                        // Spin until the send callback fires, or until the retry's timeout
                        // interrupts this thread
                        while (!sended && !Thread.currentThread().isInterrupted) {
                        }
                        println("It took ${System.currentTimeMillis() - start}ms to send app verison")
                    }
                }

        } finally {
            // In finally, so the dispatcher moves on both after a successful send and after the
            // retries give up.
            dispatcher.endCurrentState()
        }
    }


    override fun ensureAllGood(): Boolean {
        // Holds only while the link is up and listening and none of the firmware version, rand1,
        // rand2, key index or validation has been set yet.
        return context!!.connEstablished && context!!.connListen
                        && context!!.firmVersion == null && context!!.rand1 == null &&
                        context!!.rand2 == null && context!!.keyIndex == null && !context!!.validated

    }

    override fun handleError(error: Throwable) {
        dispatcher.endCurrentState()
    }

    override fun handleIncoming(data: ByteArray) {
        println("----- I RECEIVEDDD $data")
    }


}
