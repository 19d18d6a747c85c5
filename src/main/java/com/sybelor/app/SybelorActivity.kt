package com.sybelor.app

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.sybelor.app.utils.slackE
import com.sybelor.app.utils.stackString
import io.reactivex.plugins.RxJavaPlugins

abstract class SybelorActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every subclass installs this global handler, so Rx errors with no subscriber get
        // reported, not rethrown.
        RxJavaPlugins.setErrorHandler {
            slackE(this, "An Rx error has been thrown : ${it.stackString()}")
        }
    }
}
