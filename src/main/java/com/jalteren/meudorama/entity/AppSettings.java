/*
 * Holds the app's name, description, a store link string and four on/off switches as a plain
 * mutable bean. Each field changes only through its paired getter and setter. No value is checked:
 * strings may be null or empty, and each flag reads false until a setter runs.
 */
package com.jalteren.meudorama.entity;

public class AppSettings {
    private String appname;
    private String appdescription;
    private String googleplay;
    /**
     * These are primitive flags, so an unset switch reads false rather than null; the same holds
     * for the three flags below.
     */
    private boolean login;
    private boolean requestSystemEnabled;
    private boolean miniSeriesEnabled;
    private boolean subscriptionSalesEnabled;

    public String getAppname() {
        return appname;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public String getAppdescription() {
        return appdescription;
    }

    public void setAppdescription(String appdescription) {
        this.appdescription = appdescription;
    }

    public String getGoogleplay() {
        return googleplay;
    }

    public void setGoogleplay(String googleplay) {
        this.googleplay = googleplay;
    }

    /**
     * Boolean accessors here use the get prefix, not is, so callers use getLogin and the matching
     * get form for every other flag.
     */
    public boolean getLogin() {
        return login;
    }

    public void setLogin(boolean login) {
        this.login = login;
    }

    // Request System getters and setters
    public boolean getRequestSystemEnabled() {
        return requestSystemEnabled;
    }

    public void setRequestSystemEnabled(boolean requestSystemEnabled) {
        this.requestSystemEnabled = requestSystemEnabled;
    }

    public boolean getMiniSeriesEnabled() {
        return miniSeriesEnabled;
    }

    public void setMiniSeriesEnabled(boolean miniSeriesEnabled) {
        this.miniSeriesEnabled = miniSeriesEnabled;
    }

    // Subscription Sales getters and setters
    public boolean getSubscriptionSalesEnabled() {
        return subscriptionSalesEnabled;
    }

    public void setSubscriptionSalesEnabled(boolean subscriptionSalesEnabled) {
        this.subscriptionSalesEnabled = subscriptionSalesEnabled;
    }
}
