// Stand-in for IronSource's com.ironsource.mediationsdk.SessionData: the session data a demand-only banner reports with;
// nothing here reports, so it keeps none.
package com.ironsource.mediationsdk;

public class SessionData {
    public SessionData(int timeout, boolean oneFlow, String sessionId) {
    }
}
