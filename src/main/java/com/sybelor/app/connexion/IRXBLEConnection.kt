package com.sybelor.app.connexion

interface IRXBLEConnection {
    /** Connect to a bluetooth device given its mac adress */
    fun connect(address: String, onConnection: () -> Unit = {}, onConnectionFailure: (Throwable) -> Unit = {})
    /** Send a small byte array to the connected device */
    fun sendBytes(bytes: ByteArray, onSuccess: () -> Unit = {}, onError: (Throwable) -> Unit = {})
    /**
     * onGood has no default, unlike the callbacks of connect and sendBytes, so every caller must
     * supply it.
     */
    fun listen(handleMessage: (ByteArray) -> Unit, onGood: () -> Unit, onError: (Throwable) -> Unit = {})
    fun close()
}
