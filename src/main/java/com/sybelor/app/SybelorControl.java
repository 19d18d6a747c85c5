/*
 * Drives the control screen for one device passed in the intent. It opens the link either over BLE
 * through BLEHandlerV2 or over classic Bluetooth, and lets the user choose a target temperature.
 * The user can drag the TempController dial, drag the circular seek bar that mirrors it, or tap
 * one of three food presets that animate the dial to a fixed value. The shared flags moving, tcm
 * and animating decide which widget drives the other. When a drag or a preset animation ends,
 * ConnexionTransceiver.instance.needToSend is raised. A broadcast from TimeAlertDialogTask opens a
 * continue-or-stop dialog that disconnects if left unanswered for two minutes.
 */
package com.sybelor.app;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sybelor.app.connexion.BLEHandlerV2;
import com.sybelor.app.connexion.BleConnectionV2;
import com.sybelor.app.connexion.BluetoothConnexionHandler;
import com.sybelor.app.connexion.ConnexionTransceiver;
import com.sybelor.app.custom.TempController;
import com.sybelor.app.utils.MathUtils;
import com.devadvance.circularseekbar.CircularSeekBar;

public class SybelorControl extends AppCompatActivity{

    /**
     * Set in onCreate so other classes can reach the live screen statically.
     */
    public static SybelorControl currentInstance;
    private String sybelorName;
    private String locationName;
    /**
     * True while either the dial or the circular bar is being dragged.
     */
    public boolean moving;
    /**
     * True from start to end or cancel of a preset animation; it blocks a second animateTemp and
     * lets the dial update the bar.
     */
    public boolean animating;
    public TempController tc;
    public CircularSeekBar csb;
    public TextView real;
    /**
     * Tells which widget is being dragged: true for the dial, false for the circular bar.
     */
    public boolean tcm;
    public Button poissonBtn;
    public Button viandeBtn;
    public Button legumeBtn;
    public RelativeLayout poissonRel;
    public RelativeLayout viandeRel;
    public RelativeLayout legumeRel;
    public AlertDialog mAlertDialog;
    public boolean normalDeco;

    // 1 = legumes, 2 = poisson, 3 = viande
    public int actual;

    private BluetoothDevice device;
    private Handler timeout;
    public static final String TAG = "SybelorControl";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sybelor_control);

        // Closes the previous main screen and clears its static reference, so it cannot be resumed
        // behind this one.
        if(MainAct.currentInstance != null){
            MainAct.currentInstance.finish();
            MainAct.currentInstance = null;
        }

        currentInstance = this;

        sybelorName = getIntent().getStringExtra("SybelorName");
        ((TextView) findViewById(R.id.action_title)).setText(sybelorName);

        normalDeco = false;
        animating = false;
        actual = 0;

        device = getIntent().getParcelableExtra("SybelorDevice");
        locationName = getIntent().getStringExtra("SybelorLoc");

        // The constructor makes the object ConnexionTransceiver.instance, through which it is used.
        new ConnexionTransceiver(this);

        tc = findViewById(R.id.temp_controller);
        tc.registerListener(new TempController.TempControllerListener() {
            @Override
            public void onDesiredTempChange(int temp) {
                TextView tmp = findViewById(R.id.asked_temp);
                tmp.setText(String.valueOf(temp) + "°C");
                // Only the label is updated unless the dial itself is dragged or a preset
                // animates, so a drag on the circular bar is not written back into the bar.
                if(!(moving && tcm) && !animating)
                    return;

                // Converts the temperature from the dial's degree range into the bar's range, from
                // 0 to its max.
                float progress = MathUtils.map(temp, tc.degree_begin, tc.degree_end, 0, csb.getMax());

                csb.setProgress((int) progress);

            }

            @Override
            public void onStartTracking() {
                // A manual change no longer matches a preset, so the highlighted preset is greyed
                // out and actual returns to 0.
                selectNothing();

                moving = true;
                tcm = true;
            }

            @Override
            public void onStopTracking() {
                moving = false;
                // needToSend is raised only while the transceiver reports that it is running; any
                // exception is printed and ignored.
                if(ConnexionTransceiver.instance.isRunning()) {
                    try{
                        if(ConnexionTransceiver.instance != null)
                            ConnexionTransceiver.instance.needToSend = true;
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }

            }
        });

        csb = findViewById(R.id.circular);
        csb.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser) {
                // Acts only while the bar itself is dragged (moving true, tcm false); otherwise
                // the progress came from the dial.
                if(!(moving && !tcm))
                    return;

                // Maps the bar's progress onto the dial's progress range, then notifies and
                // redraws the dial so both widgets show the same value.
                tc.actualProgress = MathUtils.map(progress, 0, circularSeekBar.getMax(), tc.progress_begin, tc.progress_total);
                tc.notifyTemp();
                tc.invalidate();
            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {
                moving = false;
                // Ending a bar drag reuses the dial's stop handler, so both kinds of drag raise
                // needToSend in the same way.
                if(tc.listener != null)
                    tc.listener.onStopTracking();
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {
                selectNothing();

                moving = true;
                tcm = false;
            }
        });
        real = findViewById(R.id.real_temp);

        final Handler handler = new Handler();

        // The BLE path stops discovery first, then reuses an existing BLEHandlerV2 or creates one,
        // and connects.
        if(ConnexionTransceiver.LE){
            BleConnectionV2.instance.stopDiscovery();

            if(BLEHandlerV2.instance == null)
                new BLEHandlerV2(this, device, BleConnectionV2.instance.client);

            BLEHandlerV2.instance.connectPeripheral();
        } else{
            // The classic path builds BluetoothConnexionHandler 20 ms later on this thread's
            // Handler instead of at once.
            handler.postDelayed(() -> new BluetoothConnexionHandler(device, this), 20);
        }

        findViewById(R.id.btn_disco).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(ConnexionTransceiver.instance != null)
                    ConnexionTransceiver.instance.deconnect(false);
            }
        });

        poissonBtn = findViewById(R.id.btn_poisson);
        viandeBtn = findViewById(R.id.btn_viande);
        legumeBtn = findViewById(R.id.btn_tomato);
        poissonRel = findViewById(R.id.poisson_selector);
        viandeRel = findViewById(R.id.viande_selector);
        legumeRel = findViewById(R.id.tomato_selector);

        poissonBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectFish();
            }
        });
        viandeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectMeat();
            }
        });

        legumeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTomato();
            }
        });

        // The receiver is registered before the task starts, so the task's broadcast finds it; it
        // is unregistered in onDestroy.
        registerReceiver(tadReceiver, new IntentFilter(TimeAlertDialogTask.ACTION_SEND_ALERT));
        new TimeAlertDialogTask(getApplicationContext()).execute(new Integer[]{30, 0});

        Log.i(TAG, "onCreate: Finished creating");
    }

    public BroadcastReceiver tadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            createAlert();
        }
    };

    /**
     * Message 0 is the timeout for an unanswered alert: it dismisses the dialog and disconnects.
     */
    public Handler toHandler = new Handler(){
      @Override
      public void handleMessage(Message msg) {
          if(msg.what == 0){
              Log.i(TAG, "handleMessage: ALERT BROKE");
              if(mAlertDialog != null)
                  mAlertDialog.dismiss();
              if(ConnexionTransceiver.instance != null)
                  ConnexionTransceiver.instance.deconnect(false);
          }
      }
    };

    /**
     * Each broadcast builds a new dialog and schedules message 0 in 2 * 60 * 1000 = 120000 ms.
     */
    public void createAlert(){
        Log.i(TAG, "createAlert: ALERT CREATED");
        AlertDialog.Builder ad = new AlertDialog.Builder(SybelorControl.this);
        ad.setTitle("Doit on continuer la cuisson?");
        ad.setPositiveButton("Continuer", (dialogInterface, i) -> {
            mAlertDialog.dismiss();
            // Choosing to continue cancels the pending timeout, so no disconnect follows.
            toHandler.removeMessages(0);
        });
        ad.setNegativeButton("Arrêter", (dialogInterface, i) -> {
            if(ConnexionTransceiver.instance != null)
                ConnexionTransceiver.instance.deconnect(false);
        });

        mAlertDialog = ad.create();
        mAlertDialog.show();
        toHandler.sendEmptyMessageDelayed(0, 2 * 60 * 1000);
    }

    /**
     * Greys the preset that matches actual, if any, and sets actual back to 0.
     */
    public void selectNothing(){
        switch(actual){
            case 0:
                break;
            case 1:
                fadeGrey(legumeRel);
                break;
            case 2:
                fadeGrey(poissonRel);
                break;
            case 3:
                fadeGrey(viandeRel);
                break;
        }
        actual = 0;
    }

    /**
     * Tapping the preset that is already selected does nothing, so the dial is not animated again.
     */
    public void selectFish(){
        if(actual == 2)
            return;

        switch (actual) {
            case 1:
                fadeGrey(legumeRel);
                break;
            case 3:
                fadeGrey(viandeRel);
                break;
        }
        fadeRed(poissonRel);
        actual = 2;

        // Fish sets a target of 230 °C, meat sets 250 and vegetables set 215.
        animateTemp(230);
    }

    public void selectMeat(){
        if(actual == 3)
            return;

        switch(actual){
            case 0:
                break;
            case 1:
                fadeGrey(legumeRel);
                break;
            case 2:
                fadeGrey(poissonRel);
                break;
        }
        fadeRed(viandeRel);
        actual = 3;

        animateTemp(250);
    }

    public void selectTomato(){
        if(actual == 1)
            return;

        switch(actual){
            case 0:
                break;
            case 2:
                fadeGrey(poissonRel);
                break;
            case 3:
                fadeGrey(viandeRel);
                break;
        }
        fadeRed(legumeRel);
        actual = 1;

        animateTemp(215);
    }

    /**
     * Fades the background over 250 ms from colorPrimaryDarker to btns_color, building a new
     * tinted drawable on each frame.
     */
    public void fadeGrey(RelativeLayout rl){
        System.out.println("fade gray");
        ValueAnimator cAnim = ValueAnimator.ofObject(new ArgbEvaluator(),
                getResources().getColor(R.color.colorPrimaryDarker),
                getResources().getColor(R.color.btns_color));
        cAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int color = (int) valueAnimator.getAnimatedValue();
                Drawable drawable = getColoredDrawable(color);
                rl.setBackground(drawable);

            }
        });
        cAnim.setDuration(250);
        cAnim.start();
    }

    /**
     * Reverse of fadeGrey: fades from btns_color to colorPrimaryDarker to show the selected
     * preset.
     */
    public void fadeRed(RelativeLayout rl){
        ValueAnimator cAnim = ValueAnimator.ofObject(new ArgbEvaluator(),
                getResources().getColor(R.color.btns_color),
                getResources().getColor(R.color.colorPrimaryDarker));
        cAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int color = (int) valueAnimator.getAnimatedValue();
                Drawable drawable = getColoredDrawable(color);
                rl.setBackground(drawable);

            }
        });
        cAnim.setDuration(250);
        cAnim.start();
    }

    public Drawable getColoredDrawable(int color){
        // mutate gives this drawable its own state, so the colour filter does not change other
        // drawables loaded from the same resource.
        Drawable drawable = getResources().getDrawable(R.drawable.selection).mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        return drawable;
    }

    /**
     * Ignored while a preset animation is already running. Otherwise it animates whole degrees
     * from the current temperature to the target over 200 ms, for example 215 to 250 when
     * switching from vegetables to meat.
     */
    public void animateTemp(int to){
        if(animating)
            return;

        ValueAnimator anim = ValueAnimator.ofInt(tc.getActualTemp(), to);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int i = (int) valueAnimator.getAnimatedValue();
                System.out.println("act:" + i);
                // Each degree is mapped into the dial's progress range and rounded; because
                // animating is true, the dial listener also moves the circular bar.
                float progress = MathUtils.map(i, tc.degree_begin, tc.degree_end, tc.progress_begin, tc.progress_total);
                tc.actualProgress = Math.round(progress);
                tc.notifyTemp();

                tc.invalidate();
            }
        });
        anim.addListener(new Animator.AnimatorListener(){

            @Override
            public void onAnimationStart(Animator animator) {
                animating = true;
            }
            @Override
            public void onAnimationEnd(Animator animator) {
                // The animation has finished, so animating is cleared and needToSend is raised,
                // just as at the end of a drag.
                animating = false;
                if(ConnexionTransceiver.instance.isRunning()) {
                    try{
                        if(ConnexionTransceiver.instance != null)
                            ConnexionTransceiver.instance.needToSend = true;
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }

            }
            @Override
            public void onAnimationCancel(Animator animator) {
                // A cancelled animation is handled like a finished one, so the value reached is
                // still flagged for sending.
                animating = false;
                if(ConnexionTransceiver.instance.isRunning()) {
                    try{
                        if(ConnexionTransceiver.instance != null)
                            ConnexionTransceiver.instance.needToSend = true;
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }

            }
            @Override
            public void onAnimationRepeat(Animator animator) {}
        });
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setDuration(200);
        anim.start();
    }

    public void updateTemp(){
        TextView tmp = findViewById(R.id.asked_temp);
        // runOnUiThread runs the update at once on the UI thread and otherwise posts it there, so
        // callers on other threads can use this method.
        runOnUiThread(() -> tmp.setText(String.valueOf(tc.getActualTemp()) + "°C"));
    }

    public void publishTempToSybelor(){
        try {
            updateTemp();

            if (ConnexionTransceiver.instance != null)
                ConnexionTransceiver.instance.sendEncMessage("07=+" + tc.getActualTemp());
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "Closing the control");
        ConnexionTransceiver.instance.deconnect(false);
        unregisterReceiver(tadReceiver);
        // Removes a pending timeout so the handler does not act after the screen is gone.
        toHandler.removeMessages(0);
        // Called on every destroy, so closing this screen always reopens MainAct.
        safeTransition();
        // Dismissing the dialog here keeps it from outliving its activity window.
        if(mAlertDialog != null)
            mAlertDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back only requests a disconnect and does not finish the screen
        // here.
        if(ConnexionTransceiver.instance != null)
            ConnexionTransceiver.instance.deconnect(false);
    }

    public void kill(){
        // Ends the screen directly; onDestroy then disconnects and reopens MainAct.
        normalDeco = false;
        finish();
    }

    /**
     * Starts MainAct, then sets the slide animation pair for that start.
     */
    public void safeTransition(){
        Intent intent = new Intent(getApplicationContext(), MainAct.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }
}
