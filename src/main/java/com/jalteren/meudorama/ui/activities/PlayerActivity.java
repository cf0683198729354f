/*
 * Plays one movie, episode or live channel through CustomPlayerViewModel, starting at the position
 * WatchProgressManager saved for it. It hands playback to a Cast device when a session is or
 * becomes connected, and shows video ads as the view model reports progress. onCreate copies the
 * extras into fields and wires the controls; onStart starts the view model with the same extras,
 * then either casts or seeks once to the saved position; onStop releases the player. Cast session
 * callbacks are heard between onResume and onPause, and reach castMedia through an EventBus event
 * whose subscriber is registered between onStart and onStop. The resumed flag and castContentId
 * tell a first start from a return, so a return neither seeks back nor reloads media the device
 * already plays.
 */
package com.jalteren.meudorama.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.Observable;
import androidx.media3.ui.PlayerView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalteren.meudorama.BR;
import com.jalteren.meudorama.R;
import com.jalteren.meudorama.Utils.VideoAdManager;
import com.jalteren.meudorama.Utils.WatchProgressManager;
import com.jalteren.meudorama.cast.CastManager;
import com.jalteren.meudorama.cast.CastMediaManager;
import com.jalteren.meudorama.cast.ExpandedControlsActivity;
import com.jalteren.meudorama.entity.Source;
import com.jalteren.meudorama.entity.Subtitle;
import com.jalteren.meudorama.entity.VideoAdResponse;
import com.jalteren.meudorama.event.CastPlaybackStartedEvent;
import com.jalteren.meudorama.event.CastSessionStartedEvent;
import com.jalteren.meudorama.ui.player.CustomPlayerViewModel;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

/**
 * Plays a movie, an episode or a live channel in CustomPlayerViewModel, resumes it where it was left and casts it.
 * Extras (CustomPlayerViewModel reads the first eight itself):
 * <ul>
 * <li>{@code videoUrl} String; {@code isLive} boolean; {@code videoType} String: "mp4", "dash" or "m3u8" (anything
 * else plays as a file); {@code videoTitle}, {@code videoSubTile}, {@code videoImage} String; {@code videoId} int:
 * the movie's, channel's or episode's id; {@code thumbnailUrl} String (defaults to videoImage);</li>
 * <li>{@code videoKind} String: "movie", "serie" (or "episode") or "channel"; for an episode {@code serieId},
 * {@code seasonNumber}, {@code episodeId} (the episode's id, the key of its progress) and {@code episodeNumber} (its
 * number in the season) int, {@code serieTitle} String;</li>
 * <li>{@code subtitles} String: a JSON array of Subtitle ({@code url}, {@code language}, {@code type}).</li>
 * </ul>
 */
public class PlayerActivity extends AppCompatActivity {

    /** Opens the player for source with the extras every kind carries; callers add their own. */
    public static Intent intentFor(Context context, Source source, String title, String image, int id, String kind) {
        // isLive is not put here, so onCreate reads false from getBoolean for these callers unless
        // they add it themselves.
        return new Intent(context, PlayerActivity.class)
                .putExtra("videoUrl", source.getUrl())
                .putExtra("videoType", source.getType())
                .putExtra("videoTitle", title)
                .putExtra("videoImage", image)
                .putExtra("videoId", id)
                .putExtra("videoKind", kind);
    }

    private CustomPlayerViewModel viewModel;
    private PlayerView playerView;
    private View loadingView;
    private ImageView playPauseImage;
    private TextView castMessage;
    private ViewGroup videoAdContainer;
    private SessionManager mSessionManager;
    private CastSession mCastSession;
    private VideoAdManager videoAdManager;
    /**
     * Non-null while an ad is on screen; showVideoAd asks for no other ad until the close button
     * clears it.
     */
    private VideoAdResponse.VideoAd currentAd;
    /**
     * Starts empty, so when the extra is missing the subtitle button is hidden and chooseSubtitle
     * would list only "off".
     */
    private ArrayList<Subtitle> subtitles = new ArrayList<>();
    private String videoKind, videoTitle, videoImage, serieTitle;
    private int videoId, serieId, seasonNumber, episodeId, episodeNumber;
    /**
     * resumed turns true at the end of the first onStart; fullScreen flips on each tap of the
     * rotation button.
     */
    private boolean isLive, fullScreen, resumed;
    /** The address the Cast device played for this screen, so that coming back does not load it again. */
    private String castContentId;

    /**
     * Registered only between onResume and onPause, so session changes while the screen is stopped
     * are not seen here; onStart checks the session itself instead.
     */
    private final SessionManagerListener<CastSession> sessionListener = new SessionManagerListener<CastSession>() {
        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            mCastSession = session;
            // castMedia is reached through the EventBus subscriber onCastSessionStarted, which
            // runs on the main thread.
            EventBus.getDefault().post(new CastSessionStartedEvent());
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            // A resumed session is handled as a new one, so the media is cast again from the
            // current position.
            onSessionStarted(session, session.getSessionId());
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            mCastSession = null;
            // Playback falls back to the local player: the controls come back, and the seek goes
            // to the position WatchProgressManager holds for this item at this moment.
            castMessage.setVisibility(View.GONE);
            playerView.setUseController(true);
            viewModel.seekTo(savedPosition());
            viewModel.loadMedia(0, true);
        }

        @Override public void onSessionStarting(CastSession session) { }
        @Override public void onSessionStartFailed(CastSession session, int error) { }
        @Override public void onSessionEnding(CastSession session) { }
        @Override public void onSessionResuming(CastSession session, String sessionId) { }
        @Override public void onSessionResumeFailed(CastSession session, int error) { }
        @Override public void onSessionSuspended(CastSession session, int reason) { }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_player);
        // getExtras gives an empty Bundle when the intent has none, so every read below falls back
        // to false, 0, null or the given default.
        Bundle extras = getExtras();
        isLive = extras.getBoolean("isLive");
        videoKind = extras.getString("videoKind", "movie");
        videoTitle = extras.getString("videoTitle");
        videoImage = extras.getString("videoImage");
        serieTitle = extras.getString("serieTitle", "");
        videoId = extras.getInt("videoId");
        serieId = extras.getInt("serieId");
        seasonNumber = extras.getInt("seasonNumber");
        episodeId = extras.getInt("episodeId");
        episodeNumber = extras.getInt("episodeNumber");
        if (extras.getString("subtitles") != null) {
            // Parsed only when the extra is present; otherwise the empty list from the field
            // declaration stays.
            subtitles = new Gson().fromJson(extras.getString("subtitles"), new TypeToken<ArrayList<Subtitle>>() { }.getType());
        }

        mSessionManager = CastManager.getInstance(this).getSessionManager();
        // A session already connected when the screen opens is kept here, and onStart casts to it.
        mCastSession = mSessionManager.getCurrentCastSession();
        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), findViewById(R.id.media_route_button));
        videoAdManager = VideoAdManager.getInstance(this);
        // Reset once per screen, before onStart lets any progress report reach showVideoAd.
        videoAdManager.reset();

        playerView = findViewById(R.id.video_view);
        loadingView = findViewById(R.id.relative_layout_loading);
        castMessage = findViewById(R.id.cast_message_text);
        videoAdContainer = findViewById(R.id.video_ad_container);
        RelativeLayout playPause = findViewById(R.id.payer_pause_play);
        playPauseImage = findViewById(R.id.exo_play);

        viewModel = new CustomPlayerViewModel(this);
        viewModel.setSerieId(serieId);
        viewModel.setSeasonNumber(seasonNumber);
        viewModel.setSerieTitle(serieTitle);
        viewModel.setSubtitlesList(subtitles);
        viewModel.setPlayPauseButton(playPause);
        // A live stream cannot be paused.
        viewModel.setPausable(!isLive);
        // The layout is set with plain setContentView, so the view model's bindable properties are
        // copied to the views by hand here.
        viewModel.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                if (propertyId == BR.loadingNow) {
                    loadingView.setVisibility(viewModel.isLoadingNow() ? View.VISIBLE : View.GONE);
                } else if (propertyId == BR.playbackImageRes) {
                    playPauseImage.setImageResource(viewModel.getPlaybackImageRes());
                } else if (propertyId == BR.controlsVisible && viewModel.getControlsVisible()) {
                    playerView.showController();
                }
            }
        });

        // Every playback error shows the same message, with 0 as its code.
        playerView.setErrorMessageProvider(error -> Pair.create(0, getString(R.string.player_error)));
        // Touches do not hide the controller; a click goes to the view model's onPlayerClicked.
        playerView.setControllerHideOnTouch(false);
        playerView.setOnClickListener(viewModel::onPlayerClicked);
        playPause.setOnClickListener(viewModel::onPlayPauseClicked);
        findViewById(R.id.image_view_exo_player_back).setOnClickListener(v -> finish());
        findViewById(R.id.image_view_exo_player_replay_10).setOnClickListener(
                v -> viewModel.seekTo(Math.max(0, viewModel.getCurrentPosition() - 10000)));
        findViewById(R.id.image_view_exo_player_forward_10).setOnClickListener(
                v -> viewModel.seekTo(viewModel.getCurrentPosition() + 10000));
        findViewById(R.id.image_view_exo_player_rotation).setOnClickListener(v -> {
            fullScreen = !fullScreen;
            if (fullScreen) {
                viewModel.setMediaFull();
            } else {
                viewModel.setMediaNormal();
            }
        });
        findViewById(R.id.image_view_exo_player_subtitles).setVisibility(subtitles.isEmpty() ? View.GONE : View.VISIBLE);
        findViewById(R.id.image_view_exo_player_subtitles).setOnClickListener(v -> chooseSubtitle());
        findViewById(R.id.text_view_exo_player_live).setVisibility(isLive ? View.VISIBLE : View.GONE);
        castMessage.setOnClickListener(v -> startActivity(new Intent(this, ExpandedControlsActivity.class)));
        findViewById(R.id.btn_close_ad).setOnClickListener(v -> {
            // Clearing currentAd lets the next progress report check for another ad.
            videoAdManager.closeAd(videoAdContainer, currentAd);
            currentAd = null;
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // Progress reports from the view model, as position and duration, drive the ad check.
        viewModel.setOnProgressUpdateListener(this::showVideoAd);
        viewModel.onStart(playerView, getExtras());
        // With a connected session, media is cast unless the device already plays the address
        // recorded for this screen. The first start passes 0, which castMedia takes as "where it
        // was left"; a later start passes the local position. Coming back from
        // ExpandedControlsActivity while the device plays castContentId therefore loads nothing.
        if (mCastSession != null && mCastSession.isConnected()) {
            MediaInfo onDevice = mCastSession.getRemoteMediaClient().getMediaInfo();
            if (onDevice == null || !onDevice.getContentId().equals(castContentId)) {
                castMedia(resumed ? (int) viewModel.getCurrentPosition() : 0);
            }
        } else if (!resumed) {
            // Only the first start without a Cast session seeks to the saved position; later
            // starts do not seek again.
            viewModel.seekTo(savedPosition());
        }
        resumed = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSessionManager.addSessionManagerListener(sessionListener, CastSession.class);
    }

    @Override
    protected void onPause() {
        mSessionManager.removeSessionManagerListener(sessionListener, CastSession.class);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // The player is released on every stop; the next onStart calls viewModel.onStart again.
        viewModel.releasePlayer();
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCastSessionStarted(CastSessionStartedEvent event) {
        // Casts from the local position, so the device picks up where the phone was.
        castMedia((int) viewModel.getCurrentPosition());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCastPlaybackStarted(CastPlaybackStartedEvent event) {
        castMessage.setText(R.string.player_cast_playing);
        // Recorded once the device plays, so that onStart can tell this media from other content
        // on the device.
        castContentId = mCastSession.getRemoteMediaClient().getMediaInfo().getContentId();
    }

    /** Hands the media to the Cast device from position (0: where it was left), with the ids its progress is saved under. */
    private void castMedia(int position) {
        CastMediaManager castMedia = CastMediaManager.getInstance();
        // For an episode the cast manager gets every id, and the view model gets serie_id,
        // season_number and episode_id as Cast custom data.
        if (isEpisode()) {
            castMedia.setCurrentMediaFull(serieId, seasonNumber, episodeId, episodeNumber, videoTitle, serieTitle, videoImage);
            // JSONObject.put declares JSONException; if it is thrown it is ignored and no custom
            // data is set.
            try {
                viewModel.setCastCustomData(new JSONObject().put("serie_id", serieId)
                        .put("season_number", seasonNumber).put("episode_id", episodeId));
            } catch (JSONException ignored) {
            }
        } else if (isLive) {
            // A live channel has no progress ids, so the cast manager's current media is cleared.
            castMedia.clearCurrentMedia();
        } else {
            castMedia.setCurrentMediaForMovie(videoId, videoTitle, videoImage);
        }
        // The message stays up until the session ends; onCastPlaybackStarted only changes its
        // text.
        castMessage.setText(R.string.player_cast_loading);
        castMessage.setVisibility(View.VISIBLE);
        viewModel.loadMedia(position, true);
    }

    private void showVideoAd(long position, long duration) {
        // No ad for a live channel, and none while one is already shown.
        if (currentAd != null || isLive) {
            return;
        }
        // checkForAd returns null when no ad is due at this position and duration.
        currentAd = videoAdManager.checkForAd(position, duration);
        if (currentAd != null) {
            videoAdManager.displayAd(videoAdContainer, currentAd);
        }
    }

    private void chooseSubtitle() {
        // Item 0 turns subtitles off, so with two subtitles there are three items and choice 2 is
        // subtitles.get(1).
        String[] names = new String[subtitles.size() + 1];
        names[0] = getString(R.string.player_subtitles_off);
        for (int i = 0; i < subtitles.size(); i++) {
            names[i + 1] = subtitles.get(i).getLanguage();
        }
        new AlertDialog.Builder(this).setTitle(R.string.player_subtitles).setItems(names, (dialog, which) ->
                viewModel.preparePlayer(which == 0 ? null : subtitles.get(which - 1), viewModel.getCurrentPosition()))
                .show();
    }

    /** Where this movie or episode was left, from WatchProgressManager (0 for a channel or a first play). */
    private long savedPosition() {
        WatchProgressManager progress = WatchProgressManager.getInstance(this);
        // A live channel has no saved place. An episode is keyed by series id, season number and
        // episode id, and a movie by videoId. With no saved entry the result is 0.
        Map<String, Long> saved = isLive ? null : isEpisode()
                ? progress.getEpisodeProgress(serieId, seasonNumber, episodeId) : progress.getMovieProgress(videoId);
        return saved != null ? saved.get("position") : 0;
    }

    private boolean isEpisode() {
        // Both "serie", which SerieActivity sends, and "episode" mean an episode.
        return "serie".equals(videoKind) || "episode".equals(videoKind);
    }

    private Bundle getExtras() {
        return getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
    }

    /**
     * The session set by onCreate or the listener; null after a session ends, or when none existed
     * at creation.
     */
    public CastSession getCastSession() {
        return mCastSession;
    }

    public SessionManager getSessionManager() {
        return mSessionManager;
    }

    /**
     * These getters return the values read from the extras in onCreate: 0 or null for an absent
     * extra, and "movie" for videoKind.
     */
    public String getVideoKind() {
        return videoKind;
    }

    public int getSerieId() {
        return serieId;
    }

    public int getSeasonNumber() {
        return seasonNumber;
    }

    public int getEpisodeId() {
        return episodeId;
    }

    public int getEpisodeNumber() {
        return episodeNumber;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public String getVideoImage() {
        return videoImage;
    }
}
