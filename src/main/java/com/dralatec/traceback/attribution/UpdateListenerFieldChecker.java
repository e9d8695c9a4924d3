package com.dralatec.traceback.attribution;

import com.kochava.base.AttributionUpdateListener;
import com.dralatec.traceback.IntegrationUtils;

final class UpdateListenerFieldChecker implements IntegrationUtils.ObjectFieldChecker {
	private AttributionBridge bridge;

    UpdateListenerFieldChecker(AttributionBridge bridge) {
		this.bridge = bridge;
	}

	@Override
	public final boolean check(IntegrationUtils.ObjectField field) {
		return AttributionUpdateListener.class.isAssignableFrom(field.getField().getType());
	}
}
