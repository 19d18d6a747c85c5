/*
 * Base for a named state of a dispatcher; constructing one registers it and copies the
 * dispatcher's current global context.
 */
package com.sybelor.app.utils

abstract class StateHandler<T, Context>(val name: String, val dispatcher: StateMachineDispatcher<T, Context>){

    var context: Context?

    init {
        context = dispatcher.globalContext
        dispatcher.registerState(this)
    }

    /**
     * Returning false means onStateStarted is not called and the dispatcher ends this state right
     * after entering it.
     */
    abstract fun ensureAllGood(): Boolean

    @Synchronized
    open fun onStateStarted() {}

    @Synchronized
    open fun onStateEnded() {}

    abstract fun handleIncoming(data: T)

    abstract fun handleError(error: Throwable)
}
