/*
 * Checks how the home feed and the episode lists react to bad answers from a LocalServer built for
 * each test. The server's handler serves whatever body and status the test put into two maps keyed
 * by path. Each test starts with the ad system reset and a minimal home payload, overrides one
 * path, and builds HomeActivity. It then waits with HomeFragmentTest.await before asserting. The
 * cases are a 500 on the home call followed by a retry, an empty latest-episodes list, and an
 * episode that carries no series data.
 */
package com.jalteren.meudorama.ui.fragments;

import static com.jalteren.meudorama.ui.fragments.HomeFragmentTest.await;
import static com.jalteren.meudorama.ui.fragments.HomeFragmentTest.homeList;
import static com.jalteren.meudorama.ui.fragments.HomeFragmentTest.latestRow;
import static com.jalteren.meudorama.ui.fragments.HomeFragmentTest.viewTypes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.jalteren.meudorama.LocalServer;
import com.jalteren.meudorama.R;
import com.jalteren.meudorama.Statics;
import com.jalteren.meudorama.ui.activities.AllEpisodesActivity;
import com.jalteren.meudorama.ui.activities.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The error paths of the home feed and the episode lists, against a server that answers what
 * each test sets (path -> status and body).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h4000dp")
public class HomeErrorPathsTest {
    /**
     * Smallest home payload the feed accepts here: no slides, no channels, and one genre titled
     * "Mais Vistos" with no posters.
     */
    private static final String HOME = "{\"slides\":[],\"channels\":[],\"genres\":[{\"id\":0,\"title\":\"Mais Vistos\",\"posters\":[]}]}";

    /**
     * Response bodies by path; a path with no entry gets "{}", and a path missing from statuses
     * gets 200.
     */
    private final Map<String, String> bodies = new HashMap<>();
    private final Map<String, Integer> statuses = new HashMap<>();
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        Statics.resetAdSystem();
        server = new LocalServer(exchange -> {
            // Strips a leading "/api/" so keys read like "home" or "episodes/latest"; a path
            // outside /api/ keeps its leading slash and so never matches a key.
            String path = exchange.getRequestURI().getPath().replaceFirst("^/api/", "");
            byte[] body = bodies.getOrDefault(path, "{}").getBytes(StandardCharsets.UTF_8);
            // Status and length go out before the body; the length is the UTF-8 byte count, so
            // accented text in a body is framed correctly.
            exchange.sendResponseHeaders(statuses.getOrDefault(path, 200), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Set before any activity is built, so each test's first home request gets it unless the
        // test overrides it.
        bodies.put("home", HOME);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void serverErrorShowsTheErrorViewAndTryAgainLoads() throws Exception {
        // The home path answers 500, so the fragment must show its error view and hide the list.
        statuses.put("home", 500);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View error = home.findViewById(R.id.linear_layout_page_error_home_fragment);
        await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, homeList(home).getVisibility());

        // Dropping the status makes the retry fall back to 200 with the same HOME body.
        statuses.remove("home");
        home.findViewById(R.id.button_try_again).performClick();
        await(() -> homeList(home).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void emptyLatestListDropsTheRowAndTellsTheAllEpisodesScreen() throws Exception {
        bodies.put("episodes/latest", "{\"episodes\":[]}");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Waits for the list to be visible with no row of view type 6, the latest-episodes row, so
        // an empty list removes that row instead of showing it empty.
        await(() -> homeList(home).getVisibility() == View.VISIBLE && !viewTypes(homeList(home)).contains(6));

        // Only the toast of this activity is checked, so no reference is kept.
        Robolectric.buildActivity(AllEpisodesActivity.class).setup();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Nenhum episódio encontrado.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void episodeWithoutItsSeriesSaysSoInsteadOfOpening() throws Exception {
        // The episode has an id and a title but no series fields, so a click has nothing to open.
        bodies.put("episodes/latest", "{\"episodes\":[{\"id\":7,\"title\":\"Episódio 2\"}]}");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        await(() -> latestRow(home) != null && latestRow(home).getChildCount() == 1);

        // Drains the intent HomeActivity started during setup, so the final assertNull sees only
        // what the click started.
        shadowOf(home).getNextStartedActivity(); // the notification permission request
        latestRow(home).getChildAt(0).performClick();

        assertEquals("Não foi possível abrir a série. Informação do episódio incompleta.", ShadowToast.getTextOfLatestToast());
        // Null means the click started no activity at all.
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
