// Stand-in for the Cast framework's RemoteMediaClient: the Cast device on this machine is a player (ExoPlayer) that
// loads the media address (a Cast proxy address by its url parameter), plays it and reports its status.
package com.google.android.gms.cast.framework.media;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;

import java.util.ArrayList;
import java.util.List;

public class RemoteMediaClient {
    private final Context context;
    private final List<Callback> callbacks = new ArrayList<>();
    private ExoPlayer device;
    private MediaInfo mediaInfo;
    private MediaStatus mediaStatus;

    /**
     * Only onStatusUpdated exists here. The real Callback also has onMetadataUpdated,
     * onQueueStatusUpdated and other methods, which this stub never calls.
     */
    public abstract static class Callback {
        public void onStatusUpdated() {
        }
    }

    public RemoteMediaClient(Context context) {
        this.context = context;
    }

    public void registerCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /**
     * The real client sends the load to the receiver and returns a PendingResult. This one returns
     * nothing and plays the media on a local ExoPlayer, which is created on the first load and
     * kept until stop.
     */
    public void load(MediaInfo info, boolean autoplay, long position) {
        if (device == null) {
            device = new ExoPlayer.Builder(context).build();
            device.addListener(new Player.Listener() {
                @Override
                public void onEvents(Player player, Player.Events events) {
                    report(MediaStatus.IDLE_REASON_NONE);
                }
            });
        }
        mediaInfo = info;
        Uri address = Uri.parse(info.getContentId());
        String proxied = address.isHierarchical() ? address.getQueryParameter("url") : null;
        device.setMediaItem(MediaItem.fromUri(proxied != null ? proxied : info.getContentId()), position);
        device.setPlayWhenReady(autoplay);
        device.prepare();
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    public long getApproximateStreamPosition() {
        return device != null ? device.getCurrentPosition() : 0;
    }

    public boolean isPlaying() {
        return mediaStatus != null && mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public void play() {
        if (device != null) {
            device.play();
        }
    }

    public void pause() {
        if (device != null) {
            device.pause();
        }
    }

    public void seek(long position) {
        if (device != null) {
            device.seekTo(position);
        }
    }

    /** The session ended: the device stops and reports idle. */
    public void stop() {
        if (device != null) {
            device.release();
            device = null;
            report(MediaStatus.IDLE_REASON_INTERRUPTED);
        }
    }

    private void report(int idleReason) {
        int state = MediaStatus.PLAYER_STATE_IDLE;
        if (device != null) {
            int playback = device.getPlaybackState();
            if (playback == Player.STATE_BUFFERING) {
                state = MediaStatus.PLAYER_STATE_BUFFERING;
            } else if (playback == Player.STATE_READY) {
                state = device.getPlayWhenReady() ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED;
            } else if (playback == Player.STATE_ENDED) {
                idleReason = MediaStatus.IDLE_REASON_FINISHED;
            } else if (device.getPlayerError() != null) {
                idleReason = MediaStatus.IDLE_REASON_ERROR;
            }
            if (device.getDuration() != C.TIME_UNSET) {
                // The duration is written into the MediaInfo object that was passed to load. The
                // real client takes the duration from the receiver's status instead.
                mediaInfo.getWriter().setStreamDuration(device.getDuration());
            }
        }
        mediaStatus = new MediaStatus.Builder().setMediaInfo(mediaInfo).setPlayerState(state)
                .setIdleReason(idleReason).setStreamPosition(getApproximateStreamPosition()).build();
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onStatusUpdated();
        }
    }
}
