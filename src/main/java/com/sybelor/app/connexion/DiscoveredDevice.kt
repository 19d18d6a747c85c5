/*
 * Holds one scanned device's display name and MAC address as a value.
 */
package com.sybelor.app.connexion

/**
 * displayName equals mac when the scanned device reports no name.
 */
data class DiscoveredDevice(val displayName: String, val mac: String)
