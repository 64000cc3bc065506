package obmetor.record.launcher.asr;

import a.a.ai;

/**
 * Client for the ObmetorSpeech service. Login, HeartBeat and Logout are single request/response
 * calls; GetRecognize streams in both directions.
 */
public final class SpeechGrpc {

  // Method descriptors of the ObmetorSpeech service.
  public static final ai<SpeechProto.LoginRequest,
      SpeechProto.LoginResponse> loginMethod =
      ai.g()
          .a(ai.c_2.UNARY)
          .a(ai.a("ObmetorSpeech", "Login"))
          .a(a.a.c.a.b_2.a(
              SpeechProto.LoginRequest.getDefaultInstance()))
          .b(a.a.c.a.b_2.a(
              SpeechProto.LoginResponse.getDefaultInstance()))
          .a();
  /**
   * Both sides stream independently: recognition requests keep going out while responses arrive on
   * their own.
   */
  public static final ai<SpeechProto.RecognizeRequest,
      SpeechProto.RecognizeResponse> recognizeMethod =
      ai.g()
          .a(ai.c_2.BIDI_STREAMING)
          .a(ai.a("ObmetorSpeech", "GetRecognize"))
          .a(a.a.c.a.b_2.a(
              SpeechProto.RecognizeRequest.getDefaultInstance()))
          .b(a.a.c.a.b_2.a(
              SpeechProto.RecognizeResponse.getDefaultInstance()))
          .a();
  public static final ai<SpeechProto.HeartBeatRequest,
      SpeechProto.HeartBeatResponse> heartBeatMethod =
      ai.g()
          .a(ai.c_2.UNARY)
          .a(ai.a("ObmetorSpeech", "HeartBeat"))
          .a(a.a.c.a.b_2.a(
              SpeechProto.HeartBeatRequest.getDefaultInstance()))
          .b(a.a.c.a.b_2.a(
              SpeechProto.HeartBeatResponse.getDefaultInstance()))
          .a();
  public static final ai<SpeechProto.LogoutRequest,
      SpeechProto.LogoutResponse> logoutMethod =
      ai.g()
          .a(ai.c_2.UNARY)
          .a(ai.a("ObmetorSpeech", "Logout"))
          .a(a.a.c.a.b_2.a(
              SpeechProto.LogoutRequest.getDefaultInstance()))
          .b(a.a.c.a.b_2.a(
              SpeechProto.LogoutResponse.getDefaultInstance()))
          .a();

  /**
   * Creates a new async stub for the service
   */
  public static AsyncStub newAsyncStub(a.a.d_2 channel) {
    return new AsyncStub(channel);
  }

  /**
   * Creates a new blocking-style stub for the service
   */
  public static BlockingStub newBlockingStub(
      a.a.d_2 channel) {
    return new BlockingStub(channel);
  }

  public static final class AsyncStub extends a.a.d.a_2<AsyncStub> {
    private AsyncStub(a.a.d_2 channel) {
      super(channel);
    }

    /**
     * Returns the observer the caller writes requests into; results come back through
     * responseObserver.
     */
    public a.a.d.f<SpeechProto.RecognizeRequest> getRecognize(
        a.a.d.f<SpeechProto.RecognizeResponse> responseObserver) {
      return a.a.d.d_2.a(
          a().a(recognizeMethod, b()), responseObserver);
    }

    /**
     * The result goes to the observer; nothing is returned here.
     */
    public void logout(SpeechProto.LogoutRequest request,
        a.a.d.f<SpeechProto.LogoutResponse> responseObserver) {
      a.a.d.d_2.a(
          a().a(logoutMethod, b()), request, responseObserver);
    }
  }

  /**
   * A stub to allow clients to do synchronous rpc calls to the service.
   */
  public static final class BlockingStub extends a.a.d.a_2<BlockingStub> {
    private BlockingStub(
        a.a.d_2 channel) {
      super(channel);
    }

    /**
     * Blocks the calling thread until the server answers.
     */
    public SpeechProto.LoginResponse login(SpeechProto.LoginRequest request) {
      return a.a.d.d_2.a(
          a(), loginMethod, b(), request);
    }
  }
}
