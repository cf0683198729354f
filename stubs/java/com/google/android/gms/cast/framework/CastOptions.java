// Stand-in for the Cast framework's CastOptions: the receiver application id and the media options.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

public class CastOptions {
    private final String receiverApplicationId;
    private final CastMediaOptions castMediaOptions;

    private CastOptions(Builder builder) {
        receiverApplicationId = builder.receiverApplicationId;
        castMediaOptions = builder.castMediaOptions;
    }

    public String getReceiverApplicationId() {
        return receiverApplicationId;
    }

    public CastMediaOptions getCastMediaOptions() {
        return castMediaOptions;
    }

    public static class Builder {
        private String receiverApplicationId;
        private CastMediaOptions castMediaOptions;

        public Builder setReceiverApplicationId(String id) {
            receiverApplicationId = id;
            return this;
        }

        public Builder setCastMediaOptions(CastMediaOptions options) {
            castMediaOptions = options;
            return this;
        }

        public CastOptions build() {
            return new CastOptions(this);
        }
    }
}
