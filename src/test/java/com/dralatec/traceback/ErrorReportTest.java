package com.dralatec.traceback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dralatec.server.StandInServer;
import com.dralatec.traceback.attribution.TraceLogger;
import com.mimenix.tmas.reactor.SdkTestSupport;
import com.mimenix.tmas.reactor.ServerTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest extends ServerTest {

    /** The log with this tag that the server received, waiting for it. */
    static JSONObject logOf(StandInServer server, String tag) throws Exception {
        JSONObject[] found = new JSONObject[1];
        SdkTestSupport.runUntil(() -> {
            for (JSONObject log : server.getLogs()) {
                if (tag.equals(log.optString("tag"))) {
                    found[0] = log;
                }
            }
            return found[0] != null;
        });
        assertTrue("no log tagged " + tag, found[0] != null);
        return found[0];
    }

    @Test
    public void failingSafeRunnableReachesServer() throws Exception {
        SafeRunnable task = new SafeRunnable() {
            @Override
            public void safeRun() {
                throw new IllegalStateException("task broke");
            }
        };
        Thread thread = new Thread(task);
        thread.start();
        thread.join();

        JSONObject log = logOf(server, "SafeRunnable");
        String name = task.getClass().getName();
        assertEquals("Error running: " + name, log.getString("message"));
        assertEquals("(task " + name + ")", log.getString("location"));
        assertTrue(log.getString("stack_trace").contains("IllegalStateException: task broke"));
    }

    @Test
    public void integrationErrorReachesServer() throws Exception {
        IntegrationUtils.sendErrorForIntegration("SomeIntegration", "Cannot read the ad", "readAd", new RuntimeException("no ad"));

        JSONObject log = logOf(server, "SomeIntegration");
        assertEquals("Cannot read the ad", log.getString("message"));
        assertEquals("readAd", log.getString("location"));
        assertTrue(log.getString("stack_trace").contains("RuntimeException: no ad"));
    }

    @Test
    public void logWithDataSendsDataAndLine() throws Exception {
        TraceLogger.logWithData("DataTag", "Bad response", "parse", new Exception("bad"), new JSONObject().put("code", 7));

        JSONObject log = logOf(server, "DataTag");
        assertTrue(log.getString("location").matches("parse:\\d+"));
        assertEquals(7, log.getJSONObject("data").getInt("code"));
        assertTrue(log.getString("stack_trace").contains("Exception: bad"));
    }
}
