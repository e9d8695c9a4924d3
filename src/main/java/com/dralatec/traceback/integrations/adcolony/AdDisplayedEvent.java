/*
 * Routes a LocalEvent to AdColonyIntegration.onAdDisplayed for the integration given at
 * construction.
 */
package com.dralatec.traceback.integrations.adcolony;

import android.app.Activity;

import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;

final class AdDisplayedEvent extends LocalEvent {

	private AdColonyIntegration owner;

	AdDisplayedEvent(AdColonyIntegration integration) {
		super();
		owner = integration;
	}

	@Override
	public final void onEvent(JSONObject event, Object ... params) {
		// The param at index 1 is cast to Activity, so a non-Activity value there throws
		// ClassCastException.
		AdColonyIntegration.onAdDisplayed(owner, event, (Activity)getParam(1, params));
	}

}
