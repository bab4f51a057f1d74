/*
 * Stand-in for the device's audio hardware under Robolectric: gives AudioManager the output sample
 * rate that Robolectric leaves unset, and keeps Robolectric's own AudioSystem shadow.
 */
package com.renrara.stub;

import android.media.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

@Implements(value = AudioSystem.class, isInAndroidSdk = false)
public class DeviceAudioSystem extends ShadowAudioSystem {
    public static int outputSampleRate = 16000;

    @Implementation
    protected static int getPrimaryOutputSamplingRate() {
        return outputSampleRate;
    }
}
