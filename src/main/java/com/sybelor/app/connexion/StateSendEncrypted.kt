/*
 * Encrypts the two random values held in the shared context and writes them to the BLE connection
 * as two framed packets, then ends the state. The work starts in onStateStarted: rand1 and rand2
 * are joined and padded, then encrypted with the AES key that keyIndex selects. A coroutine sends
 * the first packet, spins until its success callback sets firstSent, then does the same for the
 * second packet and secondSent. Every path, whether success, timeout or exception, ends with
 * dispatcher.endCurrentState().
 */
package com.sybelor.app.connexion

import com.sybelor.app.utils.StateHandler
import com.sybelor.app.utils.StateMachineDispatcher
import com.sybelor.app.utils.ascii
import com.sybelor.app.utils.padded
import com.sybelor.app.utils.asciiBytes
import com.sybelor.app.utils.hexs
import com.sybelor.app.utils.slackDebug
import com.sybelor.app.utils.slackError
import com.sybelor.app.utils.stackString
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class StateSendEncrypted(dispatcher: StateMachineDispatcher<ByteArray, CCSMContext>) : StateHandler<ByteArray, CCSMContext>(STATE_SEND_ENCRYPTED, dispatcher), KoinComponent {
    /**
     * Injected through Koin and resolved on first use.
     */
    val rxbleConnection: IRXBLEConnection by inject()
    // Set by the send callbacks on another thread while the sender spins on them.
    @Volatile private var firstSent = false
    @Volatile private var secondSent = false

    override fun onStateStarted() {
        try {
            runBlocking {

                val ms = System.currentTimeMillis()

                // A null rand1 or rand2 throws here and is logged by the outer catch, which ends the
                // state; nothing is sent.
                val fullrand = context?.rand1!!.toTypedArray() + context?.rand2!!.toTypedArray()
                val clearRands = fullrand.toByteArray().padded()

                println("Fullrand: ${clearRands.hexs()}")
                // A null keyIndex throws here and is handled by the outer catch, like a missing
                // random value.
                val encryptedRands = AES256Cipher.encrypt(AesKeyMap.keys[context?.keyIndex!!], clearRands)

                // The encrypted block is sent in two packets: header plus first 14 bytes, then the rest followed by '%'
                val first = ("%04=".asciiBytes() + encryptedRands.filterIndexed { idx, _ -> idx < 14 }).toTypedArray()
                println("first : ${first.toByteArray().hexs()}")
                val second = (encryptedRands.filterIndexed { idx, _ -> idx >= 14 }+ '%'.ascii()).toTypedArray()


                // The flags are reset before the launch so that values left over from an earlier
                // run cannot skip the waits below.
                firstSent = false
                secondSent = false

                // runBlocking returns at once; a failure in here is logged and ends the state.
                GlobalScope.launch {
                    try {


                        delay(50)
                        rxbleConnection.sendBytes(first.toByteArray()
                                , {
                            firstSent = true
                            println("Sended going for sec")
                        }, {

                            throw it
                        })

                        while (!firstSent) {
                            // The deadline counts from ms, taken before encryption, so both sends
                            // share one 8000 ms budget rather than 8000 ms each.
                            if (System.currentTimeMillis() - ms >= 8000) {
                                throw Exception("Unable to send bytes in time")
                            }
                        }

                        println("Sent 1")
                        rxbleConnection.sendBytes(second.toByteArray(), {

                            secondSent = true
                            println("Sended sec")
                        }, {
                            throw it

                        })

                        while (!secondSent) {
                            if (System.currentTimeMillis() - ms >= 8000) {
                                throw Exception("Unable to send bytes in time")
                            }
                        }

                        println("Sent 2")
                        // The state ends only after both success callbacks have set their flags.
                        dispatcher.endCurrentState()

                    } catch (e: Exception) {
                        // Timeouts and send failures land here and end the state without retrying.
                        slackDebug("Error in SendEnc " + e.stackString())
                        dispatcher.endCurrentState()
                    }


                }
            }
        } catch (e: Exception) {
            slackError("error in SendEnc" + e.stackString())
            dispatcher.endCurrentState()
        }
    }

    override fun handleIncoming(data: ByteArray) {
    }

    override fun ensureAllGood(): Boolean {
        val ctx = context!!
        // The state may run only when the connection is listening and established, rand1, rand2,
        // firmVersion and keyIndex are all set, and the link is not yet validated.
        return ctx.connListen && ctx.connEstablished && ctx.rand1 != null && ctx.rand2 != null && ctx.firmVersion != null && ctx.keyIndex != null && !ctx.validated
    }

    override fun handleError(error: Throwable) {
        error.printStackTrace()
        // Errors are printed and then end the state, the same as any other failure.
        dispatcher.endCurrentState()
    }

}
