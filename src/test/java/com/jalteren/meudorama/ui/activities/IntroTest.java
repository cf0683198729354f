/*
 * Walks the first-launch flow under Robolectric. SplashActivity is started, and its dialog is
 * accepted if one is showing. The test follows the intent the splash started into IntroActivity
 * and clicks through its pages until HomeActivity is started. It then checks that PrefManager no
 * longer reports a first launch, so a second splash start goes straight to HomeActivity.
 */
package com.jalteren.meudorama.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.jalteren.meudorama.Provider.PrefManager;
import com.jalteren.meudorama.R;
import com.jalteren.meudorama.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    /**
     * Runs once before any test in the class, so StubServer is up before the first activity is
     * built.
     */
    @BeforeClass
    public static void server() throws Exception {
        StubServer.start();
    }

    /**
     * Builds and resumes a SplashActivity, then clicks btn_accept on the latest dialog only when
     * one exists and is showing, so the helper works whether or not a dialog appears. It advances
     * the main looper two seconds so delayed work can run, and returns the next intent the splash
     * started, or null if it started none.
     */
    private static Intent startAndFollow() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_accept).performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void introShowsOnTheFirstLaunchOnlyThenHome() {
        Intent first = startAndFollow();
        assertEquals(IntroActivity.class.getName(), first.getComponent().getClassName());

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, first).setup().get();
        TextView next = intro.findViewById(R.id.text_view_next_done);
        // After four clicks on the next control the label must read "Começar"; the fifth click
        // must start HomeActivity.
        for (int i = 0; i < 4; i++) {
            intro.findViewById(R.id.linear_layout_next).performClick();
        }
        assertEquals("Começar", next.getText().toString());
        intro.findViewById(R.id.linear_layout_next).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new PrefManager(RuntimeEnvironment.getApplication()).isFirstTimeLaunch());

        // Second launch with the same helper: now that the first-launch flag is cleared, the
        // splash must lead to HomeActivity.
        assertEquals(HomeActivity.class.getName(), startAndFollow().getComponent().getClassName());
    }
}
