/*
 * BLE error about bytes sent; message is prefixed BleWrongBytesSent.
 */
package com.sybelor.app.connexion

class BleWrongBytesSend(detail: String = "") : BleException("BleWrongBytesSent to peer: $detail")
