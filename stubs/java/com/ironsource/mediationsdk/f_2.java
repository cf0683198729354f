// Stand-in for IronSource's com.ironsource.mediationsdk.f_2: the wrapper banners share around the session data;
// nothing here reads it, so it keeps none.
package com.ironsource.mediationsdk;

public class f_2 {
    public f_2(g_2 sessionData) {
    }
}
