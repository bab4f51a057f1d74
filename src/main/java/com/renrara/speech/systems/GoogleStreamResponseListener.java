/*
 * Receives streaming recognition responses from gRPC and forwards each one as a JSON string to the
 * mediator's notifySystems under the sender tag GOOGLE_STREAM_RESPONSE_LISTENER. Errors and
 * completion go the same way.
 */
package com.renrara.speech.systems;

import com.google.cloud.speech.v1beta1.StreamingRecognizeResponse;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;
import com.renrara.speech.utils.GSpeechMediator;

import io.grpc.stub.StreamObserver;

public class GoogleStreamResponseListener implements StreamObserver<StreamingRecognizeResponse> {
    @Override
    public void onNext(StreamingRecognizeResponse response) {
        // A response that cannot be printed as JSON is only logged and not forwarded.
        try {
            System.out.println("Received response: "+JsonFormat.printer().print(response));
            GSpeechMediator.getInstance().notifySystems("GOOGLE_STREAM_RESPONSE_LISTENER","onTranslatedSpeechEvent",JsonFormat.printer().print(response));
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(Throwable t) {

        // The error message is sent as LISTENER_ERROR, and onTranslatedSpeechError follows in
        // every case. If the first notification throws, an extra error event carrying that
        // exception's message goes out before it.
        try {
            GSpeechMediator.getInstance().notifySystems("GOOGLE_STREAM_RESPONSE_LISTENER","LISTENER_ERROR",t.getMessage());
        }catch (Exception e){
            e.printStackTrace();
            GSpeechMediator.getInstance().notifySystems("GOOGLE_STREAM_RESPONSE_LISTENER","onTranslatedSpeechError","UnRecoverable Error. Restart App"+e.getMessage());
        }
        GSpeechMediator.getInstance().notifySystems("GOOGLE_STREAM_RESPONSE_LISTENER","onTranslatedSpeechError","UnRecoverable Error. Restart App");

    }

    @Override
    public void onCompleted() {
        GSpeechMediator.getInstance().notifySystems("GOOGLE_STREAM_RESPONSE_LISTENER","onTranslatedSpeechCompleted","success");
    }
}
