/*
 * Signals that tasks could not finish; detail lists their names after a space, so ("a", "b") gives
 * " a, b".
 */
package com.sybelor.app.utils

class TaskTimeoutException private constructor(val detail: String) : Exception("Couldn't finish task") {

    constructor(vararg taskName: String) : this(" ${taskName.joinToString()}")

}
