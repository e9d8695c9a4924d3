package com.dralatec.traceback.attribution;

import com.dralatec.traceback.IntegrationUtils;

import java.lang.reflect.Field;

final class AaClosure3 implements IntegrationUtils.FieldGetter {
    private AttributionBridge outer;
    AaClosure3(AttributionBridge outer) {
        this.outer = outer;
    }

    @Override
    public Field[] get(Object obj) {
        return IntegrationUtils.getFields(obj, true);
    }
}
