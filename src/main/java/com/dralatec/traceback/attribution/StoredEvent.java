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
            throw new NullPointerException(decryptString(24, 16, '\ub64d').intern());
        }

        if (json.getJSONObject(decryptString(8, 0, '\u0aff').intern()) == null) {
            throw new JSONException(decryptString(32, 40, '\u50cb').intern());
        }

        if (json.getJSONObject(decryptString(8, 0, '\u0aff').intern())
                .getString(decryptString(4, 72, '\0').intern()) == null) {
            throw new JSONException(decryptString(24, 76, '\0').intern());
        }

        if (json.getJSONObject(decryptString(8, 0, '\u0aff').intern())
                .getLong(decryptString(2, 8, '\u58ae').intern()) == 0) {
            throw new JSONException(decryptString(21, 100, '\0').intern());
        }

        if (json.getString(decryptString(4, 12, '\0').intern()) == null) {
            throw new JSONException(decryptString(24, 121, '\ubb44').intern());
        }

        this.json = json;
        this.fromStore = fromStore;
    }

    /** Releases any resources held by the class. */
    public final synchronized void release() {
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
        return getJson().optJSONObject(decryptString(8, 0, '\u0aff').intern());
    }

    /**
     * Extract the timestamp from the JSON Object.
     *
     * @return  the timestamp found, or 0 if value was not found.
     */
    private long getTimestamp() {
        return getJson().optJSONObject(decryptString(8, 0, '\u0aff').intern())
                .optLong(decryptString(2, 8, '\u58ae').intern());
    }

    /**
     * Extract the sequence number from the JSON Object.
     *
     * @return  sequence number found, or 0 if value was not found.
     */
    private long getSequence() {
        return getJson().optJSONObject(decryptString(8, 0, '\u0aff').intern())
                .optInt(decryptString(2, 10, '\uf5f0').intern());
    }

    /**
     * Extracts the event's ID from the JSON Object.
     *
     * @return  the stored ID.
     */
    public final String getId() {
        return getJson().optString(decryptString(4, 12, '\0').intern());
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

        String thisId = getJson().optString(decryptString(4, 12, '\0').intern());
        String thatId = otherEvent.getJson().optString(decryptString(4, 12, '\0').intern());

        return thisId.equals(thatId);
    }

    @Override
    public final int hashCode() {
        int result = 0;
        if (getJson() != null) {
            result = getJson().hashCode();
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
