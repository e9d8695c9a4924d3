package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

final class AaClosure5 extends SafeRunnable {
    private AttributionBridge outer;
    AaClosure5(AttributionBridge outer) {
        this.outer = outer;
    }

    @Override
    public void safeRun() {
        AttributionBridge.access$7100(outer);
    }
}
