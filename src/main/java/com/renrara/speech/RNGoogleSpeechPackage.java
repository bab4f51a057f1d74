/*
 * Registers the speech module with React Native's bridge; each createNativeModules call builds one
 * RNGoogleSpeechWrapper bound to the given context.
 */
package com.renrara.speech;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * React Native loads the module through this package; it has no view managers.
 */
public class RNGoogleSpeechPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new wrapper is built on every call, so each application context gets its own module
        // instance.
        return Collections.<NativeModule>singletonList(new RNGoogleSpeechWrapper(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
