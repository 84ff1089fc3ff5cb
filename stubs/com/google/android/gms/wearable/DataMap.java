package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the Google Play services Wearable DataMap, holding the string values it is given. */
public class DataMap {
    private final Map<String, String> values = new HashMap<>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public String getString(String key, String defaultValue) {
        String value = values.get(key);
        return value != null ? value : defaultValue;
    }
}
