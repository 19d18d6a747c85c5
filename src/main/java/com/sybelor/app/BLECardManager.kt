/*
 * Keeps the ordered list of discovered devices and turns it, together with the refreshing flag,
 * into the card array a RecyclerView adapter displays. It tells the adapter after each change.
 * Discoveries are merged by MAC, and starting a refresh empties the list.
 */
package com.sybelor.app

import android.support.v7.widget.RecyclerView
import com.sybelor.app.connexion.DiscoveredDevice
import com.sybelor.app.utils.hasMatching
import java.util.LinkedList

class BLECardManager(val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>) {

    val cooxys = LinkedList<DiscoveredCard>()
    val searchingCard = SearchingCard()
    val noSybelorCard = NoSybelorCard()
    var refreshing = false

    fun onRefreshChanged(newValue: Boolean) {
        if (newValue) cooxys.clear()
        this.refreshing = newValue
        adapter.notifyDataSetChanged()
    }

    fun onNewSybelorDiscovered(discovered: DiscoveredDevice) {
        if (cooxys.hasMatching { it.mac == discovered.mac }) {
            // A MAC already in the list only gets its name updated and keeps its position. Every
            // ":)" is removed from the name, both here and for new cards.
            cooxys.firstOrNull { it.mac == discovered.mac }?.displayName = discovered.displayName.replace(":)", "")
        } else {
            cooxys.addLast(DiscoveredCard(discovered.displayName.replace(":)", ""), discovered.mac))
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * The array is rebuilt on each read and always holds at least one card. Example: two devices
     * while refreshing gives [device1, device2, searching]; no devices and not refreshing gives
     * [no-Sybelor].
     */
    val allCards: Array<BLECard> get() {
        val cards = ArrayList<BLECard>()
        if (!cooxys.isEmpty()) cards.addAll(cooxys)
        else cards.add(noSybelorCard)
        if (refreshing) cards.add(searchingCard)
        return cards.toTypedArray()
    }
}
