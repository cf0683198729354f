// Stand-in for IronSource's com.ironsource.mediationsdk.events.e_2: the events manager; events go to the log.
package com.ironsource.mediationsdk.events;

import android.util.Log;

import com.ironsource.environment.c.a_2;

public class e_2 {
    private static final e_2 INSTANCE = new e_2();

    public static e_2 d() {
        return INSTANCE;
    }

    public void b(a_2 event) {
        Log.i("IronSourceEvents", event.toString());
    }
}
