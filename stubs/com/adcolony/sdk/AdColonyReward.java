// Stand-in for AdColony's SDK class com.adcolony.sdk.AdColonyReward: only what Traceback calls.
// A reward carries the name and amount of its zone's reward.
package com.adcolony.sdk;

public class AdColonyReward {
    private final String rewardName;
    private final int rewardAmount;

    AdColonyReward(AdColonyZone zone) {
        rewardName = zone.getRewardName();
        rewardAmount = zone.getRewardAmount();
    }

    public String getRewardName() {
        return rewardName;
    }

    public int getRewardAmount() {
        return rewardAmount;
    }
}
