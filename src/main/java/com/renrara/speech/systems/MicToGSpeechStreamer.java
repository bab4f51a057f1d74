/*
 * Runs one streaming recognition session. call() opens a bidirectional gRPC stream, sends the
 * recognition config first, then reads PCM chunks from the AudioRecord and sends each as audio
 * content until stopStreaming() clears the flag. It can also copy the same bytes to a raw .pcm
 * file. Responses go to the observer given at construction, not to this class. call() blocks for
 * the whole session, so it needs a thread other than the one that calls stopStreaming(); it
 * returns SUCCESS_CODE or ERROR_CODE.
 */
package com.renrara.speech.systems;

import android.media.AudioRecord;
import android.os.Build;

import com.google.cloud.speech.v1beta1.SpeechGrpc;
import com.google.cloud.speech.v1beta1.StreamingRecognitionConfig;
import com.google.cloud.speech.v1beta1.StreamingRecognizeRequest;
import com.google.cloud.speech.v1beta1.StreamingRecognizeResponse;
import com.google.protobuf.ByteString;
import com.renrara.speech.utils.GSpeechMediator;

import io.grpc.stub.StreamObserver;

import java.io.FileOutputStream;
import java.util.UUID;
import java.util.concurrent.Callable;

public class MicToGSpeechStreamer implements Callable<Integer> {
    public static final int ERROR_CODE = 1;
    public static final int SUCCESS_CODE = 0;
    private final boolean saveToFile;

    private  AudioRecord audioRecord;
    private  int bytesToRead;
    private  byte[] sData;
    private  StreamObserver<StreamingRecognizeRequest> requestObserver = null;
    private  FileOutputStream os = null;
    private String location;
    /**
     * Volatile so a stop requested from another thread is seen by the read loop.
     */
    private volatile boolean isRecording = true;
    private   SpeechGrpc.SpeechStub speechClient;
    private  StreamObserver<StreamingRecognizeResponse> responseObserver;
    private StreamingRecognitionConfig config;

    private static final String FILE_LOCATION = "%s/%s.pcm";

    /**
     * bytesToRead sets the size of each read and request. location is the directory for the saved
     * file when saveToFile is true.
     */
    public MicToGSpeechStreamer(AudioRecord recorder, int bytesToRead, StreamingRecognitionConfig config , boolean saveToFile , String location,
                                StreamObserver<StreamingRecognizeResponse> responseObserver, SpeechGrpc.SpeechStub speechClient){
        this.audioRecord=recorder;
        this.bytesToRead =bytesToRead;
        this.responseObserver = responseObserver;
        this.config=config;
        this.saveToFile=saveToFile;
        this.location = location;
        this.speechClient = speechClient;
    }

    @Override
    public Integer call() throws Exception {
        System.out.println("Starting Recording and Streaming Data");
        System.out.println("Saving AudioFile at"+this.location);
        if(saveToFile) {
            // The raw stream is written to a new <location>/<uuid>.pcm file.
            String fileName = UUID.randomUUID().toString();
            fileName = String.format(FILE_LOCATION,this.location,fileName);
            System.out.println("FILE ABSOLURE PATH"+fileName);
            os = new FileOutputStream(fileName);
        }
        // Responses arrive on responseObserver; the returned observer is where requests are sent.
        requestObserver = speechClient.streamingRecognize(responseObserver);
        StreamingRecognizeRequest initial =  StreamingRecognizeRequest.newBuilder()
                .setStreamingConfig(config)
                .build();
        // The first request carries only the config, as the streaming API requires; audio follows
        // in later requests.
        requestObserver.onNext(initial);

        try {
            // The flag is checked only between reads, so a stop takes effect after the current
            // read returns and its chunk is sent.
            while (isRecording){
                sData =  new byte[bytesToRead];
                int bytesRead;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // A blocking read fills the whole buffer before returning; the pre-M read may
                    // return fewer bytes. Only the bytes read are sent and saved, and a read that
                    // gives none or an error code sends nothing.
                    bytesRead = audioRecord.read(sData,0,bytesToRead,AudioRecord.READ_BLOCKING);
                } else {
                    bytesRead = audioRecord.read(sData,0,bytesToRead);
                }
                if (bytesRead <= 0)
                    continue;
                // copyFrom takes just the bytes read, for example 4000 of an 8000-byte buffer.
                StreamingRecognizeRequest request =
                        StreamingRecognizeRequest.newBuilder()
                                .setAudioContent(ByteString.copyFrom(sData, 0, bytesRead))
                                .build();
                if(saveToFile)
                    os.write(sData, 0, bytesRead);
                requestObserver.onNext(request);
            }
            // Reached only after a normal stop; on an exception the file is closed and the stream
            // ends with that error instead.
            if(saveToFile)
                os.close();

            // Half-closes the request side; the service can still send final results to the
            // response observer afterwards.
            requestObserver.onCompleted();
        }catch(Exception e){
            System.out.println(e.getMessage());
            if(saveToFile)
                os.close();
            // Ends the call with the exception, reports it to the mediator and returns ERROR_CODE.
            requestObserver.onError(e);
            GSpeechMediator.getInstance().notifySystems("MIC_TO_GSPEECH_STREAMER","STREAMER_EXCEPTION",e.getMessage());
            return ERROR_CODE;
        }
        return SUCCESS_CODE;
    }
    /**
     * Only clears the flag; the loop in call() closes the stream itself.
     */
    public void stopStreaming(){
        isRecording = false;
    }
}
