package com.jalteren.meudorama.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The Cast proxy settings: whether it is on, its token and the hosts it may relay.
 */
public class ProxyConfigResponse {
    @SerializedName("enabled")
    @Expose
    private boolean enabled;

    @SerializedName("token")
    @Expose
    private String token;

    @SerializedName("allowed_hosts")
    @Expose
    private List<String> allowedHosts;

    public boolean isEnabled() {
        return enabled;
    }

    public String getToken() {
        return token;
    }

    public List<String> getAllowedHosts() {
        return allowedHosts;
    }
}
