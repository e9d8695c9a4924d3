package com.mimenix.tmas.reactor;

import com.dralatec.server.StandInServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test class whose App starts against its own stand-in server (a subclass's @BeforeClass may set its config). */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected static StandInServer server;

    @BeforeClass
    public static void startStandInServer() throws Exception {
        server = SdkTestSupport.startServer(new JSONObject());
    }

    @AfterClass
    public static void stopStandInServer() {
        server.stop();
    }
}
