package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mimenix.tmas.reactor.ServerTestBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChainedListenersTest extends ServerTestBase {
    /**
     * Records every listener that runs, in order, across both listeners.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * Records the call before throwing, so the list shows that a failing listener did run.
     */
    private void fail(String name) {
        calls.add(name);
        throw new IllegalStateException(name + " failed");
    }

    /** The failure reached the server as a log of this tag with its stack trace. */
    private static void assertReported(String tag, String failure) throws Exception {
        // Only a part of the message is matched, since the stack trace holds more than the
        // message.
        assertTrue(tag, log(tag).optString("stack_trace").contains(failure));
    }

    @Test
    public void clickCallsSecondThenFirstEvenWhenSecondFails() throws Exception {
        // The constructor takes the first listener, then the second; the second one's failure must
        // not stop the first.
        new ChainedOnClickListener(v -> calls.add("first"), v -> fail("click")).onClick(null);
        assertEquals(List.of("click", "first"), calls);
        assertReported("ChainedOnClickListener", "click failed");
    }

    @Test
    public void completionCallsSecondThenFirstEvenWhenSecondFails() throws Exception {
        new ChainedOnCompletionListener(mp -> calls.add("first"), mp -> fail("completion")).onCompletion(null);
        assertEquals(List.of("completion", "first"), calls);
        assertReported("ChainedOnCompletionListener", "completion failed");
    }

    @Test
    public void preparedCallsFirstThenSecondAndReportsSecond() throws Exception {
        // Prepared runs in the opposite order to click and completion: first, then second.
        new ChainedOnPreparedListener(mp -> calls.add("first"), mp -> fail("prepared")).onPrepared(null);
        assertEquals(List.of("first", "prepared"), calls);
        assertReported("ChainedOnPreparedListener", "prepared failed");
    }
}
