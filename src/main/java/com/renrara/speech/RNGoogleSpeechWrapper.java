/*
 * Exposes a React Native module that sets up and drives streaming speech recognition against the
 * Google Cloud Speech v1beta1 API. init loads service-account credentials from an app asset,
 * starts a microphone proxy and builds the recognition config. It then hands these, with a fresh
 * thread pool and the response listener, to the object returned by GSpeechMediator.getInstance().
 * startRecording, stopRecording and destroy act on that shared object, so init must succeed first.
 * Each method answers JavaScript through its Promise with a map, which for most methods carries a
 * status string.
 */
package com.renrara.speech;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.speech.v1beta1.RecognitionConfig;
import com.google.cloud.speech.v1beta1.StreamingRecognitionConfig;
import com.renrara.speech.systems.AudioRecordProxy;
import com.renrara.speech.systems.GoogleStreamResponseListener;
import com.renrara.speech.utils.GSpeechMediator;
import com.renrara.speech.utils.Mediator;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class RNGoogleSpeechWrapper extends ReactContextBaseJavaModule {
    private static final Logger logger = Logger.getLogger(RNGoogleSpeechWrapper.class);
    /**
     * Size of the thread pool created on each init.
     */
    public static final int N_THREADS = 5;
    private static final Collection<String> OAUTH2_SCOPES =
            Arrays.asList("https://www.googleapis.com/auth/cloud-platform");
    public static final int TIMEOUT = 5;

    @Override
    public String getName(){
        // JavaScript reaches this module as NativeModules.ReactNativeGoogleCloudSpeech.
        return "ReactNativeGoogleCloudSpeech";
    }
    public RNGoogleSpeechWrapper(ReactApplicationContext reactApplicationContext) {
        super(reactApplicationContext);
    }

    @Override
    public Map<String, Object> getConstants() {
        // No constants are exported to JavaScript; the map stays empty.
        Map<String, Object> constants = new HashMap<>();

        return constants;
    }

    /**
     * Resolves with status RECORDER INITIALIZED. It rejects with code INIT FAILED and the
     * exception message when any step throws, such as a missing asset file or unreadable
     * credentials.
     */
    @ReactMethod
    public void init(String authRequestFile, Boolean saveToFile, Boolean showInterimResults , String languageCode, Promise promise){
        try {
            GoogleCredentials creds;
            // authRequestFile is a path inside the app's assets; try-with-resources closes the
            // stream once the credentials are parsed.
            try (InputStream authInputStream = this.getReactApplicationContext().getAssets().open(authRequestFile)) {
                creds = GoogleCredentials.fromStream(authInputStream);
            }
            // Credentials are limited to the cloud-platform scope that the Speech API accepts.
            creds = creds.createScoped(OAUTH2_SCOPES);
            AudioRecordProxy audioRecordProxy =  new AudioRecordProxy(this.getReactApplicationContext());
            audioRecordProxy.start();
            final GoogleStreamResponseListener responseObserver =new GoogleStreamResponseListener();
            // LINEAR16 matches the 16-bit PCM the proxy records, and the sample rate comes from
            // the proxy so the service decodes audio at the rate it was captured. Up to 30
            // alternative transcripts may be returned per result.
            final RecognitionConfig config =
                    RecognitionConfig.newBuilder()
                            .setEncoding(RecognitionConfig.AudioEncoding.LINEAR16)
                            .setSampleRate(audioRecordProxy.getRecorderSamplerRate()).setMaxAlternatives(30)
                            .setLanguageCode(languageCode).build();
            // With single utterance off, the service keeps recognising after a pause instead of
            // ending at the first utterance; interim results follow the caller's flag.
            final StreamingRecognitionConfig streamingConfig =
                    StreamingRecognitionConfig.newBuilder()
                            .setConfig(config)
                            .setInterimResults(showInterimResults)
                            .setSingleUtterance(false)
                            .build();
            // These assignments share the session with the mediator, which the other bridge
            // methods read later.
            GSpeechMediator.getInstance().audioRecordProxy = audioRecordProxy;
            GSpeechMediator.getInstance().listener = responseObserver;
            GSpeechMediator.getInstance().context = this.getReactApplicationContext();
            // Each init makes a new pool of N_THREADS threads; an earlier pool stored here is shut
            // down, which lets a task already running on it finish.
            if (GSpeechMediator.getInstance().executorService != null)
                GSpeechMediator.getInstance().executorService.shutdown();
            GSpeechMediator.getInstance().executorService =  Executors.newFixedThreadPool(N_THREADS);
            GSpeechMediator.getInstance().saveToFile = saveToFile;
            GSpeechMediator.getInstance().streamingConfig = streamingConfig;
            GSpeechMediator.getInstance().creds = creds;
            System.out.println("ALL WORKED WELL IN INIT()");

            WritableMap response = Arguments.createMap();
            response.putString("status","RECORDER INITIALIZED");
            promise.resolve(response);
        }
        catch (Exception e){
            promise.reject("INIT FAILED",e.getMessage());
            System.out.println("ERROR CALL FROM INIT");
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void startRecording(Promise promise){
            // Delegates to the mediator, which holds the state init stored.
            GSpeechMediator.getInstance().startRecording();
            WritableMap response = Arguments.createMap();
            response.putString("status","RECORDING STARTED");
            promise.resolve(response);
    }

    @ReactMethod
    public void stopRecording(Promise promise){
        try {
            GSpeechMediator.getInstance().stopRecording();
            WritableMap response = Arguments.createMap();
            // Resolves with an empty map, with no status string.
            promise.resolve(response);
        }catch (Exception e){
            System.out.println("Exception"+e.getMessage());
            promise.reject("ERROR STOPPING",e.getMessage().toString());
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void destroy(Promise promise){
        // Relies on init having stored an AudioRecordProxy in the mediator.
        Mediator mediator = GSpeechMediator.getInstance();
        // An active recording is stopped before the recorder beneath it is stopped and released.
        if (mediator.isRecording()) {
            mediator.stopRecording();
        }
        mediator.audioRecordProxy.stop();
        // After release the AudioRecord cannot record again, so init has to run again before
        // another session.
        mediator.audioRecordProxy.getAudioRecordInstance().release();
        WritableMap response = Arguments.createMap();
        response.putString("status","RECORDER DESTROYED");
        promise.resolve(response);
    }
}
