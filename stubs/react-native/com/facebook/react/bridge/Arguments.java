/* Stand-in for React Native's bridge (its native library and JavaScript engine can't run here): only what this module calls. */
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableMap();
    }
}
