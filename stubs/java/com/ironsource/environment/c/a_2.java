// Stand-in for IronSource's com.ironsource.environment.c.a_2: an event, its id and its data.
package com.ironsource.environment.c;

import org.json.JSONObject;

public class a_2 {
    private final int eventId;
    private final JSONObject data;

    public a_2(int eventId, JSONObject data) {
        this.eventId = eventId;
        this.data = data;
    }

    @Override
    public String toString() {
        return eventId + " " + data;
    }
}
