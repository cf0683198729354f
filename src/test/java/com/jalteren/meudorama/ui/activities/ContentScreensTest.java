/*
 * Opens the screens reached from the home feed (movie, series, genre, category and all episodes)
 * under Robolectric against StubServer, waiting with HomeFragmentTest.await for data that arrives
 * asynchronously. Progress saved through WatchProgressManager, before or during a screen's life,
 * is checked both in the rendered text and in the extras of the PlayerActivity intent. The tall
 * screen qualifier keeps enough RecyclerView rows laid out for getChildCount checks. One test uses
 * a short screen instead, so that scrolling reaches the end and triggers paging.
 */
package com.jalteren.meudorama.ui.activities;

import static com.jalteren.meudorama.ui.fragments.HomeFragmentTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalteren.meudorama.Provider.PrefManager;
import com.jalteren.meudorama.R;
import com.jalteren.meudorama.Statics;
import com.jalteren.meudorama.StubServer;
import com.jalteren.meudorama.Utils.UniversalAdManager;
import com.jalteren.meudorama.Utils.WatchProgressManager;
import com.jalteren.meudorama.entity.Category;
import com.jalteren.meudorama.entity.Genre;
import com.jalteren.meudorama.entity.Poster;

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

/**
 * The screens the home feed opens, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class ContentScreensTest {
    /**
     * Set in setUp from the Robolectric application; also used to build the intents and
     * preferences.
     */
    private Context context;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Clears the ad state so that one test's configuration or cooldown does not reach the
        // next.
        Statics.resetAdSystem();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void movieLoadedByIdShowsItsSavedProgress() throws Exception {
        // Movie 4 at 60 s of 120 s; the subtitle shows the remaining 60 s as "-1:00".
        WatchProgressManager.getInstance(context).saveVideoProgress(4, 60000, 120000);
        MovieActivity movie = Robolectric.buildActivity(MovieActivity.class,
                new Intent(context, MovieActivity.class).putExtra("id", 4)).setup().get();
        TextView title = movie.findViewById(R.id.text_view_activity_movie_title);
        // The movie is fetched by id from the server, so the test waits until the title is filled.
        await(() -> title.length() > 0);

        assertEquals("Chuva de Verão", text(title));
        assertEquals("Continuar assistindo: -1:00", text(movie.findViewById(R.id.text_view_activity_movie_sub_title)));

        movie.findViewById(R.id.floating_action_button_activity_movie_play).performClick();
        Intent play = shadowOf(movie).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("movie", play.getStringExtra("videoKind"));
        assertEquals(4, play.getIntExtra("videoId", 0));
        // The value returned by StubServer.start() is the expected prefix of the video URL.
        assertTrue(play.getStringExtra("videoUrl").startsWith(StubServer.start()));
    }

    @Test
    public void serieFromItsIdOpensAtTheSeasonAndRebindsProgressOnResume() throws Exception {
        // Asks to open series 1 at season 2, episode 2.
        Intent intent = new Intent(context, SerieActivity.class).putExtra("id", 1)
                .putExtra("season_number", 2).putExtra("episode_number", 2);
        ActivityController<SerieActivity> controller = Robolectric.buildActivity(SerieActivity.class, intent).setup();
        SerieActivity serie = controller.get();
        RecyclerView episodes = serie.findViewById(R.id.recycle_view_activity_activity_serie_episodes);
        await(() -> episodes.getAdapter() != null && episodes.getChildCount() == 2);

        assertEquals("Amor em Seul", text(serie.findViewById(R.id.text_view_activity_serie_title)));
        Spinner seasons = serie.findViewById(R.id.spinner_activity_serie_season_list);
        assertEquals(2, seasons.getCount());
        // Position 1 is the second of the two seasons, matching season_number 2.
        assertEquals(1, seasons.getSelectedItemPosition());
        View second = episodes.getChildAt(1);
        // No progress has been saved yet, so the second episode's bar is hidden.
        assertEquals(View.GONE, second.findViewById(R.id.progress_bar_item_episode).getVisibility());

        // the player saves progress of season 2, episode 2 (id 105) while the screen is paused
        controller.pause();
        // Series 1, season 2, episode 105, 30 s of 60 s watched, shown below as "-0:30".
        assertTrue(WatchProgressManager.getInstance(context).saveEpisodeProgress(1, 2, 105, 30000, 60000));
        // Only resume rebinds the list, so the progress saved while paused appears after it.
        controller.resume();
        await(() -> episodes.getChildAt(1).findViewById(R.id.progress_bar_item_episode).getVisibility() == View.VISIBLE);
        assertEquals("-0:30", text(episodes.getChildAt(1).findViewById(R.id.text_view_item_episode_time_remaining)));

        // a tap plays that episode under the keys its progress is read with
        episodes.getChildAt(1).performClick();
        Intent play = shadowOf(serie).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // The same series, season and episode keys that the progress above was saved under.
        assertEquals(1, play.getIntExtra("serieId", 0));
        assertEquals(2, play.getIntExtra("seasonNumber", 0));
        assertEquals(105, play.getIntExtra("episodeId", 0));
    }

    @Test
    public void serieFromItsPosterListsItsEpisodes() throws Exception {
        Poster poster = new Poster();
        poster.setId(2);
        poster.setTitle("O Segredo do Palácio");
        poster.setType("serie");
        SerieActivity serie = Robolectric.buildActivity(SerieActivity.class,
                new Intent(context, SerieActivity.class).putExtra("poster", poster)).setup().get();
        RecyclerView episodes = serie.findViewById(R.id.recycle_view_activity_activity_serie_episodes);
        // The series is loaded from the poster's id; all four episodes fit on the tall screen.
        await(() -> episodes.getAdapter() != null && episodes.getChildCount() == 4);

        assertEquals(4, episodes.getAdapter().getItemCount());
        assertEquals("Episódio 1", text(episodes.getChildAt(0).findViewById(R.id.text_view_item_episode_title)));
    }

    @Test
    public void episodeTapGoesThroughTheRewardedBlockScreen() throws Exception {
        UniversalAdManager ads = UniversalAdManager.getInstance();
        // Loads the ad configuration from the server; rewarded ads must be configured before the
        // block screen can appear.
        ads.initialize(context);
        await(ads::hasRewardedAdsConfigured);
        SerieActivity serie = Robolectric.buildActivity(SerieActivity.class,
                new Intent(context, SerieActivity.class).putExtra("id", 2)).setup().get();
        RecyclerView episodes = serie.findViewById(R.id.recycle_view_activity_activity_serie_episodes);
        await(() -> episodes.getChildCount() == 4);

        // the first tap is short of the interstitial's click count; the rewarded block screen follows
        episodes.getChildAt(0).performClick();
        Dialog block = ShadowDialog.getLatestDialog();
        assertTrue(block.isShowing());
        assertEquals(View.VISIBLE, block.findViewById(R.id.btn_remove_ads).getVisibility());
        // The block's premium button opens SubscriptionActivity and starts nothing else, as the
        // null check that follows confirms.
        block.findViewById(R.id.btn_remove_ads).performClick();
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(serie).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(serie).getNextStartedActivity());

        // subscribers go straight to the player
        new PrefManager(context).setString("SUBSCRIBED", "TRUE");
        episodes.getChildAt(1).performClick();
        assertEquals(PlayerActivity.class.getName(), shadowOf(serie).getNextStartedActivity().getComponent().getClassName());
        // The latest dialog is still the earlier block, so the subscriber's tap opened no new
        // dialog.
        assertTrue(ShadowDialog.getLatestDialog() == block);
    }

    @Test
    public void genreAndCategoryScreensListTheirPosters() throws Exception {
        Genre genre = new Genre();
        genre.setId(1);
        genre.setTitle("Romance");
        GenreActivity genreScreen = Robolectric.buildActivity(GenreActivity.class,
                new Intent(context, GenreActivity.class).putExtra("genre", genre)).setup().get();
        RecyclerView posters = genreScreen.findViewById(R.id.recycler_view_activity_genre);
        // Genre 1 lists three posters from the server.
        await(() -> posters.getAdapter().getItemCount() == 3);

        Category category = new Category();
        category.setId(2);
        category.setTitle("Variedades");
        CategoryActivity categoryScreen = Robolectric.buildActivity(CategoryActivity.class,
                new Intent(context, CategoryActivity.class).putExtra("category", category)).setup().get();
        RecyclerView channels = categoryScreen.findViewById(R.id.recycler_view_activity_category);
        // Category 2 holds one channel.
        await(() -> channels.getChildCount() == 1);
        assertEquals("Variedades Ásia", text(channels.getChildAt(0).findViewById(R.id.text_view_item_poster_title)));
    }

    @Test
    @Config(qualifiers = "w411dp-h500dp")
    public void allEpisodesLoadsTheNextPageWhenScrolledToTheEnd() throws Exception {
        AllEpisodesActivity all = Robolectric.buildActivity(AllEpisodesActivity.class).setup().get();
        RecyclerView episodes = all.findViewById(R.id.recycler_view_all_episodes);
        // The first page holds 10 episodes; scrolling to the end loads the next page and brings
        // the count to 15.
        await(() -> episodes.getAdapter().getItemCount() == 10);

        episodes.scrollBy(0, 10000);
        await(() -> episodes.getAdapter().getItemCount() == 15);
    }
}
