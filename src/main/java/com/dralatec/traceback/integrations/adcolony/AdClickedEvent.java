/*
 * Adapts a LocalEvent callback into a static call to AdColonyIntegration.onAdClicked, passing the
 * integration given at construction and the event JSON.
 */
package com.dralatec.traceback.integrations.adcolony;

import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;

final class AdClickedEvent extends LocalEvent {

	private AdColonyIntegration owner;

	AdClickedEvent(AdColonyIntegration integration) {
		super();
		owner = integration;
	}

	@Override
	public final void onEvent(JSONObject event, Object ... params) {
		AdColonyIntegration.onAdClicked(owner, event);
	}

}
