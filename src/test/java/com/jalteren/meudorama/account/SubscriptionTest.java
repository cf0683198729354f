/*
 * Robolectric tests of the paid path: picking a plan in SubscriptionActivity, the Pix charge
 * screen with its copy button, its ten-minute countdown and its payment check, a session token the
 * server rejects, and a StripeActivity that shows the plan without charging. Plans come from
 * StubServer, and single replies are set inside LocalServer blocks. pickFirstPlan writes a
 * logged-in session into PrefManager before opening the plans. pix and pixScreen build a charge
 * from JSON and open its screen directly, so payment and expiry can be tested without the plan
 * list.
 */
package com.jalteren.meudorama.account;

import static com.jalteren.meudorama.LocalServer.findText;
import static com.jalteren.meudorama.LocalServer.settle;
import static com.jalteren.meudorama.LocalServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.jalteren.meudorama.LocalServer;
import com.jalteren.meudorama.Provider.PrefManager;
import com.jalteren.meudorama.R;
import com.jalteren.meudorama.StubServer;
import com.jalteren.meudorama.entity.PixResponse;
import com.jalteren.meudorama.ui.activities.LoginActivity;
import com.jalteren.meudorama.ui.activities.PixPaymentActivity;
import com.jalteren.meudorama.ui.activities.StripeActivity;
import com.jalteren.meudorama.ui.activities.SubscriptionActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    /**
     * Session token for the flow the server accepts; aRejectedTokenClearsTheSessionAndLeadsToLogin
     * passes a different one.
     */
    private static final String ANA_TOKEN = "3f9a2c4e8b1d7f60a5c3e2b9d4f1a7c8e6b0d2f4";

    private final Context context = RuntimeEnvironment.getApplication();
    private final PrefManager prefs = new PrefManager(context);

    @BeforeClass
    public static void server() throws Exception {
        StubServer.start();
    }

    /** Logs in with the token, opens the plans and picks the first one. */
    private SubscriptionActivity pickFirstPlan(String token) {
        // The session is written before the activity is set up, so its plan request carries this
        // user and token.
        prefs.setString("LOGGED", "TRUE");
        prefs.setString("ID_USER", "1");
        prefs.setString("TOKEN_USER", token);
        SubscriptionActivity plans = Robolectric.setupActivity(SubscriptionActivity.class);
        RecyclerView list = plans.findViewById(R.id.recycler_view_plans);
        // The plans arrive asynchronously, so the test waits for all three rather than reading the
        // list right after setup.
        waitUntil(() -> list.getAdapter().getItemCount() == 3);
        // Measuring and laying out the list at 1080 by 1920 binds its rows, so that getChildAt(0)
        // returns the first plan's view.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        Button select = list.getChildAt(0).findViewById(R.id.button_select_plan);
        // The regex accepts a dot or a comma as the decimal separator, so both "R$ 19.90" and "R$
        // 19,90" match.
        assertTrue(select.getText().toString().matches("Selecionar por R\\$ 19[.,]90"));
        select.performClick();
        return plans;
    }

    /**
     * Builds a PixResponse through Gson from inline JSON with a fixed qr_code value. txid and
     * qrBase64 are spliced in unescaped, so they must not contain quotes.
     */
    private static PixResponse pix(String txid, String qrBase64) {
        return new Gson().fromJson("{\"success\":true,\"txid\":\"" + txid + "\",\"qr_code\":\"000201PIX\","
                + "\"qr_code_base64\":\"" + qrBase64 + "\"}", PixResponse.class);
    }

    private ActivityController<PixPaymentActivity> pixScreen(PixResponse pix) {
        Intent intent = new Intent(context, PixPaymentActivity.class).putExtra("pix_response", pix);
        return Robolectric.buildActivity(PixPaymentActivity.class, intent).setup();
    }

    @Test
    public void aPlanGeneratesAPixChargeThatStaysUnpaidWithTheStandIn() {
        SubscriptionActivity plans = pickFirstPlan(ANA_TOKEN);
        // Peeking waits for the charge screen to be started for a result without consuming the
        // intent that the next line takes.
        waitUntil(() -> shadowOf(plans).peekNextStartedActivityForResult() != null);
        Intent charge = shadowOf(plans).getNextStartedActivityForResult().intent;
        PixResponse pix = (PixResponse) charge.getSerializableExtra("pix_response");

        // Reusing the started intent gives the screen exactly the PixResponse that the plan flow
        // produced.
        PixPaymentActivity screen = Robolectric.buildActivity(PixPaymentActivity.class, charge).setup().get();
        assertEquals(pix.getQrCode(), ((TextView) screen.findViewById(R.id.text_view_pix_code)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.image_view_qr_code).getVisibility());
        screen.findViewById(R.id.button_copy_code).performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(pix.getQrCode(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The paid-check button is then looked up by its label anywhere in the window's view tree.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        findText(screen.getWindow().getDecorView(), "Já realizei o pagamento").performClick();
        settle();
        // Without a paid reply the check leaves SUBSCRIBED empty and the screen open, unlike
        // aPaidChargeMakesThePurchaseOnceTheServerConfirmsIt.
        assertEquals("", prefs.getString("SUBSCRIBED"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aRejectedTokenClearsTheSessionAndLeadsToLogin() {
        SubscriptionActivity plans = pickFirstPlan("0000000000000000000000000000000000000000");
        waitUntil(() -> shadowOf(plans).peekNextStartedActivity() != null);
        Intent login = shadowOf(plans).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK means the login replaces the task rather than stacking on the
        // plans. LOGGED and TOKEN_USER are also cleared to empty strings.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("", prefs.getString("LOGGED"));
        assertEquals("", prefs.getString("TOKEN_USER"));
    }

    @Test
    public void aPaidChargeMakesThePurchaseOnceTheServerConfirmsIt() throws Exception {
        prefs.setString("ID_USER", "1");
        // The status path answers paid and the subscription check answers true. SUBSCRIBED becomes
        // TRUE only after these replies arrive, so the wait stays inside the block.
        try (LocalServer paid = new LocalServer(200, "/api/pix/status", "{\"paid\":true}",
                "/api/subscription/check", "{\"has_subscription\":true}")) {
            PixPaymentActivity screen = pixScreen(pix("paid-1", "bm90IGEgcG5n")).get();
            findText(screen.getWindow().getDecorView(), "Já realizei o pagamento").performClick();
            waitUntil(() -> "TRUE".equals(prefs.getString("SUBSCRIBED")));
            settle();
            // The screen finishes after a short delay, so two more simulated seconds run before
            // checking that it closed with RESULT_OK.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertTrue(screen.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        }
        // Second half: a RESULT_OK delivered for request code 1001 makes SubscriptionActivity
        // itself finish with subscription_completed set to true.
        SubscriptionActivity plans = Robolectric.setupActivity(SubscriptionActivity.class);
        Intent request = new Intent(context, PixPaymentActivity.class);
        plans.startActivityForResult(request, 1001);
        shadowOf(plans).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(plans.isFinishing());
        assertTrue(shadowOf(plans).getResultIntent().getBooleanExtra("subscription_completed", false));
    }

    /** Runs the clock until the screen shows the charge expired; returns the seconds it took. */
    private static int expire(PixPaymentActivity screen) {
        TextView expiry = screen.findViewById(R.id.text_view_pix_expiration);
        int seconds = 0;
        while (!"PIX Expirado".contentEquals(expiry.getText()) && seconds < 700) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            seconds++;
        }
        return seconds;
    }

    @Test
    public void theChargeExpiresAfterTenMinutesAndItsRedirectDiesWithTheScreen() {
        // A qr_code_base64 that is not valid Base64 makes the screen show the text fallback
        // instead of the QR image.
        PixPaymentActivity screen = pixScreen(pix("old-1", "not base64!")).get();
        assertEquals("Expira em: 10:00", ((TextView) screen.findViewById(R.id.text_view_pix_expiration)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.text_view_qr_fallback).getVisibility());
        int seconds = expire(screen);
        // The countdown starts at 10:00, so expiry takes at least 600 seconds and fewer than the
        // 700 cap.
        assertTrue(seconds >= 600 && seconds < 700);
        assertFalse(screen.findViewById(R.id.button_copy_code).isEnabled());
        // Ten seconds after expiry the screen opens SubscriptionActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        ActivityController<PixPaymentActivity> left = pixScreen(pix("old-2", "not base64!"));
        expire(left.get());
        // Destroying the second screen after it has expired must cancel its pending redirect, so
        // nothing starts during the next ten seconds.
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    @Test
    public void stripeShowsThePlanButDoesNotCharge() {
        Intent intent = new Intent(context, StripeActivity.class).putExtra("plan", 1).putExtra("name", "Plano Mensal")
                .putExtra("price", "R$ 19,90");
        StripeActivity stripe = Robolectric.buildActivity(StripeActivity.class, intent).setup().get();
        assertEquals("Plano Mensal", ((TextView) stripe.findViewById(R.id.text_view_activity_stripe_payment_plan)).getText().toString());
        assertEquals("R$ 19,90", ((TextView) stripe.findViewById(R.id.text_view_activity_stripe_payment_price)).getText().toString());
        // Pay only shows a toast and leaves SUBSCRIBED empty; the close icon then finishes the
        // activity.
        stripe.findViewById(R.id.payButton).performClick();
        assertEquals("Pagamento com Stripe está temporariamente indisponível", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getString("SUBSCRIBED"));
        stripe.findViewById(R.id.imageView_close).performClick();
        assertTrue(stripe.isFinishing());
    }
}
