package com.dralatec.traceback.attribution;

import android.text.TextUtils;

import com.dralatec.traceback.LogUtils;

import java.util.AbstractMap;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** This class is a proxy for accessing stored events. */
public final class EventStore {

    // Constants
    private static long cipherKey = -3674572535432493552L;

    // Fields
    private boolean ready = false;
    private String logTag = "";
    private String prefix = "";
    private int maxSize = 0;
    private boolean empty = true;
    private KeevaStore store;
    private KeevaStore secureStore;

    /**
     * Constructor.
     *
     * @param  logTag  LOG_TAG representation of the implementing class
     *
     * @param  prefix  key prefix for events
     *
     * @param  store  the underlying store
     */
    public EventStore(
                final String logTag,
                final String prefix,
                final KeevaStore store) {
        this.prefix = prefix;
        maxSize = 10000;
        this.logTag = logTag;
        this.store = store;
        if (Core.getInstance().isEncryptionEnabled()) {
            secureStore = new KeevaStore(SessionState.getInstance().getToken(),
                    SessionState.getInstance().getSecret());
        }
        setEmpty(this.store.countEntries(
                    prefix + "%") <= 0);
    }

    /**
     * Wrap payload in additional properties.
     *
     * @param  payload  The actual payload of the event
     *
     * @return  wrapped payload
     */
    public static JSONObject wrapPayload(final JSONObject payload)
            throws JSONException {
        JSONObject wrappedPayload = new JSONObject();
        wrappedPayload.put("uuid",
                UUID.randomUUID().toString());
        wrappedPayload.put("envelope", payload);
        return wrappedPayload;
    }
    /**
     * Gets events out of store.
     *
     * @param  limit  Maximum number of results allowed
     *
     * @return  a queue of the events retrieved
     *          if no events are found, returns null
     */
    public final Queue<StoredEvent> getEvents(final int limit) {
        AbstractMap<String, String> dictionary =
            this.store.getAll(prefix
                    + "%", limit);
        if (dictionary.size() == 0) {
            setEmpty(true);
            return null;
        }
        Queue<StoredEvent> result = new PriorityQueue<StoredEvent>();
        for (String jsonStr:dictionary.values()) {
            try {
                result.add(new StoredEvent(new JSONObject(jsonStr), true));
            } catch (Exception e) {
                LogUtils.LogError(buildTag(),
                        "Bad stored event: " + jsonStr);
            }
        }
        return result;
    }

    /**
     * Counts the events in store.
     *
     * @return  number of events stored
     */
    public final int getCount() {
        return store.countEntries(prefix
                + "%");
    }

    /**
     * Saves events into store.
     *
     * @param  event  Event to store
     */
    public final void saveEvent(final StoredEvent event) {
        if (store.countEntries(prefix + "%") > maxSize) {
            return;
        }

        String data = event.getJson().toString();
        LogUtils.LogDebug(buildTag(),
                "Saving event: " + data);

        String key = prefix + event.getId();

        if (TextUtils.isEmpty(key)) {
            LogUtils.LogError(buildTag(),
                    "Event has no key");
            return;
        }

        store.put(key, data);
        if (Core.getInstance().isEncryptionEnabled()) {
            secureStore.put(key, data);
        }
        setEmpty(false);
    }

    /**
     * Deletes an event from store.
     *
     * @param  event  Event to delete
     */
    public final void deleteEvent(final StoredEvent event) {
        store.remove(prefix + event.getId());
        if (secureStore != null) {
            secureStore.remove(prefix + event.getId());
        }
    }

    /**
     * Setter for empty flag.
     *
     */
    private synchronized void setEmpty(final boolean arg) {
        empty = arg;
    }

    /**
     * Builds the tag for the class.
     *
     * @return a new tag combining this class's tag and the logTag field.
     */
    private String buildTag() {
        return "EventStore[" + logTag
                + "]";
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decryptString(final String stateText, final int shift,
            final String seedText, final char mask, final String encoded) {
        char[] input = encoded != null ? encoded.toCharArray() : null;
        char[] seed = seedText != null ? seedText.toCharArray() : null;
        char[] state = (stateText != null ? stateText.toCharArray() : null).clone();
        char[] round = seed.clone();
        state[0] = (char) (mask ^ state[0]);
        round[2] += (char) shift;
        int length = input.length;
        char[] output = new char[length];
        for (int index = 0; index < length; index++) {
            CipherRound.mixBlock(state, round, index);
            output[index] = (char) (input[index] ^ state[(index + 3) % 4] ^ cipherKey);
        }
        return new String(output);
    }
}
