/*
 * BLE error for an unestablished peer link, detail appended to message.
 */
package com.sybelor.app.connexion

class BleConnectionNotEstablished(detail: String = "") : BleException("BleConnectionNotEstablished with peer: $detail")
