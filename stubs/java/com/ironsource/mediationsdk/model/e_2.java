// Stand-in for IronSource's com.ironsource.mediationsdk.model.e_2: the demand-only banner configuration.
package com.ironsource.mediationsdk.model;

import org.json.JSONObject;

public class e_2 {
    /** Settings handed to each banner. */
    public JSONObject c;
    /** Load timeout, handed to the session data. */
    public int i;
    /** One-flow mode. */
    public boolean j;
}
