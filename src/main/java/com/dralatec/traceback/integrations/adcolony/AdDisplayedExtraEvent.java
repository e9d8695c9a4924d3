/*
 * Routes a LocalEvent to AdColonyIntegration.onAdDisplayedExtra with the owning integration.
 */
package com.dralatec.traceback.integrations.adcolony;

import android.webkit.WebView;

import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;

final class AdDisplayedExtraEvent extends LocalEvent {

	private AdColonyIntegration owner;

	AdDisplayedExtraEvent(AdColonyIntegration integration) {
		super();
		owner = integration;
	}

	@Override
	public final void onEvent(JSONObject event, Object ... params) {
		// The param at index 0 is cast to WebView, so a non-WebView value there throws
		// ClassCastException.
		AdColonyIntegration.onAdDisplayedExtra(owner, event, (WebView)getParam(0, params));
	}

}
