/*
 * Stand-in for the Koin 1.x name org.koin.standalone.KoinComponent, which no registry serves:
 * it hands on to koin-core-jvm, which does the injection.
 */
package org.koin.standalone

interface KoinComponent : org.koin.core.component.KoinComponent

/** Lazily resolves a T from the Koin container that SybelorApplication started. */
inline fun <reified T : Any> KoinComponent.inject(): Lazy<T> = lazy { getKoin().get<T>() }
