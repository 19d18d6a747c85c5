/*
 * Card view kinds; each ID is used as the RecyclerView item view type.
 */
package com.sybelor.app

enum class BLEViewType(val ID: Int) {
    DISCOVER(0), SEARCHING(1), NO_SYBELOR(2)
}
