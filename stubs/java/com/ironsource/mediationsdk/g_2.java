// Stand-in for IronSource's com.ironsource.mediationsdk.g_2: the session data a demand-only banner reports with.
package com.ironsource.mediationsdk;

public class g_2 {
    final int timeout;
    final boolean oneFlow;
    final String sessionId;

    public g_2(int timeout, boolean oneFlow, String sessionId) {
        this.timeout = timeout;
        this.oneFlow = oneFlow;
        this.sessionId = sessionId;
    }
}
