// Stand-in for IronSource's com.ironsource.mediationsdk.AdapterRepository: the adapter repository; a network with banner
// settings gets an adapter, one without gets none.
package com.ironsource.mediationsdk;

import com.ironsource.mediationsdk.model.NetworkSettings;

import org.json.JSONObject;

public class AdapterRepository {
    private static final AdapterRepository INSTANCE = new AdapterRepository();

    public static AdapterRepository getInstance() {
        return INSTANCE;
    }

    public AbstractAdapter getAdapter(NetworkSettings networkSettings, JSONObject adUnitSettings, boolean demandOnly, boolean bidding) {
        if (adUnitSettings == null) {
            return null;
        }
        return new AbstractAdapter() {
        };
    }
}
