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
                    decryptString("", 0, "", '\uc2e5', "").intern());
        }
        setEmpty(this.store.countEntries(
                    prefix + decryptString("", 353789392, "", '\u6600', "").intern()) <= 0);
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
        wrappedPayload.put(decryptString("", 0, "", '\u73a1', "").intern(),
                UUID.randomUUID().toString());
        wrappedPayload.put(decryptString("", 0, "", '\0', "").intern(), payload);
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
                    + decryptString("", 353789392, "", '\u6600', "").intern(), limit);
        if (dictionary.size() == 0) {
            setEmpty(true);
            return null;
        }
        Queue<StoredEvent> result = new PriorityQueue<StoredEvent>();
        for (String jsonStr:dictionary.values()) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                result.add(new StoredEvent(jsonObject, true));
            } catch (Exception e) {
                LogUtils.LogError(buildTag(),
                        decryptString("", 0, "", '\uf5b1', "").intern() + jsonStr);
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
                + decryptString("", 353789392, "", '\u6600', "").intern());
    }

    /**
     * Saves events into store.
     *
     * @param  event  Event to store
     */
    public final void saveEvent(final StoredEvent event) {
        int count = store.countEntries(prefix
                + decryptString("", 353789392, "", '\u6600', "").intern());
        if (count > maxSize) {
            return;
        }

        String data = event.getJson().toString();
        LogUtils.LogDebug(buildTag(),
                decryptString("", 1541482070, "", '\udd9e', "").intern() + data);

        String id = event.getId();
        String key = prefix + id;

        if (TextUtils.isEmpty(key)) {
            LogUtils.LogError(buildTag(),
                    decryptString("", 0, "", '\u219a', "").intern());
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
        return decryptString("", -336100342, "", '\0', "").intern() + logTag
                + decryptString("", -1138862496, "", '\u3f01', "").intern();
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
            KeyMixer.mix(state, round, index);
            output[index] = (char) (input[index] ^ state[(index + 3) % 4] ^ cipherKey);
        }
        return new String(output);
    }
}
