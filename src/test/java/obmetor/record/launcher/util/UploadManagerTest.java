/*
 * Runs UploadManager against a loopback HTTP server that stands in for the upload API and records
 * each chunk it gets. A 2,100,000-byte file splits into 1,024,000 + 1,024,000 + 52,000 bytes,
 * giving three chunks named rec_1.pcm to rec_3.pcm, each tagged with the file id 7 that
 * createAudio returned. The server's reply to the last chunk reports the merge, after which the
 * manager calls initTrigger, which releases the latch the tests wait on. The second test then
 * resumes with that id and expects only the chunks the server says it lacks.
 */
package obmetor.record.launcher.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import obmetor.record.launcher.base.MyApplication;
import obmetor.record.launcher.base.QuietApplication;
import obmetor.record.launcher.bean.FileUploadBean;
import obmetor.record.launcher.bean.MeetingBean;

/** createAudio → 1,024,000-byte chunks sent one by one → initTrigger once the server has merged them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = QuietApplication.class)
public class UploadManagerTest {
	private HttpServer server;

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * Reads one form field from a multipart body. After the name line it skips the part's header
	 * lines up to the blank line and returns the first value line, or null when the field is
	 * absent.
	 */
	private static String field(String body, String name) {
		Matcher m = Pattern.compile("name=\"" + name + "\"\r\n(?:[^\r\n]+\r\n)*\r\n([^\r\n]*)").matcher(body);
		return m.find() ? m.group(1) : null;
	}

	private final List<String> chunks = Collections.synchronizedList(new ArrayList<String>());
	private final String[] trigger = new String[1];
	/**
	 * Not final: the resume test swaps in a new latch so that the second initTrigger can be
	 * awaited on its own.
	 */
	private CountDownLatch triggered = new CountDownLatch(1);
	private Activity activity;

	/**
	 * The upload endpoints on a loopback server: createAudio gives file id 7, each chunk is kept in chunks and merges
	 * at its last number, a resume's query is told that chunk 1 is there, and initTrigger counts down triggered.
	 */
	private MyApplication startServer() throws Exception {
		// Port 0 lets the system pick a free port; the app is pointed at it below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/huisheng_api/", exchange -> {
			// ISO-8859-1 maps each byte to one char, so the binary chunk data cannot break the
			// decoding and the header regexes still match.
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			String path = exchange.getRequestURI().getPath();
			String reply = "{}";
			if (path.endsWith("/createAudio")) {
				reply = "{\"code\":200,\"data\":{\"fileId\":7}}";
			} else if (path.endsWith("/burstUpload") && exchange.getRequestMethod().equals("GET")) {
				reply = "{\"uploaded\":[1]}";
			} else if (path.endsWith("/burstUpload")) {
				String number = field(body, "chunkNumber");
				// Takes the file part's own filename and Content-Length headers, which give the
				// chunk's name and byte count.
				Matcher size = Pattern.compile("filename=\"([^\"]+)\"\r\nContent-Type: [^\r\n]+\r\nContent-Length: (\\d+)").matcher(body);
				size.find();
				chunks.add(number + "/" + field(body, "totalChunks") + " " + size.group(1) + " " + size.group(2) + " fileid=" + field(body, "fileid"));
				// isMerged is true only when chunkNumber equals totalChunks, e.g. 3 of 3.
				reply = "{\"result\":true,\"isMerged\":" + number.equals(field(body, "totalChunks")) + "}";
			} else if (path.endsWith("/initTrigger")) {
				trigger[0] = body;
				triggered.countDown();
			}
			byte[] out = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(Activity.class).create().get();
		MyApplication app = (MyApplication) activity.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		app.setWebUrl("http://127.0.0.1:" + server.getAddress().getPort());
		return app;
	}

	/** A 2,100,000-byte recording and its row, and the bean the list's upload makes of it. */
	private FileUploadBean recording(MyApplication app) throws Exception {
		File file = new File(app.getRecordDir(), "rec.pcm");
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			raf.setLength(2100000);
		}
		MeetingBean row = new MeetingBean();
		row.setPath(file.getPath());
		// The row is there so the manager can store the returned file id against this path, which
		// the first test polls for.
		new MeetingDao(app).insert(row);

		FileUploadBean bean = new FileUploadBean();
		bean.setFile(file);
		bean.setFilename("rec.pcm");
		bean.setFiletype("pcm/*");
		bean.setIdentifier("pen1abc");
		bean.setToken("tok");
		bean.setTotalChunks(3);
		bean.setFileid("");
		bean.setTitle("title");
		return bean;
	}

	@Test
	public void uploadsTheFileInNumberedChunksThenTriggersTranscription() throws Exception {
		MyApplication app = startServer();
		new UploadManager(activity).createAudio(recording(app));

		assertTrue(triggered.await(20, TimeUnit.SECONDS));
		assertEquals("[1/3 rec_1.pcm 1024000 fileid=7, 2/3 rec_2.pcm 1024000 fileid=7, 3/3 rec_3.pcm 52000 fileid=7]",
				chunks.toString());
		assertTrue(trigger[0].contains("id=7"));
		assertFalse(new File(app.getRecordDir() + "/usbfile/rec_1.pcm").exists());
		// The file id may reach the table later than the trigger, so this polls up to 50 times at
		// 100 ms before the final check.
		for (int i = 0; i < 50 && !"7".equals(new MeetingDao(app).queryAll(false).get(0).getFileid()); i++) {
			Thread.sleep(100);
		}
		assertEquals("7", new MeetingDao(app).queryAll(false).get(0).getFileid());
	}

	@Test
	public void aResumeOnTheManagerOfAnEarlierUploadSendsTheChunksTheServerLacks() throws Exception {
		FileUploadBean bean = recording(startServer());
		UploadManager manager = new UploadManager(activity);
		manager.createAudio(bean);
		assertTrue(triggered.await(20, TimeUnit.SECONDS));
		// Clears what the first upload left, so only the resume's chunks are compared.
		chunks.clear();
		triggered = new CountDownLatch(1);
		bean.setFileid("7");
		manager.resumeUpload(bean); // the server holds chunk 1
		assertTrue(triggered.await(20, TimeUnit.SECONDS));
		assertEquals("[2/3 rec_2.pcm 1024000 fileid=7, 3/3 rec_3.pcm 52000 fileid=7]", chunks.toString());
	}
}
