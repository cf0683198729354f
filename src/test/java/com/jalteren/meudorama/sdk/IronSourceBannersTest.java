/*
 * Tests a demand-only banner manager that keeps banners by instance id, and its static POST
 * helper. The first test builds the manager from three network settings and loads and destroys
 * banners through one layout, whose listener records each callback in heard. It then reads
 * Robolectric's captured log to check the warnings and the event lines the manager writes. The
 * second test runs a LocalServer that echoes a header, the Content-Length and the body, and checks
 * the status, body and error handling of post.
 */
package com.jalteren.meudorama.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Pair;
import android.webkit.WebView;

import com.ironsource.d.DemandOnlyBannerManager;
import com.ironsource.d.HttpResponse;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.DemandOnlyBannerConfig;
import com.ironsource.mediationsdk.model.NetworkSettings;
import com.jalteren.meudorama.LocalServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IronSourceBannersTest {

    /**
     * Listener callbacks in arrival order, e.g. "loaded 1" and then "failed 2: ...".
     */
    private final List<String> heard = new ArrayList<>();
    private final ISDemandOnlyBannerLayout layout = new ISDemandOnlyBannerLayout(RuntimeEnvironment.getApplication(),
            new ISDemandOnlyBannerLayout.Listener() {
                @Override
                public void onBannerAdLoadFailed(String instanceId, IronSourceError error) {
                    heard.add("failed " + instanceId + ": " + error.getErrorMessage());
                }

                @Override
                public void onBannerAdLoaded(String instanceId) {
                    heard.add("loaded " + instanceId);
                }
            });

    /**
     * Joins every message logged under the tag, one per line, so assertions can search or parse
     * them.
     */
    private static String logged(String tag) {
        StringBuilder text = new StringBuilder();
        ShadowLog.getLogsForTag(tag).forEach(item -> text.append(item.msg).append('\n'));
        return text.toString();
    }

    @Test
    public void bannersAreKeptByInstanceIdAndUnknownIdsSendEvents() throws Exception {
        DemandOnlyBannerConfig config = new DemandOnlyBannerConfig();
        config.oneFlow = true;
        // Only the IronSource entry with instanceId 1 is expected to be usable; the AdMob entry is
        // expected to log "cannot load", and its instance 2 is later treated as non-existent.
        DemandOnlyBannerManager banners = new DemandOnlyBannerManager(Arrays.asList(
                new NetworkSettings("IronSource", new JSONObject().put("instanceId", "1")),
                new NetworkSettings("SupersonicAds", null),
                new NetworkSettings("AdMob", new JSONObject().put("instanceId", "2"))), config, "key", "user");
        // The warning is logged while the constructor runs, before any banner is loaded.
        assertTrue(logged("IronSource").contains("cannot load AdMob"));

        banners.loadBanner(layout, "1", "<b>ad</b>");
        assertEquals(Collections.singletonList("loaded 1"), heard);
        // A loaded banner puts a WebView in the layout as its first child, and destroyBanner must
        // remove it again.
        assertTrue(layout.getChildAt(0) instanceof WebView);
        banners.destroyBanner("1");
        assertEquals(0, layout.getChildCount());

        // Instance 2 was never registered, so loading it fails through the listener and also
        // writes an event line.
        banners.loadBanner(layout, "2");
        assertEquals("failed 2: Banner - non-existent instance", heard.get(1));
        String event = logged("IronSourceEvents");
        // The event line is the code, a space, then JSON: with the four-digit code 3503 the JSON
        // starts at index 5, which substring(5) skips to.
        assertTrue(event.startsWith("3503 "));
        JSONObject data = new JSONObject(event.substring(5).trim());
        assertEquals("Mediation", data.getString("provider"));
        // oneFlow set on the config appears as isOneFlow 1, and the failed instance id as spId.
        assertEquals(1, data.getInt("isOneFlow"));
        assertEquals("2", data.getString("spId"));

        // Destroying an unknown id writes another event line but calls no listener, so heard keeps
        // its two entries.
        banners.destroyBanner("9");
        assertTrue(logged("IronSourceEvents").contains("3507 "));
        assertEquals(2, heard.size());
    }

    @Test
    public void postHelperReturnsStatusAndBody() throws Exception {
        try (LocalServer server = new LocalServer(exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String reply = exchange.getRequestHeaders().getFirst("X-Key") + " "
                    + exchange.getRequestHeaders().getFirst("Content-Length") + " " + new String(body, StandardCharsets.UTF_8);
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        })) {
            // The running LocalServer's base URL is read from this system property.
            String base = System.getProperty("meudorama.server");
            // é is two bytes in UTF-8, so the echoed Content-Length of 2 shows the body length is
            // counted in bytes, not characters.
            HttpResponse ok = DemandOnlyBannerManager.post(base + "/events", "é", Collections.singletonList(new Pair<>("X-Key", "k")));
            assertEquals(200, ok.responseCode);
            assertEquals("k 2 é", ok.body);

            // A 404 still returns its status code, with a null body instead of the echoed text.
            HttpResponse missing = DemandOnlyBannerManager.post(base + "/missing", "x", Collections.emptyList());
            assertEquals(404, missing.responseCode);
            assertNull(missing.body);

            // A bare base URL with an empty body must raise InvalidParameterException rather than
            // return a response.
            try {
                DemandOnlyBannerManager.post(base, "", Collections.emptyList());
                fail();
            } catch (InvalidParameterException expected) {
            }
        }
    }
}
