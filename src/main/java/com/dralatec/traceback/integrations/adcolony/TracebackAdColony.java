package com.dralatec.traceback.integrations.adcolony;

/** Flatten all available requirements for AdColony Integration in one class:
 *
 * - Integration Version
 * - Min Agent Version
 * - Max SDK Version
 * - Min SDK Version
 */
public final class TracebackAdColony extends AdColonyIntegration {

    public static final String INTEGRATION_VERSION              = "3.3.1";
    public static final String MIN_AGENT_VERSION                = "2.6.0";

    public static final String SDK_MIN_SUPPORTED_VERSION        = "3.0.0";
    public static final String SDK_MAX_SUPPORTED_VERSION        = "3.3.4";
}
