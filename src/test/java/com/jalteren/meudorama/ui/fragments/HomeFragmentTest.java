/*
 * Exercises the home tab of HomeActivity against StubServer on a 411×4000 dp screen, tall enough
 * that every feed row is laid out and has a view holder. Tests read the feed as its list of
 * adapter view types, find rows by type, click views inside them and read the intents the activity
 * started. startHome builds the activity and waits until the list is visible and has a type 9 row
 * and a non-empty latest-episodes row. Preference and history state is written through
 * PrefManager, ContinueWatchingManager and WatchProgressManager before the activity is built. The
 * static helpers await, homeList, viewTypes and latestRow are also used by HomeErrorPathsTest.
 */
package com.jalteren.meudorama.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.jalteren.meudorama.LocalServer;
import com.jalteren.meudorama.Provider.PrefManager;
import com.jalteren.meudorama.R;
import com.jalteren.meudorama.Statics;
import com.jalteren.meudorama.StubServer;
import com.jalteren.meudorama.Utils.ContinueWatchingManager;
import com.jalteren.meudorama.Utils.UniversalAdManager;
import com.jalteren.meudorama.Utils.WatchProgressManager;
import com.jalteren.meudorama.entity.Genre;
import com.jalteren.meudorama.entity.LatestEpisode;
import com.jalteren.meudorama.entity.Poster;
import com.jalteren.meudorama.ui.Adapters.HomeAdapter;
import com.jalteren.meudorama.ui.Adapters.PosterTopAdapter;
import com.jalteren.meudorama.ui.dialogs.RewardedAdBlockDialog;
import com.jalteren.meudorama.ui.activities.AllEpisodesActivity;
import com.jalteren.meudorama.ui.activities.GenreActivity;
import com.jalteren.meudorama.ui.activities.HomeActivity;
import com.jalteren.meudorama.ui.activities.MovieActivity;
import com.jalteren.meudorama.ui.activities.PlayerActivity;
import com.jalteren.meudorama.ui.activities.SerieActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The home tab (page 0 of HomeActivity) against the stand-in server, on a screen tall enough to
 * lay out every row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h4000dp")
public class HomeFragmentTest {

    /**
     * Application context, fetched again before each test.
     */
    private Context context;

    /**
     * Started once for the class, so all tests share the server and its data.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Resets the ad system before each test, so ad rows depend only on what that test sets.
        Statics.resetAdSystem();
    }

    /** LocalServer.waitUntil with the clock moving, then 600 ms more for what the change sets off. */
    public static void await(BooleanSupplier done) {
        // The condition is polled every 50 ms; the looper is idled only after it holds, so work
        // posted by that change runs before the caller asserts.
        LocalServer.waitUntil(done, Duration.ofMillis(50));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    static RecyclerView homeList(Activity home) {
        return home.findViewById(R.id.recycler_view_home_fragment);
    }

    /**
     * Reads types straight from the adapter, so it covers every position, including rows not laid
     * out; it throws a NullPointerException if the list has no adapter yet.
     */
    static List<Integer> viewTypes(RecyclerView list) {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            types.add(list.getAdapter().getItemViewType(i));
        }
        return types;
    }

    static HomeActivity startHome() throws InterruptedException {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Waiting only for list visibility would not ensure these rows exist, so the wait also
        // requires a type 9 row and a latest-episodes row that holds items.
        await(() -> homeList(home).getVisibility() == View.VISIBLE && viewTypes(homeList(home)).contains(9)
                && latestRow(home) != null && latestRow(home).getAdapter().getItemCount() > 0);
        return home;
    }

    /**
     * Takes the first row of the given view type and returns the nested list with listId inside
     * it. It returns null when no row has that type or its holder is not laid out, so await
     * conditions can poll it without throwing.
     */
    private static RecyclerView rowList(Activity home, int type, int listId) {
        RecyclerView list = homeList(home);
        int position = viewTypes(list).indexOf(type);
        RecyclerView.ViewHolder holder = position < 0 ? null : list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView.findViewById(listId);
    }

    /**
     * View type 6 is the latest-episodes row.
     */
    static RecyclerView latestRow(Activity home) {
        return rowList(home, 6, R.id.recycler_view_latest_episodes);
    }

    /**
     * Robolectric keeps started intents in a queue and each call takes one, so calls must follow
     * the order of the clicks that started them.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void feedShowsEveryRowKindInOrder() throws Exception {
        HomeActivity home = startHome();
        RecyclerView list = homeList(home);

        // spacers, slides, banner under the slides, channels, top 20, genres, the latest episodes
        // above "Mais Avaliados" with "Lançamentos" right under it; no ad rows on a fresh install
        assertEquals(List.of(0, 7, 1, 9, 2, 3, 3, 3, 3, 6, 3, 3), viewTypes(list));
        assertEquals(View.GONE, home.findViewById(R.id.linear_layout_load_home_fragment).getVisibility());
        // StubServer's home data gives three slides and two channels.
        assertEquals(3, ((ViewPager) home.findViewById(R.id.view_pager_slide)).getAdapter().getCount());
        assertEquals(2, ((RecyclerView) home.findViewById(R.id.recycle_view_channels_item)).getAdapter().getItemCount());
        // Position 5 is the top 20 row, told apart from the regular genre rows by its
        // PosterTopAdapter.
        RecyclerView top = list.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.recycle_view_posters_item_genre);
        assertTrue(top.getAdapter() instanceof PosterTopAdapter);
        // The latest-episodes row holds 10 episodes from StubServer.
        assertEquals(10, latestRow(home).getAdapter().getItemCount());
        assertEquals(2, ((ViewPager) home.findViewById(R.id.view_pager_banner)).getAdapter().getCount());
    }

    @Test
    public void nativeAdRowsFollowTheAdminKeys() throws Exception {
        PrefManager prefs = new PrefManager(context);
        // Feed preferences for this test: native ad type "MAX" with a line count of "2".
        prefs.setString("ADMIN_NATIVE_TYPE", "MAX");
        prefs.setString("ADMIN_NATIVE_LINES", "2");

        List<Integer> types = viewTypes(homeList(startHome()));

        // an ad row after every 2 regular genres (5 of them), and still one latest-episodes row
        assertEquals(2, types.stream().filter(t -> t == 8).count());
        // Inserting ad rows must not duplicate the latest-episodes row.
        assertEquals(1, types.stream().filter(t -> t == 6).count());
    }

    @Test
    public void tapsOpenTheContentScreens() throws Exception {
        HomeActivity home = startHome();
        RecyclerView list = homeList(home);

        // a regular genre row: its poster opens the screen of its type, its arrow the genre
        View genreRow = list.findViewHolderForAdapterPosition(6).itemView;
        // Only posters laid out as children are clicked; each click must start exactly one
        // activity, which next then takes from the queue.
        RecyclerView posters = genreRow.findViewById(R.id.recycle_view_posters_item_genre);
        for (int i = 0; i < posters.getChildCount(); i++) {
            posters.getChildAt(i).findViewById(R.id.image_view_item_poster_image).performClick();
            Intent opened = next(home);
            Poster poster = opened.getParcelableExtra("poster");
            // The target depends on the poster type: "movie" opens MovieActivity and any other
            // type opens SerieActivity.
            assertEquals("movie".equals(poster.getType()) ? MovieActivity.class.getName() : SerieActivity.class.getName(),
                    opened.getComponent().getClassName());
        }
        genreRow.findViewById(R.id.image_view_item_genre_more).performClick();
        Intent genre = next(home);
        assertEquals(GenreActivity.class.getName(), genre.getComponent().getClassName());
        // Position 6 is the "Romance" genre row, and its arrow passes that Genre as a parcelable.
        assertEquals("Romance", genre.<Genre>getParcelableExtra("genre").getTitle());

        // the newest episode: "Cozinha do Coração", season 1, episode 3
        latestRow(home).getChildAt(0).performClick();
        // The series screen gets the series id plus season and episode numbers, so it can open at
        // that episode.
        Intent serie = next(home);
        assertEquals(SerieActivity.class.getName(), serie.getComponent().getClassName());
        assertEquals(6, serie.getIntExtra("id", 0));
        assertEquals(1, serie.getIntExtra("season_number", 0));
        assertEquals(3, serie.getIntExtra("episode_number", 0));

        // An activity-level findViewById takes the first text_view_section_more in the tree, so
        // this relies on no earlier row carrying that id.
        home.findViewById(R.id.text_view_section_more).performClick();
        assertEquals(AllEpisodesActivity.class.getName(), next(home).getComponent().getClassName());

        // a channel plays live
        ((RecyclerView) home.findViewById(R.id.recycle_view_channels_item)).getChildAt(0)
                .findViewById(R.id.image_view_item_poster_image).performClick();
        Intent live = next(home);
        // A channel tap starts PlayerActivity with isLive set to true.
        assertEquals(PlayerActivity.class.getName(), live.getComponent().getClassName());
        assertTrue(live.getBooleanExtra("isLive", false));
    }

    @Test
    public void continueWatchingRowRemovesOneAndClearsAll() throws Exception {
        // History is seeded before the activity is built, so the first load includes the
        // continue-watching row. Entries 101 and 104 share series 1, while entry 4 has no series
        // id.
        ContinueWatchingManager history = ContinueWatchingManager.getInstance(context);
        history.addWatchedEpisode(entry(101, 1, "1", "Amor em Seul"));
        history.addWatchedEpisode(entry(4, null, "0", "Chuva de Verão"));
        history.addWatchedEpisode(entry(104, 1, "2", "Amor em Seul"));
        // Stores 30 s of progress out of 60 s under id 4, the entry with no series, so the test
        // can check that removing its card also clears this progress.
        WatchProgressManager.getInstance(context).saveVideoProgress(4, 30000, 60000);

        HomeActivity home = startHome();
        RecyclerView list = homeList(home);
        // View type 10 is the continue-watching row.
        int row = viewTypes(list).indexOf(10);
        assertEquals("just above the top 20 row", 5, row);
        HomeAdapter.ContinueWatchingSectionHolder section =
                (HomeAdapter.ContinueWatchingSectionHolder) list.findViewHolderForAdapterPosition(row);
        RecyclerView cards = section.itemView.findViewById(R.id.recycler_view_continue_watching);
        // Three entries give two cards, because 101 and 104 both belong to series 1.
        assertEquals(2, cards.getAdapter().getItemCount());

        // one card per series, newest first: the series card reopens it at its last episode
        cards.getChildAt(0).performClick();
        // Card 0 is series 1, and its newest entry is 104. That entry was added with season "2",
        // so the series opens on season 2 with episode_id 104.
        Intent serie = next(home);
        assertEquals(1, serie.getIntExtra("id", 0));
        assertEquals(2, serie.getIntExtra("season_number", 0));
        assertEquals(104, serie.getIntExtra("episode_id", 0));

        // Card 1 is "Chuva de Verão". Removing it leaves one history entry and deletes its saved
        // progress, so getMovieProgress(4) returns null.
        cards.getChildAt(1).findViewById(R.id.button_remove_item).performClick();
        await(() -> cards.getAdapter().getItemCount() == 1);
        assertEquals(1, history.getWatchedEpisodes().size());
        assertNull(WatchProgressManager.getInstance(context).getMovieProgress(4));

        // The section's more link asks for confirmation; its positive button clears all history,
        // and the row then leaves the feed.
        section.itemView.findViewById(R.id.text_view_section_more).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !viewTypes(list).contains(10));
        assertTrue(history.getWatchedEpisodes().isEmpty());
    }

    @Test
    public void pullToRefreshReloadsTheFeed() throws Exception {
        HomeActivity home = startHome();
        RecyclerView list = homeList(home);
        // The first load has no history and so no type 10 row; the entry added afterwards can only
        // appear through a reload.
        assertTrue(!viewTypes(list).contains(10));
        ContinueWatchingManager.getInstance(context).addWatchedEpisode(entry(101, 1, "1", "Amor em Seul"));

        SwipeRefreshLayout swipe = home.findViewById(R.id.swipe_refresh_layout_home_fragment);
        // No swipe gesture is simulated, so the refresh listener is read from SwipeRefreshLayout's
        // private mListener field and called directly; this depends on that field name in the
        // library.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        await(() -> viewTypes(list).contains(10) && viewTypes(list).contains(6) && list.getVisibility() == View.VISIBLE);

        // After the refresh, the feed keeps the first-load order with the continue-watching row
        // (10) inserted at index 5.
        assertEquals(List.of(0, 7, 1, 9, 2, 10, 3, 3, 3, 3, 6, 3, 3), viewTypes(list));
    }

    /**
     * Builds a history entry whose season string also serves as the episode number, so entry(104,
     * 1, "2", ...) is season 2, episode 2; a null serieId gives an entry with no series.
     */
    static LatestEpisode entry(int id, Integer serieId, String season, String title) {
        LatestEpisode episode = new LatestEpisode();
        episode.setId(id);
        episode.setSerieId(serieId);
        episode.setSeasonNumber(season);
        episode.setEpisodeNumber(season);
        episode.setTitle(title);
        return episode;
    }
}
