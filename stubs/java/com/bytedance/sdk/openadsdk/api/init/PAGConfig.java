// Stand-in for the Pangle (PAG) SDK init configuration.
package com.bytedance.sdk.openadsdk.api.init;

public class PAGConfig {

    private PAGConfig() {
    }

    public static class Builder {

        /**
         * The app id is dropped here, unlike Pangle.
         */
        public Builder appId(String appId) {
            return this;
        }

        public Builder debugLog(boolean debugLog) {
            return this;
        }

        public PAGConfig build() {
            return new PAGConfig();
        }
    }
}
