/*
 * Filters reflected fields to those whose declared type can hold a Kochava AttributionListener,
 * for IntegrationUtils' object-field searches.
 */
package com.dralatec.traceback.attribution;

import com.kochava.base.AttributionListener;
import com.dralatec.traceback.IntegrationUtils;

final class ListenerFieldChecker implements IntegrationUtils.ObjectFieldChecker {
    private AttributionBridge outer;
    ListenerFieldChecker(AttributionBridge outer) {
        this.outer = outer;
    }

    @Override
    public boolean check(IntegrationUtils.ObjectField objectField) {
        // The test uses the field's declared type, not its current value, so a field typed as an
        // implementing class matches even when it holds null.
        return AttributionListener.class.isAssignableFrom(objectField.getField().getType());
    }
}
