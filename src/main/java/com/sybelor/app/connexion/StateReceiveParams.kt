/*
 * Reads incoming byte messages and stores four values in the shared CCSMContext, in a fixed order:
 * firmware version, first random, second random, then key index. A value is only looked for once
 * the value before it is set, so messages that arrive out of order are dropped without notice. The
 * state ends when the key index arrives, when the 10-second timeout coroutine runs out, or when
 * handleError is called.
 */
package com.sybelor.app.connexion

import com.sybelor.app.utils.StateHandler
import com.sybelor.app.utils.StateMachineDispatcher
import com.sybelor.app.utils.about
import com.sybelor.app.utils.ascii
import com.sybelor.app.utils.hexs
import com.sybelor.app.utils.isSybelorMessage
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class StateReceiveParams(dispatcher: StateMachineDispatcher<ByteArray, CCSMContext>)
    : StateHandler<ByteArray, CCSMContext>(STATE_RECEIVE_PARAMS, dispatcher), KoinComponent {
    private var timeout : Job? = null

    val rxbleConnection : IRXBLEConnection by inject()

    override fun onStateStarted() {
        // The timeout loops, checking isActive, until 10000 ms have passed and then ends the
        // state. Calling cancel() makes it return early instead.
        timeout = GlobalScope.launch {
            val limit = System.currentTimeMillis()
            while (System.currentTimeMillis() - limit < 10000) {
                if (!isActive) return@launch
            }
            dispatcher.endCurrentState()
        }
    }

    override fun handleIncoming(data: ByteArray) {
        println("Handled in receive: ${data.hexs()}")

        if (!data.isSybelorMessage())
            return

        try {
            println("Handling incomming DATA: ${data.toTypedArray()}")
            println("Handling incoming HEX: ${data.hexs()}")

            // The firmware version is taken from regex group 2 and only while it is still null.
            // Once it is set, later version messages fall through to the random and key checks.
            if (context!!.firmVersion == null && MESSAGE_FIRM_VERSION.containsMatchIn(data.ascii())) {
                val ver = MESSAGE_FIRM_VERSION.find(data.ascii())!!.groupValues[2]
                context!!.firmVersion = ver
                println("Received FIRM_VERSION")
                return
            }
            if (context!!.firmVersion == null)    return

            if (MESSAGE_FIRST_RAND.containsMatchIn(data.ascii())) {
                // the random value is the 8 bytes following '='
                val sep = data.indexOf('='.ascii())
                // This keeps the bytes at indices sep+1 to sep+8, so at most 8 bytes. If there is
                // no '=', sep is -1 and bytes 0 to 7 are kept.
                val rand = data.withIndex().filter { it.index > sep && it.index < sep + 9 }.map { it.value }

                if (rand.size.about(8))
                    context!!.rand1 = rand.toByteArray()

                println("Received FIRST_RAND: ${context!!.rand1?.hexs()}")
                return
            }
            if (context!!.rand1 == null)    return

            if (MESSAGE_SEC_RAND.containsMatchIn(data.ascii())) {
                val sep = data.indexOf('='.ascii())
                val rand = data.withIndex().filter { it.index > sep && it.index < sep + 9 }.map { it.value }

                if (rand.size.about(8))
                    context!!.rand2 = rand.toByteArray()

                println("Received SEC_RAND: ${context!!.rand2?.hexs()}")
                return
            }
            if (context!!.rand2 == null)    return

            if (MESSAGE_KEY_INDEX.containsMatchIn(data.ascii())) {
                // A key index that is not a number leaves keyIndex unchanged, but the state still
                // ends.
                val sindex = MESSAGE_KEY_INDEX.find(data.ascii())!!.groupValues[2].toIntOrNull()

                if (sindex != null)
                    context!!.keyIndex = sindex

                println("Received KEY_INDEX: $sindex")

                timeout?.cancel()
                dispatcher.endCurrentState()
                return
            }
        } catch (e : Exception) {
            dispatcher.handleError(e)
        }
    }

    /**
     * This passes only when the context is connected and listening, all four values are unset, and
     * it is not yet validated.
     */
    override fun ensureAllGood(): Boolean {
        return context!!.connEstablished && context!!.connListen &&
                context!!.keyIndex == null && context!!.rand1 == null && context!!.rand2 == null && context!!.firmVersion == null
                && !context!!.validated
    }

    /**
     * Any error ends the state, with its timeout; nothing is retried.
     */
    override fun handleError(error: Throwable) {
        error.printStackTrace()
        timeout?.cancel()
        dispatcher.endCurrentState()
    }
}
