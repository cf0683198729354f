// Stand-in for the Cast framework's ExpandedControllerActivity: a plain full-screen controller of the Cast session's
// media (title, status, seek bar, play/pause, stop casting) with a toolbar for the subclass's menu.
package com.google.android.gms.cast.framework.media.widget;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/**
 * The layout is built in code from stock widgets. The real activity inflates its own layout, with
 * background art, configurable control button slots and ad-break display, none of which exist
 * here.
 */
public class ExpandedControllerActivity extends AppCompatActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SessionManager sessionManager;
    private RemoteMediaClient client;
    private TextView titleView;
    private TextView statusView;
    private SeekBar seekBar;
    private Button playPause;
    private final RemoteMediaClient.Callback callback = new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() {
            refresh();
        }
    };
    /**
     * Position and state are polled once a second while the activity is resumed, because the local
     * player reports status only on player events.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            refresh();
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = CastContext.getSharedInstance(this).getSessionManager();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(this);
        root.addView(toolbar);
        titleView = new TextView(this);
        statusView = new TextView(this);
        seekBar = new SeekBar(this);
        playPause = new Button(this);
        Button stop = new Button(this);
        stop.setText("Stop casting");
        for (android.view.View view : new android.view.View[] {titleView, statusView, seekBar, playPause, stop}) {
            root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        setContentView(root);
        setSupportActionBar(toolbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && client != null) {
                    client.seek(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        playPause.setOnClickListener(v -> {
            if (client != null && client.isPlaying()) {
                client.pause();
            } else if (client != null) {
                client.play();
            }
        });
        stop.setOnClickListener(v -> sessionManager.endCurrentSession(true));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The client is looked up only on resume. If a session starts while this activity is
        // already showing, the controls stay unbound until the next resume.
        CastSession session = sessionManager.getCurrentCastSession();
        client = session != null ? session.getRemoteMediaClient() : null;
        if (client != null) {
            client.registerCallback(callback);
        }
        handler.post(tick);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(tick);
        if (client != null) {
            client.unregisterCallback(callback);
        }
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    public TextView getStatusTextView() {
        return statusView;
    }

    private void refresh() {
        if (sessionManager.getCurrentCastSession() == null) {
            finish();
            return;
        }
        MediaStatus status = client != null ? client.getMediaStatus() : null;
        if (status == null) {
            return;
        }
        MediaMetadata metadata = status.getMediaInfo().getMetadata();
        titleView.setText(metadata != null ? metadata.getString(MediaMetadata.KEY_TITLE) : null);
        int state = status.getPlayerState();
        statusView.setText(state == MediaStatus.PLAYER_STATE_PLAYING ? "Playing on the Cast device"
                : state == MediaStatus.PLAYER_STATE_PAUSED ? "Paused" : state == MediaStatus.PLAYER_STATE_BUFFERING
                ? "Loading..." : "Idle");
        seekBar.setMax((int) Math.max(0, status.getMediaInfo().getStreamDuration()));
        seekBar.setProgress((int) client.getApproximateStreamPosition());
        playPause.setText(client.isPlaying() ? "Pause" : "Play");
    }
}
