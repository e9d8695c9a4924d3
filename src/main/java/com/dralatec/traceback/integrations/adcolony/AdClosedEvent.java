/*
 * Forwards each received event to AdColonyIntegration.onAdClosed together with the owning
 * integration; any extra params are ignored.
 */
package com.dralatec.traceback.integrations.adcolony;

import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;

final class AdClosedEvent extends LocalEvent {

	private AdColonyIntegration owner;

	AdClosedEvent(AdColonyIntegration integration) {
		super();
		owner = integration;
	}

	@Override
	public final void onEvent(JSONObject event, Object ... params) {
		AdColonyIntegration.onAdClosed(owner, event);
	}

}
