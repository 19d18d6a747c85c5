/*
 * Base for list cards; each card fixes its view type at construction.
 */
package com.sybelor.app

abstract class BLECard(private val type: BLEViewType) {
    fun getType() = type
}
