package standin;

import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerServiceDefinition;
import io.grpc.netty.NettyServerBuilder;
import io.grpc.protobuf.lite.ProtoLiteUtils;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;
import proto.SpeechProto.LoginRequest;
import proto.SpeechProto.LoginResponse;
import proto.SpeechProto.LogoutRequest;
import proto.SpeechProto.LogoutResponse;
import proto.SpeechProto.RecognizeRequest;
import proto.SpeechProto.RecognizeResponse;

/**
 * Stand-in for the speech recognition server (gRPC service ObmetorSpeech: Login, GetRecognize,
 * Logout) on 127.0.0.1, plaintext. It recognises nothing: each GetRecognize call (one audio chunk
 * of 100 ms) gets a partial result "第N句", every fifth chunk and the end packet a final one with
 * pcm_times = the seconds of audio since the previous final; then the call is completed, as the
 * app waits for that before it sends the next chunk. A chunk of an unknown session gets code 1003
 * (login expired).
 */
public final class SpeechServer {

	/** Chunks that make one final result. */
	public static final int CHUNKS_PER_SENTENCE = 5;

	private static final class Session {
		int sentence = 1, chunks;
	}

	private final Map<String, Session> sessions = new HashMap<>();
	private int logins, chunks, logouts, nextSession = 1;
	private LoginRequest lastLogin;
	private volatile CountDownLatch loginGate = new CountDownLatch(0);
	private Server server;

	private static <Q extends MessageLite, R extends MessageLite> MethodDescriptor<Q, R> method(
			MethodDescriptor.MethodType type, String name, Q request, R response) {
		return MethodDescriptor.<Q, R>newBuilder().setType(type)
				.setFullMethodName(MethodDescriptor.generateFullMethodName("ObmetorSpeech", name))
				.setRequestMarshaller(ProtoLiteUtils.marshaller(request))
				.setResponseMarshaller(ProtoLiteUtils.marshaller(response)).build();
	}

	public SpeechServer start() throws IOException {
		ServerServiceDefinition service = ServerServiceDefinition.builder("ObmetorSpeech")
				.addMethod(method(MethodDescriptor.MethodType.UNARY, "Login", LoginRequest.getDefaultInstance(), LoginResponse.getDefaultInstance()),
						ServerCalls.asyncUnaryCall(this::login))
				.addMethod(method(MethodDescriptor.MethodType.BIDI_STREAMING, "GetRecognize", RecognizeRequest.getDefaultInstance(), RecognizeResponse.getDefaultInstance()),
						ServerCalls.asyncBidiStreamingCall(this::recognize))
				.addMethod(method(MethodDescriptor.MethodType.UNARY, "Logout", LogoutRequest.getDefaultInstance(), LogoutResponse.getDefaultInstance()),
						ServerCalls.asyncUnaryCall(this::logout))
				.build();
		server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", 0)).addService(service).build().start();
		return this;
	}

	public void stop() throws InterruptedException {
		server.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
	}

	public int port() {
		return server.getPort();
	}

	/** "127.0.0.1:port": the form of the app's speech address setting (grpcaddress). */
	public String address() {
		return "127.0.0.1:" + port();
	}

	public synchronized int logins() {
		return logins;
	}

	/** Audio chunks received, end packets included. */
	public synchronized int chunks() {
		return chunks;
	}

	public synchronized int logouts() {
		return logouts;
	}

	public synchronized LoginRequest lastLogin() {
		return lastLogin;
	}

	/** Ends every session, so the next chunk is answered with code 1003 (login expired). */
	public synchronized void dropSessions() {
		sessions.clear();
	}

	/** Each Login waits until the gate opens (10 s at most) before it is counted and answered. */
	public void holdLogins(CountDownLatch gate) {
		loginGate = gate;
	}

	private void login(LoginRequest request, StreamObserver<LoginResponse> reply) {
		try {
			loginGate.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		answerLogin(request, reply);
	}

	private synchronized void answerLogin(LoginRequest request, StreamObserver<LoginResponse> reply) {
		logins++;
		lastLogin = request;
		String id = "session-" + nextSession++;
		sessions.put(id, new Session());
		reply.onNext(LoginResponse.newBuilder().setSessionId(id).setCode(0).setMessage("ok").build());
		reply.onCompleted();
	}

	private synchronized void logout(LogoutRequest request, StreamObserver<LogoutResponse> reply) {
		logouts++;
		sessions.remove(request.getSessionId());
		reply.onNext(LogoutResponse.getDefaultInstance());
		reply.onCompleted();
	}

	private StreamObserver<RecognizeRequest> recognize(StreamObserver<RecognizeResponse> reply) {
		return new StreamObserver<RecognizeRequest>() {
			@Override
			public void onNext(RecognizeRequest request) {
				chunk(request, reply);
			}

			@Override
			public void onError(Throwable t) {
			}

			@Override
			public void onCompleted() {
				reply.onCompleted();
			}
		};
	}

	private synchronized void chunk(RecognizeRequest request, StreamObserver<RecognizeResponse> reply) {
		chunks++;
		Session s = sessions.get(request.getSessionId());
		if (s == null) {
			reply.onNext(RecognizeResponse.newBuilder().setCode(1003).setMessage("登录已过期").build());
			return;
		}
		if (request.getEndFlag() == 0) {
			s.chunks++;
		}
		String text = "第" + s.sentence + "句";
		if (s.chunks >= CHUNKS_PER_SENTENCE || request.getEndFlag() != 0 && s.chunks > 0) {
			reply.onNext(RecognizeResponse.newBuilder().setResult(text).setIsFinal(true).setPcmTimes(s.chunks / 10f).build());
			s.sentence++;
			s.chunks = 0;
		} else if (s.chunks > 0) {
			reply.onNext(RecognizeResponse.newBuilder().setResult(text).build());
		}
	}
}
