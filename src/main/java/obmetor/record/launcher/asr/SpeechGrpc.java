/*
 * Defines the gRPC method descriptors for a speech service, Login, GetRecognize, HeartBeat and
 * Logout, each with protobuf-lite marshallers for its request and response messages. Two stubs
 * wrap a Channel: AsyncStub starts the two-way GetRecognize stream and a non-blocking Logout, and
 * BlockingStub makes Login calls that wait for the reply. Each stub builds a new ClientCall from
 * its descriptor and its current CallOptions on every call. HeartBeat has a descriptor here but
 * neither stub calls it.
 */
package obmetor.record.launcher.asr;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.MethodDescriptor;
import io.grpc.protobuf.lite.ProtoLiteUtils;
import io.grpc.stub.AbstractStub;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.StreamObserver;
import proto.SpeechProto;

/**
 * Client for the ObmetorSpeech service. Login, HeartBeat and Logout are single request/response
 * calls; GetRecognize streams in both directions.
 */
public final class SpeechGrpc {

  // Method descriptors of the ObmetorSpeech service.
  public static final MethodDescriptor<SpeechProto.LoginRequest,
      SpeechProto.LoginResponse> loginMethod =
      MethodDescriptor.<SpeechProto.LoginRequest, SpeechProto.LoginResponse>newBuilder()
          .setType(MethodDescriptor.MethodType.UNARY)
          .setFullMethodName(MethodDescriptor.generateFullMethodName("ObmetorSpeech", "Login"))
          .setRequestMarshaller(ProtoLiteUtils.marshaller(
              SpeechProto.LoginRequest.getDefaultInstance()))
          .setResponseMarshaller(ProtoLiteUtils.marshaller(
              SpeechProto.LoginResponse.getDefaultInstance()))
          .build();
  /**
   * BIDI_STREAMING means both sides send many messages on one call, with the full name made of
   * service and method joined by a slash.
   */
  public static final MethodDescriptor<SpeechProto.RecognizeRequest,
      SpeechProto.RecognizeResponse> recognizeMethod =
      MethodDescriptor.<SpeechProto.RecognizeRequest, SpeechProto.RecognizeResponse>newBuilder()
          .setType(MethodDescriptor.MethodType.BIDI_STREAMING)
          .setFullMethodName(MethodDescriptor.generateFullMethodName("ObmetorSpeech", "GetRecognize"))
          .setRequestMarshaller(ProtoLiteUtils.marshaller(
              SpeechProto.RecognizeRequest.getDefaultInstance()))
          .setResponseMarshaller(ProtoLiteUtils.marshaller(
              SpeechProto.RecognizeResponse.getDefaultInstance()))
          .build();
  /**
   * No stub method here uses this descriptor; a caller would pass it to ClientCalls directly.
   */
  public static final MethodDescriptor<SpeechProto.HeartBeatRequest,
      SpeechProto.HeartBeatResponse> heartBeatMethod =
      MethodDescriptor.<SpeechProto.HeartBeatRequest, SpeechProto.HeartBeatResponse>newBuilder()
          .setType(MethodDescriptor.MethodType.UNARY)
          .setFullMethodName(MethodDescriptor.generateFullMethodName("ObmetorSpeech", "HeartBeat"))
          .setRequestMarshaller(ProtoLiteUtils.marshaller(
              SpeechProto.HeartBeatRequest.getDefaultInstance()))
          .setResponseMarshaller(ProtoLiteUtils.marshaller(
              SpeechProto.HeartBeatResponse.getDefaultInstance()))
          .build();
  public static final MethodDescriptor<SpeechProto.LogoutRequest,
      SpeechProto.LogoutResponse> logoutMethod =
      MethodDescriptor.<SpeechProto.LogoutRequest, SpeechProto.LogoutResponse>newBuilder()
          .setType(MethodDescriptor.MethodType.UNARY)
          .setFullMethodName(MethodDescriptor.generateFullMethodName("ObmetorSpeech", "Logout"))
          .setRequestMarshaller(ProtoLiteUtils.marshaller(
              SpeechProto.LogoutRequest.getDefaultInstance()))
          .setResponseMarshaller(ProtoLiteUtils.marshaller(
              SpeechProto.LogoutResponse.getDefaultInstance()))
          .build();

  /**
   * Creates a new async stub for the service
   */
  public static AsyncStub newAsyncStub(Channel channel) {
    return new AsyncStub(channel);
  }

  /**
   * Creates a new blocking-style stub for the service
   */
  public static BlockingStub newBlockingStub(
      Channel channel) {
    return new BlockingStub(channel);
  }

  /**
   * AbstractStub's with methods, such as withDeadline, call build to return a copy carrying the
   * new CallOptions.
   */
  public static final class AsyncStub extends AbstractStub<AsyncStub> {
    private AsyncStub(Channel channel) {
      super(channel);
    }

    private AsyncStub(Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    protected AsyncStub build(Channel channel, CallOptions callOptions) {
      return new AsyncStub(channel, callOptions);
    }

    /**
     * Returns the observer for sending: the caller pushes RecognizeRequest messages with onNext
     * and ends with onCompleted, while replies arrive on responseObserver on gRPC's threads.
     */
    public StreamObserver<SpeechProto.RecognizeRequest> getRecognize(
        StreamObserver<SpeechProto.RecognizeResponse> responseObserver) {
      return ClientCalls.asyncBidiStreamingCall(
          getChannel().newCall(recognizeMethod, getCallOptions()), responseObserver);
    }

    /**
     * Returns at once; the single reply arrives through onNext then onCompleted, or a failure
     * through onError.
     */
    public void logout(SpeechProto.LogoutRequest request,
        StreamObserver<SpeechProto.LogoutResponse> responseObserver) {
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(logoutMethod, getCallOptions()), request, responseObserver);
    }
  }

  /**
   * A stub to allow clients to do synchronous rpc calls to the service.
   */
  public static final class BlockingStub extends AbstractStub<BlockingStub> {
    private BlockingStub(
        Channel channel) {
      super(channel);
    }

    private BlockingStub(Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    protected BlockingStub build(Channel channel, CallOptions callOptions) {
      return new BlockingStub(channel, callOptions);
    }

    /**
     * Blocks the calling thread until the reply arrives; a failed call is thrown as a
     * StatusRuntimeException.
     */
    public SpeechProto.LoginResponse login(SpeechProto.LoginRequest request) {
      return ClientCalls.blockingUnaryCall(
          getChannel(), loginMethod, getCallOptions(), request);
    }
  }
}
