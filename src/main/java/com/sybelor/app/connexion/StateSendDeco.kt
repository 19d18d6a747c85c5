/*
 * Sends MESSAGE_SEND_DECO once over the injected BLE connection inside tryRun, ignores both send
 * callbacks, and then waits with busyWait(200). A CompositeException is reported at info level and
 * any other throwable at error level. The current state is ended in every case.
 */
package com.sybelor.app.connexion

import com.sybelor.app.utils.StateHandler
import com.sybelor.app.utils.StateMachineDispatcher
import com.sybelor.app.utils.tryRun
import com.sybelor.app.utils.slackError
import com.sybelor.app.utils.slackInfo
import com.sybelor.app.utils.busyWait
import io.reactivex.exceptions.CompositeException
import kotlinx.coroutines.runBlocking
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class StateSendDeco(dispatcher: StateMachineDispatcher<ByteArray, CCSMContext>) : StateHandler<ByteArray, CCSMContext>(STATE_SEND_DECO, dispatcher), KoinComponent {

    val rx: IRXBLEConnection by inject()

    override fun ensureAllGood(): Boolean {
        // No precondition is checked, so this state may start from any context.
        return true
    }

    override fun onStateStarted() {


        try {
            runBlocking {
                tryRun {
                    rx.sendBytes(MESSAGE_SEND_DECO, {

                    }, {

                    })
                    // The 200 busy-wait follows the send call and gives the send time to go out,
                    // since neither callback is awaited.
                    busyWait(200)

                }
            }
        } catch (t: CompositeException) {
            // Kotlin tries catch clauses in order, so a CompositeException is reported only here
            // and never reaches the generic error branch.
            println("Composite but thats fine")
            slackInfo("Composite but that fine")
        } catch (t: Throwable) {
            println("Erroring while in decoing")
            slackError("Error")
        } finally {
            dispatcher.endCurrentState()
        }
    }

    override fun handleIncoming(data: ByteArray) {
        println("jk")
    }

    override fun handleError(error: Throwable) {
        // Only logs; unlike StateSendAppVersion, it does not end the current state.
        println("Error while sned-deco")
    }
}
