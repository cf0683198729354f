/*
 * Robolectric tests of PlayerActivity playing media from StubServer. They cover movie and episode
 * progress in WatchProgressManager and ContinueWatchingManager, the subtitle choice, an episode
 * opened from SerieActivity and live channels. They also cover the on-screen controls with a video
 * ad, and failures: a refused scheme, an HTTP error, TLS retries and a link whose address is
 * Base64-encoded in a data attribute. PlayerTestSupport supplies the intent builder, the opener,
 * the idle and polling helpers, and the per-test reset. player reads the player from the
 * PlayerView, and history looks up an entry in the continue-watching list.
 */
package com.jalteren.meudorama.player;

import static com.jalteren.meudorama.player.PlayerTestSupport.idle;
import static com.jalteren.meudorama.player.PlayerTestSupport.intent;
import static com.jalteren.meudorama.player.PlayerTestSupport.open;
import static com.jalteren.meudorama.player.PlayerTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.jalteren.meudorama.Provider.PrefManager;
import com.jalteren.meudorama.R;
import com.jalteren.meudorama.Statics;
import com.jalteren.meudorama.StubServer;
import com.jalteren.meudorama.Utils.ContinueWatchingManager;
import com.jalteren.meudorama.Utils.WatchProgressManager;
import com.jalteren.meudorama.entity.LatestEpisode;
import com.jalteren.meudorama.ui.activities.PlayerActivity;
import com.jalteren.meudorama.ui.activities.SerieActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private static String server;
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @Before
    public void setUp() throws Exception {
        PlayerTestSupport.setUp();
    }

    private static Player player(PlayerActivity activity) {
        return ((PlayerView) activity.findViewById(R.id.video_view)).getPlayer();
    }

    /**
     * Linear search by id; it returns null when the item was never added, which the live-channel
     * test relies on.
     */
    private LatestEpisode history(int id) {
        for (LatestEpisode episode : ContinueWatchingManager.getInstance(context).getWatchedEpisodes()) {
            if (episode.getId() == id) {
                return episode;
            }
        }
        return null;
    }

    @Test
    public void movieSavesItsProgressJoinsContinueWatchingAndResumesThere() throws Exception {
        Intent movie = intent(server + "/media/sample.mp4", "mp4").putExtra("videoKind", "movie").putExtra("videoId", 4);
        ActivityController<PlayerActivity> first = open(movie);
        // Plays past 11 s before destroying the screen. The saved position must then exceed 5 s
        // and the duration must be the sample's 30000 ms.
        until(() -> player(first.get()).getCurrentPosition() > 11000, 60);
        first.pause().stop().destroy();

        Map<String, Long> saved = WatchProgressManager.getInstance(context).getMovieProgress(4);
        assertTrue(saved.get("position") > 5000);
        assertEquals(30000L, (long) saved.get("duration"));
        // Movies join the history with episode number "0".
        assertEquals("0", history(4).getEpisodeNumber());

        PlayerActivity again = open(movie).get();
        until(() -> player(again).getPlaybackState() == Player.STATE_READY, 30);
        // Reopening the same movie starts at or after the saved position once ready.
        assertTrue(player(again).getCurrentPosition() >= saved.get("position"));
    }

    @Test
    public void episodePlaysWithTheChosenSubtitleAndJoinsContinueWatching() throws Exception {
        PlayerActivity activity = open(intent(server + "/media/sample.mp4", "mp4").putExtra("videoKind", "serie")
                .putExtra("videoId", 101).putExtra("serieId", 1).putExtra("seasonNumber", 2).putExtra("episodeId", 101)
                .putExtra("episodeNumber", 1).putExtra("serieTitle", "Amor em Seul")
                .putExtra("subtitles", "[{\"url\":\"" + server + "/media/sample.srt\",\"language\":\"Português\","
                        + "\"type\":\"srt\"}]")).get();
        until(() -> player(activity).getPlaybackState() == Player.STATE_READY, 60);

        activity.findViewById(R.id.image_view_exo_player_subtitles).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks list position 1, the subtitle given in the intent, then waits for a selected text
        // track with the SubRip MIME type.
        dialog.getListView().performItemClick(null, 1, 1);
        until(() -> hasSubtitle(player(activity).getCurrentTracks(), "application/x-subrip"), 30);
        until(() -> player(activity).getCurrentPosition() > 11000, 30);
        assertNull(player(activity).getPlayerError());

        // The history entry's series title holds the season and episode label, not the serieTitle
        // extra.
        assertEquals("Temporada 2 : Episódio 1", history(101).getSeriesTitle());
    }

    @Test
    public void episodeSwitchIsReportedOnlyWhenAnotherEpisodeWasSavedLast() {
        WatchProgressManager progress = WatchProgressManager.getInstance(context);
        // Saving 101 and then 102 changes the last episode, so a switch is reported; saving 102
        // again reports none.
        progress.saveEpisodeProgress(1, 1, 101, 8000, 30000);
        progress.saveEpisodeProgress(1, 1, 102, 6000, 30000);
        assertTrue(progress.hadEpisodeSwitch());
        progress.saveEpisodeProgress(1, 1, 102, 11000, 30000);
        assertFalse(progress.hadEpisodeSwitch());
    }

    @Test
    public void episodeTappedInItsSeriesScreenPlaysThereAndItsRowShowsTheProgress() throws Exception {
        Statics.resetAdSystem();
        // With the ad state reset and SUBSCRIBED set, tapping the first episode starts
        // PlayerActivity. The test then takes that intent from the series screen.
        new PrefManager(context).setString("SUBSCRIBED", "TRUE");
        ActivityController<SerieActivity> serie = Robolectric.buildActivity(SerieActivity.class,
                new Intent(context, SerieActivity.class).putExtra("id", 1)).setup();
        RecyclerView episodes = serie.get().findViewById(R.id.recycle_view_activity_activity_serie_episodes);
        until(() -> episodes.getChildCount() > 0, 30);
        episodes.getChildAt(0).performClick();
        // The series screen is paused as it would be under the player. Its first row must show the
        // progress bar once playback passes 7 s.
        serie.pause();

        PlayerActivity activity = open(shadowOf(serie.get()).getNextStartedActivity()).get();
        until(() -> player(activity).getCurrentPosition() > 7000, 60);
        View progress = episodes.getChildAt(0).findViewById(R.id.progress_bar_item_episode);
        until(() -> progress.getVisibility() == View.VISIBLE, 5);
    }

    private static boolean hasSubtitle(Tracks tracks, String mimeType) {
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() == C.TRACK_TYPE_TEXT && group.isSelected()
                    && mimeType.equals(group.getTrackFormat(0).sampleMimeType)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void liveChannelPlaysWithAStopButtonAndKeepsNoProgress() throws Exception {
        PlayerActivity activity = open(intent(server + "/media/live.ts", "ts").putExtra("isLive", true)
                .putExtra("videoKind", "channel").putExtra("videoId", 1)).get();
        until(() -> player(activity).getCurrentPosition() > 7000, 60);

        // A live stream has no duration (TIME_UNSET), shows the live label and a stop icon.
        // Nothing is saved under id 1 and nothing is added to history.
        assertEquals(C.TIME_UNSET, player(activity).getDuration());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_view_exo_player_live).getVisibility());
        ImageView playPause = activity.findViewById(R.id.exo_play);
        assertEquals(R.drawable.ic_media_stop, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        assertNull(WatchProgressManager.getInstance(context).getMovieProgress(1));
        assertNull(history(1));
    }

    @Test
    public void controlsPlayPauseSeekResizeShowOnTapAndAVideoAdComesAtItsTime() throws Exception {
        PlayerActivity activity = open(intent(server + "/media/sample.mp4", "mp4").putExtra("videoId", 5)).get();
        PlayerView view = activity.findViewById(R.id.video_view);
        until(() -> view.getPlayer().isPlaying(), 60);
        // Six idle seconds after playback starts, the controller is hidden, so the tap has to
        // bring it back.
        idle(6);
        assertFalse(view.isControllerFullyVisible());
        view.performClick();
        until(view::isControllerFullyVisible, 1);

        activity.findViewById(R.id.payer_pause_play).performClick();
        assertFalse(view.getPlayer().getPlayWhenReady());
        ImageView playPause = activity.findViewById(R.id.exo_play);
        assertEquals(R.drawable.ic_media_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        long paused = view.getPlayer().getCurrentPosition();
        activity.findViewById(R.id.image_view_exo_player_forward_10).performClick();
        // Forward adds exactly 10000 ms to the paused position, and rotation switches the resize
        // mode to FILL.
        assertEquals(paused + 10000, view.getPlayer().getCurrentPosition());
        activity.findViewById(R.id.image_view_exo_player_rotation).performClick();
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view.getResizeMode());

        // Seeking to 15 s and resuming reaches the ad's time, so the ad container shows; closing
        // it sets GONE.
        view.getPlayer().seekTo(15000);
        activity.findViewById(R.id.payer_pause_play).performClick();
        View ad = activity.findViewById(R.id.video_ad_container);
        until(() -> ad.getVisibility() == View.VISIBLE, 30);
        activity.findViewById(R.id.btn_close_ad).performClick();
        assertEquals(View.GONE, ad.getVisibility());
    }

    @Test
    public void badAddressHttpErrorSslRetriesAndMediaFireLinks() throws Exception {
        // An ftp address is refused before any media item is added.
        PlayerActivity bad = open(intent("ftp://127.0.0.1/media/sample.mp4", "mp4")).get();
        idle(3);
        assertEquals(0, player(bad).getMediaItemCount());

        PlayerActivity missing = open(intent(server + "/media/missing.mp4", "mp4")).get();
        Player first = player(missing);
        until(() -> first.getPlayerError() != null, 30);
        idle(3);
        // An HTTP error keeps the same player instance, shows the player_error text and hides the
        // loading layout.
        assertSame(first, player(missing));
        assertEquals(missing.getString(R.string.player_error), ((TextView) missing.findViewById(
                androidx.media3.ui.R.id.exo_error_message)).getText().toString());
        assertEquals(View.GONE, missing.findViewById(R.id.relative_layout_loading).getVisibility());

        // A saved 12 s lets the check below show that the last retry still starts from the resume
        // position.
        WatchProgressManager.getInstance(context).saveMovieProgress(6, 12000, 30000);
        PlayerActivity tls = open(intent(server.replace("http:", "https:") + "/media/sample.mp4", "mp4")
                .putExtra("videoId", 6)).get();
        List<Player> players = new ArrayList<>();
        // Records each distinct player the activity creates for the https address. Three players
        // with an error on the last means two retries, each with a new player.
        until(() -> {
            if (!players.contains(player(tls))) {
                players.add(player(tls));
            }
            return players.size() == 3 && player(tls).getPlayerError() != null;
        }, 20);
        idle(3);
        assertSame(players.get(2), player(tls));
        assertNotNull(player(tls).getPlayerError());
        // The first two players are released, while the third keeps the error and the 12000 ms
        // start position.
        assertTrue(((ExoPlayer) players.get(0)).isReleased() && ((ExoPlayer) players.get(1)).isReleased());
        assertEquals(12000, player(tls).getCurrentPosition());

        // The real address is Base64-encoded in a data-scrambled-url attribute of a javascript
        // link, and the player must decode it and reach READY.
        String scrambled = Base64.encodeToString((server + "/media/sample.mp4").getBytes(), Base64.NO_WRAP);
        PlayerActivity mediaFire = open(intent("javascript:void(0) data-scrambled-url=\"" + scrambled + "\"", "mp4")).get();
        until(() -> player(mediaFire).getPlaybackState() == Player.STATE_READY, 30);
    }
}
