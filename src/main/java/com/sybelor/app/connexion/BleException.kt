/*
 * Base BLE error; each subclass prefixes detail with its own label.
 */
package com.sybelor.app.connexion

open class BleException(detail: String) : Exception(detail)
