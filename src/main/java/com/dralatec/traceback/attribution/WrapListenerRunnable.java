/*
 * Wraps the bridge's tracker-listener wrapping step in a SafeRunnable, so it can be scheduled as a
 * task.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

final class WrapListenerRunnable extends SafeRunnable {
    private AttributionBridge outer;
    WrapListenerRunnable(AttributionBridge outer) {
        this.outer = outer;
    }

    @Override
    public void safeRun() {
        AttributionBridge.wrapTrackerListener(outer);
    }
}
