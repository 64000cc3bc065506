package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the socket.io peer of the box's heartbeat and logout (SocketHeartService,
 * SetActivity): the plainest server that socket.io-client
 * 1.0.0 talks to, Engine.IO protocol 3 over HTTP long-polling only (no upgrade) with Socket.IO
 * protocol 4 packets in text payloads, on the default namespace. WebServer serves it at
 * /socket.io/, so a client made for the web server's address reaches it. It keeps what clients
 * do in {@link #events}: "connect", each event's arguments as a JSON array (e.g.
 * ["message","boxlogout",""]) and "disconnect"; it answers pings and sends nothing else.
 */
public final class SocketIoPeer {

	/** What the clients did, in order. */
	public final List<String> events = new CopyOnWriteArrayList<>();

	/** sid to the packets waiting for that client's next poll. */
	private final Map<String, BlockingQueue<String>> sessions = new ConcurrentHashMap<>();

	void exchange(HttpExchange ex) throws IOException {
		String query = String.valueOf(ex.getRequestURI().getRawQuery()), sid = null;
		for (String kv : query.split("&")) {
			if (kv.startsWith("sid=")) {
				sid = kv.substring(4);
			}
		}
		BlockingQueue<String> queue = sid == null ? null : sessions.get(sid);
		String body = new String(ex.getRequestBody().readAllBytes(), UTF_8), reply;
		if (!query.contains("transport=polling") || sid != null && queue == null) {
			reply(ex, 400, "{\"code\":1,\"message\":\"Session ID unknown\"}");
			return;
		}
		if (sid == null) { // handshake, then the namespace's connect on the first poll
			sid = UUID.randomUUID().toString();
			queue = new LinkedBlockingQueue<>();
			queue.add("40");
			sessions.put(sid, queue);
			events.add("connect");
			reply = payload(List.of("0{\"sid\":\"" + sid + "\",\"upgrades\":[],\"pingInterval\":25000,\"pingTimeout\":60000}"));
		} else if (ex.getRequestMethod().equals("POST")) {
			for (String packet : decode(body)) {
				received(sid, queue, packet);
			}
			reply = "ok";
		} else { // a poll: held until a packet waits, else a noop after 5 s (under the client's read time-out)
			List<String> out = new ArrayList<>();
			try {
				String first = queue.poll(5, TimeUnit.SECONDS);
				out.add(first == null ? "6" : first);
				queue.drainTo(out);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				out.add("6");
			}
			reply = payload(out);
		}
		reply(ex, 200, reply);
	}

	private void received(String sid, BlockingQueue<String> queue, String packet) {
		if (packet.startsWith("2")) { // engine ping
			queue.add("3" + packet.substring(1));
		} else if (packet.equals("1")) { // engine close
			sessions.remove(sid);
			queue.add("6"); // ends a poll still held
		} else if (packet.startsWith("41")) { // the namespace left
			events.add("disconnect");
		} else if (packet.startsWith("42")) { // event, an ack id may stand before the arguments
			events.add(packet.substring(2).replaceFirst("^\\d+", ""));
		}
	}

	/** Engine.IO 3 text payload: each packet as its length in characters, ':' and the packet. */
	private static String payload(List<String> packets) {
		StringBuilder s = new StringBuilder();
		for (String p : packets) {
			s.append(p.length()).append(':').append(p);
		}
		return s.toString();
	}

	private static List<String> decode(String payload) {
		List<String> packets = new ArrayList<>();
		for (int at = 0; at < payload.length(); ) {
			int colon = payload.indexOf(':', at);
			int end = colon + 1 + Integer.parseInt(payload.substring(at, colon));
			packets.add(payload.substring(colon + 1, end));
			at = end;
		}
		return packets;
	}

	private static void reply(HttpExchange ex, int http, String text) throws IOException {
		byte[] out = text.getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(http, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}
}
