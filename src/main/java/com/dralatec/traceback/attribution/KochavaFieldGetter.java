/*
 * Supplies an object's fields to IntegrationUtils' reflective field scans, as a FieldGetter tied
 * to one AttributionBridge.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.IntegrationUtils;

import java.lang.reflect.Field;

final class KochavaFieldGetter implements IntegrationUtils.FieldGetter {
    private AttributionBridge outer;
    KochavaFieldGetter(AttributionBridge outer) {
        this.outer = outer;
    }

    @Override
    public Field[] get(Object obj) {
        // Every call passes true as getFields' second argument.
        return IntegrationUtils.getFields(obj, true);
    }
}
