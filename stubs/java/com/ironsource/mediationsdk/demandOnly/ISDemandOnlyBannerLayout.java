// Stand-in for IronSource's com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout: the view a
// demand-only banner shows in, with the listener told of its loads.
package com.ironsource.mediationsdk.demandOnly;

import android.content.Context;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.logger.IronSourceError;

public class ISDemandOnlyBannerLayout extends FrameLayout {

    public interface Listener {
        /** The banner of this instance failed to load. */
        void onBannerAdLoadFailed(String instanceId, IronSourceError error);

        /** The banner of this instance loaded. */
        void onBannerAdLoaded(String instanceId);
    }

    private final Listener listener;

    public ISDemandOnlyBannerLayout(Context context, Listener listener) {
        super(context);
        this.listener = listener;
    }

    public Listener getListener() {
        return listener;
    }
}
