// Stand-in for the Cast framework's CastOptions: the receiver application id (the Cast routes' category).
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

public class CastOptions {
    private final String receiverApplicationId;

    private CastOptions(String receiverApplicationId) {
        this.receiverApplicationId = receiverApplicationId;
    }

    public String getReceiverApplicationId() {
        return receiverApplicationId;
    }

    public static class Builder {
        private String receiverApplicationId;

        public Builder setReceiverApplicationId(String id) {
            receiverApplicationId = id;
            return this;
        }

        /**
         * The options are dropped here. The real builder keeps them for
         * CastOptions.getCastMediaOptions, so no media notification or expanded controller is
         * configured through them.
         */
        public Builder setCastMediaOptions(CastMediaOptions options) {
            return this;
        }

        public CastOptions build() {
            return new CastOptions(receiverApplicationId);
        }
    }
}
