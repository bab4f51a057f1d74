/*
 * Drives the speech module end to end under Robolectric, the way JavaScript would. Before each
 * test it installs a fresh Mediator through GSpeechMediator's static field. It also creates a
 * JavaScriptHost, which calls the module's methods by name and collects the events it emits, and a
 * Microphone, whose bytes every AudioRecord reads. The tests then call init, startRecording,
 * stopRecording and destroy. They check promise results, events, the saved PCM file and the
 * recorder and streamer held by the Mediator. Transcripts and errors come back over gRPC from the
 * local speech server that JavaScriptHost points the module at.
 */
package com.renrara.speech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Looper;

import com.renrara.speech.utils.GSpeechMediator;
import com.renrara.speech.utils.Mediator;
import com.renrara.stub.JavaScriptHost;
import com.renrara.stub.Microphone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class RNGoogleSpeechWrapperTest {
    private static final Map<String, String> INITIALIZED = Collections.singletonMap("status", "RECORDER INITIALIZED");
    private JavaScriptHost javaScript;
    private Mediator mediator;

    @Before
    public void setUp() throws Exception {
        // The test keeps its own handle on the new Mediator so it can inspect the recorder and
        // streamer the module is using, and each test starts from a fresh one.
        mediator = GSpeechMediator.mediator = new Mediator();
        javaScript = new JavaScriptHost();
    }

    private Object init(boolean saveToFile, String languageCode) throws Exception {
        // The arguments are the credentials file, saveToFile, then showInterimResults (always
        // false here), then the language code.
        return javaScript.call("init", "service-account.json", saveToFile, false, languageCode);
    }

    @Test
    public void hostLoadsTheModuleThroughThePackage() {
        assertEquals("ReactNativeGoogleCloudSpeech", javaScript.module.getName());
        // The wrapper must answer an empty map here; the base class's null would fail this check.
        assertEquals(Collections.emptyMap(), ((RNGoogleSpeechWrapper) javaScript.module).getConstants());
    }

    @Test
    public void initOrStopWithoutItsPreconditionsRejects() throws Exception {
        // A stop before any init, and an init naming a credentials file that does not exist, must
        // both reject; call renders a rejection as "rejected CODE: message", hence the prefix
        // match.
        assertTrue(javaScript.call("stopRecording").toString().startsWith("rejected ERROR STOPPING"));
        assertTrue(javaScript.call("init", "missing.json", false, false, "en-US").toString()
                .startsWith("rejected INIT FAILED"));
    }

    @Test
    public void spokenAudioReachesJavaScriptAsTranscriptThenCompleted() throws Exception {
        // Microphone.playing also sets the device's output sample rate to the WAV file's rate.
        Microphone microphone = Microphone.playing(new File("src/test/resources/hello-world.wav"));
        assertEquals(INITIALIZED, init(false, "en-US"));
        // A stop after init but before any recording resolves with an empty map, unlike the stop
        // without init in the test above.
        assertEquals(Collections.emptyMap(), javaScript.call("stopRecording"));
        assertEquals(Collections.singletonMap("status", "RECORDING STARTED"), javaScript.call("startRecording"));
        // played is counted down once the file's bytes run out, so this stop comes only after the
        // whole utterance has been read.
        microphone.played.await();
        assertEquals(Collections.emptyMap(), javaScript.call("stopRecording"));
        // Waits up to 300 seconds for completion; the first event before it must be a transcript
        // whose text contains "hello".
        List<Map.Entry<String, Object>> events = javaScript.awaitEvent(300, "onTranslatedSpeechCompleted");
        assertTrue(events.toString(), events.get(0).getKey().equals("onTranslatedSpeechEvent")
                && events.get(0).getValue().toString().contains("\"transcript\": \"hello"));
    }

    @Test
    public void unknownLanguageEndsInSpeechError() throws Exception {
        // An empty stream makes every read return silence, so the outcome depends only on the
        // language code.
        new Microphone(new ByteArrayInputStream(new byte[0]));
        init(false, "xx-XX");
        javaScript.call("startRecording");
        // The server rejects any language but en-US, and that must surface as
        // onTranslatedSpeechError within a minute; otherwise awaitEvent throws.
        javaScript.awaitEvent(60, "onTranslatedSpeechError");
        javaScript.call("stopRecording");
    }

    @Test
    public void destroyReleasesTheRecorder() throws Exception {
        new Microphone(new ByteArrayInputStream(new byte[0]));
        init(false, "en-US");
        javaScript.call("startRecording");
        assertEquals(Collections.singletonMap("status", "RECORDER DESTROYED"), javaScript.call("destroy"));
        // After destroy, the recorder must be released, which AudioRecord reports as
        // STATE_UNINITIALIZED, and the mediator must no longer be recording.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, mediator.audioRecordProxy.getAudioRecordInstance().getState());
        assertTrue(!mediator.isRecording());
    }

    @Test
    public void savedFileHoldsTheStreamedAudio() throws Exception {
        // At 16000 Hz, 16-bit mono audio takes 32000 bytes per second, so these 16000 bytes last
        // half a second; the fixed seed makes a failure repeatable.
        byte[] fed = new byte[16000];
        new Random(7).nextBytes(fed);
        Microphone microphone = new Microphone(new ByteArrayInputStream(fed));
        init(true, "en-US");
        javaScript.call("startRecording");
        microphone.played.await();
        javaScript.call("stopRecording");
        javaScript.awaitEvent(300, "onTranslatedSpeechCompleted");
        // Only .pcm files in the app's files directory count, and exactly one is expected.
        File[] saved = javaScript.context.getFilesDir().listFiles((dir, name) -> name.endsWith(".pcm"));
        byte[] written = Files.readAllBytes(saved[0].toPath());
        assertEquals(1, saved.length);
        // The file must start with exactly the fed bytes. Microphone answers every read with its
        // full requested size and pads past the end with zeros, so any tail after those bytes must
        // be all zeros.
        assertArrayEquals(fed, Arrays.copyOf(written, fed.length));
        assertArrayEquals(new byte[written.length - fed.length], Arrays.copyOfRange(written, fed.length, written.length));
    }

    @Test
    public void scoAudioMovesTheRunningStreamToTheHeadsetMicAndBack() throws Exception {
        new Microphone(new ByteArrayInputStream(new byte[0]));
        init(false, "en-US");
        javaScript.call("startRecording");
        // The phone mic's recorder and the current streamer are captured before the SCO change so
        // the test can show that both get replaced.
        AudioRecord phoneMic = mediator.audioRecordProxy.getAudioRecordInstance();
        Object phoneStream = mediator.streamer;

        // When SCO audio connects, recording must move to a new mono AudioRecord that is already
        // recording, with a new streamer, and JavaScript must be told BLUETOOTH_MIC.
        assertEquals("BLUETOOTH_MIC", scoAudio(AudioManager.SCO_AUDIO_STATE_CONNECTED));
        AudioRecord headsetMic = mediator.audioRecordProxy.getAudioRecordInstance();
        assertNotSame(phoneMic, headsetMic);
        assertEquals(AudioFormat.CHANNEL_IN_MONO, headsetMic.getChannelConfiguration());
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, headsetMic.getRecordingState());
        assertNotSame(phoneStream, mediator.streamer);
        assertTrue(mediator.isRecording());

        // When SCO audio disconnects, recording switches back to yet another recorder and
        // PHONE_MIC is reported.
        assertEquals("PHONE_MIC", scoAudio(AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
        assertNotSame(headsetMic, mediator.audioRecordProxy.getAudioRecordInstance());
        javaScript.call("stopRecording");
    }

    private Object scoAudio(int state) throws Exception {
        // The broadcast reaches the module's receiver only when the main looper runs, hence the
        // idle below.
        javaScript.context.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
        List<Map.Entry<String, Object>> events = javaScript.awaitEvent(10, "MIC_SOURCE_CHANGE");
        // awaitEvent stops at the first MIC_SOURCE_CHANGE, so the last entry is that event and its
        // value is the new mic source.
        return events.get(events.size() - 1).getValue();
    }
}
