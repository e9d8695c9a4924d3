package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

final class RetryRunnable extends SafeRunnable {
    private AttributionBridge bridge;

    RetryRunnable(AttributionBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void safeRun() {
        AttributionBridge.dispatchAttribution(bridge);
    }
}
