package com.dralatec.traceback.integrations.facebookan;

/** Flatten all available requirements for Facebook Audience Network Integration in one class:
 *
 * - Integration Version
 * - Min Agent Version
 * - Max SDK Version
 * - Min SDK Version
 */
public final class TracebackFacebookAN extends FacebookAdsIntegration {

    public static final String INTEGRATION_VERSION              = "2.3.5";
    public static final String MIN_AGENT_VERSION                = "2.6.0";

    public static final String SDK_MIN_SUPPORTED_VERSION        = "4.22.0";
    public static final String SDK_MAX_SUPPORTED_VERSION        = "4.99.0";
}
