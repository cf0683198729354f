// Stand-in for IronSource's com.ironsource.mediationsdk.logger.IronLog: the SDK's log channels.
package com.ironsource.mediationsdk.logger;

import android.util.Log;

public enum IronLog {
    INTERNAL, API;

    public void error(String message) {
        Log.e("IronSource", name() + ": " + message);
    }
}
