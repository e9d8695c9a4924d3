/*
 * Supplies the fields to inspect reflectively by delegating to IntegrationUtils.getFields, with
 * its flag set to true, for each object given.
 */
package com.dralatec.traceback.integrations.adcolony;

import com.dralatec.traceback.IntegrationUtils;

import java.lang.reflect.Field;

final class AdInfoFieldGetter implements IntegrationUtils.FieldGetter {

	private AdColonyIntegration owner;

	AdInfoFieldGetter(AdColonyIntegration integration) {
		owner = integration;
	}

	@Override
	public final Field[] get(Object obj) {
		return IntegrationUtils.getFields(obj, true);
	}

}
