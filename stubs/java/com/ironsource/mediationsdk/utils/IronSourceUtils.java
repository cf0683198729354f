// Stand-in for IronSource's com.ironsource.mediationsdk.utils.IronSourceUtils: the session id, one per process.
package com.ironsource.mediationsdk.utils;

import java.util.UUID;

public class IronSourceUtils {
    private static final String SESSION_ID = UUID.randomUUID().toString();

    public static String getSessionId() {
        return SESSION_ID;
    }
}
