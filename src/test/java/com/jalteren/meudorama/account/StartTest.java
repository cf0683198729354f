/*
 * Robolectric tests of the splash screen's start path. One test checks that a settings reply with
 * subscription sales turned off makes SubscriptionSalesChecker hide both the subscription option
 * and the remove-ads button. The other walks three launches through the location disclosure dialog
 * and the hand-off to HomeActivity. Both tests need StubServer started once per class and the
 * PrefManager values written before the activity is set up.
 */
package com.jalteren.meudorama.account;

import static com.jalteren.meudorama.LocalServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.jalteren.meudorama.LocalServer;
import com.jalteren.meudorama.Provider.PrefManager;
import com.jalteren.meudorama.R;
import com.jalteren.meudorama.StubServer;
import com.jalteren.meudorama.Utils.SubscriptionSalesChecker;
import com.jalteren.meudorama.ui.activities.HomeActivity;
import com.jalteren.meudorama.ui.activities.SplashActivity;
import com.jalteren.meudorama.ui.dialogs.LocationDisclosureDialog;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void server() throws Exception {
        StubServer.start();
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theServersSalesFlagReachesTheSubscriptionChecks() throws Exception {
        new PrefManager(context).setString("LOGGED", "TRUE");
        // Precondition: while logged in, and before the splash has fetched settings, the option is
        // shown, so the later false can only come from the server's flag.
        assertTrue(SubscriptionSalesChecker.canShowSubscriptionOption(context));
        try (LocalServer settings = new LocalServer(200, "/api/app/settings/" + context.getPackageName(),
                "{\"googleplay\":\"https://play.example/app\",\"subscriptionSalesEnabled\":false}")) {
            Robolectric.setupActivity(SplashActivity.class);
            // Polls until the checker reads the flag as off. The wait sits inside the try block so
            // the LocalServer is still open while the splash fetches settings.
            waitUntil(() -> !SubscriptionSalesChecker.isSubscriptionSalesEnabled(context));
        }
        assertFalse(SubscriptionSalesChecker.canShowSubscriptionOption(context));
        assertFalse(SubscriptionSalesChecker.canShowRemoveAdsButton(context));
    }

    @Test
    public void homeWaitsForTheLocationDisclosureWhichIsAskedUntilAccepted() {
        new PrefManager(context).setFirstTimeLaunch(false); // the first launch shows the intro first (IntroTest)
        SplashActivity first = Robolectric.setupActivity(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After five simulated seconds nothing has started, because the disclosure dialog holds
        // back the navigation.
        assertNull(shadowOf(first).getNextStartedActivity());
        // Declining still lets the app go on to HomeActivity, but shouldShow stays true, so the
        // dialog is asked again on the next launch.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_decline).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(HomeActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(LocationDisclosureDialog.shouldShow(context));

        Robolectric.setupActivity(SplashActivity.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_accept).performClick();
        assertFalse(LocationDisclosureDialog.shouldShow(context));

        // Once accepted, the third launch shows no dialog and reaches HomeActivity after the same
        // five seconds.
        SplashActivity third = Robolectric.setupActivity(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(HomeActivity.class.getName(), shadowOf(third).getNextStartedActivity().getComponent().getClassName());
    }
}
