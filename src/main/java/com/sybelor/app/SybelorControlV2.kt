/*
 * Runs a temperature control screen. It connects the injected controller to the device named in
 * the launching intent, shows the live and desired temperatures, and keeps a circular seek bar and
 * a TempController widget in step. A change on either widget is sent to the controller and copied
 * onto the other widget. Three preset buttons animate the desired temperature to a fixed value and
 * switch their selector's color, while any manual drag clears that highlight.
 */
package com.sybelor.app

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.arch.lifecycle.Observer
import android.content.Intent
import android.os.Bundle
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import com.sybelor.app.connexion.AbstractSybelorControlController
import com.sybelor.app.connexion.STATE_FINISHED
import com.sybelor.app.custom.TempController
import com.sybelor.app.utils.MathUtils
import com.sybelor.app.utils.getColoredDrawable
import com.sybelor.app.utils.slackI
import com.sybelor.app.utils.slackInfo
import com.devadvance.circularseekbar.CircularSeekBar

import kotterknife.bindView

import org.koin.android.ext.android.inject

class SybelorControlV2 : SybelorActivity() {

    val ccc: AbstractSybelorControlController by inject()
    private val actTempTv: TextView by bindView(R.id.real_temp)
    private val actDesiredTv: TextView by bindView(R.id.asked_temp)
    private val cseek: CircularSeekBar by bindView(R.id.circular)
    private val tcontrol: TempController by bindView(R.id.temp_controller)

    private val disco: Button by bindView(R.id.btn_disco)

    private val btnt: Button by bindView(R.id.btn_tomato)
    private val btnp: Button by bindView(R.id.btn_poisson)
    private val btnv: Button by bindView(R.id.btn_viande)

    private val relt: RelativeLayout by bindView(R.id.tomato_selector)
    private val relp: RelativeLayout by bindView(R.id.poisson_selector)
    private val relv: RelativeLayout by bindView(R.id.viande_selector)

    private val anims = ArrayList<ValueAnimator>()

    /**
     * Holds the highlighted preset, 1 to 3, or null when none is; selectNothing reads it to know
     * which selector to fade back.
     */
    private var currActive: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sybelor_control)
        println("Beginning CCV2")
        // A client is registered only when no UUID is stored yet.
        if (getUUID(this) == null)
            registerClient(this)
        slackI(this, "Starting SybelorController")
        disco.setOnClickListener {
            back()
        }
        ccc.desiredTemp.observe(this, Observer { integer ->
            actDesiredTv.text = "${integer ?: "--"}°C"
        })
        ccc.actTemp.observe(this, Observer { integer ->
            actTempTv.text = "${integer ?: "--"}°C"
        })
        // A state change to STATE_FINISHED leaves the screen; the second callback opens the wait
        // dialog, the third returns to the main screen, and the last forwards its text to
        // slackInfo.
        ccc.connect(intent.getStringExtra("SybelorDevice"), { _, nextState ->
            if (nextState == STATE_FINISHED) {
                back()
            }
        }, {
            showAskDialog()
        }, {
            back()
        }) {
            slackInfo(it)
        }
        btnt.setOnClickListener { select(1) }
        btnp.setOnClickListener { select(2) }
        btnv.setOnClickListener { select(3) }
        cseek.setOnSeekBarChangeListener(object : CircularSeekBar.OnCircularSeekBarChangeListener {
            override fun onProgressChanged(circularSeekBar: CircularSeekBar?, progress: Int, fromUser: Boolean) {
                // Seek progress is offset by 60, so progress 0 asks for 60 °C and progress 155
                // asks for 215 °C.
                ccc.onChangeDesiredTemp(progress + 60)
                // Rescales progress from the seek bar's 0..max range into the controller's
                // progress_begin..progress_total range, then redraws it.
                tcontrol.actualProgress = MathUtils.map(progress.toFloat(), 0f, cseek.max.toFloat(), tcontrol.progress_begin, tcontrol.progress_total)
                tcontrol.invalidate()
            }

            override fun onStopTrackingTouch(seekBar: CircularSeekBar?) {
                /** useless **/
            }

            override fun onStartTrackingTouch(seekBar: CircularSeekBar?) {
                // Dragging the seek bar clears the preset highlight because the temperature no
                // longer matches a preset.
                selectNothing()
            }

        })
        tcontrol.registerListener(object : TempController.TempControllerListener {
            override fun onStopTracking() {
                slackI(this@SybelorControlV2,
                        "Changed temp to ${tcontrol.actualTemp} °C")
            }

            override fun onStartTracking() {
                selectNothing()
            }

            override fun onDesiredTempChange(desiredTemp: Int) {
                ccc.onChangeDesiredTemp(desiredTemp)
                // Mirrors the controller's degree_begin..degree_end value onto the seek bar's
                // 0..max range so both widgets show the same temperature.
                cseek.setProgress(
                        MathUtils.map(desiredTemp.toFloat(),
                                tcontrol.degree_begin,
                                tcontrol.degree_end,
                                0f, cseek.max.toFloat()).toInt())
            }
        })
    }

    /**
     * Fades a selector from colorPrimaryDarker back to btns_color over 250 ms. fadeRed does the
     * reverse. Both animators are kept in anims so onDestroy can cancel them.
     */
    fun fadeDark(btn: RelativeLayout) {
        val anim = ValueAnimator.ofObject(ArgbEvaluator(),
                resources.getColor(R.color.colorPrimaryDarker),
                resources.getColor(R.color.btns_color)
        )
        anims.add(anim)
        anim.addUpdateListener {
            btn.background = getColoredDrawable(this, it.animatedValue as Int)
        }
        anim.interpolator = AccelerateDecelerateInterpolator()
        anim.duration = 250
        anim.start()
    }

    fun fadeRed(btn: RelativeLayout) {
        val anim = ValueAnimator.ofObject(ArgbEvaluator(),
                resources.getColor(R.color.btns_color),
                resources.getColor(R.color.colorPrimaryDarker))
        anims.add(anim)
        anim.addUpdateListener {
            btn.background = getColoredDrawable(this, it.animatedValue as Int)
        }
        anim.interpolator = AccelerateDecelerateInterpolator()
        anim.duration = 250
        anim.start()
    }

    /**
     * Steps the desired temperature from its current value to temp over 250 ms. Each frame is
     * pushed to the controller and to both widgets, treating 60..300 °C as the full range. For
     * example, 215 sits at 155/240 of each range.
     */
    fun animTempTo(temp: Int) {
        // Before the device reports a desired temperature, it starts from the seek bar's.
        val anim = ValueAnimator.ofInt(ccc.desiredTemp.value ?: cseek.progress + 60, temp)
        anims.add(anim)
        anim.addUpdateListener {
            val tmp = it.animatedValue as Int
            ccc.onChangeDesiredTemp(tmp)
            tcontrol.actualProgress = MathUtils.map(tmp.toFloat(), 60f, 300f, tcontrol.progress_begin, tcontrol.progress_total)
            tcontrol.invalidate()
            cseek.setProgress(MathUtils.map(tmp.toFloat(), 60f, 300f, 0f, cseek.max.toFloat()).toInt())
        }
        anim.interpolator = AccelerateDecelerateInterpolator()
        anim.duration = 250
        anim.start()
    }

    fun selectNothing() {
        when (currActive) {
            1 -> fadeDark(relt)
            2 -> fadeDark(relp)
            3 -> fadeDark(relv)
        }
        currActive = null
    }

    fun select(i: Int) {
        // Returns early on indices outside 0..3 and on a repeat tap of the active preset, so a
        // second tap does not restart the fades and the animation.
        if (i < 0 || i > 3 || currActive != null && i == currActive)
            return
        when (i) {
            // Index 0 only clears the highlight, and currActive is then set to 0 rather than null.
            0 -> selectNothing()
            1 -> {
                selectNothing()
                fadeRed(relt)
                animTempTo(215)
            }
            2 -> {
                selectNothing()
                fadeRed(relp)
                animTempTo(230)
            }
            3 -> {
                selectNothing()
                fadeRed(relv)
                animTempTo(280)
            }
        }
        currActive = i
    }

    fun back() {
        val i = Intent(this, MainActV2::class.java)
        // Only the activity start is posted to the UI thread. finish() runs at once on the calling
        // thread.
        runOnUiThread {
            startActivity(i)
        }
        finish()
    }

    fun showAskDialog() {
        // The dialog's dogKicker calls kickDog on the controller, and its stopper leaves the
        // screen. Any exception while building or posting the dialog is swallowed.
        try {
            val dialog = WaitAlertDialog()
            dialog.dogKicker = {
                ccc.kickDog()
            }
            dialog.stopper = {
                back()
            }
            runOnUiThread { dialog.show(supportFragmentManager, "WaitAlertDialog") }
        } catch (e: Exception) {
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        println("Ending CCV2")
        // Animators are cancelled before the connection closes, so no update listener sends a
        // temperature to a closed controller.
        anims.forEach { it.cancel() }
        anims.clear()
        ccc.closeConnection()
        slackI(this, "Leaving SybelorController")
        finish()
        println("Ended CCV2")
    }


}
