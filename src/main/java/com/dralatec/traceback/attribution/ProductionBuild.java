package com.dralatec.traceback.attribution;

import android.content.pm.ApplicationInfo;

/**
 * Whether the SDK runs in a production build of the app: there the ad and attribution SDKs
 * are linked in and reached directly; in a debuggable build they are looked up by name.
 */
public final class ProductionBuild {

    /**
     * A build counts as production when it is not debuggable. Core.init must have run, since the
     * context comes from Core.
     */
    public static boolean isActive() {
        return (Core.getInstance().getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    public static boolean hasDirectAccess() {
        return isActive();
    }
}
