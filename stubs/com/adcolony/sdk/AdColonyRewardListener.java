// Stand-in for AdColony's SDK interface com.adcolony.sdk.AdColonyRewardListener: only what Traceback calls.
package com.adcolony.sdk;

public interface AdColonyRewardListener {
    void onReward(AdColonyReward reward);
}
