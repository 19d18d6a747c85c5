/*
 * Card for one found device, with a mutable display name and a fixed MAC.
 */
package com.sybelor.app

data class DiscoveredCard(var displayName: String, val mac: String) : BLECard(BLEViewType.DISCOVER)
