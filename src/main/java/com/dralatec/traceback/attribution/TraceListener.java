/*
 * Callback that receives the ConnectionManager when an event fires.
 */
package com.dralatec.traceback.attribution;

public interface TraceListener {
    void onEvent(ConnectionManager manager);
}
