// Stand-in for the IronSource SDK's banner size (only the standard banner is asked for).
package com.ironsource.mediationsdk;

public class ISBannerSize {
    public static final ISBannerSize BANNER = new ISBannerSize();
}
