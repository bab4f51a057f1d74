/* Stand-in for React Native's bridge (its native library and JavaScript engine can't run here): only what this module calls. */
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    /**
     * React Native's Promise also has other reject overloads; only this one exists here.
     */
    void reject(String code, String message);
}
