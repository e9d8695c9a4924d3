package com.dralatec.traceback.attribution;

import android.os.Handler;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.dralatec.traceback.SafeRunnable;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the install attribution of the Adjust SDK, with the Adjust device id.
 */
public final class AttributionInitializer {
    private static int attempts;

    public static void start() {
        new Handler(Looper.getMainLooper()).post(new SafeRunnable() {
            @Override public void safeRun() {
                AdjustAttribution attribution = Adjust.getAttribution();
                if (attribution == null) {
                    // Adjust has no attribution yet: try again a limited number of times.
                    if (++attempts < 5) {
                        new Handler(Looper.getMainLooper()).postDelayed(this, 5000);
                    }
                    return;
                }

                Map<String, String> data = new HashMap<>();
                data.put("tracker_token", attribution.trackerToken);
                data.put("tracker_name", attribution.trackerName);
                data.put("network", attribution.network);
                data.put("campaign", attribution.campaign);
                data.put("adgroup", attribution.adgroup);
                data.put("creative", attribution.creative);
                data.put("click_label", attribution.clickLabel);
                Core.getInstance().sendAttribution("adjust", data, Adjust.getAdid());
            }
        });
    }
}
