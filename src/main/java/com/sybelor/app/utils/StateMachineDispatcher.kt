@file:JvmName("StateMachineDispatcherKt")

package com.sybelor.app.utils

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * When true, nextTo prints each state's end and start names to stdout.
 */
const val DISPATCHER_DEBUG: Boolean = true

abstract class StateMachineDispatcher<T, Context>{

    private val states = arrayListOf<StateHandler<T, Context>>()
    var currentState: StateHandler<T, Context>? = null
    var globalContext: Context? = null
    var stateChangeListener: ((String?, String?) -> Unit)? = null

    fun registerState(sh: StateHandler<T, Context>): Boolean {
        return states.add(sh)
    }

    fun endCurrentState() {
        // The switch runs on GlobalScope, so this returns before the state changes. Only the state
        // current at this call is ended: a second request for it, once it has been left, does
        // nothing.
        val ending = currentState
        GlobalScope.launch {
            try {
                synchronized(this@StateMachineDispatcher) {
                    if (currentState === ending) ending?.apply {
                        // The subclass returns the next state's name; a name matching no
                        // registered state ends the machine through onEnd.
                        val nextState = onStateEnded(this)
                        nextTo(states.find { it.name == nextState })
                    }
                }
            } catch (e: Exception) {
                // a failure while switching states goes to the error handling
                handleError(e)
            }
        }
    }

    @Synchronized
    private fun nextTo(nextState: StateHandler<T, Context>?) {
        val oldState = currentState

        currentState?.onStateEnded()

        if (DISPATCHER_DEBUG) currentState?.let { println("STATE [END]:   ${it.name}") }

        if (nextState == null) {
            // onEnd receives the state being left, before currentState is cleared.
            onEnd(currentState)
        }

        currentState = nextState

        println(this.globalContext.toString())

        // a missing or unready state immediately moves on to the following one
        if (nextState?.ensureAllGood() == true) {
            if (DISPATCHER_DEBUG) currentState?.let { println("STATE [START]:   ${it.name}") }
            currentState?.onStateStarted()
        } else {
            endCurrentState()
        }

        // Listener gets the old and new names; null means no state.
        stateChangeListener?.invoke(oldState?.name, currentState?.name)
    }

    @Synchronized
    fun handle(data: T) {
        currentState?.handleIncoming(data)
    }

    open fun handleError(error: Throwable): Unit? {
        return currentState?.handleError(error)
    }

    abstract fun onStart(): String?

    abstract fun onEnd(currentState: StateHandler<T, Context>?)

    abstract fun onStateEnded(currentState: StateHandler<T, Context>): String?

    fun start(context: Context) {
        globalContext = context
        // Handlers built before start() copied a null or older context; refresh them all.
        states.forEach {
            it.context = globalContext
        }
        // If onStart() names no registered state, the machine ends at once.
        nextTo(states.find { it.name ==  onStart() })
    }

    fun stop() {
        nextTo(null)
    }

    fun listenStateChange(onChange: (current: String?, next: String?) -> Unit) {
        stateChangeListener = onChange
    }
}
