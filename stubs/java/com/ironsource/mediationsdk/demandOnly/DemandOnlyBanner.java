// Stand-in for IronSource's com.ironsource.mediationsdk.demandOnly.DemandOnlyBanner: one demand-only banner instance. Without
// an ad network here a plain load has no fill; a load with ad markup shows the markup in a WebView.
package com.ironsource.mediationsdk.demandOnly;

import android.webkit.WebView;

import com.ironsource.mediationsdk.AbstractAdapter;
import com.ironsource.mediationsdk.SessionDataWrapper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.NetworkSettings;

import org.json.JSONObject;

public class DemandOnlyBanner {
    public SessionDataWrapper sessionDataWrapper;
    private final String instanceId;
    private ISDemandOnlyBannerLayout layout;

    /**
     * Only the instance id from the banner settings is kept. The app key, user id, config and
     * adapter are ignored, so no network adapter ever loads anything.
     */
    public DemandOnlyBanner(String appKey, String userId, NetworkSettings networkSettings, JSONObject config, AbstractAdapter adapter) {
        this.instanceId = networkSettings.getBannerSettings().optString("instanceId");
    }

    public void setOneFlow(boolean oneFlow) {
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void loadBanner(ISDemandOnlyBannerLayout bannerLayout) {
        // A load without markup always fails with no fill, and it fails synchronously rather than
        // after a network request.
        bannerLayout.getListener().onBannerAdLoadFailed(instanceId, new IronSourceError("No ads to show"));
    }

    public void loadBanner(ISDemandOnlyBannerLayout bannerLayout, String adm) {
        if (adm == null || adm.isEmpty()) {
            loadBanner(bannerLayout);
            return;
        }
        WebView webView = new WebView(bannerLayout.getContext());
        webView.loadDataWithBaseURL(null, adm, "text/html", "UTF-8", null);
        bannerLayout.removeAllViews();
        bannerLayout.addView(webView);
        layout = bannerLayout;
        bannerLayout.getListener().onBannerAdLoaded(instanceId);
    }

    public void destroyBanner() {
        if (layout != null) {
            layout.removeAllViews();
            layout = null;
        }
    }
}
