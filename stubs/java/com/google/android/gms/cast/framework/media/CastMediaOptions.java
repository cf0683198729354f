// Stand-in for the Cast framework's CastMediaOptions: the stand-in shows no media notification of its own.
package com.google.android.gms.cast.framework.media;

public class CastMediaOptions {
    public static class Builder {
        public Builder setImagePicker(ImagePicker picker) {
            return this;
        }

        public Builder setNotificationOptions(NotificationOptions options) {
            return this;
        }

        public Builder setExpandedControllerActivityClassName(String className) {
            return this;
        }

        public CastMediaOptions build() {
            return new CastMediaOptions();
        }
    }
}
