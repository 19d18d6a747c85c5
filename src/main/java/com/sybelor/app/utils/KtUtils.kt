/*
 * Holds shared app helpers. Slack webhook logging tags each message with the device id from
 * getUUID and sends it from a GlobalScope coroutine, so callers never wait on the network. Retry
 * and timeout wrappers compose, so timeoutRetryOnError runs each attempt under timeouter. Byte
 * helpers pad messages to 16-byte multiples and frame them between '%' so that isSybelorMessage
 * can detect them. The Slack helpers share only the three webhook constants and keep no state
 * between calls.
 */
package com.sybelor.app.utils

import android.app.Activity
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Looper
import android.support.v7.app.AppCompatActivity
import android.util.DisplayMetrics
import android.view.View
import com.sybelor.app.R
import com.sybelor.app.getUUID
import com.github.seratch.jslack.Slack
import com.github.seratch.jslack.api.webhook.Payload
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.charset.StandardCharsets
import kotlin.reflect.KProperty
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout

fun slackI(activity: Activity, str : String){
    // When getUUID returns null nothing is sent; otherwise the id sits right before the level tag,
    // as "<id>[INFO] : text".
    getUUID(activity)?.let { slackInfo("$it[INFO] : $str") }
}

fun Activity.slackD(str : String){
    getUUID(this)?.let { slackDebug("$it[DEBUG] : $str") }
}

fun slackE(activity: Activity, str : String){
    getUUID(activity)?.let { slackError("$it[ERROR] : $str") }
}

fun slackInfo(str: String) {
    // The caller returns at once because the send runs on a GlobalScope coroutine, and a failed
    // send is only printed, never reported back.
    GlobalScope.launch {
        try {
            val payload = Payload.builder()
                    .channel("main_logger")
                    .text(str)
                    .build()
            Slack.getInstance().send(main_logger_hook, payload)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

// Busy-waits for the given number of milliseconds
fun busyWait(wait : Long){
    val start = System.currentTimeMillis()
    // Loops on the wall clock without yielding, so the thread stays busy for the whole wait; a
    // zero or negative wait returns at once.
    while(System.currentTimeMillis() - start < wait){}
}

// Runs the block on the receiver and returns the thrown exception, or null on success
fun <T> T.tryRun(a : (T) -> Unit) : Exception?{
    // Only Exception subclasses are caught; Errors still propagate to the caller.
    return try{
        a(this)
        null
    }catch (e : Exception){
        e
    }
}

/**
 * slackError posts to detailed_debug_hook, slackDebug to short_debug_hook and slackInfo to
 * main_logger_hook.
 */
const val detailed_debug_hook = "https://hooks.slack.com/services/YOUR_WORKSPACE_ID/YOUR_HOOK_ID/YOUR_TOKEN" //detailed debug channel web hook
const val short_debug_hook = "https://hooks.slack.com/services/YOUR_WORKSPACE_ID/YOUR_HOOK_ID/YOUR_TOKEN" //short debug channel web hook
const val main_logger_hook = "https://hooks.slack.com/services/YOUR_WORKSPACE_ID/YOUR_HOOK_ID/YOUR_TOKEN" //main logger channel web hook

fun slackDebug(str: String) {
    GlobalScope.launch {
        try {
            val payload = Payload.builder()
                    .channel("debug_app")
                    .text(str)
                    .build()
            // Unlike slackInfo, failures here are swallowed without printing.
            Slack.getInstance().send(short_debug_hook, payload)
        } catch (e: Exception) {}
    }
}

fun slackError(str : String){
    GlobalScope.launch {
        try{
            val payload = Payload.builder()
                    .channel("debug_app_detail")
                    .text(str)
                    .build()
            Slack.getInstance().send(detailed_debug_hook, payload)
        }catch (e : Exception){}
    }
}

fun Throwable.stackString() : String{
    val sw = StringWriter()
    val pw = PrintWriter(sw)
    // The writer receives the whole trace, including causes, and the flush makes sure the buffered
    // text reaches the StringWriter before it is read.
    printStackTrace(pw)
    pw.flush()
    return sw.toString()
}

fun getFullDeviceinfos(activity: Activity) : String{
    val model = Build.MODEL
    val api = "API ${Build.VERSION.SDK_INT}"
    val metrics = DisplayMetrics()
    // Fills metrics with the default display's size, giving for example "MODEL - API 28 -
    // 1080/1920".
    activity.windowManager.defaultDisplay.getMetrics(metrics)
    return "$model - $api - ${metrics.widthPixels}/${metrics.heightPixels}"
}

fun <T, R> ((T) -> R)?.safeCall(p : T) : R?{
    // Returns null both when the function is null and when it returns null, so callers can't tell
    // the two apart.
    return this?.invoke(p)
}

fun <R> (() -> R)?.safeCall() : R?{
    return this?.invoke()
}

/**
 * This blocks the calling thread until block finishes or the timeout throws. The block runs on
 * another thread, which the timeout interrupts.
 */
fun <T> timeouter(timeout : Long, block : () -> T) : T{
    // On timeout, the TimeoutCancellationException from withTimeout reaches the caller, and
    // retryOnError counts it as a failed attempt.
    return runBlocking { withTimeout(timeout){ runInterruptible(Dispatchers.IO) { block() } } }
}

fun <T> retryOnError(maxRetry : Int, block: () -> T) : T{
    // With maxRetry 3 and a block that fails twice and then succeeds, the third result is
    // returned; with maxRetry zero or less the block never runs and TooManyTimesException is
    // thrown at once.
    for(i in 0 until maxRetry){
        try{
            return block()
        }catch (e : Exception){ e.printStackTrace() }
    }
    throw TooManyTimesException(maxRetry)
}


fun retry(maxRetry : Int, block : () -> Boolean) : Boolean{
    // Stops at the first true; exceptions are not caught here, so in timeoutRetry a single timeout
    // ends the whole retry.
    for(i in 0 until maxRetry){
        if(block()){
            return true
        }
    }
    return false
}

/**
 * Each attempt gets its own timeout, so the total time can reach maxRetry times timeout.
 */
fun <T> timeoutRetryOnError(maxRetry: Int, timeout : Long, block : () -> T) : T = retryOnError(maxRetry){ timeouter(timeout, block) }

fun timeoutRetry(maxRetry: Int, timeout : Long, block : () -> Boolean) : Boolean = retry(maxRetry){ timeouter(timeout, block) }

/**
 * Matches '%', exactly 16 characters and another '%'; DOT_MATCHES_ALL lets those 16 include
 * newline bytes, and `in` finds a frame anywhere in the text.
 */
val sybelorMessageRegex = Regex("%(.{16})%", RegexOption.DOT_MATCHES_ALL)
fun ByteArray.isSybelorMessage() : Boolean = sybelorMessageRegex in ascii()

// Wraps the bytes between two '%' characters
fun ByteArray.framed() : ByteArray{
    // Wrapping a 16-byte block gives 18 bytes that isSybelorMessage matches.
    return byteArrayOf('%'.ascii()) + this + byteArrayOf('%'.ascii())
}

/**
 * Boxed counterpart of ByteArray.framed.
 */
fun Array<Byte>.framed() : Array<Byte>{
    return arrayOf('%'.ascii()) + this + arrayOf('%'.ascii())
}


fun Char.ascii() = this.toString().asciiBytes().first()

fun <T> Array<T>.hasMatching(predicate: (T) -> Boolean) : Boolean{
    this.forEach { if(predicate(it)) return true }
    return false
}

fun <T> List<T>.hasMatching(predicate: (T) -> Boolean) : Boolean{
    this.forEach { if(predicate(it)) return true }
    return false
}

fun String.asciiBytes() = toByteArray(StandardCharsets.US_ASCII)

inline fun <reified T> Array<T>.truncate(maxSize : Int) : Array<T>{
    // Keeps the first maxSize elements; a maxSize at or beyond the size returns a new array
    // holding every element.
    return filterIndexed { index, _ -> index < maxSize }.toTypedArray()
}

inline fun <reified T> Array<T>.subArray(startIndex : Int, stopIndex : Int) : Array<T>{
    // Start is inclusive and stop is exclusive; bounds outside the array simply yield fewer
    // elements, so subArray(2, 10) on 5 elements gives indices 2 to 4.
    return filterIndexed { index, _ -> index in startIndex until stopIndex }.toTypedArray()
}

// Returns true if at least one of the properties currently holds null
fun <T> assureNotNulls(vararg props : KProperty<T>) : Boolean
        = props.map { it.call() == null }.any { it }

fun getColoredDrawable(activity: AppCompatActivity, color : Int) : Drawable{
    // mutate gives this drawable its own state, so the color filter doesn't tint other users of
    // the same resource.
    val icon = activity.resources.getDrawable(R.drawable.selection, activity.theme).mutate()
    icon.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
    return icon
}

fun ByteArray.padded() : ByteArray {
    return magnify(this)
}

fun ByteArray.hexs() : String{
    val builder = StringBuilder()
    // Each byte becomes two uppercase hex digits and a space, so bytes 1 and -1 give "01 FF ".
    forEach { builder.append(String.format("%02X ", it)) }
    return builder.toString()
}

// Pads the message with '%' up to the next multiple of 16 bytes
fun magnify(msg : ByteArray) : ByteArray {
    println("----- magnify -----")
    // Input that is already aligned, including an empty array, is returned itself and not copied.
    if(msg.size % 16 == 0) return msg
    // For example, 20 bytes give (20/16+1)*16 = 32, and bytes 20 to 31 are filled with '%'.
    val newMessage = ByteArray((msg.size / 16 + 1) * 16)
    newMessage.indices.forEach {
        if(it < msg.size){
            newMessage[it] = msg[it]
        }else{
            newMessage[it] = '%'.ascii()
        }
    }
    return newMessage
}

fun ByteArray.ascii() = String(this, StandardCharsets.US_ASCII)


/**
 * fromLiteral escapes each entry, so entries match as plain substrings and not as patterns.
 */
fun String.containsOneOf(regexs : Array<String>) : Boolean = regexs.map { Regex.fromLiteral(it) }.map { it in this }.any { it }




fun Number.about(another: Number) : Boolean{
    // Both are compared as Doubles, so an Int and a Double of the same value match.
    val a = toDouble()
    val b = another.toDouble()
    // True only when the values differ by exactly 0 or 1, so 5.about(6) is true and 5.about(5.5)
    // is false.
    return a == b || a == b - 1.0 || a == b + 1.0
}

/**
 * The observer is bound to the activity's lifecycle, so upd runs on the view only while the
 * activity is active; the cast to D is unchecked.
 */
@Suppress("IMPLICIT_CAST_TO_ANY")
fun <T : View, D> T.subscribeTo(a : AppCompatActivity, ld : LiveData<D>, upd : T.(D) -> Unit)
    = ld.observe(a, Observer { upd(this@subscribeTo, it as D) })

/**
 * Runs tr with the receiver as this and returns the receiver.
 */
fun <T> T.chain(tr : T.() -> Unit) = run { tr(); this }

fun <D, T : MutableLiveData<D>> T.post(data : D){
    // setValue is allowed only on the main thread, so calls from other threads use postValue,
    // which delivers the value later on the main thread.
    if(isUI()) setValue(data) else postValue(data)
}
fun isUI() : Boolean{
    return Looper.myLooper() == Looper.getMainLooper()
}
