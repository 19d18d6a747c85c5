/*
 * Keeps one BLE link to a device through RxAndroidBle and talks to it over the single
 * characteristic chara. connect() opens the link on an IO thread and stores it in conn. listen()
 * waits for that attempt, then subscribes to indications, and sendBytes() writes to the same
 * characteristic. connDisp and conn are the shared state that gates each call. close() disposes
 * the subscriptions and clears them so connect() can run again.
 */
package com.sybelor.app.connexion

import com.sybelor.app.utils.hexs
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class RXBLEConnection: IRXBLEConnection {
    var listenDisp: Disposable? = null
    @Volatile var connDisp: Disposable? = null
    var indicDisp: Disposable? = null

    var conn: RxBleConnection? = null
    var dev: RxBleDevice? = null

    /**
     * The same characteristic carries incoming indications and outgoing writes.
     */
    val chara: UUID = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616")

    override fun connect(address: String, onSuccess: () -> Unit, onError: (Throwable) -> Unit) {
        // A non-null connDisp means an attempt is in progress or a connection is open, so repeated
        // calls are ignored until it fails or close() runs.
        if (connDisp != null) {
            return
        }

        println("IRXBLE: connect()")
        // No context is passed here, so an earlier getClient(context) call must have created the
        // client; otherwise the !! inside getClient throws.
        dev = RxBleClientFactory.getClient().getBleDevice(address)

        // Passing false asks for a direct connection instead of waiting in the background for the
        // device to appear.
        connDisp = dev!!.establishConnection(false) // <-- autoConnect flag
                .doOnDispose { println("Disposed The Connection") }
                .subscribeOn(Schedulers.io())
                .subscribe({
                    conn = it
                    println("IRXBLE: succeed()")
                    // Setting conn lets a waiting listen() proceed; connDisp is kept for close().
                    onSuccess()
                }, {
                    // A failed or dropped connection lets connect() be called again.
                    connDisp = null
                    try {
                        it.printStackTrace()
                        // Exceptions thrown by onError are caught so they do not escape into the
                        // Rx error handler.
                        onError.invoke(it)
                    } catch(e: Exception)  {

                    }
                })
    }


    override fun listen(handleMessage: (ByteArray) -> Unit, onGood: () -> Unit, onError: (Throwable) -> Unit) {
        // Blocks the calling thread while a connect() is pending, so conn is read only after
        // connecting has succeeded or failed.
        while (connDisp != null && conn == null) {

        }
        // Reached when connect() was never called or its attempt failed and reset connDisp.
        if (conn == null) {
            println("conn " +conn.toString())
            onError.invoke(BleConnectionNotEstablished())
            return
        }
        // A second listen() while one is active returns without calling onGood or onError.
        if (listenDisp != null) {
            return
        }
        println("IRXBLE: listen()")
        try {
            listenDisp = conn!!.setupIndication(chara)
                    // The indication is set up when its observable comes.
                    .doOnNext { onGood.invoke() }
                    .flatMap { it }
                    .subscribeOn(Schedulers.io())
                    .doOnDispose { println("The listen is disposed") }
                    .subscribe({
                        println("Listened m")
                        // Each indication is handled in its own coroutine, so the Rx thread is not
                        // held and several messages may be processed at the same time and finish
                        // out of order.
                        GlobalScope.launch {
                            println("We are listening "+it.hexs())
                            try {
                                handleMessage.invoke(it)
                            } catch (e: Exception) {
                                onError.invoke(e)
                            }
                        }
                    }, {
                        println("Couldn't cause ur shit")
                        try {
                            it.printStackTrace()
                            onError.invoke(it)
                        } catch(e: Exception)  {

                        }
                    })
        } catch(e: Exception)  {
            onError.invoke(e)
        }
    }

    override fun sendBytes(bytes: ByteArray, onSuccess: () -> Unit, onError: (Throwable) -> Unit) {
        // With no open connection the call returns silently and neither callback runs.
        if (conn == null) return


        println("IRXBLE: sendingBytes()="+bytes.hexs())
        try {
            var wd: Disposable? = null

            wd = conn!!.writeCharacteristic(chara,
                    bytes).timeout(5000, TimeUnit.MILLISECONDS).subscribe({
                onSuccess()
                wd?.dispose()
            }, {
                println("had a throwable exception")
                try {
                    it.printStackTrace()
                    onError.invoke(it)
                    wd?.dispose()
                } catch(e: Exception) { }
            })
        } catch(e: Exception) {
            onError.invoke(e)
        }

    }

    /**
     * Subscriptions built on the connection are disposed before the connection itself.
     */
    override fun close() {
        println("Fully disconnected everything")
        indicDisp?.dispose()
        listenDisp?.dispose()
        connDisp?.dispose()
        listenDisp = null
        connDisp = null
        indicDisp = null
        conn = null
    }
}
