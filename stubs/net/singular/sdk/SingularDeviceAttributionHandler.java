// Stand-in for Singular's SDK interface SingularDeviceAttributionHandler: only what Traceback calls.
package net.singular.sdk;

import java.util.Map;

public interface SingularDeviceAttributionHandler {
    void onDeviceAttributionInfoReceived(Map<String, Object> deviceAttributionData);
}
