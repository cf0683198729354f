// Stand-in for IronSource's com.ironsource.mediationsdk.c_2: the adapter repository; a network with banner
// settings gets an adapter, one without gets none.
package com.ironsource.mediationsdk;

import com.ironsource.mediationsdk.model.NetworkSettings;

import org.json.JSONObject;

public class c_2 {
    private static final c_2 INSTANCE = new c_2();

    public static c_2 a() {
        return INSTANCE;
    }

    public AbstractAdapter a(NetworkSettings networkSettings, JSONObject adUnitSettings, boolean demandOnly, boolean bidding) {
        if (adUnitSettings == null) {
            return null;
        }
        return new AbstractAdapter() {
        };
    }
}
