package com.sybelor.app.connexion

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class WaitTimer(val onNeedToAsk: () -> Unit, val onNeedToEnd: () -> Unit) {

    private var waitJob : Job? = null
    private var startTime: Long? = null

    var kicked = false

    fun start() {

        // A second start() while running is ignored. Call reset() first to restart the clock.
        if(waitJob != null) {
            return
        }

        startTime = System.currentTimeMillis()

         waitJob = GlobalScope.launch {
            var asked = false
            while (isActive) {
                // Read once into a local so a reset() nulling startTime mid-pass cannot break the
                // checks.
                val start = startTime
                if(start != null) {
                    val curr = System.currentTimeMillis()
                    if(curr - start >= 30000 && !asked) {
                        // after 30 sec we shall ask for confirmation, once
                        asked = true
                        onNeedToAsk()
                    }
                    // 35 * 60000 = 2,100,000 ms, and 60 * 60000 = 3,600,000 ms below.
                    if(curr - start >= 35 * 60000) {
                        // after 35 min no matter what we shall end the current activity
                        onNeedToEnd()
                        return@launch
                    }
                    if(curr - start >= 60 * 60000) {
                        // after one hour we shall end current activity
                        // even if we have already kicked it
                        onNeedToEnd()
                        return@launch
                    }
                }

            }
        }
    }

    fun onKick() {
        // we'll shut if we hit one hour
        if(waitJob != null && kicked.not() && startTime != null) {
            // The replacement job keeps only the one-hour limit, still counted from the original
            // startTime. Nothing happens if start() was never called.
            waitJob?.cancel()

            waitJob = GlobalScope.launch {
                while (isActive) {
                    // A reset() may null startTime mid-pass; this job is then cancelled anyway.
                    if (System.currentTimeMillis() - (startTime ?: return@launch) >= 60 * 60000) {
                        // after one hour we shall end current activity
                        onNeedToEnd()
                        return@launch
                    }
                }
            }
        }
    }

    fun reset() {
        kicked = false
        waitJob?.cancel()
        waitJob = null
        startTime = null
    }
}
