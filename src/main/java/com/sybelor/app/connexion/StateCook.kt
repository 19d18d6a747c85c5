/*
 * Handles the cook state of a connection state machine: each incoming frame that passes
 * isSybelorMessage either ends the state, when its ASCII matches MESSAGE_RECEIVE_DECO, or has its
 * payload decrypted with the AES key chosen by the context's keyIndex. A temperature found in the
 * decrypted text is passed to the controller. Every such frame is answered with the controller's
 * desired temperature, encrypted with the same key and written through the injected rx connection,
 * whose send errors go to the dispatcher.
 */
package com.sybelor.app.connexion

import com.sybelor.app.utils.StateHandler
import com.sybelor.app.utils.StateMachineDispatcher
import com.sybelor.app.utils.ascii
import com.sybelor.app.utils.padded
import com.sybelor.app.utils.asciiBytes
import com.sybelor.app.utils.hexs
import com.sybelor.app.utils.isSybelorMessage
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class StateCook(dispatcher: StateMachineDispatcher<ByteArray, CCSMContext>,
                val controller : AbstractSybelorControlController): StateHandler<ByteArray, CCSMContext>(STATE_COOK, dispatcher), KoinComponent {

    val rx by inject<IRXBLEConnection>()

    override fun handleIncoming(data: ByteArray) {
        println("Comparing message : ${data.hexs()}")
        println("here is ${data.isSybelorMessage()}")
        if(data.isSybelorMessage()){
            println("Received sybelor message")
            if (MESSAGE_RECEIVE_DECO.containsMatchIn(data.ascii()))
                dispatcher.endCurrentState()
            else
                try {
                    // the 16 encrypted bytes follow the leading marker byte
                    val encrypted = data.toTypedArray().filterIndexed { index, _ -> index in 1 until 17 }.toTypedArray()
                    // A null keyIndex or a missing key throws here; the catch below only prints
                    // it, so no reply is sent for this frame.
                    val key = AesKeyMap.keys[context!!.keyIndex!!]!!
                    val decrypted = AES256Cipher.decrypt(key, encrypted.toByteArray())
                    println("DECRYPTED: ${decrypted.hexs()}")
                    if (MESSAGE_RECEIVE_TEMP_CLEAR.containsMatchIn(decrypted.ascii())) {
                        val match = MESSAGE_RECEIVE_TEMP_CLEAR.find(decrypted.ascii())!!
                        val act =
                            match.groupValues[2].replace("+", "")
                        // Plus signs are stripped first, so a group of "+25" parses to 25;
                        // anything non-numeric throws and skips the reply.
                        val intAct = Integer.parseInt(act)
                        println("Decrypted temp : = $intAct")
                        controller.onActTempChanged(intAct)
                    }
                    // The reply is built for every decrypted frame, even when no temperature
                    // matched, and is padded before encryption.
                    val toCrypt = "$MESSAGE_SEND_TEMP_CLEAR_CODE+${controller.desiredTemp.value!!}".asciiBytes().padded()
                    println("Tocypt is = $toCrypt")
                    val crypted = AES256Cipher.encrypt(key, toCrypt)
                    // first 16 encrypted bytes framed by '%' markers
                    val marker = '%'.ascii()
                    // Only the first 16 ciphertext bytes are kept, so the frame is 18 bytes:
                    // marker, 16 bytes, marker.
                    val toSend = arrayOf(marker, *crypted.toTypedArray().filterIndexed { index, _ -> index < 16 }.toTypedArray(), marker)
                    rx.sendBytes(toSend.toByteArray(), {}, { dispatcher.handleError(it) })
                } catch (e: Exception) {
                    e.printStackTrace()
                }

        }
    }

    /**
     * The state is usable only when all three flags are true and all four context values are
     * non-null.
     */
    override fun ensureAllGood(): Boolean {
        with(context!!){
            return connEstablished && connListen && validated &&
                firmVersion != null  && keyIndex != null && rand1 != null && rand2 != null
        }
    }

    /**
     * Any error ends the state rather than retrying.
     */
    override fun handleError(error: Throwable) {
        dispatcher.endCurrentState()
    }
}
