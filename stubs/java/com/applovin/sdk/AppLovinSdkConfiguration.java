// Stand-in for the AppLovin SDK's configuration handed to the init listener (the device's country).
package com.applovin.sdk;

import java.util.Locale;

public class AppLovinSdkConfiguration {

    public String getCountryCode() {
        return Locale.getDefault().getCountry();
    }
}
