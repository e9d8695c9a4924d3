/*
 * Wraps the static attribution dispatch for one AttributionBridge in a SafeRunnable, so the
 * dispatch can be scheduled as a task.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

final class DispatchRunnable extends SafeRunnable {
    private AttributionBridge outer;
    DispatchRunnable(AttributionBridge outer) {
        this.outer = outer;
    }

    @Override
    public void safeRun() {
        AttributionBridge.dispatchAttribution(outer);
    }
}
