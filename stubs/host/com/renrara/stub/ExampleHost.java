/*
 * The example host: does React Native's part for the module, with the stand-ins in stubs/, on a
 * mono 16-bit WAV file of one's own as the microphone's input. See the README for its command.
 */
package com.renrara.stub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    @Test
    public void run() throws Exception {
        Microphone microphone = Microphone.playing(new File(System.getProperty("wav")));
        JavaScriptHost javaScript = new JavaScriptHost();
        Object initialized = javaScript.call("init", System.getProperty("authRequestFile", "service-account.json"),
                Boolean.getBoolean("saveToFile"), Boolean.getBoolean("showInterimResults"),
                System.getProperty("languageCode", "en-US"));
        if (!(initialized instanceof Map)) {
            return;
        }
        javaScript.call("startRecording");
        microphone.played.await();
        javaScript.call("stopRecording");
        javaScript.awaitEvent(600, "onTranslatedSpeechCompleted", "onTranslatedSpeechError");
        javaScript.call("destroy");
        for (File saved : javaScript.context.getFilesDir().listFiles()) {
            System.out.println("saved " + saved + ": " + saved.length() + " bytes");
        }
    }
}
