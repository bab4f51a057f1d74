package com.renrara.speech.utils;

import android.media.AudioRecord;
import android.support.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.auth.Credentials;
import com.google.cloud.speech.v1beta1.SpeechGrpc;
import com.google.cloud.speech.v1beta1.StreamingRecognitionConfig;
import com.renrara.speech.RNGoogleSpeechWrapper;
import com.renrara.speech.systems.AudioRecordProxy;
import com.renrara.speech.systems.GoogleStreamResponseListener;
import com.renrara.speech.systems.MicToGSpeechStreamer;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.auth.MoreCallCredentials;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Mediates high level function calls between various components.
 */
public class Mediator {

    public MicToGSpeechStreamer streamer;
    public GoogleStreamResponseListener listener;
    public boolean saveToFile;
    public StreamingRecognitionConfig streamingConfig;
    public Credentials creds;
    public ReactApplicationContext context;
    public AudioRecordProxy audioRecordProxy;
    private Future<Integer> threadReference;
    private ManagedChannel managedChannel;
    public ExecutorService executorService;

    public static final String SPEECH_GOOGLEAPIS = "speech.googleapis.com";
    public static final int GOOGLE_SPEECH_PORT = 443;
    /**
     * Where createChannel dials the speech service; a host may point it elsewhere before recording.
     */
    public String speechHost = SPEECH_GOOGLEAPIS;
    public int speechPort = GOOGLE_SPEECH_PORT;

    /**
     * Only the origin and message pairs listed here cause any action; the description is read only
     * for the listener's events, which go on to JavaScript, and unmatched pairs do nothing.
     */
    public void notifySystems(String originSystem, String message, String description) {
        switch (originSystem) {
            case "AUDIO_RECORD_PROXY":
                switch (message) {
                    case "ERROR_STOPPING":
                        // Cycles the proxy, then stops the AudioRecord it now returns.
                        audioRecordProxy.stop();
                        audioRecordProxy.start();
                        audioRecordProxy.getAudioRecordInstance().stop();
                        break;
                    case "PROXY_SOURCE_CHANGE":
                        // While recording, a source change restarts the whole pipeline: stop the
                        // recorder, stream and channel, then rebuild them on the new recorder.
                        if (isRecording()) {
                            stopRecording();
                            startRecording();
                        }
                        break;
                }
                break;
            case "MIC_TO_GSPEECH_STREAMER":
                switch (message) {
                    case "ERROR_STARTING":
                        break;
                    case "ERROR_STOPPING":
                        // Replace the executor so a fresh streamer can be submitted
                        executorService.shutdown();
                        // Stopping the old executor lets already-submitted work finish but accepts
                        // no new tasks; a fresh pool of N_THREADS threads takes later
                        // submissions.
                        executorService = Executors.newFixedThreadPool(RNGoogleSpeechWrapper.N_THREADS);
                        break;
                    case "PROXY_SOURCE_CHANGE":
                        break;
                }
                break;
            case "GOOGLE_STREAM_RESPONSE_LISTENER":
                switch (message) {
                    case "PROXY_SOURCE_CHANGE":
                        stopRecording();
                        startRecording();
                        break;
                    case "ERROR_STOPPING":
                        executorService.shutdown();
                        executorService = Executors.newFixedThreadPool(RNGoogleSpeechWrapper.N_THREADS);
                        break;
                    case "onTranslatedSpeechEvent":
                    case "onTranslatedSpeechCompleted":
                    case "onTranslatedSpeechError":
                        notifyReactNativeLayer(message, description);
                        break;
                }
                break;
        }
    }

    private void notifyReactNativeLayer(String eventName, @Nullable Object eventData) {
        WritableMap response = Arguments.createMap();
        // Throws on null eventData despite the annotation, since toString is called directly.
        response.putString("result", eventData.toString());

        context
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, response);
    }

    public void startRecording() {
        // Stays null if channel or stub creation fails; the streamer is still built with it.
        SpeechGrpc.SpeechStub speechClient = null;

        try {
            // Each start opens a new channel, which stopRecording later shuts down.
            managedChannel = createChannel();
            speechClient = SpeechGrpc.newStub(managedChannel)
                    .withCallCredentials(MoreCallCredentials.from(creds));
        } catch (Exception ignored) {
            notifySystems("CHANNEL", "ERROR_STARTING", "Resetting System");
        }

        try {
            streamer = new MicToGSpeechStreamer(
                    audioRecordProxy.getAudioRecordInstance(),
                    audioRecordProxy.getBytesPerBuffer(),
                    streamingConfig,
                    saveToFile,
                    context.getFilesDir().toString(),
                    listener,
                    speechClient
            );
            // The streamer runs on the executor; the Future is kept so stopRecording can wait for
            // it or cancel it.
            threadReference = executorService.submit(streamer);
        } catch (Exception e) {
            e.printStackTrace();
            notifySystems("MIC_TO_GSPEECH_STREAMER", "ERROR_STARTING", "Resetting System");
        }

        try {
            // The microphone starts only after the streamer is submitted, so a consumer is already
            // running when audio begins.
            audioRecordProxy.getAudioRecordInstance().startRecording();
        } catch (Exception ignored) {
            notifySystems("AUDIO_RECORD_PROXY", "ERROR_STARTING", "Resetting System");
        }
    }

    public void stopRecording() {
        // Stop the recorder only if it is initialized and currently recording
        try {
            // stop() is only called on a recorder that exists, is initialized and is recording.
            if (audioRecordProxy.getAudioRecordInstance() != null &&
                    audioRecordProxy.getAudioRecordInstance().getState() == AudioRecord.STATE_INITIALIZED &&
                    audioRecordProxy.getAudioRecordInstance().getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecordProxy.getAudioRecordInstance().stop();
            }
        } catch (Exception e){
            e.printStackTrace();
            notifySystems("AUDIO_RECORD_PROXY", "ERROR_STOPPING", "Resetting System");
        }

        try {
            // Asks the streamer to stop first, then waits up to TIMEOUT seconds for its task to
            // finish.
            streamer.stopStreaming();
            if (!threadReference.isDone()) {
                threadReference.get(RNGoogleSpeechWrapper.TIMEOUT, TimeUnit.SECONDS);
            }

        } catch (Exception e) {
            // On timeout or failure the task, if one was ever started, is interrupted and the
            // executor is replaced.
            if(threadReference != null && !threadReference.isCancelled()){
                threadReference.cancel(true);
            }
            e.printStackTrace();

            notifySystems("MIC_TO_GSPEECH_STREAMER", "ERROR_STOPPING", "Resetting System");
        }

        try {
            // shutdown lets in-flight calls finish rather than aborting them.
            managedChannel.shutdown();
        } catch (Exception ignored) {
            notifySystems("CHANNEL", "CHANNEL_SHUTDOWN_ERROR", "Resetting System");
        }
    }

    /**
     * True while a streamer task is running.
     */
    public boolean isRecording() {
        return threadReference != null && !threadReference.isDone();
    }

    /**
     * Plain builder with only host and port; credentials are attached per stub in startRecording.
     */
    private ManagedChannel createChannel() {
        return ManagedChannelBuilder
                .forAddress(speechHost, speechPort).build();
    }
}
