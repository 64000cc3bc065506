package standin;

import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the app's web server (config, accounts, versions, firmware, recordings,
 * transcription, feedback, and at /socket.io/ the socket.io peer, SocketIoPeer): a JDK HttpServer on 127.0.0.1 that answers the endpoints and path
 * prefixes the app calls, keeping its state in
 * memory. Its transcription is a plain stand-in: the text of a file is "<file name> 第N段" for each
 * 5 s of audio, the length taken from the file size as 16 kHz 16-bit mono PCM.
 */
public final class WebServer {

	/** An account; tests may read and change the fields. */
	public static final class Account {
		public String username, password, userId, phone = "", nickname = "", deviceId, deviceTitle = "";
		/** 1 usable, 2 must be completed (detailInfo) before use. */
		public int status = 1;
		public boolean frozen;
		/** Logging in needs the terminal (mac) to be authorised. */
		public boolean needsTerminal;
	}

	/** A recording the app announced (transferStart) or uploaded (createAudio). */
	public static final class Recording {
		public int id;
		public String userId, title, fileName, identifier, scene;
		/** Server status as transFileList reports it: 4 live, 5 live ended, 6 uploading, 0 waiting, 1 transcribing, 2 done, 3 file error. */
		public String status;
		public int totalChunks;
		public final TreeMap<Integer, byte[]> chunks = new TreeMap<>();
		/** The merged upload, null until every chunk is there. */
		public byte[] data;
	}

	/** Seeded accounts, all with password {@link #PASSWORD}. */
	public static final String USER = "alice", FROZEN = "bob", TO_COMPLETE = "pen001", UNAUTHORISED = "carol", PASSWORD = "123456";

	private static final class Reply extends RuntimeException {
		final int http;
		final Object body;

		Reply(int http, Object body) {
			super(null, null, false, false);
			this.http = http;
			this.body = body;
		}
	}

	private static final class Session {
		final Account account;
		final String mac;

		Session(Account account, String mac) {
			this.account = account;
			this.mac = mac;
		}
	}

	private interface Route {
		Object handle(Map<String, String> f, Map<String, byte[]> files);
	}

	private final int grpcPort;
	private final Map<String, Route> routes = new HashMap<>();
	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<String, String> terminals = new HashMap<>();
	private final Set<String> authorised = new HashSet<>();
	private final Map<Integer, Recording> recordings = new LinkedHashMap<>();
	private final Map<String, Recording> uploads = new HashMap<>();
	private final List<Map<String, String>> suggestions = new ArrayList<>();
	private int nextId = 100;
	private String appVersion = "1.0", firmwareVersion;
	private int appCode = 1;
	private boolean appForce;
	private byte[] apk, firmware;
	private HttpServer server;
	private ExecutorService executor;
	/** The socket.io peer of the heartbeat and the box logout, served here at /socket.io/. */
	public final SocketIoPeer socketPeer = new SocketIoPeer();

	/** grpcPort: the speech server's port, handed out by getServerConfig. */
	public WebServer(int grpcPort) {
		this.grpcPort = grpcPort;
		addAccount(USER, PASSWORD);
		addAccount(FROZEN, PASSWORD).frozen = true;
		addAccount(TO_COMPLETE, PASSWORD).status = 2;
		addAccount(UNAUTHORISED, PASSWORD).needsTerminal = true;
		route(this::serverConfig, "huisheng_api/getServerConfig");
		route(this::checkLogin, "huisheng_api/checkLogin");
		route(this::checkStatus, "huisheng_api/checkStatus");
		route(this::detailInfo, "huisheng_api/detailInfo");
		route(this::changePassword, "huisheng_api/front/changePassword");
		route(this::changeUserInfo, "huisheng_api/front/changeUserInfo");
		route(this::latestVersion, "sample_api/checkVersionById", "sample_api/getLatestVersion", "huisheng_api/getLatestVersion");
		route((f, x) -> download(f, apk, appUrl()), "sample_api/downloadVersionFile", "huisheng_api/downloadVersionFile");
		route(this::firmwareCheck, "sample_api/firmware/check");
		route((f, x) -> download(f, firmware, firmwareUrl()), "huisheng_api/firmware/download");
		route(this::deviceNameUpdate, "huisheng_api/deviceNameUpdate");
		route(this::transferStart, "huisheng_api/transferStart");
		route(this::transferEnd, "huisheng_api/transferEnd", "demo_api/transferEnd");
		route(this::transFileList, "huisheng_api/transFileList", "example_api/transFileList");
		route(this::speechResult, "huisheng_api/speechResult");
		route(this::createAudio, "huisheng_api/createAudio");
		route(this::burstUpload, "huisheng_api/burstUpload");
		route(this::initTrigger, "huisheng_api/initTrigger");
		route(this::updateFileInfo, "huisheng_api/front/updateFileInfo");
		route(this::sendSuggestions, "example_api/sendSuggestions");
	}

	private void route(Route r, String... paths) {
		for (String p : paths) {
			routes.put("/" + p, r);
		}
	}

	// ---- API for tests and the start command

	public WebServer start() throws IOException {
		do {
			if (server != null) {
				server.stop(0);
			}
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		} while (server.getAddress().getPort() % 100 == 43); // the app takes https for an address ending in 43
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this::exchange);
		server.createContext("/socket.io/", socketPeer::exchange);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** "127.0.0.1:port": the form of the app's server address setting. */
	public String address() {
		return "127.0.0.1:" + port();
	}

	public String url() {
		return "http://" + address();
	}

	public synchronized Account addAccount(String username, String password) {
		Account a = new Account();
		a.username = username;
		a.password = password;
		a.userId = String.valueOf(nextId++);
		a.deviceId = String.valueOf(nextId++);
		accounts.put(username, a);
		return a;
	}

	public synchronized Account account(String username) {
		return accounts.get(username);
	}

	/** Authorises (or withdraws) the terminal with this mac, as an administrator would. */
	public synchronized void authoriseTerminal(String mac, boolean yes) {
		if (yes) {
			authorised.add(mac);
		} else {
			authorised.remove(mac);
		}
	}

	/** The name a terminal gave when asking for authorisation (checkStatus), null if it never asked. */
	public synchronized String terminalTitle(String mac) {
		return terminals.get(mac);
	}

	/** The app version offered; the default (1.0, code 1) is the app's own. */
	public synchronized void setAppVersion(String name, int code, boolean force, byte[] apkFile) {
		appVersion = name;
		appCode = code;
		appForce = force;
		apk = apkFile;
	}

	/** The pen firmware offered; none by default. */
	public synchronized void setFirmware(String version, byte[] bin) {
		firmwareVersion = version;
		firmware = bin;
	}

	public synchronized Recording recording(int id) {
		return recordings.get(id);
	}

	public synchronized List<Recording> recordings() {
		return new ArrayList<>(recordings.values());
	}

	/** The forms sendSuggestions received, as sent. */
	public synchronized List<Map<String, String>> suggestions() {
		return new ArrayList<>(suggestions);
	}

	// ---- HTTP

	private void exchange(HttpExchange ex) throws IOException {
		Map<String, String> f = new HashMap<>();
		Map<String, byte[]> files = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			form(query, f);
		}
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("multipart/")) {
			multipart(body, type, f, files);
		} else {
			form(new String(body, UTF_8), f);
		}
		Route route = routes.get(ex.getRequestURI().getPath());
		int http = 200;
		Object reply;
		try {
			if (route == null) {
				throw new Reply(404, err(404, "no such endpoint"));
			}
			synchronized (this) {
				reply = route.handle(f, files);
			}
		} catch (Reply r) {
			http = r.http;
			reply = r.body;
		} catch (RuntimeException e) {
			http = 500;
			reply = err(500, String.valueOf(e));
		}
		byte[] out;
		if (reply instanceof byte[]) {
			out = (byte[]) reply;
			ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		} else {
			out = new GsonBuilder().disableHtmlEscaping().create().toJson(reply).getBytes(UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		}
		ex.sendResponseHeaders(http, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static void form(String s, Map<String, String> f) {
		for (String kv : s.split("&")) {
			if (!kv.isEmpty()) {
				int eq = kv.indexOf('=');
				f.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), UTF_8), eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), UTF_8));
			}
		}
	}

	private static final Pattern NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");

	private static void multipart(byte[] body, String type, Map<String, String> f, Map<String, byte[]> files) {
		String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
			int h = part.indexOf("\r\n\r\n");
			Matcher m = NAME.matcher(h < 0 ? "" : part.substring(0, h));
			if (m.find() && part.endsWith("\r\n")) {
				byte[] value = part.substring(h + 4, part.length() - 2).getBytes(ISO_8859_1);
				if (part.substring(0, h).contains("filename=")) {
					files.put(m.group(1), value);
				} else {
					f.put(m.group(1), new String(value, UTF_8));
				}
			}
		}
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private static Map<String, Object> ok(Object data) {
		return map("code", 200, "data", data);
	}

	private static Map<String, Object> err(int code, String error) {
		return map("code", code, "error", error);
	}

	private static String get(Map<String, String> f, String key) {
		return f.getOrDefault(key, "");
	}

	/** The caller's session, or the reply the app takes as logged out (104), frozen (101) or no longer authorised (105). */
	private Session session(Map<String, String> f) {
		Session s = sessions.get(get(f, "token"));
		if (s == null) {
			throw new Reply(200, err(104, "token无效"));
		}
		if (s.account.frozen) {
			throw new Reply(200, err(101, "账号已被冻结"));
		}
		if (s.account.needsTerminal && !authorised.contains(s.mac)) {
			throw new Reply(200, err(105, "授权状态发生改变"));
		}
		return s;
	}

	private String newToken(Account a, String mac) {
		String token = Long.toHexString(Double.doubleToLongBits(Math.random())) + Integer.toHexString(nextId++);
		sessions.put(token, new Session(a, mac));
		return token;
	}

	/** The recording with this id that belongs to the caller, else a 400 reply. */
	private Recording own(Session s, String id) {
		Recording r = recordings.get(id.matches("\\d{1,9}") ? Integer.parseInt(id) : -1);
		if (r == null || !r.userId.equals(s.account.userId)) {
			throw new Reply(200, err(400, "文件不存在"));
		}
		return r;
	}

	// ---- config and accounts

	private Object serverConfig(Map<String, String> f, Map<String, byte[]> x) {
		return map("code", 200, "data", map(
				"GRPC", map("ip", "127.0.0.1", "port", String.valueOf(grpcPort)),
				"WEB", map("protocol", "http", "ip", "127.0.0.1", "port", String.valueOf(port())),
				"SCENES", Arrays.asList(map("id", 1, "scene", "meeting", "name", "会议"),
						map("id", 2, "scene", "interview", "name", "访谈"))));
	}

	private Object checkLogin(Map<String, String> f, Map<String, byte[]> x) {
		Account a = accounts.get(get(f, "username"));
		if (a == null) {
			return err(401, "用户不存在");
		}
		if (!a.password.equals(get(f, "password"))) {
			return err(400, "密码错误");
		}
		if (a.frozen) {
			return err(101, "用户已被冻结");
		}
		if (a.status == 2) {
			return ok(map("status", "2"));
		}
		String mac = get(f, "mac");
		if (a.needsTerminal && !authorised.contains(mac)) {
			return ok(map("status", "0"));
		}
		return ok(map("status", "1", "userId", a.userId, "token", newToken(a, mac), "username", a.username,
				"phone", a.phone, "device_id", a.deviceId));
	}

	private Object checkStatus(Map<String, String> f, Map<String, byte[]> x) {
		String mac = get(f, "mac");
		terminals.put(mac, get(f, "title"));
		return ok(map("status", authorised.contains(mac) ? "1" : "0"));
	}

	private Object detailInfo(Map<String, String> f, Map<String, byte[]> x) {
		Account a = accounts.get(get(f, "sn"));
		String username = get(f, "username");
		if (a == null) {
			return err(405, "sn号不存在");
		}
		if (a.status != 2) {
			return err(406, "sn号已经绑定用户");
		}
		if (!username.matches("\\w{2,32}")) {
			return err(401, "用户名格式错误");
		}
		if (accounts.containsKey(username) && accounts.get(username) != a) {
			return err(404, "用户名已存在");
		}
		if (get(f, "password").length() < 6) {
			return err(402, "密码格式错误");
		}
		if (!get(f, "phone").matches("1\\d{10}")) {
			return err(403, "手机格式错误");
		}
		accounts.remove(a.username);
		a.username = username;
		a.password = get(f, "password");
		a.phone = get(f, "phone");
		a.nickname = get(f, "nickname");
		a.status = 1;
		accounts.put(username, a);
		return ok(map("userId", a.userId, "username", a.username, "device_id", a.deviceId, "token", newToken(a, null)));
	}

	private Object changePassword(Map<String, String> f, Map<String, byte[]> x) {
		Session s = session(f);
		if (!s.account.userId.equals(get(f, "uid"))) {
			return err(400, "用户不匹配");
		}
		if (!s.account.password.equals(get(f, "old_pwd"))) {
			return err(400, "原密码错误");
		}
		if (get(f, "new_pwd").length() < 6) {
			return err(400, "密码格式错误");
		}
		s.account.password = get(f, "new_pwd");
		sessions.remove(get(f, "token"));
		return ok(map("token", newToken(s.account, s.mac)));
	}

	private Object changeUserInfo(Map<String, String> f, Map<String, byte[]> x) {
		Session s = session(f);
		if (!s.account.userId.equals(get(f, "uid"))) {
			return err(400, "用户不匹配");
		}
		if (!get(f, "phone").matches("1\\d{10}")) {
			return err(400, "手机格式错误");
		}
		s.account.phone = get(f, "phone");
		return ok(map());
	}

	private Object deviceNameUpdate(Map<String, String> f, Map<String, byte[]> x) {
		Session s = session(f);
		if (!s.account.deviceId.equals(get(f, "device_id")) || get(f, "title").isEmpty()) {
			return err(400, "设备名保存失败");
		}
		s.account.deviceTitle = get(f, "title");
		return ok(map());
	}

	// ---- versions, firmware

	/** Whether version a is newer than b, comparing their numbers part by part. */
	private static boolean newer(String a, String b) {
		String[] x = a.replaceAll("^\\D+|\\D+$", "").split("\\D+"), y = b.replaceAll("^\\D+|\\D+$", "").split("\\D+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0, q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
			if (p != q) {
				return p > q;
			}
		}
		return false;
	}

	private String appUrl() {
		return "app/" + appVersion + ".apk";
	}

	private String firmwareUrl() {
		return "firmware/" + firmwareVersion + ".BIN";
	}

	private Object latestVersion(Map<String, String> f, Map<String, byte[]> x) {
		session(f);
		String code = get(f, "versioncode");
		boolean update = code.matches("\\d{1,9}") ? appCode > Integer.parseInt(code) : newer(appVersion, get(f, "version"));
		return update ? ok(map("status", "1", "version", appVersion, "update_url", appUrl(), "is_force", appForce ? "1" : "0"))
				: ok(map("status", "0"));
	}

	private Object firmwareCheck(Map<String, String> f, Map<String, byte[]> x) {
		session(f);
		if (firmwareVersion == null || !newer(firmwareVersion, get(f, "version"))) {
			return ok(map("update_status", 0));
		}
		return ok(map("update_status", 1, "version", firmwareVersion, "update_url", firmwareUrl()));
	}

	private Object download(Map<String, String> f, byte[] file, String url) {
		if (!sessions.containsKey(get(f, "token"))) {
			throw new Reply(401, err(104, "token无效"));
		}
		if (file == null || !url.equals(get(f, "url"))) {
			throw new Reply(404, err(400, "文件不存在"));
		}
		return file;
	}

	// ---- recordings

	private Recording newRecording(Session s, String title, String fileName, String scene, String status) {
		Recording r = new Recording();
		r.id = nextId++;
		r.userId = s.account.userId;
		r.title = title;
		r.fileName = fileName;
		r.scene = scene;
		r.status = status;
		recordings.put(r.id, r);
		return r;
	}

	private static boolean knownScene(String scene) {
		return scene.equals("1") || scene.equals("2");
	}

	private Object transferStart(Map<String, String> f, Map<String, byte[]> x) {
		Session s = session(f);
		if (!knownScene(get(f, "scene"))) {
			return err(400, "场景不存在");
		}
		Recording r = newRecording(s, get(f, "title"), get(f, "file_name"), get(f, "scene"), "4");
		return ok(map("fileid", String.valueOf(r.id)));
	}

	private Object transferEnd(Map<String, String> f, Map<String, byte[]> x) {
		Recording r = own(session(f), get(f, "id"));
		if (r.status.equals("4")) {
			r.status = "5";
		}
		return ok(map());
	}

	private Object createAudio(Map<String, String> f, Map<String, byte[]> x) {
		Session s = session(f);
		Recording r = get(f, "fileid").isEmpty() ? newRecording(s, get(f, "title"), get(f, "filename"), get(f, "scene"), "6")
				: own(s, get(f, "fileid"));
		r.fileName = get(f, "filename");
		r.identifier = get(f, "identifier");
		r.status = "6";
		r.chunks.clear();
		r.data = null;
		uploads.put(r.identifier, r);
		return map("code", 200, "data", map("fileId", r.id));
	}

	private Object burstUpload(Map<String, String> f, Map<String, byte[]> files) {
		Recording r = uploads.get(get(f, "identifier"));
		if (files.isEmpty() && !f.containsKey("chunkNumber")) { // GET: the chunks already held
			return map("uploaded", r == null ? List.of() : new ArrayList<>(r.chunks.keySet()));
		}
		try {
			session(f);
		} catch (Reply e) {
			return map("code", 104, "result", false, "isMerged", false);
		}
		String n = get(f, "chunkNumber"), total = get(f, "totalChunks");
		if (r == null || !String.valueOf(r.id).equals(get(f, "fileid")) || !files.containsKey("file")
				|| !n.matches("\\d{1,6}") || !total.matches("\\d{1,6}") || Integer.parseInt(n) < 1 || Integer.parseInt(n) > Integer.parseInt(total)) {
			return map("result", false, "isMerged", false);
		}
		r.totalChunks = Integer.parseInt(total);
		r.chunks.put(Integer.parseInt(n), files.get("file"));
		boolean merge = r.data == null && r.chunks.size() == r.totalChunks;
		if (merge) {
			int len = 0;
			for (byte[] c : r.chunks.values()) {
				len += c.length;
			}
			r.data = new byte[len];
			len = 0;
			for (byte[] c : r.chunks.values()) {
				System.arraycopy(c, 0, r.data, len, c.length);
				len += c.length;
			}
		}
		return map("result", true, "isMerged", merge);
	}

	private Object initTrigger(Map<String, String> f, Map<String, byte[]> x) {
		Recording r = own(session(f), get(f, "id"));
		if (r.data == null) {
			return err(400, "文件未上传完成");
		}
		r.status = "0";
		return ok(map());
	}

	/** Reports the statuses, then moves each waiting or transcribing file one step on: each poll is the stand-in's clock. */
	private Object transFileList(Map<String, String> f, Map<String, byte[]> x) {
		Session s = session(f);
		List<Object> list = new ArrayList<>();
		for (String id : get(f, "file_id").replaceAll("[\\[\\]\\s]", "").split(",")) {
			Recording r = recordings.get(id.matches("\\d{1,9}") ? Integer.parseInt(id) : -1);
			if (r != null && r.userId.equals(s.account.userId)) {
				list.add(map("id", id, "status", r.status));
				r.status = r.status.equals("0") ? "1" : r.status.equals("1") ? "2" : r.status;
			}
		}
		return ok(map("list", list));
	}

	private Object speechResult(Map<String, String> f, Map<String, byte[]> x) {
		Recording r = recordings.get(get(f, "fileid").matches("\\d{1,9}") ? Integer.parseInt(get(f, "fileid")) : -1);
		if (r == null || !r.status.equals("2") || r.data == null) {
			return ok(map("status", 0));
		}
		List<Object> list = new ArrayList<>();
		float seconds = r.data.length / 32000f;
		for (int i = 0; i == 0 || i * 5 < seconds; i++) {
			list.add(map("txt", r.fileName + " 第" + (i + 1) + "段", "startTime", String.valueOf(i * 5f),
					"endTime", String.valueOf(Math.min(seconds, i * 5f + 5)), "speaker", "1"));
		}
		return ok(map("status", 1, "result", map("list", list)));
	}

	private Object updateFileInfo(Map<String, String> f, Map<String, byte[]> x) {
		Recording r = own(session(f), get(f, "id"));
		if (get(f, "title").isEmpty()) {
			return err(400, "标题不能为空");
		}
		r.title = get(f, "title");
		return ok(map());
	}

	/** The text travels under "describe". */
	private Object sendSuggestions(Map<String, String> f, Map<String, byte[]> x) {
		session(f);
		if (get(f, "describe").isEmpty()) {
			return ok(map("status", 0));
		}
		suggestions.add(new HashMap<>(f));
		return ok(map("status", 1));
	}
}
