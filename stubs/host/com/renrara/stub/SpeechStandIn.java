/*
 * Stand-in for Google's Cloud Speech service (v1beta1 streaming recognition, over TLS) and its OAuth
 * token endpoint, both on loopback. Transcripts are computed from the streamed audio by CMU Sphinx4.
 */
package com.renrara.stub;

import com.google.cloud.speech.v1beta1.RecognitionConfig;
import com.google.cloud.speech.v1beta1.SpeechGrpc;
import com.google.cloud.speech.v1beta1.SpeechRecognitionAlternative;
import com.google.cloud.speech.v1beta1.StreamingRecognitionResult;
import com.google.cloud.speech.v1beta1.StreamingRecognizeRequest;
import com.google.cloud.speech.v1beta1.StreamingRecognizeResponse;
import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpServer;

import edu.cmu.sphinx.api.Configuration;
import edu.cmu.sphinx.api.SpeechResult;
import edu.cmu.sphinx.api.StreamSpeechRecognizer;

import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.Status;
import io.grpc.okhttp.OkHttpServerBuilder;
import io.grpc.okhttp.SslSocketFactoryServerCredentials;
import io.grpc.stub.StreamObserver;

import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLContext;

public class SpeechStandIn extends SpeechGrpc.SpeechImplBase {
    /** The port of the token_uri in stubs/assets/service-account.json. */
    public static final int TOKEN_PORT = 8086;
    private static final String MODEL = "resource:/edu/cmu/sphinx/models/en-us/";
    private static final Metadata.Key<String> AUTHORIZATION =
            Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);

    /**
     * Starts both servers once in this JVM and returns the speech service's port. Each Robolectric
     * sandbox loads its own copy of this class, so the port is kept in a system property.
     */
    public static synchronized int start() throws Exception {
        String port = System.getProperty("speech.stand-in.port");
        if (port == null) {
            String token = UUID.randomUUID().toString();
            HttpServer tokens = HttpServer.create(new InetSocketAddress("localhost", TOKEN_PORT), 0);
            tokens.createContext("/token", exchange -> {
                // Every request to /token gets the same token with a fixed one-hour expiry,
                // whatever it sends; Google's token endpoint checks the signed assertion.
                byte[] body = ("{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}")
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            tokens.start();
            // The key comes from the JVM's javax.net.ssl.keyStore: stubs/localhost.p12.
            port = String.valueOf(OkHttpServerBuilder.forPort(new InetSocketAddress("localhost", 0),
                            SslSocketFactoryServerCredentials.create(SSLContext.getDefault().getSocketFactory()))
                    .addService(ServerInterceptors.intercept(new SpeechStandIn(), new ServerInterceptor() {
                        @Override
                        public <Q, A> ServerCall.Listener<Q> interceptCall(ServerCall<Q, A> call, Metadata headers,
                                                                           ServerCallHandler<Q, A> next) {
                            if (("Bearer " + token).equals(headers.get(AUTHORIZATION))) {
                                return next.startCall(call, headers);
                            }
                            call.close(Status.UNAUTHENTICATED.withDescription("no valid access token"), new Metadata());
                            return new ServerCall.Listener<Q>() {};
                        }
                    }))
                    .build().start().getPort());
            System.setProperty("speech.stand-in.port", port);
        }
        return Integer.parseInt(port);
    }

    /** The first request carries the config, the rest audio; an empty chunk marks the end of the audio. */
    @Override
    public StreamObserver<StreamingRecognizeRequest> streamingRecognize(StreamObserver<StreamingRecognizeResponse> responses) {
        BlockingQueue<ByteString> chunks = new LinkedBlockingQueue<>();
        return new StreamObserver<StreamingRecognizeRequest>() {
            @Override
            public void onNext(StreamingRecognizeRequest request) {
                if (!request.hasStreamingConfig()) {
                    if (!request.getAudioContent().isEmpty()) {
                        chunks.add(request.getAudioContent());
                    }
                    return;
                }
                RecognitionConfig config = request.getStreamingConfig().getConfig();
                // Only en-US is accepted here and any other code ends the call with
                // INVALID_ARGUMENT, whereas Google's service accepts many language codes.
                if (!config.getLanguageCode().equalsIgnoreCase("en-US")) {
                    responses.onError(Status.INVALID_ARGUMENT
                            .withDescription("Unsupported language: " + config.getLanguageCode()).asRuntimeException());
                    return;
                }
                new Thread(() -> recognize(config.getSampleRate(), chunks, responses)).start();
            }

            @Override
            public void onError(Throwable t) {
                chunks.add(ByteString.EMPTY);
            }

            @Override
            public void onCompleted() {
                chunks.add(ByteString.EMPTY);
            }
        };
    }

    private static void recognize(int sampleRate, BlockingQueue<ByteString> chunks,
                                  StreamObserver<StreamingRecognizeResponse> responses) {
        InputStream audio = new SequenceInputStream(new Enumeration<InputStream>() {
            private ByteString next;

            @Override
            public boolean hasMoreElements() {
                try {
                    next = next != null ? next : chunks.take();
                } catch (InterruptedException e) {
                    next = ByteString.EMPTY;
                }
                return !next.isEmpty();
            }

            @Override
            public InputStream nextElement() {
                InputStream chunk = next.newInput();
                next = null;
                return chunk;
            }
        });
        try {
            Configuration configuration = new Configuration();
            configuration.setAcousticModelPath(MODEL + "en-us");
            configuration.setDictionaryPath(MODEL + "cmudict-en-us.dict");
            configuration.setLanguageModelPath(MODEL + "en-us.lm.bin");
            configuration.setSampleRate(sampleRate);
            StreamSpeechRecognizer recognizer = new StreamSpeechRecognizer(configuration);
            recognizer.startRecognition(audio);
            for (SpeechResult result = nextResult(recognizer); result != null; result = nextResult(recognizer)) {
                if (!result.getHypothesis().isEmpty()) {
                    // Every result is sent as final, one per recognized utterance; interim results
                    // never come, even if the config asks for them, unlike Google's service.
                    responses.onNext(StreamingRecognizeResponse.newBuilder()
                            .addResults(StreamingRecognitionResult.newBuilder().setIsFinal(true)
                                    .addAlternatives(SpeechRecognitionAlternative.newBuilder()
                                            .setTranscript(result.getHypothesis())))
                            .build());
                }
            }
            recognizer.stopRecognition();
            responses.onCompleted();
        } catch (Exception e) {
            responses.onError(Status.INTERNAL.withDescription(e.toString()).asRuntimeException());
        }
    }

    private static SpeechResult nextResult(StreamSpeechRecognizer recognizer) {
        try {
            return recognizer.getResult();
        } catch (NullPointerException streamEndedMidUtterance) {
            return null;
        }
    }
}
