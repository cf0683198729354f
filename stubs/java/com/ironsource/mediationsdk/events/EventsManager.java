// Stand-in for IronSource's com.ironsource.mediationsdk.events.EventsManager: the events manager; events go to the log.
package com.ironsource.mediationsdk.events;

import android.util.Log;

import com.ironsource.environment.c.EventData;

public class EventsManager {
    private static final EventsManager INSTANCE = new EventsManager();

    public static EventsManager getInstance() {
        return INSTANCE;
    }

    public void log(EventData event) {
        Log.i("IronSourceEvents", event.toString());
    }
}
