package com.sybelor.app

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.sybelor.app.utils.slackE
import com.sybelor.app.utils.stackString
import io.reactivex.plugins.RxJavaPlugins
import java.lang.ref.WeakReference

abstract class SybelorActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every subclass installs this global handler, so Rx errors with no subscriber get
        // reported, not rethrown. It holds the activity weakly, so a closed screen is not kept.
        val activity = WeakReference(this)
        RxJavaPlugins.setErrorHandler {
            activity.get()?.let { a -> slackE(a, "An Rx error has been thrown : ${it.stackString()}") }
        }
    }
}
