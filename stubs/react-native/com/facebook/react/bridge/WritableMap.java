/* Stand-in for React Native's bridge (its native library and JavaScript engine can't run here): only what this module calls. */
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

/**
 * A LinkedHashMap here; React Native's WritableMap is an interface.
 */
public class WritableMap extends LinkedHashMap<String, Object> {
    public void putString(String key, String value) {
        put(key, value);
    }
}
