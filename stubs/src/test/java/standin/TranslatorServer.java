package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the text translation service DialogueActivity calls (Translator v3 "translate",
 * Chinese to English) on 127.0.0.1: POST /translate?api-version=3.0&from=zh-Hans&to=en with a
 * subscription key header and the body [{"text":"..."}] gets [{"translations":[{"text":"EN: ...","to":"en"}]}].
 * The English is a plain stand-in ("EN: " + the text). It fails on demand (setFailing) with an
 * error object, as the real service does, so the app's error path can be tried.
 */
public final class TranslatorServer {

	private final List<String> received = new ArrayList<>();
	private boolean failing;
	private HttpServer server;

	public TranslatorServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/translate", this::translate);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The base URL: the app appends "/translate?api-version=3.0&from=zh-Hans&to=en". */
	public String url() {
		return "http://127.0.0.1:" + port();
	}

	/** While failing, every call gets HTTP 500 with an error object instead of translations. */
	public synchronized void setFailing(boolean failing) {
		this.failing = failing;
	}

	/** The texts received for translation, in order. */
	public synchronized List<String> received() {
		return new ArrayList<>(received);
	}

	private void translate(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
		String query = String.valueOf(ex.getRequestURI().getQuery());
		String key = ex.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key");
		JsonElement reply = null;
		int code;
		synchronized (this) {
			code = key == null || key.isEmpty() ? 401000
					: !ex.getRequestMethod().equals("POST") || !query.contains("api-version=3.0") || !query.contains("to=en") ? 400000
					: failing ? 500000 : 0;
			if (code == 0) {
				try {
					JsonArray out = new JsonArray();
					for (JsonElement item : new JsonParser().parse(body).getAsJsonArray()) {
						String text = item.getAsJsonObject().get("text").getAsString();
						received.add(text);
						JsonObject t = new JsonObject();
						t.addProperty("text", "EN: " + text);
						t.addProperty("to", "en");
						JsonArray ts = new JsonArray();
						ts.add(t);
						JsonObject o = new JsonObject();
						o.add("translations", ts);
						out.add(o);
					}
					reply = out;
				} catch (RuntimeException e) {
					code = 400000;
				}
			}
		}
		if (code != 0) {
			JsonObject error = new JsonObject();
			error.addProperty("code", code);
			error.addProperty("message", code == 401000 ? "missing subscription key" : code == 400000 ? "bad request" : "service failure");
			reply = new JsonObject();
			((JsonObject) reply).add("error", error);
		}
		byte[] out = reply.toString().getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code == 0 ? 200 : code / 1000, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}
}
