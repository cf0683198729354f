// Stand-in for the Cast framework's SessionManager: one Cast device on this machine, offered to MediaRouter as a
// route; selecting it (the Cast button's chooser) starts a CastSession, unselecting it or endCurrentSession ends it.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.IntentFilter;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {
    static final String ROUTE_ID = "local-cast-device";
    private final Context context;
    private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
    private CastSession session;
    private int sessions;

    /**
     * The real SessionManager discovers receivers on the network. This stub offers MediaRouter one
     * always-enabled route on this machine, and selecting or unselecting it starts or ends the
     * only session.
     */
    SessionManager(Context context, String category) {
        this.context = context;
        MediaRouteProvider provider = new MediaRouteProvider(context) {
            @Override
            public RouteController onCreateRouteController(String routeId) {
                return new RouteController() {
                    @Override
                    public void onSelect() {
                        startSession();
                    }

                    @Override
                    public void onUnselect(int reason) {
                        endSession();
                    }
                };
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addCategory(category);
        provider.setDescriptor(new MediaRouteProviderDescriptor.Builder()
                .addRoute(new MediaRouteDescriptor.Builder(ROUTE_ID, "Cast device (this machine)")
                        .addControlFilter(filter)
                        .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                        .setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_TV)
                        .setEnabled(true)
                        .build())
                .build());
        MediaRouter.getInstance(context).addProvider(provider);
    }

    public CastSession getCurrentCastSession() {
        return session;
    }

    @SuppressWarnings("unchecked")
    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
        if (!listeners.contains(listener)) {
            listeners.add((SessionManagerListener<CastSession>) listener);
        }
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
        listeners.remove(listener);
    }

    /**
     * Starting a session cannot fail here, and nothing is ever resumed or suspended. So
     * onSessionStartFailed and the resume and suspend callbacks are never called, unlike with the
     * real framework.
     */
    void startSession() {
        if (session != null) {
            return;
        }
        CastSession starting = new CastSession(context, "session-" + ++sessions);
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionStarting(starting);
        }
        starting.connected = true;
        session = starting;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionStarted(starting, starting.getSessionId());
        }
    }

    /**
     * stopCasting is ignored. Ending always releases the local player and, if the local route is
     * selected, selects the default route. In the real framework, stopCasting decides whether the
     * receiver app is stopped.
     */
    public void endCurrentSession(boolean stopCasting) {
        endSession();
        MediaRouter router = MediaRouter.getInstance(context);
        if (router.getSelectedRoute().getId().endsWith(ROUTE_ID)) {
            router.getDefaultRoute().select();
        }
    }

    private void endSession() {
        CastSession ending = session;
        if (ending == null) {
            return;
        }
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionEnding(ending);
        }
        session = null;
        ending.getRemoteMediaClient().stop();
        ending.connected = false;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionEnded(ending, 0);
        }
    }
}
