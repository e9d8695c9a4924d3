// Stand-in for the data of a native interstitial that Facebook Audience Network's SDK hands to
// AudienceNetworkActivity (extra AudienceNetworkActivity.AD_DATA_BUNDLE): the ads, each with its link.
// Traceback reads the links by type and pattern.
package com.facebook.ads.internal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AdDataBundle implements Serializable {
    private final List<AdData> ads = new ArrayList<>();

    public AdDataBundle(String link) {
        ads.add(new AdData(link));
    }

    static final class AdData implements Serializable {
        private final String link;

        AdData(String link) {
            this.link = link;
        }
    }
}
