/*
 * Opens a connection to the device at the context address and then hands control back to the state
 * machine. Discovery is stopped first, and the handler waits until it has finished refreshing. Any
 * prior connection is then closed. A background coroutine makes the connection attempt with
 * retries. It waits on the shared context's connEstablished flag. Whatever the outcome, it ends
 * the current state through the dispatcher.
 */
package com.sybelor.app.connexion

import com.sybelor.app.utils.StateHandler
import com.sybelor.app.utils.StateMachineDispatcher
import com.sybelor.app.utils.timeoutRetryOnError
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class StateEstablishConnection (dispatcher: StateMachineDispatcher<ByteArray, CCSMContext>)
    : StateHandler<ByteArray, CCSMContext>(STATE_ESTABLISH_CONNECTION, dispatcher), KoinComponent
{
    private val rxController : IRXBLEConnection by this.inject()
    private val rxDiscoC : AbstractDiscoverController by this.inject()
    // True only for a fresh context: not connected, not listening, and firmVersion, keyIndex,
    // rand1 and rand2 all null. The first `!!` throws if no context is set.
    override fun ensureAllGood(): Boolean {
        return !context!!.connEstablished &&
                !context!!.connListen &&
                context!!.firmVersion == null &&
            context!!.keyIndex == null &&
            context?.rand1 == null &&
            context?.rand2 == null
    }

    override fun onStateStarted() {
        rxDiscoC.stop()
        // Busy-wait until discovery reports it is no longer refreshing
        while(rxDiscoC.refreshing.value != false) {

        }
        // Closing before connecting means the connect call below starts from no open connection.
        rxController.close()
        context!!
        println("Starded and = $context")
        GlobalScope.launch {
            try {
                runBlocking {
                    timeoutRetryOnError(3, 5 * 1000) {
                        println("Launching conn")
                        runBlocking {
                            delay(150)
                        }
                        rxController.connect(
                           context!!.address,
                            onConnection = {
                                context!!.connEstablished = true
                                this.cancel()
                            },
                            onConnectionFailure = {
                                println("It pooped")
                                //if we didnt establish a connexion yet exception
                                if(context?.connEstablished == false) {
                                    // Rethrowing a failure that happens before any connection lets
                                    // the surrounding retry wrapper see the error. A failure after
                                    // connecting only clears the flag.
                                    throw it
                                } else {
                                    context?.connEstablished = false
                                }
                            }
                        )
                    }
                    println("Waiting for connection to occur")
                    // Spins until the onConnection callback sets connEstablished to true, for the
                    // three tries of five seconds at most.
                    val start = System.currentTimeMillis()
                    // The bound is 3 × 5 × 1000 = 15000 ms. The loop exits early as soon as the
                    // flag turns true.
                    while(context!!.connEstablished != true && System.currentTimeMillis() - start < 3 * 5 * 1000) {
                    }
                    println("Connected")

                    println(context!!.connEstablished.toString())
                    println(context!!.connListen.toString())
                    println(context!!.keyIndex.toString())
                    println(context!!.rand1.toString())
                }
            } catch (exc: Throwable) {
                exc.printStackTrace()
            } finally {
                println("Will end conn")
                // Runs after success, timeout or exception alike, so the dispatcher is always told
                // this state is finished.
                dispatcher.endCurrentState()
            }
        }
    }


    // Incoming data is ignored while connecting.
    override fun handleIncoming(data: ByteArray) {

    }

    // Errors reported to the handler are ignored here.
    override fun handleError(error: Throwable) {
    }

}
