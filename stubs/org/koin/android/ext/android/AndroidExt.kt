/*
 * Stand-in for the Koin 1.x Android names org.koin.android.ext.android.startKoin and inject, which
 * no registry serves: they hand on to koin-core-jvm's global container.
 */
package org.koin.android.ext.android

import android.content.ComponentCallbacks
import android.content.Context
import org.koin.core.context.GlobalContext
import org.koin.core.module.Module

/** Starts the container of this application with its modules; a new application starts a new one. */
fun startKoin(context: Context, modules: List<Module>) {
    org.koin.core.context.stopKoin()
    org.koin.core.context.startKoin { modules(modules) }
}

/** Lazily resolves a T for an activity or another Android component. */
inline fun <reified T : Any> ComponentCallbacks.inject(): Lazy<T> = lazy { GlobalContext.get().get<T>() }
