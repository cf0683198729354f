// Stand-in for the Cast framework's NotificationOptions: the media notification's actions and the activity it opens.
package com.google.android.gms.cast.framework.media;

import java.util.List;

public class NotificationOptions {
    private final List<String> actions;
    private final int[] compatActionIndices;
    private final String targetActivityClassName;

    private NotificationOptions(Builder builder) {
        actions = builder.actions;
        compatActionIndices = builder.compatActionIndices;
        targetActivityClassName = builder.targetActivityClassName;
    }

    public List<String> getActions() {
        return actions;
    }

    public int[] getCompatActionIndices() {
        return compatActionIndices;
    }

    public String getTargetActivityClassName() {
        return targetActivityClassName;
    }

    public static class Builder {
        private List<String> actions;
        private int[] compatActionIndices;
        private String targetActivityClassName;

        public Builder setActions(List<String> actions, int[] compatActionIndices) {
            this.actions = actions;
            this.compatActionIndices = compatActionIndices;
            return this;
        }

        public Builder setTargetActivityClassName(String className) {
            targetActivityClassName = className;
            return this;
        }

        public NotificationOptions build() {
            return new NotificationOptions(this);
        }
    }
}
