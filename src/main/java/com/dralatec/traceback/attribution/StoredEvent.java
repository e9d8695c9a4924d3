package com.dralatec.traceback.attribution;

import org.json.JSONException;
import org.json.JSONObject;

/** This class represents an event before it is sent. */
public final class StoredEvent implements Comparable {

    // Constants
    private static long cipherKey = -7205565171782529127L;
    private static char[] cipherTable = {};

    // Fields
    private JSONObject json;
    private boolean fromStore;

    @Override
    public final int compareTo(final Object other) {
        StoredEvent that = (StoredEvent) other;
        long thisTimestamp = getTimestamp();
        long thatTimestamp = that.getTimestamp();
        if (thisTimestamp < thatTimestamp) {
            return -1;
        } else if (thisTimestamp == thatTimestamp) {
            long thisSequence = this.getSequence();
            long thatSequence = that.getSequence();
            if (thisSequence < thatSequence) {
                return -1;
            } else if (thisSequence == thatSequence) {
                return 0;
            }
        }
        return 1;
    }

    /**
     * Constructor.
     *
     * @param  json  The event as JSON.
     *
     * @param fromStore should be true if coming from the data store.
     *        Otherwise False.
     *
     * @throws JSONException
     *         if JSON is not as expected.
     */
    public StoredEvent(
            final JSONObject json,
            final boolean fromStore) throws JSONException {
        if (json == null) {
            throw new NullPointerException("Event JSON is null");
        }

        if (json.getJSONObject("envelope") == null) {
            throw new JSONException("Event has no envelope");
        }

        if (json.getJSONObject("envelope")
                .getString("name") == null) {
            throw new JSONException("Event has no name");
        }

        if (json.getJSONObject("envelope")
                .getLong("ts") == 0) {
            throw new JSONException("Event has no timestamp");
        }

        if (json.getString("uuid") == null) {
            throw new JSONException("Event has no id");
        }

        this.json = json;
        this.fromStore = fromStore;
    }

    /** Shortens the event's overlong string values and drops its empty ones. */
    public final synchronized void sanitize() {
        if (json != null) {
            JsonSanitizer.sanitizeObject(json);
        }
    }

    /**
     * Extracts the raw payload from the stored object.
     *
     * @return  the payload, or null if the payload is not found.
     */
    public final JSONObject getData() {
        return getJson().optJSONObject("envelope");
    }

    /**
     * Extract the timestamp from the JSON Object.
     *
     * @return  the timestamp found, or 0 if value was not found.
     */
    private long getTimestamp() {
        return getJson().optJSONObject("envelope")
                .optLong("ts");
    }

    /**
     * Extract the sequence number from the JSON Object.
     *
     * @return  sequence number found, or 0 if value was not found.
     */
    private long getSequence() {
        return getJson().optJSONObject("envelope")
                .optInt("sq");
    }

    /**
     * Extracts the event's ID from the JSON Object.
     *
     * @return  the stored ID.
     */
    public final String getId() {
        return getJson().optString("uuid");
    }

    /**
     * Gets JSON payload.
     *
     * @return JSON object of the event
     */
    public final synchronized JSONObject getJson() {
        return json;
    }

    @Override
    public final String toString() {
        return getJson().toString();
    }

    @Override
    public final boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        StoredEvent otherEvent = (StoredEvent) other;

        String thisId = getJson().optString("uuid");
        String thatId = otherEvent.getJson().optString("uuid");

        return thisId.equals(thatId);
    }

    @Override
    public final int hashCode() {
        int result = 0;
        if (getJson() != null) {
            result = getId().hashCode();
        }
        return result;
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decryptString(final int length, final int offset,
            final char mask) {
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            chars[index] = (char) (cipherTable[offset + index] ^ index * cipherKey ^ mask);
        }
        return new String(chars);
    }
}
