package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.mimenix.tmas.reactor.SdkTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** An integration of a test's own: its ad activity and ad view hold a WebView; what it was told, in order. */
final class WebViewAds {
    static final String NAME = "test_ads";

    /**
     * The three lists stay in step: one entry each per event, in the order received.
     */
    final List<String> events = new ArrayList<>();
    final List<Object[]> params = new ArrayList<>();
    final List<JSONObject> data = new ArrayList<>();

    /** Tracks AdActivity (or AdView) and records the integration's events. */
    WebViewAds(boolean views) throws JSONException {
        // The script does nothing; pageSends plays the page's messages instead.
        JSONObject info = new JSONObject().put("integration_id", NAME).put("javascript", "void 0;");
        // Tracks either the view class or the activity class, never both at once.
        if (views) {
            IntegrationUtils.setupViewListeners(info.put("view_class_name", AdView.class.getName()));
        } else {
            IntegrationUtils.setupActivityListener(info.put("activity_class", AdActivity.class.getName()));
        }
        for (String event : new String[] {LocalEventConsts.EVENT_INTG_AD_DISPLAYED, LocalEventConsts.EVENT_INTG_AD_DISPLAYED_EXTRA,
                LocalEventConsts.EVENT_INTG_AD_CLICKED, LocalEventConsts.EVENT_INTG_AD_CLOSED}) {
            // Listens under "<event>.test_ads", once for each of the four events.
            LocalEventManager.register(event + "." + NAME, new LocalEvent() {
                @Override
                public void onEvent(JSONObject json, Object... args) {
                    events.add(event);
                    // The arguments the event came with, such as the WebView and the activity.
                    params.add(args);
                    data.add(json);
                }
            });
        }
    }

    /** What the integration's script sends from the page. */
    static void pageSends(WebView webView, String kind, JSONObject json) {
        SdkTestSupport.pageSends(webView, NAME, kind, json);
    }

    public static class AdActivity extends Activity {
        WebView webView;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Created in onCreate, so that the tests can read it once setup has run.
            webView = new WebView(this);
            setContentView(webView);
        }
    }

    public static class AdView extends FrameLayout {
        final WebView webView;

        public AdView(Activity activity) {
            super(activity);
            webView = new WebView(activity);
            addView(webView);
        }
    }
}
