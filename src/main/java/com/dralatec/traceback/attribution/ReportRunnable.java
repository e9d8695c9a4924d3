package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

import org.json.JSONObject;

/** Sends an ad's impression data a moment after its display, so that the display goes first. */
final class ReportRunnable extends SafeRunnable {
    private final AdEventTracker tracker;
    private final JSONObject eventData;

    ReportRunnable(AdEventTracker tracker, JSONObject eventData) {
        this.tracker = tracker;
        this.eventData = eventData;
    }

    @Override
    public void safeRun() {
        // Posts the data under "imp_extra". The delay comes from how this runnable is scheduled,
        // not from here.
        AdEventTracker.send(tracker, "imp_extra", eventData);
    }
}
