/*
 * Stand-in for the device's microphone under Robolectric: gives every AudioRecord the given mono
 * 16-bit audio at real-time pace, then silence.
 */
package com.renrara.stub;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.sound.sampled.AudioSystem;

public class Microphone implements ShadowAudioRecord.AudioRecordSource {
    /** Counted down once all the audio has been read. */
    public final CountDownLatch played = new CountDownLatch(1);
    private final InputStream audio;
    private final int bytesPerSecond;

    /** Raw little-endian PCM at the device's output sample rate. */
    public Microphone(InputStream audio) {
        this.audio = audio;
        this.bytesPerSecond = DeviceAudioSystem.outputSampleRate * 2;
        ShadowAudioRecord.setSource(this);
    }

    /** A mono 16-bit WAV; the device's output sample rate becomes the file's. */
    public static Microphone playing(File wav) throws Exception {
        InputStream audio = AudioSystem.getAudioInputStream(wav);
        DeviceAudioSystem.outputSampleRate = (int) AudioSystem.getAudioFileFormat(wav).getFormat().getSampleRate();
        return new Microphone(audio);
    }

    @Override
    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        try {
            Thread.sleep(sizeInBytes * 1000L / bytesPerSecond);
            int read = audio.readNBytes(audioData, offsetInBytes, sizeInBytes);
            // Past the audio's end the buffer is zero-filled and the full size is still returned.
            Arrays.fill(audioData, offsetInBytes + read, offsetInBytes + sizeInBytes, (byte) 0);
            if (read < sizeInBytes) {
                played.countDown();
            }
            return sizeInBytes;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            return 0;
        }
    }
}
