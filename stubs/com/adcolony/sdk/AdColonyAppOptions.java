// Stand-in for AdColony's SDK class com.adcolony.sdk.AdColonyAppOptions: the options an app sets,
// read back by Traceback through AdColony.getAppOptions().getOption(key).
package com.adcolony.sdk;

import java.util.HashMap;
import java.util.Map;

public class AdColonyAppOptions {
    private final Map<String, Object> options = new HashMap<>();

    public AdColonyAppOptions setOption(String key, String value) {
        options.put(key, value);
        return this;
    }

    public Object getOption(String key) {
        return options.get(key);
    }
}
