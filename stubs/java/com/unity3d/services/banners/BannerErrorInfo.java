// Stand-in for the Unity Ads banner error (its message).
package com.unity3d.services.banners;

public class BannerErrorInfo {
    public String errorMessage;
}
