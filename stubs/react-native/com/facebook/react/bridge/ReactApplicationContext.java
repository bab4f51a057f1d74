/* Stand-in for React Native's bridge (its native library and JavaScript engine can't run here): only what this module calls. */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

/** The host hands in the JavaScript side's event emitter, which receives every event sent to JS. */
public class ReactApplicationContext extends ContextWrapper {
    private final DeviceEventManagerModule.RCTDeviceEventEmitter javaScript;

    public ReactApplicationContext(Context base, DeviceEventManagerModule.RCTDeviceEventEmitter javaScript) {
        super(base);
        this.javaScript = javaScript;
    }

    /**
     * Any interface but the event emitter throws ClassCastException; React Native returns a proxy.
     */
    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(javaScript);
    }
}
