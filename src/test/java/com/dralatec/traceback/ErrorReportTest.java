package com.dralatec.traceback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dralatec.traceback.attribution.TraceLogger;
import com.mimenix.tmas.reactor.ServerTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test makes the SDK report an error, then reads back the log the test server received under
 * that tag.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest extends ServerTestBase {

    @Test
    public void failingSafeRunnableReachesServer() throws Exception {
        SafeRunnable task = new SafeRunnable() {
            @Override
            public void safeRun() {
                throw new IllegalStateException("task broke");
            }
        };
        // Running on a separate thread and joining means the task has thrown and finished before
        // the log is read.
        Thread thread = new Thread(task);
        thread.start();
        thread.join();

        JSONObject log = log("SafeRunnable");
        // The message and location name the anonymous subclass,
        // com.dralatec.traceback.ErrorReportTest$1, not SafeRunnable itself.
        String name = task.getClass().getName();
        assertEquals("Error running: " + name, log.getString("message"));
        assertEquals("(task " + name + ")", log.getString("location"));
        assertTrue(log.getString("stack_trace").contains("IllegalStateException: task broke"));
    }

    @Test
    public void integrationErrorReachesServer() throws Exception {
        IntegrationUtils.sendErrorForIntegration("SomeIntegration", "Cannot read the ad", "readAd", new RuntimeException("no ad"));

        JSONObject log = log("SomeIntegration");
        assertEquals("Cannot read the ad", log.getString("message"));
        assertEquals("readAd", log.getString("location"));
        assertTrue(log.getString("stack_trace").contains("RuntimeException: no ad"));
    }

    @Test
    public void logWithDataSendsDataAndLine() throws Exception {
        TraceLogger.logWithData("DataTag", "Bad response", "parse", new Exception("bad"), new JSONObject().put("code", 7));

        JSONObject log = log("DataTag");
        // logWithData appends a line number to the location, e.g. "parse:57", whereas
        // sendErrorForIntegration keeps "readAd" as given.
        assertTrue(log.getString("location").matches("parse:\\d+"));
        assertEquals(7, log.getJSONObject("data").getInt("code"));
        assertTrue(log.getString("stack_trace").contains("Exception: bad"));
    }
}
