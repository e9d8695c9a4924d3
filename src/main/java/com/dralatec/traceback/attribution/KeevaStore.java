package com.dralatec.traceback.attribution;

import com.dralatec.keeva.Keeva;
import com.dralatec.keeva.KeevaConfig;
import com.dralatec.traceback.LogUtils;

import java.util.HashMap;

/** This class wraps operations on an underlying key-value store. */
public final class KeevaStore {

    // Fields
    private Keeva keeva;

    /**
     * Constructor.
     *
     * @param  dbName  name of the underlying store
     *
     * @param  password  password of the underlying store
     */
    public KeevaStore(final String dbName, final String password) {
        // Propagate the debug logging flag
        KeevaConfig.logDebug |= LogUtils.logDebug;

        // Initialize the actual store
        keeva = new Keeva(Core.getInstance().getContext(), dbName, password);
    }

    /**
     * Count entries in the underlying store.
     *
     * @param  prefix  prefix of keys to count
     *
     * @return  the count of keys that match the prefix
     */
    public final int countEntries(final String prefix) {
        return keeva.countForNonEncryptedQuery(prefix);
    }

    /**
     * Gets a list of all entries in the underlying store.
     *
     * @param  prefix  prefix of keys to get
     *
     * @return  a map containing all entries
     */
    public final HashMap<String, String> getAll(final String prefix) {
        return keeva.getForNonEncryptedQuery(prefix);
    }

    /**
     * Gets a list of entries in the underlying store.
     *
     * @param  query  prefix of keys to get
     *
     * @param  limit  the limit of entries to get
     *
     * @return  a map containing all entries
     */
    public final HashMap<String, String> getAll(final String query,
            final int limit) {
        return keeva.getForNonEncryptedQuery(query, limit);
    }

    /**
     * Gets a value from the underlying store.
     *
     * @param  key  the key to look up
     *
     * @return  the value stored at the specified key
     */
    public final String get(final String key) {
        return keeva.getForNonEncryptedKey(key);
    }

    /**
     * Removes a value from the underlying store.
     *
     * @param  key  the key to remove
     */
    public final void remove(final String key) {
        keeva.removeForNonEncryptedKey(key);
    }

    /**
     * Sets a value to the underlying store.
     *
     * @param  key  key to store
     *
     * @param  value  value to store
     */
    public final void put(final String key, final String value) {
        keeva.putForNonEncryptedKey(key, value);
    }
}
