package com.dralatec.keeva;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A small persistent key-value store, one preferences file per store name.
 * A query is a key, or a key prefix followed by the wildcard '%'; a limited query takes the first keys in order.
 */
public final class Keeva {
    private final SharedPreferences prefs;

    public Keeva(Context context, String name, String password) {
        prefs = context.getSharedPreferences("keeva_" + name, Context.MODE_PRIVATE);
    }

    public int countForNonEncryptedQuery(String query) {
        return find(query).size();
    }

    public HashMap<String, String> getForNonEncryptedQuery(String query) {
        return new HashMap<String, String>(find(query));
    }

    /** The first {@code limit} entries that match, by key order. */
    public HashMap<String, String> getForNonEncryptedQuery(String query, int limit) {
        HashMap<String, String> result = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : find(query).entrySet()) {
            if (result.size() >= limit) {
                break;
            }
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    private TreeMap<String, String> find(String query) {
        TreeMap<String, String> sorted = new TreeMap<String, String>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (matches(entry.getKey(), query) && entry.getValue() instanceof String) {
                sorted.put(entry.getKey(), (String) entry.getValue());
            }
        }
        return sorted;
    }

    private static boolean matches(String key, String query) {
        return query.endsWith("%") ? key.startsWith(query.substring(0, query.length() - 1)) : key.equals(query);
    }

    public String getForNonEncryptedKey(String key) {
        return prefs.getString(key, null);
    }

    public void removeForNonEncryptedKey(String key) {
        prefs.edit().remove(key).commit();
    }

    public void putForNonEncryptedKey(String key, String value) {
        if (KeevaConfig.logDebug) {
            Log.d("Keeva", "put " + key);
        }
        prefs.edit().putString(key, value).commit();
    }
}
