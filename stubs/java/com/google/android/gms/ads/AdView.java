// Stand-in for the Google Mobile Ads banner view: a placeholder view filled on load; no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.TextView;

import standin.AdPlaceholder;

public class AdView extends TextView {

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void loadAd(AdRequest request) {
        AdPlaceholder.post(() -> AdPlaceholder.fill(this, "AdMob"));
    }
}
