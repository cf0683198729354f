/*
 * Tests the requests tab, the last page of HomeActivity's pager, against StubServer. It covers
 * ranking and type filters, refresh, votes while logged in, logged out or with the server down,
 * creating requests through the rules screen and search, catalogue matches, poster placeholders
 * and back navigation. openTab builds the activity, switches to the last page, keeps the
 * RequestsFragment and waits for rows. openSearch then goes through RequestRulesActivity and hands
 * its result back. Tests that need an outage set the meudorama.server property to an unreachable
 * address, and tearDown sets it back to StubServer's. VoteManager is reset before each test.
 */
package com.jalteren.meudorama.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.jalteren.meudorama.LocalServer;
import com.jalteren.meudorama.Provider.PrefManager;
import com.jalteren.meudorama.R;
import com.jalteren.meudorama.Statics;
import com.jalteren.meudorama.StubServer;
import com.jalteren.meudorama.Utils.RequestSystemChecker;
import com.jalteren.meudorama.manager.AppSettingsManager;
import com.jalteren.meudorama.entity.AppSettings;
import com.jalteren.meudorama.ui.activities.HomeActivity;
import com.jalteren.meudorama.ui.activities.LoginActivity;
import com.jalteren.meudorama.ui.activities.MovieActivity;
import com.jalteren.meudorama.ui.activities.RequestRulesActivity;
import com.jalteren.meudorama.ui.activities.SerieActivity;
import com.jalteren.meudorama.utils.VoteManager;
import com.squareup.picasso.Picasso;
import com.sun.net.httpserver.HttpExchange;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The requests tab as the app shows it: the last page of HomeActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class RequestsFragmentTest {

    /**
     * Base URL returned by StubServer.start, used by post, forward and tearDown.
     */
    private static String server;
    /**
     * Kept so openSearch can move the activity through pause, stop, restart and resume around the
     * activity result.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;
    /**
     * Found among HomeActivity's fragments in openTab; it stays null until then.
     */
    private RequestsFragment requests;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @Before
    public void setUp() throws Exception {
        // Clears VoteManager so hasVoted checks see only this test's votes.
        Statics.reset(VoteManager.class);
    }

    @After
    public void tearDown() {
        System.setProperty("meudorama.server", server);
    }

    /** HomeActivity on its last page, the requests tab, with the list loaded. */
    private void openTab() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        ViewPager pager = home.findViewById(R.id.vp_horizontal_ntb);
        // The requests tab is the last page; setCurrentItem without smooth scroll switches to it
        // at once.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        // The fragment is found by type; if there were several, the last match would win.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof RequestsFragment) {
                requests = (RequestsFragment) f;
            }
        }
        // Waits until the list exists and has at least one laid-out row.
        waitFor(() -> list() != null && list().getChildCount() > 0);
    }

    private RecyclerView list() {
        return home.findViewById(R.id.rv_requests);
    }

    private static void waitFor(BooleanSupplier done) {
        // Polls every 100 ms through LocalServer.waitUntil.
        LocalServer.waitUntil(done, Duration.ofMillis(100));
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Scans only laid-out children, so a row scrolled off screen counts as missing. It returns
     * null for a null list or when no row matches.
     */
    private static View row(RecyclerView rv, String title) {
        for (int i = 0; rv != null && i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            if (title.equals(text(child, R.id.tv_title))) {
                return child;
            }
        }
        return null;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * isShown holds only if the view and all its ancestors are visible and attached; a null view
     * counts as not shown.
     */
    private static boolean shown(View view) {
        return view != null && view.isShown();
    }

    private void logIn() {
        // Sets the LOGGED preference to "TRUE", which the vote and create tests treat as being
        // logged in.
        new PrefManager(RuntimeEnvironment.getApplication()).setString("LOGGED", "TRUE");
    }

    /**
     * Changes server data directly, outside the app, and fails the test unless the server answers
     * 200.
     */
    private static void post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    /** Clicks Solicitar, accepts the rules and comes back to the search screen, as the activity result would. */
    private void openSearch() {
        home.findViewById(R.id.fab_add_request).performClick();
        // The add button starts RequestRulesActivity for a result, so the intent is taken from
        // Robolectric's queue of activities started for a result.
        Intent rulesIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(RequestRulesActivity.class.getName(), rulesIntent.getComponent().getClassName());
        Activity rules = Robolectric.buildActivity(RequestRulesActivity.class, rulesIntent).setup().get();
        // The rules text must mention the "3000 votos" threshold.
        assertTrue(text(rules.getWindow().getDecorView(), R.id.tv_rules_content).contains("3000 votos"));
        rules.findViewById(R.id.btn_accept_rules).performClick();
        assertTrue(rules.isFinishing());
        // The result is delivered between stop and restart, so HomeActivity goes through the same
        // lifecycle as when it returns from another activity. receiveResult hands the accept
        // result to the waiting handler.
        controller.pause().stop();
        shadowOf(home).receiveResult(rulesIntent, shadowOf(rules).getResultCode(), shadowOf(rules).getResultIntent());
        controller.restart().resume();
        // Lets the work posted by the result run before the caller touches the search screen.
        idle(100);
    }

    private RecyclerView search(String term) {
        EditText field = home.findViewById(R.id.et_search);
        // Setting the text is enough to trigger a search; the helper waits for the results list to
        // show without pressing the search icon.
        field.setText(term);
        waitFor(() -> shown(home.findViewById(R.id.rv_search_results)));
        return home.findViewById(R.id.rv_search_results);
    }

    private void waitForButton(RecyclerView results, String title, String label) {
        waitFor(() -> {
            // The adapter is notified on every poll so rows are rebound and pick up any label that
            // changed after they were first bound.
            results.getAdapter().notifyDataSetChanged();
            return row(results, title) != null && label.equals(text(row(results, title), R.id.btn_request));
        });
    }

    /** Answers GETs as the stand-in server does, images 1.5 s late (on their own threads), so that a poster load is still in flight. */
    private static LocalServer slowImages() throws Exception {
        return new LocalServer(exchange -> {
            // Any path not ending in .jpg is forwarded at once.
            if (!exchange.getRequestURI().getPath().endsWith(".jpg")) {
                forward(exchange);
                return;
            }
            // The handler returns at once, so other requests are served while an image waits; if
            // forwarding fails, the exchange is closed with no response.
            new Thread(() -> {
                LocalServer.sleep(1500);
                try {
                    forward(exchange);
                } catch (IOException e) {
                    exchange.close();
                }
            }).start();
        });
    }

    private static void forward(HttpExchange exchange) throws IOException {
        // Replays the same path and query against StubServer.
        HttpURLConnection c = (HttpURLConnection) new URL(server + exchange.getRequestURI()).openConnection();
        // HttpURLConnection throws on getInputStream for statuses of 400 and above, so the error
        // stream is read for those.
        byte[] body = (c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
        // Copies the content type and status, so the app sees StubServer's answer changed only by
        // the delay.
        exchange.getResponseHeaders().set("Content-Type", c.getContentType());
        exchange.sendResponseHeaders(c.getResponseCode(), body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Lets the late posters arrive, then checks that the row shows the placeholder. */
    private static void assertPlaceholder(View row) {
        // Thirty rounds of 100 ms looper idle plus 100 ms real sleep give about 3 s, longer than
        // the 1.5 s image delay, so any late poster load has finished.
        for (int i = 0; i < 30; i++) {
            idle(100);
            LocalServer.sleep(100);
        }
        ImageView poster = row.findViewById(R.id.iv_poster);
        // The poster must still be the placeholder drawable, so a late load started for the row's
        // earlier title did not replace it.
        assertEquals(R.drawable.placeholder_profile, shadowOf(poster.getDrawable()).getCreatedFromResId());
    }

    private void back() {
        // Goes through OnBackPressedDispatcher, so registered back callbacks handle the press.
        home.getOnBackPressedDispatcher().onBackPressed();
        idle(100);
    }

    @Test
    public void listShowsPendingRequestsRankedFiltersByTypeAndRefreshes() throws Exception {
        openTab();
        RecyclerView rv = list();
        // Ranks show as two-digit, zero-padded positions.
        assertEquals("01", text(rv.getChildAt(0), R.id.tv_position));
        assertEquals("A Espada de Jade", text(rv.getChildAt(0), R.id.tv_title));
        assertEquals("02", text(rv.getChildAt(1), R.id.tv_position));
        assertEquals("Flores do Inverno", text(rv.getChildAt(1), R.id.tv_title));
        assertNull("rejected requests are not listed", row(rv, "Café da Meia-Noite"));

        // The series chip hides the movie "A Espada de Jade" and keeps "Flores do Inverno"; the
        // movies chip does the reverse.
        home.findViewById(R.id.chip_series).performClick();
        idle(100);
        assertNull(row(rv, "A Espada de Jade"));
        assertNotNull(row(rv, "Flores do Inverno"));
        home.findViewById(R.id.chip_movies).performClick();
        idle(100);
        assertNotNull(row(rv, "A Espada de Jade"));
        assertNull(row(rv, "Flores do Inverno"));

        // Request id 2 is "A Espada de Jade". The vote is posted straight to the server as another
        // user, so the higher count can only come from the refresh.
        int before = Integer.parseInt(text(row(rv, "A Espada de Jade"), R.id.tv_votes));
        post("/api/requests/vote", "{\"request_id\": 2, \"user_id\": \"refresh-test\"}");
        // The same mListener read as in HomeFragmentTest, since a swipe gesture isn't simulated.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(home.findViewById(R.id.swipe_refresh))).onRefresh();
        waitFor(() -> row(rv, "A Espada de Jade") != null
                && text(row(rv, "A Espada de Jade"), R.id.tv_votes).equals(String.valueOf(before + 1)));
    }

    @Test
    public void loggedInUserVotesOnceAndSeesTheServerCount() {
        logIn();
        openTab();
        View jade = row(list(), "A Espada de Jade");
        int before = Integer.parseInt(text(jade, R.id.tv_votes));
        // After the vote the label reads "Votado", the count rises by one, and VoteManager records
        // request 2.
        jade.findViewById(R.id.cv_vote_button).performClick();
        waitFor(() -> "Votado".equals(text(row(list(), "A Espada de Jade"), R.id.tv_vote_label)));
        assertEquals(String.valueOf(before + 1), text(row(list(), "A Espada de Jade"), R.id.tv_votes));
        assertTrue(VoteManager.getInstance(home).hasVoted(2));

        // A second tap only shows a toast; after a second of idling the count is unchanged.
        row(list(), "A Espada de Jade").findViewById(R.id.cv_vote_button).performClick();
        assertEquals("✅ Você já votou neste filme!", ShadowToast.getTextOfLatestToast());
        idle(1000);
        assertEquals(String.valueOf(before + 1), text(row(list(), "A Espada de Jade"), R.id.tv_votes));
    }

    @Test
    public void withTheServerDownTheListFallsBackAndAVoteCountsLocally() {
        System.setProperty("meudorama.server", "http://127.0.0.1:9");
        logIn();
        openTab();
        // The fallback list holds "Spider-Man: No Way Home", request 1, with 15 votes. A vote
        // raises it to 16 locally and marks request 1 as voted.
        View spider = row(list(), "Spider-Man: No Way Home");
        assertEquals("15", text(spider, R.id.tv_votes));
        spider.findViewById(R.id.cv_vote_button).performClick();
        waitFor(() -> "16".equals(text(row(list(), "Spider-Man: No Way Home"), R.id.tv_votes)));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("⚠️ Voto registrado localmente"));
        assertTrue(VoteManager.getInstance(home).hasVoted(1));
    }

    @Test
    public void notLoggedInVoteOpensTheLoginDialogThatLeadsToLogin() {
        openTab();
        // Logged out, a vote opens a login dialog; its button closes the dialog and starts
        // LoginActivity, and no vote is stored.
        row(list(), "Flores do Inverno").findViewById(R.id.cv_vote_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_efetuar_login).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertFalse(VoteManager.getInstance(home).hasVoted(1));
    }

    @Test
    public void solicitarShowsRulesThenSearchesAndCreatesARequest() {
        openTab();
        openSearch();
        // In search mode the header changes and the add button hides.
        assertEquals("🎬 SOLICITAR PEDIDO", ((TextView) home.findViewById(R.id.tv_title_requests)).getText().toString());
        assertFalse(shown(home.findViewById(R.id.fab_add_request)));

        // Tapping search with an empty field shows the empty-search view.
        home.findViewById(R.id.iv_search).performClick();
        assertTrue("an empty term searches nothing", shown(home.findViewById(R.id.ll_empty_search)));

        RecyclerView results = search("Kyoto");
        View kyoto = row(results, "O Jardim Secreto de Kyoto");
        assertEquals("SOLICITAR", text(kyoto, R.id.btn_request));
        // The first attempt, made while logged out, must show the login dialog. The dialog is
        // dismissed before logging in and trying again.
        kyoto.findViewById(R.id.btn_request).performClick();
        assertTrue("not logged in: the login dialog", ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        logIn();
        kyoto.findViewById(R.id.btn_request).performClick();
        // The new request appears in the list already voted by the user. The child back stack is
        // empty again, so the fragment is back on the list.
        waitFor(() -> row(list(), "O Jardim Secreto de Kyoto") != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("✅ Pedido criado para o série"));
        assertEquals("Votado", text(row(list(), "O Jardim Secreto de Kyoto"), R.id.tv_vote_label));
        assertEquals(0, requests.getChildFragmentManager().getBackStackEntryCount());

        // Back on the list leaves the requests tab for page 0.
        back();
        assertEquals(0, ((ViewPager) home.findViewById(R.id.vp_horizontal_ntb)).getCurrentItem());
    }

    @Test
    public void createWithTheServerDownIsKeptLocallyAndReturnsToTheList() {
        logIn();
        openTab();
        openSearch();
        RecyclerView results = search("Bangkok");
        // The address is switched only after the search has loaded, so only the create call fails.
        // The request is kept locally under a temp_ id that VoteManager counts as voted.
        System.setProperty("meudorama.server", "http://127.0.0.1:9");
        row(results, "Amor de Verão em Bangkok").findViewById(R.id.btn_request).performClick();
        waitFor(() -> shown(home.findViewById(R.id.rv_requests)));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("⚠️ Pedido registrado localmente"));
        assertTrue(VoteManager.getInstance(home).getVotedRequests().contains("temp_990005"));
    }

    @Test
    public void titlesTheCatalogueHasOpenTheirScreens() {
        openTab();
        openSearch();
        RecyclerView results = search("em");
        // A result that matches a catalogue title shows "JÁ DISPONÍVEL NO APP". Its button opens
        // SerieActivity or MovieActivity with the catalogue id instead of creating a request.
        waitForButton(results, "Amor em Seul", "JÁ DISPONÍVEL NO APP");
        row(results, "Amor em Seul").findViewById(R.id.btn_request).performClick();
        Intent serie = shadowOf(home).getNextStartedActivity();
        assertEquals(SerieActivity.class.getName(), serie.getComponent().getClassName());
        assertEquals(1, serie.getSerializableExtra("id"));

        waitForButton(results, "Noite em Busan", "JÁ DISPONÍVEL NO APP");
        row(results, "Noite em Busan").findViewById(R.id.btn_request).performClick();
        Intent movie = shadowOf(home).getNextStartedActivity();
        assertEquals(MovieActivity.class.getName(), movie.getComponent().getClassName());
        assertEquals(5, movie.getSerializableExtra("id"));
    }

    @Test
    public void aTitleInAnotherScriptIsNotTakenForUnrelatedCatalogueContent() {
        openTab();
        openSearch();
        RecyclerView results = search("Spring");
        // LocalServer.settle and a rebind let any catalogue checks finish; the result titled in
        // another script must still offer SOLICITAR.
        LocalServer.settle();
        results.getAdapter().notifyDataSetChanged();
        idle(100);
        assertEquals("SOLICITAR", text(row(results, "서울의 봄"), R.id.btn_request));
    }

    @Test
    public void aRowReboundToATitleWithoutPosterKeepsThePlaceholder() throws Exception {
        // Creates a request with no poster on the server, and resets Picasso so images from
        // earlier tests play no part.
        post("/api/requests/create", "{\"title\": \"Sem Capa\", \"type\": \"movie\", \"user_id\": \"poster-test\"}");
        Statics.reset(Picasso.class);
        try (LocalServer slow = slowImages()) {
            openTab();
            ((EditText) home.findViewById(R.id.et_search_requests)).setText("Sem Capa");
            // Filtering down to one row rebinds a view that may still be loading another poster;
            // the placeholder must survive that late load.
            waitFor(() -> list().getChildCount() == 1 && row(list(), "Sem Capa") != null);
            assertPlaceholder(row(list(), "Sem Capa"));

            openSearch();
            RecyclerView results = search("Amor");
            ((EditText) home.findViewById(R.id.et_search)).setText("Bangkok");
            // The same check for search results: rows first bound for "Amor" are rebound to the
            // Bangkok title, and it must keep the placeholder.
            waitFor(() -> results.getChildCount() == 1 && row(results, "Amor de Verão em Bangkok") != null);
            assertPlaceholder(row(results, "Amor de Verão em Bangkok"));
        }
    }

    @Test
    public void requestedTitlesJumpToTheListAndRejectedOnesExplain() {
        openTab();
        openSearch();
        RecyclerView results = search("Café");
        // A rejected title's button opens an explanation dialog, and btn_eu_entendi closes it.
        waitForButton(results, "Café da Meia-Noite", "REJEITADO");
        row(results, "Café da Meia-Noite").findViewById(R.id.btn_request).performClick();
        Dialog rejected = ShadowDialog.getLatestDialog();
        assertNotNull(rejected.findViewById(R.id.btn_eu_entendi));
        rejected.findViewById(R.id.btn_eu_entendi).performClick();
        assertFalse(rejected.isShowing());

        results = search("Flores");
        // An already requested title sends the user back to the list, with the list search set to
        // that title and one matching row.
        waitForButton(results, "Flores do Inverno", "JÁ SOLICITADO");
        row(results, "Flores do Inverno").findViewById(R.id.btn_request).performClick();
        waitFor(() -> shown(home.findViewById(R.id.et_search_requests))
                && "Flores do Inverno".equals(((EditText) home.findViewById(R.id.et_search_requests)).getText().toString()));
        idle(1500);
        assertEquals(1, list().getChildCount());
        assertNotNull(row(list(), "Flores do Inverno"));

        back();
        assertEquals(0, ((ViewPager) home.findViewById(R.id.vp_horizontal_ntb)).getCurrentItem());
    }

    @Test
    public void backFromTheSearchReturnsToTheListAndBackOnTheListToHome() {
        openTab();
        openSearch();
        // Back from search brings back the list, its header and the add button, and removes the
        // search field from the view tree.
        back();
        assertTrue(shown(home.findViewById(R.id.rv_requests)));
        assertNull(home.findViewById(R.id.et_search));
        assertEquals("📋 PEDIDOS EXISTENTES", ((TextView) home.findViewById(R.id.tv_title_requests)).getText().toString());
        assertTrue(shown(home.findViewById(R.id.fab_add_request)));

        // Back on the list moves to page 0 without finishing the activity; a further back from
        // home finishes it.
        back();
        assertEquals(0, ((ViewPager) home.findViewById(R.id.vp_horizontal_ntb)).getCurrentItem());
        assertFalse(home.isFinishing());
        back();
        assertTrue("the home tab's back is not the requests tab's", home.isFinishing());
    }

    @Test
    public void theServerSwitchDecidesWhetherTheRequestsTabIsThere() {
        // With the request system switched off, no page title may equal the requests tab title.
        RequestSystemChecker.setRequestSystemEnabled(RuntimeEnvironment.getApplication(), false);
        HomeActivity off = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewPager pager = off.findViewById(R.id.vp_horizontal_ntb);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            assertFalse(off.getString(R.string.tab_requests).equals(pager.getAdapter().getPageTitle(i)));
        }

        // A one-element array lets the anonymous listener set the flag; onError leaves it false.
        boolean[] loaded = new boolean[1];
        new AppSettingsManager(RuntimeEnvironment.getApplication()).loadSettings("com.jalteren.meudorama",
                new AppSettingsManager.OnSettingsLoadedListener() {
                    @Override
                    public void onSettingsLoaded(AppSettings settings) {
                        loaded[0] = true;
                    }

                    @Override
                    public void onError(String error) {
                    }
                });
        waitFor(() -> loaded[0]);
        // After the server settings have loaded, a new HomeActivity must have the requests tab as
        // its last page.
        HomeActivity on = Robolectric.buildActivity(HomeActivity.class).setup().get();
        pager = on.findViewById(R.id.vp_horizontal_ntb);
        assertEquals(on.getString(R.string.tab_requests), pager.getAdapter().getPageTitle(pager.getAdapter().getCount() - 1));
    }
}
