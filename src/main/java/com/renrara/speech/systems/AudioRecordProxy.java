/*
 * Owns the Android AudioRecord used as speech input and rebuilds it when the Bluetooth SCO audio
 * link connects or disconnects. Its overrides of the BluetoothController callbacks swap between a
 * phone-mic recorder and a mono Bluetooth recorder. Each swap reports the change to the mediator
 * and emits a MIC_SOURCE_CHANGE event to JavaScript. The constructor builds the phone-mic recorder
 * at once, so the sample rate and buffer size are set before init reads them.
 */
package com.renrara.speech.systems;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.renrara.speech.utils.BluetoothController;
import com.renrara.speech.utils.GSpeechMediator;

public class AudioRecordProxy extends BluetoothController{

    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Factor applied to AudioRecord's minimum buffer size, giving twice the minimum.
     */
    public static final int MULTIPLY = 2;

    private int recorderSamplerRate;
    /**
     * Buffer size in bytes passed to the AudioRecord constructor; for example a minimum of 3840
     * bytes becomes 7680.
     */
    private int bytesPerBuffer;

    public int getRecorderSamplerRate() {
        return recorderSamplerRate;
    }

    public void setRecorderSamplerRate(int recorderSamplerRate) {
        this.recorderSamplerRate = recorderSamplerRate;
    }

    public int getBytesPerBuffer() {
        return bytesPerBuffer;
    }

    public void setBytesPerBuffer(int bytesPerBuffer) {
        this.bytesPerBuffer = bytesPerBuffer;
    }

    /**
     * Returns the recorder currently held. After an SCO change this is a new instance, so a
     * reference fetched before the change points to a released recorder.
     */
    public AudioRecord getAudioRecordInstance(){
        return audioRecord;
    }

    public AudioRecordProxy(Context context){
        super(context);
        this.setPhoneMic();

    }
    private AudioRecord audioRecord;
    private void setPhoneMic(){
        // The device's output sample rate, read as a string property, is reused as the recording
        // rate.
        recorderSamplerRate = Integer.parseInt(this.getmAudioManager().getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
        this.bytesPerBuffer = AudioRecord.getMinBufferSize(recorderSamplerRate, AudioFormat.CHANNEL_IN_DEFAULT, RECORDER_AUDIO_ENCODING) * MULTIPLY ;
        // A recorder already held is stopped and released before the new one replaces it, freeing
        // the microphone.
        if(audioRecord!=null){
            audioRecord.stop();
            audioRecord.release();
        }
        this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,recorderSamplerRate , AudioFormat.CHANNEL_IN_DEFAULT, RECORDER_AUDIO_ENCODING, this.bytesPerBuffer);
        GSpeechMediator.getInstance().notifySystems("AUDIO_RECORD_PROXY","PROXY_SOURCE_CHANGE","PHONE_MIC");
    }

    /**
     * Same steps as setPhoneMic but with a mono channel mask for the Bluetooth path.
     */
    private void setBluetoothMic(){
        recorderSamplerRate = Integer.parseInt(this.getmAudioManager().getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
        this.bytesPerBuffer = AudioRecord.getMinBufferSize(recorderSamplerRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * MULTIPLY;

        if(audioRecord!=null){
            audioRecord.stop();
            audioRecord.release();
        }
        this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC , recorderSamplerRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, this.bytesPerBuffer);
        GSpeechMediator.getInstance().notifySystems("AUDIO_RECORD_PROXY","PROXY_SOURCE_CHANGE","BLUETOOTH_MIC");
    }

    @Override
    public void onHeadsetDisconnected() {
        System.out.println("Headset Disconnected");
    }

    @Override
    public void onHeadsetConnected() {
        System.out.println("Headset Connected");
    }

    /**
     * Falls back to the phone microphone and tells JavaScript the new source.
     */
    @Override
    public void onScoAudioDisconnected() {
        this.setPhoneMic();
        ((ReactApplicationContext)this.getmContext()).getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("MIC_SOURCE_CHANGE","PHONE_MIC");
    }

    @Override
    public void onScoAudioConnected() {
        this.setBluetoothMic();
        ((ReactApplicationContext)this.getmContext()).getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("MIC_SOURCE_CHANGE","BLUETOOTH_MIC");

    }
}
