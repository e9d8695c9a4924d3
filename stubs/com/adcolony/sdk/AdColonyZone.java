// Stand-in for AdColony's SDK class com.adcolony.sdk.AdColonyZone: only what Traceback calls.
// AdColony's servers send a zone's reward and ads; here the app or a test gives them with setReward and setAd.
package com.adcolony.sdk;

import org.json.JSONObject;

public class AdColonyZone {
    private boolean rewarded;
    private String rewardName;
    private int rewardAmount;
    private JSONObject ad;

    AdColonyZone() {
    }

    public boolean isRewarded() {
        return rewarded;
    }

    public String getRewardName() {
        return rewardName;
    }

    public int getRewardAmount() {
        return rewardAmount;
    }

    public void setReward(String rewardName, int rewardAmount) {
        this.rewarded = true;
        this.rewardName = rewardName;
        this.rewardAmount = rewardAmount;
    }

    // The ad that AdColony's server sent for this zone: its JSON, with its "info" object.
    JSONObject getAd() {
        return ad;
    }

    public void setAd(JSONObject ad) {
        this.ad = ad;
    }
}
