// Stand-in for the AppLovin MAX reward granted when a rewarded placeholder is watched.
package com.applovin.mediation;

public class MaxReward {

    public String getLabel() {
        return "";
    }

    public int getAmount() {
        return 1;
    }
}
