/*
 * Robolectric tests of casting from PlayerActivity to a Cast device. castFrom plays the local
 * media past three seconds, selects each route that matches the Cast selector, and waits for the
 * remote client to play. The episode test checks the proxied URL and the subtitle track, the pause
 * of local playback, and the link to ExpandedControlsActivity. It also checks that progress is
 * saved at the remote position when the session ends and that a new cast resumes there. The second
 * test checks that coming back to the screen keeps the loaded media. StartedEvents counts
 * CastPlaybackStartedEvent posts on EventBus during a device pause and play.
 */
package com.jalteren.meudorama.player;

import static com.jalteren.meudorama.player.PlayerTestSupport.idle;
import static com.jalteren.meudorama.player.PlayerTestSupport.intent;
import static com.jalteren.meudorama.player.PlayerTestSupport.open;
import static com.jalteren.meudorama.player.PlayerTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.jalteren.meudorama.R;
import com.jalteren.meudorama.StubServer;
import com.jalteren.meudorama.Utils.WatchProgressManager;
import com.jalteren.meudorama.cast.ExpandedControlsActivity;
import com.jalteren.meudorama.event.CastPlaybackStartedEvent;
import com.jalteren.meudorama.ui.activities.PlayerActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CastTest {
    /**
     * Base URL returned by StubServer.start(); the tests build their media and subtitle URLs from
     * it.
     */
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

    @Test
    public void episodeCastsWithProxyAndSubtitlesIsTrackedAndSavedWhenTheSessionEnds() throws Exception {
        Intent episode = intent(server + "/media/sample.mp4", "mp4")
                .putExtra("videoKind", "serie").putExtra("videoId", 102).putExtra("serieId", 1)
                .putExtra("seasonNumber", 1).putExtra("episodeId", 102).putExtra("episodeNumber", 2)
                .putExtra("subtitles", "[{\"url\":\"" + server + "/media/sample.vtt\",\"language\":\"Português\","
                        + "\"type\":\"vtt\"}]");
        ActivityController<PlayerActivity> controller = open(episode);
        PlayerActivity activity = controller.get();
        Player local = ((PlayerView) activity.findViewById(R.id.video_view)).getPlayer();
        RemoteMediaClient device = castFrom(activity);
        SessionManager sessions = CastContext.getSharedInstance(context).getSessionManager();

        MediaInfo loaded = device.getMediaInfo();
        // The device receives a proxy URL carrying a token query rather than the raw media
        // address.
        assertTrue(loaded.getContentId().contains("/api/proxy.php?url=") && loaded.getContentId().contains("token="));
        assertEquals("Português", loaded.getMediaTracks().get(0).getName());
        // Once casting, the local player no longer wants to play, so the two never play at once.
        assertFalse(local.getPlayWhenReady());
        TextView castMessage = activity.findViewById(R.id.cast_message_text);
        assertEquals(activity.getString(R.string.player_cast_playing), castMessage.getText().toString());
        // Waits until the saved position for episode 102 passes 10000 ms while only the device is
        // playing.
        until(() -> progress(102) > 10000, 30);

        castMessage.performClick();
        Intent expanded = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExpandedControlsActivity.class.getName(), expanded.getComponent().getClassName());
        ExpandedControlsActivity controls = Robolectric.buildActivity(ExpandedControlsActivity.class, expanded)
                .setup().get();
        assertEquals(Color.WHITE, controls.getStatusTextView().getCurrentTextColor());

        // After the player screen is destroyed, a pause and play on the device posts no started
        // events.
        controller.pause().stop().destroy();
        idle(6);
        assertEquals(0, startedEventsOnPauseAndPlay(device));
        long position = device.getApproximateStreamPosition();
        // The position is read before ending, because ending the session leaves the media IDLE.
        // The saved progress must equal that last device position.
        sessions.endCurrentSession(true);
        assertEquals(position, progress(102));
        assertEquals(MediaStatus.PLAYER_STATE_IDLE, device.getMediaStatus().getPlayerState());

        // Casting the same episode again must resume at or after the saved position.
        selectCastDevice();
        open(episode);
        RemoteMediaClient next = sessions.getCurrentCastSession().getRemoteMediaClient();
        until(next::isPlaying, 30);
        assertTrue(next.getApproximateStreamPosition() >= position);
    }

    @Test
    public void backFromTheExpandedControlsLeavesTheDevicePlayingWhereItIs() throws Exception {
        ActivityController<PlayerActivity> controller = open(intent(server + "/media/sample.mp4", "mp4"));
        PlayerActivity activity = controller.get();
        RemoteMediaClient device = castFrom(activity);
        MediaInfo loaded = device.getMediaInfo();

        TextView castMessage = activity.findViewById(R.id.cast_message_text);
        castMessage.performClick();
        // Stopping and restarting the screen while casting, as going to the expanded controls and
        // back does.
        controller.pause().stop();
        idle(4);
        long position = device.getApproximateStreamPosition();
        controller.start().resume();
        // After resume, a device pause and play posts started events again. assertSame shows the
        // same MediaInfo object is still loaded, so nothing was reloaded.
        assertTrue(startedEventsOnPauseAndPlay(device) > 0);
        assertSame(loaded, device.getMediaInfo());
        assertTrue(device.isPlaying() && device.getApproximateStreamPosition() >= position);
        assertEquals(activity.getString(R.string.player_cast_playing), castMessage.getText().toString());
        assertEquals(View.VISIBLE, castMessage.getVisibility());
        // Ends the session so the shared CastContext holds no live session afterwards.
        CastContext.getSharedInstance(context).getSessionManager().endCurrentSession(true);
    }

    /** Lets the player play its media for 3 s, then casts it as the Cast button does: the device, once it plays. */
    private RemoteMediaClient castFrom(PlayerActivity activity) throws InterruptedException {
        Player local = ((PlayerView) activity.findViewById(R.id.video_view)).getPlayer();
        until(() -> local.getCurrentPosition() > 3000, 60);
        selectCastDevice();
        SessionManager sessions = CastContext.getSharedInstance(context).getSessionManager();
        until(() -> sessions.getCurrentCastSession() != null, 5);
        RemoteMediaClient device = sessions.getCurrentCastSession().getRemoteMediaClient();
        until(device::isPlaying, 30);
        return device;
    }

    /** How many CastPlaybackStartedEvents the player screens post when the device is paused and played again. */
    private static int startedEventsOnPauseAndPlay(RemoteMediaClient device) throws InterruptedException {
        StartedEvents events = new StartedEvents();
        EventBus.getDefault().register(events);
        device.pause();
        until(() -> !device.isPlaying(), 10);
        device.play();
        until(device::isPlaying, 10);
        EventBus.getDefault().unregister(events);
        return events.count;
    }

    public static class StartedEvents {
        /**
         * Events received while registered; it is read only after unregistering.
         */
        int count;

        @Subscribe
        public void onStarted(CastPlaybackStartedEvent event) {
            count++;
        }
    }

    /**
     * Selecting a matching route is what starts the Cast session that castFrom then waits for.
     */
    private void selectCastDevice() {
        for (MediaRouter.RouteInfo route : MediaRouter.getInstance(context).getRoutes()) {
            if (route.matchesSelector(CastContext.getSharedInstance(context).getMergedSelector())) {
                route.select();
            }
        }
    }

    /**
     * Saved position in ms for series 1, season 1 and the given episode, or 0 when nothing is
     * saved.
     */
    private long progress(int episodeId) {
        java.util.Map<String, Long> saved = WatchProgressManager.getInstance(context).getEpisodeProgress(1, 1, episodeId);
        return saved != null ? saved.get("position") : 0;
    }
}
