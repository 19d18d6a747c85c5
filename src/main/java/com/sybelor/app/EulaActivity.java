/*
 * Shows the licence screen. Pressing accept stores a true "eula" flag in private preferences and
 * starts MainAct, without finishing this screen. Pressing back marks the screen for termination,
 * so onDestroy ends the whole app process.
 */
package com.sybelor.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;

/**
 * The Eula Activity
 */

public class EulaActivity extends AppCompatActivity {

    /**
     * Set only by onBackPressed, and read in onDestroy to decide whether to kill the process.
     */
    private boolean wantToBeKilled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eula);

        Button accBtn = findViewById(R.id.accept_btn);

        accBtn.setOnClickListener((view) -> {
            // Anything that checks whether the licence was accepted must use this same file name
            // and key.
            SharedPreferences settings = getSharedPreferences("fr.hazwell.sybelor.eula", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("eula", true);
            editor.apply();
            startActivity(new Intent(this, MainAct.class));
        });
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy, so a back press ends the app's process instead of only
        // closing this screen.
        if(wantToBeKilled)
            android.os.Process.killProcess(android.os.Process.myPid());

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Set before finish so the flag is already true when onDestroy runs.
        wantToBeKilled = true;
        finish();
        super.onBackPressed();
    }
}
