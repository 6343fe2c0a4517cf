/*
 * Stand-in for Google Tag Manager's DataLayer (Play services), which can't be had here: it keeps what is pushed in
 * memory and sends nothing anywhere.
 */
package com.google.android.gms.tagmanager;

import java.util.HashMap;
import java.util.Map;

public class DataLayer {

    private final Map<String, Object> mModel = new HashMap<String, Object>();

    /**
     * @param keysAndValues key, value, key, value...
     * @return the pairs as a map
     */
    public static Map<String, Object> mapOf(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Merges the pushed values into the data layer's model.
     */
    public synchronized void push(Map<String, Object> update) {
        mModel.putAll(update);
    }

    /**
     * @return the last value pushed under the key, or null
     */
    public synchronized Object get(String key) {
        return mModel.get(key);
    }
}
