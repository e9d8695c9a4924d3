/*
 * Field getter returning the reflected fields of a given object; it passes true to
 * IntegrationUtils.getFields, as the link getter does.
 */
package com.dralatec.traceback.integrations.facebookan;

import com.dralatec.traceback.IntegrationUtils;

import java.lang.reflect.Field;

final class MarkupFieldGetter implements IntegrationUtils.FieldGetter {

    private AudienceNetworkIntegration owner;

	MarkupFieldGetter(AudienceNetworkIntegration integration) {
         this.owner = integration;
	}

	@Override
	public final Field[] get(Object object) {
        return IntegrationUtils.getFields(object, true);
	}
}
