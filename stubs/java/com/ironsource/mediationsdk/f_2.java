// Stand-in for IronSource's com.ironsource.mediationsdk.f_2: the wrapper banners share around the session data.
package com.ironsource.mediationsdk;

public class f_2 {
    final g_2 sessionData;

    public f_2(g_2 sessionData) {
        this.sessionData = sessionData;
    }
}
