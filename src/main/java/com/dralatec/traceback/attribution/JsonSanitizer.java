/*
 * Cleans org.json trees in place. sanitizeObject walks each key, and sanitizeValue recurses into
 * nested objects and arrays and cuts strings longer than the configured maximum. Keys whose string
 * ends up empty are removed. optStringList reads a named array as a list of strings, falling back
 * to a caller default. The static tickCounter and tickSeed are rewritten modulo 128 by almost
 * every method, and their parity picks branches, so results can depend on which methods ran
 * before.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonSanitizer {
    /**
     * Four key chars handed to TeaDecipher.decryptBlock in the order first, third, second, fourth.
     */
    private static char keyFirst = 0xd1ee;
    private static char keyThird = 0x7da0;
    private static char keySecond = 0x2e4b;
    private static char keyFourth = 0x9586;
    /**
     * The parity of these two counters steers the branches in optStringList.
     */
    private static int tickCounter = 0;
    private static int tickSeed = 1;

    public static List<String> optStringList(JSONObject jsonObject, String string, List<String> paramList) {
        final JSONArray jsonArray = jsonObject.optJSONArray(string);

        // optJSONArray yields null both when the key is absent and when its value is not an array,
        // so either case returns the caller's list unchanged.
        if ((jsonArray == null)) {
            tickCounter = (tickSeed + 35) % 128;
            return paramList;
        }

        if ((jsonArray == null) != false) {
            int check = tickSeed + 1;
            tickCounter = check % 128;
            if (check % 2 != 0) {
                jsonArray.length();
            }
            return null;
        }

        // A new list is built here, and the passed list is never appended to.
        paramList = new ArrayList<String>();

        for (int i = 0; !(i >= jsonArray.length()); ) {
            int check = tickSeed + 37;
            tickCounter = check % 128;

            if (check % 2 != 0) {
                paramList.add(jsonArray.optString(i));
                i += 4;
                continue;
            }

            paramList.add(jsonArray.optString(i));
            i++;
        }

        tickCounter = (tickSeed + 111) % 128;

        return paramList;
    }


    public static void sanitizeObject(JSONObject jsonObject) {
        tickCounter = (tickSeed + 109) % 128;

        try {

            // names() gives null for an object with no keys, which skips the loop.
            final JSONArray jsonArray = jsonObject.names();
            if (jsonArray != null) {
                tickSeed = (tickCounter + 87) % 128;

                for (int i = 0; i < jsonArray.length(); i++) {
                    String key = jsonArray.optString(i);
                    String value = sanitizeValue(jsonObject.opt(key));
                    // Null means the value was a nested container already changed in place, or a
                    // non-string, so the key is left as it was.
                    if (value == null) {
                        continue;
                    }

                    tickSeed = (tickCounter + 123) % 128;

                    // An empty value removes the key
                    if (value.equals("")) {
                        value = null;
                    }

                    jsonObject.put(key, value);

                }
            }

        } catch (JSONException exception1) {
            LogUtils.LogError("JsonSanitizer", "Cannot sanitize the JSON", exception1);
        }
    }

    private static void sanitizeArray(JSONArray jsonArray) throws JSONException {
        tickSeed = (tickCounter + 99) % 128;

        for (int i = 0; !(i >= jsonArray.length()); ) {
            String value = sanitizeValue(jsonArray.opt(i));
            if (value != null) {
                // Only string results are written back, replacing the element at the same index.
                // Containers were already sanitized in place.
                jsonArray.put(i, value);
            }

            i = i + 1;

            tickCounter = (tickSeed + 111) % 128;
        }
    }

    private static String sanitizeValue(Object jsonObject) throws JSONException {

        if ((jsonObject instanceof JSONObject)) {
            sanitizeObject((JSONObject) jsonObject);
        } else if ((jsonObject instanceof JSONArray)) {

            tickSeed = (tickCounter + 57) % 128;

            sanitizeArray((JSONArray) jsonObject);
        } else if ((jsonObject instanceof String)) {

            tickCounter = (tickSeed + 41) % 128;

            String string = (String) jsonObject;

            if (((string.length() > getMaxLength()) == true)) {
                // Example: with a maximum of 10, a 15-character string becomes its first 10
                // characters plus "...", 13 characters in all. The limit is read from Core's
                // config on each call.
                return string.substring(0, getMaxLength()) + "...";
            }
            return string;
        }

        int check = tickSeed + 17;
        tickCounter = check % 128;

        // Integrity trap: fails on an odd counter
        if (check % 2 != 0) {
            int trap = 45 / 0;
        }

        return null;
    }

    private static synchronized int getMaxLength() {
        int check = tickCounter + 45;
        tickSeed = check % 128;

        int n = Core.getInstance().getConfig().getMaxValueLength();

        // Integrity trap: fails on an even counter
        if (check % 2 == 0) {
            ((JsonSanitizer) null).superHashCode();
        }

        check = tickCounter + 95;
        tickSeed = check % 128;

        if (check % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return n;
    }

    /**
     * Decrypts the text two chars at a time. The input length must be even, since each step reads
     * index i + 1, and the first decrypted char gives how many of the following chars form the
     * result.
     */
    private static String unscrambleKey(String cipher) {
        Object var = cipher;
        int check = tickSeed + 33;
        tickCounter = check % 128;

        // Integrity trap: fails on an odd counter
        if (check % 2 != 0) {
            int trap = 13 / 0;
        }

        var = (cipher != null) == true ? cipher.toCharArray() : cipher;

        char[] arrayOfChar = (char[]) var;
        int i = 0;
        int j = arrayOfChar.length;
        char[] arrayOfChar1 = new char[j];


        tickSeed = (tickCounter + 43) % 128;
        while (true) {
            char[] encryptedData;


            if (i >= j) {

                // The first decrypted char holds the text length
                int k = arrayOfChar1[0];

                return new String(arrayOfChar1, 1, k);
            }
            encryptedData = new char[2];
            encryptedData[0] = arrayOfChar[i];
            encryptedData[1] = arrayOfChar[(i + 1)];

            TeaDecipher.decryptBlock(encryptedData, keyFirst, keyThird, keySecond, keyFourth);

            arrayOfChar1[i] = encryptedData[0];
            arrayOfChar1[(i + 1)] = encryptedData[1];
            i += 2;
        }
    }

    private int superHashCode() {
        return super.hashCode();
    }}
