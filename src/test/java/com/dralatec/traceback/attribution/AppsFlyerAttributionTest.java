package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.mimenix.tmas.reactor.SdkTestSupport;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class AppsFlyerAttributionTest extends AttributionTestBase {
    private static final Map<String, String> appReceived = new HashMap<>();

    @BeforeClass
    public static void registerAppListener() {
        // The app's own listener must still receive the conversion data unchanged, as the last
        // assert checks.
        AppsFlyerLib.getInstance().registerConversionListener(null, new AppsFlyerConversionListener() {
            @Override public void onInstallConversionDataLoaded(Map<String, String> data) {
                appReceived.putAll(data);
            }
            @Override public void onInstallConversionFailure(String error) {
            }
            @Override public void onAppOpenAttribution(Map<String, String> data) {
            }
            @Override public void onAttributionFailure(String error) {
            }
        });
    }

    @Test
    public void conversionDataReachesTheServerWithTheAppsFlyerId() throws Exception {
        SdkTestSupport.runUntil(() -> true);
        Map<String, String> conversion = new HashMap<>();
        conversion.put("media_source", "newsfeed");
        conversion.put("campaign", "spring");
        AppsFlyerLib.getInstance().deliverConversionData(app(), conversion);

        // device_id is AppsFlyer's own UID, not a value from the conversion map.
        JSONObject data = await("attribution", "provider", "af");
        assertEquals("spring", data.getString("campaign"));
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(app()), data.getString("device_id"));
        assertEquals(conversion, appReceived);
    }
}
