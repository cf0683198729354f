/*
 * Robolectric test of the start path. It launches the activity the manifest names as launcher,
 * answers the location disclosure and runs the main looper past the splash delay. It then checks
 * that HomeActivity was started and that its pager has an adapter. StubServer is started once,
 * before any test in the class.
 */
package com.jalteren.meudorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.jalteren.meudorama.Provider.PrefManager;
import com.jalteren.meudorama.ui.activities.HomeActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @BeforeClass
    public static void server() throws Exception {
        // Runs once for the whole class, before the first test.
        StubServer.start();
    }

    @Test
    public void launcherActivityReachesHomeWithItsPager() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With the first-launch flag cleared, openHome picks HomeActivity over IntroActivity.
        new PrefManager(context).setFirstTimeLaunch(false); // the first launch shows the intro first (IntroTest)
        // The launcher is read from the manifest, so the test follows whichever activity is
        // declared there.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("the manifest names a launcher activity", launch);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        // A first start shows the location disclosure; home opens once it is answered.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_accept).performClick();
        // Five seconds of idle time covers the 1000 ms delay posted by start, so openHome has run
        // by the next line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // If no activity was started, next is null and the following line throws.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // Home is built from the intent the splash sent, so it starts with the same extras and
        // component.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        ViewPager pager = home.findViewById(R.id.vp_horizontal_ntb);
        // A pager with an adapter shows that home got through its setup.
        assertNotNull(pager.getAdapter());
    }
}
