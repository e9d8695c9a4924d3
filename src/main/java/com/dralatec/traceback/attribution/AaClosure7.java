package com.dralatec.traceback.attribution;

import com.kochava.base.AttributionListener;
import com.dralatec.traceback.IntegrationUtils;

final class AaClosure7 implements IntegrationUtils.ObjectFieldChecker {
    private AttributionBridge outer;
    AaClosure7(AttributionBridge outer) {
        this.outer = outer;
    }

    @Override
    public boolean check(IntegrationUtils.ObjectField objectField) {
        return AttributionListener.class.isAssignableFrom(objectField.getField().getType());
    }
}
