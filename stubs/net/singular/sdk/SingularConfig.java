// Stand-in for Singular's SDK class SingularConfig: only what Traceback uses, and what an app sets on it.
package net.singular.sdk;

public class SingularConfig {
    public SingularDeviceAttributionHandler deviceAttributionHandler;

    public SingularConfig(String apiKey, String secret) {
    }

    public SingularConfig withSingularDeviceAttribution(SingularDeviceAttributionHandler handler) {
        deviceAttributionHandler = handler;
        return this;
    }
}
