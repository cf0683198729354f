// Stand-in for IronSource's com.ironsource.mediationsdk.SessionDataWrapper: the wrapper banners share around the session data;
// nothing here reads it, so it keeps none.
package com.ironsource.mediationsdk;

public class SessionDataWrapper {
    public SessionDataWrapper(SessionData sessionData) {
    }
}
