// Stand-in for IronSource's com.ironsource.mediationsdk.g_2: the session data a demand-only banner reports with;
// nothing here reports, so it keeps none.
package com.ironsource.mediationsdk;

public class g_2 {
    public g_2(int timeout, boolean oneFlow, String sessionId) {
    }
}
