/*
 * Exercises the app's ad layer under Robolectric. Each test first resets the ad singletons and SDK
 * classes through Statics, then either boots the app with startApp or hands UniversalAdManager a
 * JSON configuration through start, and moves the main looper forward with idle so that delayed ad
 * callbacks fire. An ad on screen is a dialog whose content view is a TextView starting with
 * "Anúncio"; adOnScreen reads that text and closeAd taps it. Interstitial follow-ups and ad
 * callbacks append to the shared events list, and the tests check that list's order and size.
 */
package com.jalteren.meudorama.ui.activities;

import static com.jalteren.meudorama.LocalServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;


import com.applovin.sdk.AppLovinSdk;
import com.jalteren.meudorama.Provider.PrefManager;
import com.jalteren.meudorama.R;
import com.jalteren.meudorama.Statics;
import com.jalteren.meudorama.StubServer;
import com.jalteren.meudorama.Utils.AdsManager;
import com.jalteren.meudorama.Utils.IronSourceManager;
import com.jalteren.meudorama.Utils.UniversalAdHelper;
import com.jalteren.meudorama.Utils.UniversalAdManager;
import com.jalteren.meudorama.Utils.VideoAdManager;
import com.jalteren.meudorama.Utils.ads.AdLoadCallback;
import com.jalteren.meudorama.Utils.ads.AdShowCallback;
import com.jalteren.meudorama.Utils.ads.providers.IronSourceProvider;
import com.jalteren.meudorama.Utils.ads.providers.PangleProvider;
import com.jalteren.meudorama.entity.VideoAdResponse.VideoAd;
import com.jalteren.meudorama.ui.dialogs.LocationDisclosureDialog;
import com.jalteren.meudorama.ui.dialogs.RewardedAdBlockDialog;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd;
import com.ironsource.mediationsdk.IronSource;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The ad system as the app starts it (SplashActivity -> IronSourceManager -> UniversalAdManager against the
 * stand-in server's ad configuration), and the branches its jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * The Robolectric application, used for preferences, dialog checks and ad initialization.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * An ordered log that every callback in the class appends to; click reads its size to tag each
     * follow-up.
     */
    private final List<String> events = new ArrayList<>();

    @BeforeClass
    public static void server() throws Exception {
        // Started once for the whole class; startApp and VideoAdManager load their configuration
        // from this server.
        StubServer.start();
    }

    /** Each test is a fresh process for the ad singletons and the stand-in SDKs. */
    @Before
    public void freshProcess() throws Exception {
        // Each name goes through Class.forName, so a class missing from the test classpath makes
        // setup throw before any test runs.
        for (String name : new String[]{"com.jalteren.meudorama.Utils.IronSourceManager",
                "com.jalteren.meudorama.Utils.VideoAdManager", "com.jalteren.meudorama.Utils.AdsManager",
                "com.ironsource.mediationsdk.IronSource", "com.applovin.sdk.AppLovinSdk", "com.unity3d.ads.UnityAds",
                "com.bytedance.sdk.openadsdk.api.init.PAGSdk"}) {
            Statics.reset(Class.forName(name));
        }
        // Called after the per-class resets; the interstitial test also calls freshProcess in the
        // middle of its run, so this sequence must be safe to repeat.
        Statics.resetAdSystem();
    }

    private static void idle(int seconds) {
        // idleFor moves the main looper's clock forward and runs every task posted within that
        // time, so ad delays and timeouts play out without real waiting; for example, idle(2)
        // fires a 2000 ms timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** As the app starts: the splash starts the ad system from the server's configuration, then home opens. */
    private ActivityController<HomeActivity> startApp() throws InterruptedException {
        // setup() takes the splash through create, start and resume, which is where the ad system
        // is started.
        Robolectric.buildActivity(SplashActivity.class).setup();
        // the ad system starts once the location disclosure (asked until accepted) is answered
        if (LocationDisclosureDialog.shouldShow(app)) {
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_accept).performClick();
        }
        // The configuration reaches the manager asynchronously from the server, so the test polls
        // until interstitial ads are configured rather than idling for a fixed time.
        waitUntil(() -> UniversalAdManager.getInstance().hasInterstitialAdsConfigured());
        // One more looper second lets the provider initialization posted by that configuration run
        // before HomeActivity opens.
        idle(1);
        return Robolectric.buildActivity(HomeActivity.class).setup();
    }

    private void start(String json) throws Exception {
        // Skips the server and feeds the given JSON straight to the manager, so each test controls
        // the click count, timeout and waterfall.
        UniversalAdManager.getInstance().initialize(app, new JSONObject(json));
        idle(1);
    }

    /**
     * Builds one waterfall element; for example, entry("unity", 2, 0, 0) gives provider "unity" at
     * position 2 with no delay, placement "unity-unit", enabled.
     */
    private static String entry(String provider, int position, int minDelay, int maxDelay) {
        return "{\"provider\":\"" + provider + "\",\"position\":" + position + ",\"min_delay_seconds\":" + minDelay
                + ",\"max_delay_seconds\":" + maxDelay + ",\"placement_id\":\"" + provider + "-unit\",\"is_enabled\":true}";
    }

    /**
     * Credentials for three providers, written without outer braces so they can be spliced into a
     * larger object; waterfall entries naming these providers need them in order to initialize.
     */
    private static final String KEYS = "\"ironsource\":{\"app_key\":\"k\"},\"unity\":{\"game_id\":\"g\",\"interstitial_id\":\"unity-unit\"},"
            + "\"applovin\":{\"sdk_key\":\"s\"}";

    /** The text of the ad placeholder on screen, or null. */
    private static String adOnScreen() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no dialog, or one already dismissed, there is no ad to report.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        View content = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // Content that is not a TextView becomes "", which fails the prefix check below and so
        // also yields null.
        String text = content instanceof TextView ? ((TextView) content).getText().toString() : "";
        return text.startsWith("Anúncio") ? text : null;
    }

    /**
     * Needs a dialog to exist; tapping its content is what closes the ad and releases any held
     * follow-up.
     */
    private static void closeAd() {
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0).performClick();
        idle(1);
    }

    private boolean click(Activity activity) {
        // The size is captured before the call, so the follow-up records how many events existed
        // when its click was made; the third click's follow-up therefore logs "after 2".
        int n = events.size();
        // The return value is true only when the click started an interstitial.
        boolean started = UniversalAdManager.getInstance().registerClickAndShowInterstitialIfNeeded(activity, () -> events.add("after " + n));
        idle(1);
        return started;
    }

    @Test
    public void startUpStartsTheProvidersTheServerNamesAndHomeShowsTheirBanner() throws Exception {
        // Starts the app with the server's configuration, whose banner provider and click count
        // the assertions below check.
        HomeActivity home = startApp().get();
        idle(1);
        ViewGroup banner = home.findViewById(R.id.linear_layout_ads);
        assertEquals("Anúncio AppLovin", ((TextView) banner.getChildAt(0)).getText().toString());
        UniversalAdManager ads = UniversalAdManager.getInstance();
        String stats = ads.getSystemStats();
        assertTrue(stats, stats.contains("AppLovin") && stats.contains("Unity Ads") && stats.contains("IronSource"));
        assertTrue(ads.hasRewardedAdsConfigured());
        assertTrue(ads.isAdCycleEnabled());
        // The server's configuration sets the interstitial to fire on every third click.
        assertEquals(3, ads.getConfiguredClickCount());
    }

    @Test
    public void interstitialOnEveryThirdClickThenTheNextProviderOnTheNextRun() throws Exception {
        HomeActivity home = startApp().get();
        // Clicks below the count show nothing and run their follow-up at once, so two clicks leave
        // two events.
        assertFalse(click(home));
        assertFalse(click(home));
        assertEquals(2, events.size());
        assertNull(adOnScreen());
        // The third click reaches the count; its follow-up stays held while the ad is on screen,
        // so events is still 2.
        assertTrue(click(home));
        assertEquals("Anúncio AppLovin\n(toque para fechar)", adOnScreen());
        assertEquals(2, events.size());
        closeAd();
        assertEquals("after 2", events.get(2));

        // Simulates a relaunch; state kept outside the reset classes lets the second run start
        // with the next provider, Unity Ads.
        freshProcess();
        home = startApp().get();
        click(home);
        click(home);
        click(home);
        assertTrue(adOnScreen(), adOnScreen().startsWith("Anúncio Unity Ads"));
    }

    @Test
    public void subscriberSeesNoInterstitial() throws Exception {
        // Set before the app starts, so every click is seen with the subscription already active.
        new PrefManager(app).setString("SUBSCRIBED", "TRUE");
        HomeActivity home = startApp().get();
        for (int i = 0; i < 3; i++) {
            assertFalse(click(home));
        }
        assertNull(adOnScreen());
        assertEquals(3, events.size());
        // Subscriber clicks are not counted toward the interstitial, so progress stays at zero.
        assertEquals("0/3 (Universal)", UniversalAdManager.getInstance().getClickProgress());
    }

    @Test
    public void resumeAndPauseReachTheProvidersAndAFailedProviderFallsToTheNext() throws Exception {
        // With click_count 1 every click shows an interstitial; IronSource comes first at position
        // 1 and Unity second.
        start("{\"enabled\":true,\"version\":\"3.0\",\"click_count\":1," + KEYS + ",\"waterfalls\":{\"interstitial\":["
                + entry("ironsource", 1, 0, 0) + "," + entry("unity", 2, 0, 0) + "]}}");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // HomeActivity's own click hook, which drives the same interstitial logic as click().
        controller.get().handleAdOnClick();
        idle(1);
        assertTrue(adOnScreen().startsWith("Anúncio IronSource"));
        closeAd();

        // With the screen paused IronSource cannot show, so the next click falls through to the
        // second entry, Unity Ads.
        controller.pause();
        controller.get().handleAdOnClick();
        idle(1);
        assertTrue(adOnScreen(), adOnScreen().startsWith("Anúncio Unity Ads"));
    }

    @Test
    public void legacyConfigShowsReadyProviderThenHoldsTheCooldown() throws Exception {
        // A configuration with no version or waterfalls, only a Unity game id, takes the legacy
        // path.
        start("{\"enabled\":true,\"click_count\":1,\"unity\":{\"game_id\":\"g\"}}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(click(activity));
        assertTrue(adOnScreen().startsWith("Anúncio Unity Ads"));
        closeAd();
        assertEquals(1, events.size());

        // A click inside the cooldown after an ad returns false and runs its follow-up at once.
        assertFalse(click(activity));
        assertEquals(2, events.size());
        assertNull(adOnScreen());
        // About three looper seconds have passed since the ad, so the remaining cooldown falls
        // between 10 and 15 seconds.
        int remaining = UniversalAdManager.getInstance().getCooldownRemainingSeconds();
        assertTrue(remaining > 10 && remaining <= 15);
    }

    @Test
    public void waterfallTimeoutRunsTheFollowUpOnce() throws Exception {
        // A 2000 ms loading timeout against an entry whose 5-second delay outlasts it.
        start("{\"enabled\":true,\"version\":\"3.0\",\"click_count\":1,\"ad_loading_timeout\":2000," + KEYS
                + ",\"waterfalls\":{\"interstitial\":[" + entry("unity", 1, 5, 5) + "]}}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(click(activity));
        // While the ad is still loading, the follow-up is held.
        assertTrue(events.isEmpty());
        idle(2);
        // The 2-second timeout releases the follow-up.
        assertEquals(1, events.size());
        // When the delayed load completes after the timeout, no ad appears and the follow-up does
        // not run a second time.
        idle(5);
        assertNull(adOnScreen());
        assertEquals(1, events.size());
    }

    @Test
    public void appLovinLoadPastItsTimeoutShowsNothingAfterTheFailure() throws Exception {
        String applovin = "[" + entry("applovin", 1, 0, 0) + "]";
        start("{\"enabled\":true,\"version\":\"3.0\",\"click_count\":1,\"ad_loading_timeout\":30000," + KEYS
                + ",\"waterfalls\":{\"interstitial\":" + applovin + ",\"rewarded\":" + applovin + "}}");
        // The SDK class lets the test make AppLovin's load take 12 seconds.
        AppLovinSdk.loadDelayMs = 12_000;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(click(activity));
        // Within 10 seconds the follow-up has already run, well before the 30-second configured
        // timeout, so the provider gave up on its own.
        idle(10);
        assertEquals(List.of("after 0"), events);
        // Three more seconds take the load past its 12-second completion, and still no ad appears
        // once the failure has been reported.
        idle(3);
        assertNull(adOnScreen());

        events.clear();
        // The same slow load on the rewarded path: the block dialog's watch button must report a
        // failure and show nothing.
        blockDialog(activity);
        button(R.id.btn_watch_rewarded_ad).performClick();
        idle(13);
        assertNull(adOnScreen());
        assertEquals(2, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("failed: "));
    }

    @Test
    public void unreachableConfigFallsBackToIronSourceFromAdminKeys() throws Exception {
        PrefManager prefs = new PrefManager(app);
        prefs.setString("ADMIN_IRONSOURCE_APP_ID", "admin-key");
        prefs.setString("ADMIN_INTERSTITIAL_TYPE", "ironsource");
        // The current server address is saved and restored in the finally block, so the
        // unreachable address set here affects only this test.
        String server = System.getProperty("meudorama.server");
        // Nothing listens on port 1, so fetching the configuration fails and IronSourceManager has
        // to rely on the admin keys in preferences.
        System.setProperty("meudorama.server", "http://127.0.0.1:1");
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            IronSourceManager.initialize(activity);
            // Waits until the admin-key initialization reports itself ready in its stats.
            waitUntil(() -> IronSourceManager.getSystemStats().endsWith("ready: true"));
            // The universal manager never received a configuration; only the IronSource fallback
            // is active.
            assertFalse(UniversalAdManager.getInstance().hasInterstitialAdsConfigured());
            assertTrue(IronSourceManager.registerClickAndShowInterstitialIfNeeded(activity, () -> events.add("after")));
            idle(1);
            assertTrue(adOnScreen().startsWith("Anúncio IronSource"));
            closeAd();
            assertEquals(List.of("after"), events);

            // a show that fails (the screen paused) runs its follow-up once, not again on a later failed load
            IronSourceManager.onPause(activity);
            assertTrue(IronSourceManager.registerClickAndShowInterstitialIfNeeded(activity, () -> events.add("again")));
            idle(1);
            // Makes the next load fail, then triggers a load directly; the log must still hold a
            // single "again".
            IronSource.nextLoadError = "no fill";
            IronSource.loadInterstitial();
            idle(1);
            assertEquals(List.of("after", "again"), events);
        } finally {
            System.setProperty("meudorama.server", server);
        }
    }

    /**
     * Every callback of the block dialog logs to events; createSafely returns null when another
     * block is already showing, as the rewarded test shows.
     */
    private RewardedAdBlockDialog blockDialog(Activity activity) {
        RewardedAdBlockDialog dialog = RewardedAdBlockDialog.createSafely(activity, new RewardedAdBlockDialog.RewardedAdBlockCallback() {
            public void onPremiumButtonClicked() {
                events.add("premium");
            }

            public void onRewardedAdWatched() {
                events.add("watched");
            }

            public void onRewardedAdFailed(String error) {
                events.add("failed: " + error);
            }

            public void onDialogDismissed() {
                events.add("dismissed");
            }
        });
        dialog.show();
        return dialog;
    }

    private static View button(int id) {
        // Looks the view up in the latest dialog, which is expected to be the block dialog just
        // shown.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void rewardedVideoThroughTheBlockBeforeAnEpisodePlays() throws Exception {
        // Runs the flow that comes before an episode plays; callbacks log play, failure, premium
        // or cancel.
        HomeActivity home = startApp().get();
        UniversalAdHelper.showInterstitialThenRewardedFlow(home, new UniversalAdHelper.RewardedAdFlowCallback() {
            public void onFlowCompleted() {
                events.add("play");
            }

            public void onFlowFailed(String errorMessage) {
                events.add("failed: " + errorMessage);
            }

            public void onPremiumClicked() {
                events.add("premium");
            }

            public void onFlowCancelled() {
                events.add("cancelled");
            }
        });
        idle(1);
        // While this flow's block dialog is showing, a second one is refused.
        assertNull(RewardedAdBlockDialog.createSafely(home, null));
        button(R.id.btn_watch_rewarded_ad).performClick();
        idle(1);
        assertTrue(adOnScreen().startsWith("Anúncio AppLovin"));
        // The reward has not yet counted while the ad is still up; "play" is logged only after it
        // closes.
        assertTrue(events.isEmpty());
        closeAd();
        assertEquals(List.of("play"), events);
    }

    @Test
    public void blockDialogFailureCloseAndSalesOff() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        blockDialog(activity);
        button(R.id.btn_watch_rewarded_ad).performClick();
        // With no ad system started, the watch button fails at once with "System not initialized"
        // and then dismisses, with no looper idling needed.
        assertEquals(List.of("failed: System not initialized", "dismissed"), events);

        events.clear();
        // With subscription sales switched off, the block hides both the premium button and its
        // paragraph.
        new PrefManager(app).setString("APP_SUBSCRIPTION_SALES_ENABLED", "FALSE");
        RewardedAdBlockDialog dialog = blockDialog(activity);
        assertEquals(View.GONE, button(R.id.btn_remove_ads).getVisibility());
        assertEquals(View.GONE, button(R.id.paragraph_premium).getVisibility());
        button(R.id.btn_close_dialog).performClick();
        dialog.dismiss();
        // Closing plus dismissing yields a single "dismissed", not one for each.
        assertEquals(List.of("dismissed"), events);

        // a block left showing when its activity is destroyed (a rotation) blocks no later one
        ActivityController<Activity> rotated = Robolectric.buildActivity(Activity.class).setup();
        blockDialog(rotated.get());
        rotated.pause().stop().destroy();
        assertNotNull(RewardedAdBlockDialog.createSafely(Robolectric.buildActivity(Activity.class).setup().get(), null));
    }

    /**
     * Tags each load result with the given name so that several loads can share the events log.
     */
    private AdLoadCallback loadCallback(String name) {
        return new AdLoadCallback() {
            public void onAdLoaded() {
                events.add(name + " loaded");
            }

            public void onAdLoadFailed(String error) {
                events.add(name + " failed: " + error);
            }

            public void onAdClicked() {
            }
        };
    }

    /**
     * One show callback shared by the provider tests; a reward adds "rewarded" between "shown" and
     * "closed".
     */
    private final AdShowCallback showCallback = new AdShowCallback() {
        public void onAdShown() {
            events.add("shown");
        }

        public void onAdClosed() {
            events.add("closed");
        }

        public void onAdShowFailed(String error) {
            events.add("failed: " + error);
        }

        public void onAdClicked() {
        }

        public void onAdRewarded() {
            events.add("rewarded");
        }
    };

    @Test
    public void ironSourceBannerLaysOutInAFrameLayoutAndAnAvailableRewardedVideoLoads() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IronSourceProvider provider = new IronSourceProvider();
        // The provider is used on its own, without the universal manager, and initialized with a
        // fixed key.
        provider.initialize(activity, "k");
        idle(1);
        FrameLayout container = new FrameLayout(activity);
        provider.loadBanner("", container, loadCallback("banner"));
        idle(1);
        // measure(0, 0) passes two UNSPECIFIED specs, running a layout pass of the banner inside a
        // FrameLayout.
        container.measure(0, 0);
        assertEquals("Anúncio IronSource", ((TextView) container.getChildAt(0)).getText().toString());

        provider.loadRewardedVideo("", loadCallback("rewarded"));
        idle(1);
        assertEquals(List.of("banner loaded", "rewarded loaded"), events);
    }

    @Test
    public void pangleRewardedWhoseRewardFailsVerificationClosesOnce() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PangleProvider provider = new PangleProvider();
        provider.initialize(activity, "app");
        idle(1);
        provider.loadRewardedVideo("reward-unit", loadCallback("rewarded"));
        idle(1);
        // Makes the next reward fail verification, so the expected log has no "rewarded" and only
        // one "closed".
        PAGRewardedAd.nextRewardFailure = "not verified";
        provider.showRewardedVideo(activity, "reward-unit", showCallback);
        idle(1);
        closeAd();
        assertEquals(List.of("rewarded loaded", "shown", "closed"), events);
    }

    @Test
    public void videoAdAtItsShareOfPlaybackThenItsCooldown() throws Exception {
        VideoAdManager manager = VideoAdManager.getInstance(app);
        // The manager loads its video ads asynchronously; checks before loading finishes would see
        // nothing.
        waitUntil(manager::isLoaded);
        // checkForAd(position, duration) in milliseconds: 10 s of 100 s is too early in playback,
        // 50 s returns ad 1, and asking again at once returns null because of the cooldown.
        assertNull(manager.checkForAd(10_000, 100_000));
        VideoAd ad = manager.checkForAd(50_000, 100_000);
        assertEquals(Integer.valueOf(1), ad.getId());
        assertNull(manager.checkForAd(50_000, 100_000));

        Context context = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(context);
        FrameLayout placeholder = new FrameLayout(context);
        placeholder.setId(R.id.ad_content_placeholder);
        container.addView(placeholder);
        // The container becomes visible and an image ad places an ImageView inside the
        // placeholder.
        manager.displayAd(container, ad);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertTrue(placeholder.getChildAt(0) instanceof ImageView);
        manager.closeAd(container, ad);
        assertEquals(View.GONE, container.getVisibility());

        // a code ad's WebView is destroyed when a new ad replaces it and when the user closes it
        ad.setAdType("code");
        manager.displayAd(container, ad);
        WebView replaced = (WebView) placeholder.getChildAt(0);
        manager.displayAd(container, ad);
        WebView closed = (WebView) placeholder.getChildAt(0);
        manager.closeAd(container, ad);
        assertTrue(shadowOf(replaced).wasDestroyCalled());
        assertTrue(shadowOf(closed).wasDestroyCalled());

        // reset() keeps the cooldown in force, while reset(true) clears it so that the same
        // position yields an ad again.
        manager.reset();
        assertNull(manager.checkForAd(50_000, 100_000));
        manager.reset(true);
        assertNotNull(manager.checkForAd(50_000, 100_000));
    }

    @Test
    public void adMobHelpersShowInterstitialAndBanner() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // showInterstitial returns false before initialize and true once an ad has loaded.
        assertFalse(AdsManager.showInterstitial(activity));
        AdsManager.initialize(activity);
        idle(1);
        assertTrue(AdsManager.showInterstitial(activity));
        assertTrue(adOnScreen().startsWith("Anúncio AdMob"));

        FrameLayout container = new FrameLayout(activity);
        // The banner's view is added inside the given container.
        AdsManager.loadBannerAd(activity, container);
        idle(1);
        assertEquals("Anúncio AdMob", ((TextView) container.getChildAt(0)).getText().toString());
    }
}
