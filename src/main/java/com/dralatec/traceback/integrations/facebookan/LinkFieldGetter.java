package com.dralatec.traceback.integrations.facebookan;

import com.dralatec.traceback.IntegrationUtils;

import java.lang.reflect.Field;

final class LinkFieldGetter implements IntegrationUtils.FieldGetter {

    private AudienceNetworkIntegration owner;

	LinkFieldGetter(AudienceNetworkIntegration dsAudnet) {
         this.owner = dsAudnet;
	}

	@Override
	public final Field[] get(Object object) {
        return IntegrationUtils.getFields(object, true);
	}
}
