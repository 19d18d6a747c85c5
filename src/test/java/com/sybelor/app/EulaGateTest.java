/*
 * Drives the first-run gate end to end under Robolectric. A launch with no stored acceptance sends
 * MainAct on to EulaActivity. Accepting stores the flag and reopens MainAct with its list.
 * Pressing back on EulaActivity finishes it without storing anything. Robolectric only records the
 * intents the activities start, so each step builds the next activity itself from the intent the
 * previous one left.
 */
package com.sybelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EulaGateTest {

    @Test
    public void firstStartShowsEulaAndAcceptOpensTheList() {
        Context app = RuntimeEnvironment.getApplication();
        // The package's launcher intent, so MainAct starts as it would from the home screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs the activity through its create, start and resume callbacks before the
        // checks.
        Activity main = Robolectric.buildActivity(MainAct.class, launch).setup().get();
        assertTrue(main.isFinishing());
        // The shadow records this intent instead of launching it, so the EULA screen is built from
        // it below.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(EulaActivity.class.getName(), next.getComponent().getClassName());

        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, next).setup().get();
        eula.findViewById(R.id.accept_btn).performClick();
        // Mode 0 is MODE_PRIVATE; this reads the same file and key that acceptance writes, and
        // false stands for an absent entry.
        assertTrue(app.getSharedPreferences("fr.hazwell.sybelor.eula", 0).getBoolean("eula", false));
        Intent list = shadowOf(eula).getNextStartedActivity();
        assertEquals(MainAct.class.getName(), list.getComponent().getClassName());

        MainAct shown = Robolectric.buildActivity(MainAct.class, list).setup().get();
        // With the flag now stored, MainAct stays open instead of redirecting again.
        assertFalse(shown.isFinishing());
        assertEquals("SYBELOR", ((TextView) shown.findViewById(R.id.action_title)).getText().toString());
        assertNotNull(shown.rec.getAdapter());
    }

    @Test
    public void backOnTheEulaEndsTheApp() {
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class).setup().get();
        eula.onBackPressed();
        assertTrue(eula.isFinishing());
        // Back must not count as acceptance, so the flag stays unset.
        assertFalse(RuntimeEnvironment.getApplication()
                .getSharedPreferences("fr.hazwell.sybelor.eula", 0).getBoolean("eula", false));
    }
}
