/*
 * Robolectric tests of ViewSubscriptionActivity, which loads the user's subscription from
 * /api/subscription/check. It shows the plan, the status, the dates, the days left and a ring of
 * elapsed time. Each test sets ID_USER first, and replies come either from StubServer or from a
 * LocalServer opened for that path. The cases are an active subscription, null date fields, no
 * subscription, a server error and no logged-in user.
 */
package com.jalteren.meudorama.account;

import static com.jalteren.meudorama.LocalServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.jalteren.meudorama.LocalServer;
import com.jalteren.meudorama.Provider.PrefManager;
import com.jalteren.meudorama.R;
import com.jalteren.meudorama.StubServer;
import com.jalteren.meudorama.ui.activities.SubscriptionActivity;
import com.jalteren.meudorama.ui.activities.ViewSubscriptionActivity;
import com.jalteren.meudorama.ui.views.CircularProgressView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ViewSubscriptionTest {

    /**
     * Computed as a long so that multiples such as 30 * DAY (2,592,000,000 ms) do not overflow
     * int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final PrefManager prefs = new PrefManager(RuntimeEnvironment.getApplication());

    @BeforeClass
    public static void server() throws Exception {
        StubServer.start();
    }

    private static String text(ViewSubscriptionActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheSubscriptionAndTheRingOfTimeUsed() throws Exception {
        // Dates are written in the server's pattern and the São Paulo zone, so the screen parses
        // the same instants the test computed.
        SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        server.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
        long now = System.currentTimeMillis();
        // A start 10 days ago and an end 30 days ahead give a 40-day term, so 10/40 = 0.25 has
        // elapsed. Slightly under 30 whole days remain by the time the screen computes it, so it
        // shows 29d.
        String started = server.format(new Date(now - 10 * DAY));
        String body = "{\"has_subscription\":true,\"subscription\":{\"pack\":\"Plano Mensal\",\"status\":\"active\","
                + "\"started\":\"" + started + "\",\"expired\":\"" + server.format(new Date(now + 30 * DAY)) + "\"}}";
        prefs.setString("ID_USER", "1");
        try (LocalServer subscribed = new LocalServer(200, "/api/subscription/check", body)) {
            ViewSubscriptionActivity screen = Robolectric.setupActivity(ViewSubscriptionActivity.class);
            waitUntil(() -> "Plano Mensal".equals(text(screen, R.id.tv_plan)));
            assertEquals("Ativa", text(screen, R.id.tv_status));
            // Rebuilds dd/MM/yyyy from the yyyy-MM-dd prefix of the start string.
            assertEquals(started.substring(8, 10) + "/" + started.substring(5, 7) + "/" + started.substring(0, 4),
                    text(screen, R.id.tv_started));
            assertEquals("29d", text(screen, R.id.tv_time_remaining_days));
            // Reflection reads the declared field progress of CircularProgressView, so renaming
            // that field breaks this test.
            Field progress = CircularProgressView.class.getDeclaredField("progress");
            progress.setAccessible(true);
            assertEquals(0.25f, progress.getFloat(screen.findViewById(R.id.progress_ring)), 0.01f);

            screen.findViewById(R.id.btn_renew_subscription).performClick();
            assertEquals(SubscriptionActivity.class.getName(),
                    shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void nullFieldsShowThePlaceholder() throws Exception {
        String body = "{\"has_subscription\":true,\"subscription\":{\"pack\":\"Plano Mensal\",\"status\":\"active\","
                + "\"started\":\"2025-01-01 00:00:00\",\"expired\":null,\"provider\":null}}";
        prefs.setString("ID_USER", "1");
        try (LocalServer nulls = new LocalServer(200, "/api/subscription/check", body)) {
            ViewSubscriptionActivity screen = Robolectric.setupActivity(ViewSubscriptionActivity.class);
            waitUntil(() -> "Plano Mensal".equals(text(screen, R.id.tv_plan)));
            // A null expiry is shown as an em dash and the days-left view as two hyphens, while
            // the null provider does not stop the plan from loading.
            assertEquals("—", text(screen, R.id.tv_expired));
            assertEquals("--", text(screen, R.id.tv_time_remaining_days));
        }
    }

    @Test
    public void noSubscriptionNoLoginAndServerErrorsAreTold() throws Exception {
        prefs.setString("ID_USER", "1");
        // With no LocalServer open, the reply for this user leads to the Inativa status and a
        // toast explaining it.
        ViewSubscriptionActivity screen = Robolectric.setupActivity(ViewSubscriptionActivity.class);
        waitUntil(() -> "Inativa".equals(text(screen, R.id.tv_status)));
        assertEquals("Você não possui assinatura ativa", ShadowToast.getTextOfLatestToast());

        try (LocalServer failing = new LocalServer(500, "/api/subscription/check", "{}")) {
            Robolectric.setupActivity(ViewSubscriptionActivity.class);
            waitUntil(() -> "Erro ao carregar dados".equals(ShadowToast.getTextOfLatestToast()));
        }

        // An empty ID_USER counts as logged out. The toast is already there once setup returns, so
        // no wait is used.
        prefs.setString("ID_USER", "");
        Robolectric.setupActivity(ViewSubscriptionActivity.class);
        assertEquals("Faça login para ver sua assinatura", ShadowToast.getTextOfLatestToast());
    }
}
