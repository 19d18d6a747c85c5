/*
 * BLE error for indication setup failure, detail appended to message.
 */
package com.sybelor.app.connexion

class BleUnableToSetupIndication(detail: String = "") : BleException("BleUnableToSetupIndication with peer: $detail")
