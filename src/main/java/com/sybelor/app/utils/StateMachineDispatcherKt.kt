@file:JvmName("StateMachineDispatcherKt")

package com.sybelor.app.utils

/**
 * When true, nextTo prints each state's end and start names to stdout.
 */
const val DISPATCHER_DEBUG: Boolean = true
