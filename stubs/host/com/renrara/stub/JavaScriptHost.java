/*
 * Stand-in for an app and its JavaScript: points the module at the speech stand-in, loads it
 * through its package as React Native does, calls its methods by name with a promise as the
 * bridge does, and prints and keeps each promise result and each event sent to JavaScript.
 */
package com.renrara.stub;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.renrara.speech.RNGoogleSpeechPackage;
import com.renrara.speech.utils.GSpeechMediator;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class JavaScriptHost implements DeviceEventManagerModule.RCTDeviceEventEmitter {
    public final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication(), this);
    public final NativeModule module;
    private final BlockingQueue<Map.Entry<String, Object>> events = new LinkedBlockingQueue<>();

    public JavaScriptHost() throws Exception {
        GSpeechMediator.getInstance().speechHost = "localhost";
        GSpeechMediator.getInstance().speechPort = SpeechStandIn.start();
        module = new RNGoogleSpeechPackage().createNativeModules(context).get(0);
    }

    @Override
    public void emit(String eventName, Object data) {
        System.out.println("event " + eventName + ": " + data);
        events.add(new SimpleEntry<>(eventName, data));
    }

    /** Returns what the promise resolved with, or "rejected CODE: message". */
    public Object call(String method, Object... args) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        Object[] withPromise = Arrays.copyOf(args, args.length + 1);
        withPromise[args.length] = new Promise() {
            @Override
            public void resolve(Object value) {
                result.complete(value);
            }

            @Override
            public void reject(String code, String message) {
                // A rejection resolves as a string rather than failing, unlike a JavaScript
                // promise.
                result.complete("rejected " + code + ": " + message);
            }
        };
        // Every @ReactMethod of this name runs directly on the caller's thread; React Native runs
        // them asynchronously on its native-modules thread.
        for (Method reactMethod : module.getClass().getMethods()) {
            if (reactMethod.getName().equals(method) && reactMethod.isAnnotationPresent(ReactMethod.class)) {
                reactMethod.invoke(module, withPromise);
            }
        }
        Object value = result.get(30, TimeUnit.SECONDS);
        System.out.println(method + " -> " + value);
        return value;
    }

    /** Waits for an event of one of those names; returns it with every event before it. */
    public List<Map.Entry<String, Object>> awaitEvent(int seconds, String... eventNames) throws InterruptedException {
        List<Map.Entry<String, Object>> received = new ArrayList<>();
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (received.isEmpty() || !Arrays.asList(eventNames).contains(received.get(received.size() - 1).getKey())) {
            Map.Entry<String, Object> event = events.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS);
            if (event == null) {
                throw new AssertionError("no " + Arrays.toString(eventNames) + " event; received " + received);
            }
            received.add(event);
        }
        return received;
    }
}
