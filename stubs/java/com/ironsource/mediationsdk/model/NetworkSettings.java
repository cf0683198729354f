// Stand-in for IronSource's com.ironsource.mediationsdk.model.NetworkSettings: a network's provider type and
// banner settings.
package com.ironsource.mediationsdk.model;

import org.json.JSONObject;

public class NetworkSettings {
    private final String providerType;
    private final JSONObject bannerSettings;

    public NetworkSettings(String providerType, JSONObject bannerSettings) {
        this.providerType = providerType;
        this.bannerSettings = bannerSettings;
    }

    public String getProviderTypeForReflection() {
        return providerType;
    }

    public JSONObject getBannerSettings() {
        return bannerSettings;
    }
}
