/*
 * Reads two string extras into fields and labels, and its done button leaves for the home screen.
 */
package com.sybelor.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Rating screen. It shows the SYBELOR name and the location passed under SYBELOR_NAME and
 * LOCATION_NAME, and returns to MainAct when done.
 */
public class NoteSybelor extends AppCompatActivity
 {

    /**
     * Extra keys that the launching intent must use for the name and the location.
     */
    public static final String SYBELOR_NAME="sybelorName";
    public static final String LOCATION_NAME="locName";
    public String sybelorName;
    public String locationName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_sybelor);

        // If anything in this block throws, the error is logged and the labels keep their layout
        // text. The done button below is wired in either case.
        try{
            Intent i= getIntent();
            sybelorName=i.getStringExtra(SYBELOR_NAME);
            locationName=i.getStringExtra(LOCATION_NAME);
            TextView tvName=findViewById(R.id.note_your_sybelor);
            tvName.setText(sybelorName);
            TextView tvLoc=findViewById(R.id.note_location);
            tvLoc.setText(locationName);

        }catch (Exception e)
        {
            System.err.println("NOTE_NO_INTENT_PROVIDED: no intent has been providen to the NoteSybelor Class! Some Data was lost!");
        }

        Button b= findViewById(R.id.note_done_btn);

        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goBackHome();
            }
        });


    }

    public void goBackHome()
    {
        // After finishing, a new MainAct is started, so its onCreate runs again, closes any open
        // SybelorControl and restarts Bluetooth discovery.
        this.finish();
        overridePendingTransition(R.anim.slid_from_left, R.anim.slide_to_right);

        Intent i= new Intent(getApplicationContext(), MainAct.class);

        startActivity(i);


    }

}
