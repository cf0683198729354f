// Stand-in for IronSource's com.ironsource.mediationsdk.model.DemandOnlyBannerConfig: the demand-only banner configuration.
package com.ironsource.mediationsdk.model;

import org.json.JSONObject;

public class DemandOnlyBannerConfig {
    /** Settings handed to each banner. */
    public JSONObject settings;
    /** Load timeout, handed to the session data. */
    public int loadTimeout;
    /** One-flow mode. */
    public boolean oneFlow;
}
