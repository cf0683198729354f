// Stand-in for the Wortise SDK reward earned by watching a rewarded placeholder.
package com.wortise.ads.rewarded.models;

public class Reward {

    public String getLabel() {
        return "";
    }

    public int getAmount() {
        return 1;
    }
}
