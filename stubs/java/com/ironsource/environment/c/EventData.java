// Stand-in for IronSource's com.ironsource.environment.c.EventData: an event, its id and its data.
package com.ironsource.environment.c;

import org.json.JSONObject;

public class EventData {
    private final int eventId;
    private final JSONObject data;

    public EventData(int eventId, JSONObject data) {
        this.eventId = eventId;
        this.data = data;
    }

    @Override
    public String toString() {
        return eventId + " " + data;
    }
}
