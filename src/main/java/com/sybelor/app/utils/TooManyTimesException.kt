/*
 * Signals that a retry limit was passed, keeping the limit in maxRet and in the message.
 */
package com.sybelor.app.utils

class TooManyTimesException(val maxRet: Int) : Exception("Gone over max retries: $maxRet") {

}
