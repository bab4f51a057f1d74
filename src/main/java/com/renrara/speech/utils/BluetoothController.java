/*
 * Turns system broadcasts about the Bluetooth headset into four subclass callbacks. start
 * registers one receiver for both headset connection changes and SCO audio updates. The receiver
 * starts SCO when the headset connects and stops it when the headset disconnects. stop unregisters
 * the receiver and ends SCO, so it must follow a start, because Android throws when unregistering
 * a receiver that was never registered.
 */
package com.renrara.speech.utils;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Listens, between start and stop, for the Bluetooth headset's connection and its SCO audio state.
 * SCO is started when a headset connects, so that its mic can be used; each change is handed to the
 * subclass.
 */
public abstract class BluetoothController {
    private final Context mContext;
    private final AudioManager mAudioManager;
    /**
     * One receiver serves both actions: any intent that is not a headset connection change is read
     * as an SCO update, which holds because start's filter admits only these two actions.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing state extra counts as disconnected, so it stops SCO and reports a
                // disconnect; connecting and disconnecting states match neither branch and change
                // nothing.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    // startBluetoothSco only requests the link; the headset mic is usable once an
                    // SCO_AUDIO_STATE_CONNECTED update reaches the other branch.
                    mAudioManager.startBluetoothSco();
                    onHeadsetConnected();
                } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    mAudioManager.stopBluetoothSco();
                    onHeadsetDisconnected();
                }
            } else {
                // A missing extra defaults to the error state, which matches neither branch and is
                // ignored, as is the connecting state.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    onScoAudioConnected();
                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    onScoAudioDisconnected();
                }
            }
        }
    };

    public BluetoothController(Context context) {
        mContext = context;
        // The AudioManager is fetched once here and shared by the receiver, stop and subclasses
        // through the getter.
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public Context getmContext() {
        return mContext;
    }

    public AudioManager getmAudioManager() {
        return mAudioManager;
    }

    public void start() {
        IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        mContext.registerReceiver(mReceiver, filter);
    }

    public void stop() {
        mContext.unregisterReceiver(mReceiver);
        // SCO is stopped even if no headset ever connected; after stop, no callbacks arrive until
        // start is called again.
        mAudioManager.stopBluetoothSco();
    }

    public abstract void onHeadsetConnected();

    public abstract void onHeadsetDisconnected();

    public abstract void onScoAudioConnected();

    public abstract void onScoAudioDisconnected();
}
