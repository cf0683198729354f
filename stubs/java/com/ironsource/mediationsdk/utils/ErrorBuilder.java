// Stand-in for IronSource's com.ironsource.mediationsdk.utils.ErrorBuilder: builds the SDK's errors.
package com.ironsource.mediationsdk.utils;

import com.ironsource.mediationsdk.logger.IronSourceError;

public class ErrorBuilder {
    public static IronSourceError buildNonExistentInstanceError(String adUnit) {
        return new IronSourceError(adUnit + " - non-existent instance");
    }
}
