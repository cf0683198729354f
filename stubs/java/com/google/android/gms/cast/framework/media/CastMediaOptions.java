// Stand-in for the Cast framework's CastMediaOptions: the image picker, notification options and expanded controller.
package com.google.android.gms.cast.framework.media;

public class CastMediaOptions {
    private final ImagePicker imagePicker;
    private final NotificationOptions notificationOptions;
    private final String expandedControllerActivityClassName;

    private CastMediaOptions(Builder builder) {
        imagePicker = builder.imagePicker;
        notificationOptions = builder.notificationOptions;
        expandedControllerActivityClassName = builder.expandedControllerActivityClassName;
    }

    public ImagePicker getImagePicker() {
        return imagePicker;
    }

    public NotificationOptions getNotificationOptions() {
        return notificationOptions;
    }

    public String getExpandedControllerActivityClassName() {
        return expandedControllerActivityClassName;
    }

    public static class Builder {
        private ImagePicker imagePicker;
        private NotificationOptions notificationOptions;
        private String expandedControllerActivityClassName;

        public Builder setImagePicker(ImagePicker picker) {
            imagePicker = picker;
            return this;
        }

        public Builder setNotificationOptions(NotificationOptions options) {
            notificationOptions = options;
            return this;
        }

        public Builder setExpandedControllerActivityClassName(String className) {
            expandedControllerActivityClassName = className;
            return this;
        }

        public CastMediaOptions build() {
            return new CastMediaOptions(this);
        }
    }
}
