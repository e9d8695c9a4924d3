// Stand-in for Adjust's SDK class com.adjust.sdk.AdjustAttribution: only the fields Traceback reads.
package com.adjust.sdk;

public class AdjustAttribution {
    public String trackerToken;
    public String trackerName;
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
    public String clickLabel;
    public String adid;
}
