package obmetor.record.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsatec.penblesdk.SdkState;
import com.torsatec.penblesdk.TntAgent;
import com.torsatec.penblesdk.ble.agent.DeviceCallback;
import com.torsatec.penblesdk.core.BleDevice;
import com.torsatec.penblesdk.core.ConnectState;
import com.torsatec.penblesdk.stubs.StandInPen;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import obmetor.record.launcher.base.MyApplication;
import obmetor.record.launcher.base.SyncPenService;
import obmetor.record.launcher.bean.MeetingBean;
import obmetor.record.launcher.ui.DialogueFileActivity;
import obmetor.record.launcher.ui.EditActivity;
import obmetor.record.launcher.ui.MainActivity;
import obmetor.record.launcher.ui.PenManagerActivity;
import obmetor.record.launcher.ui.RecordFileActivity;
import obmetor.record.launcher.util.DateUtils;
import obmetor.record.launcher.util.Md5Util;
import obmetor.record.launcher.util.MeetingDao;
import obmetor.record.recordpen.R;
import standin.WebServer;

/**
 * The recordings list (MainActivity's file tab: sync from the pen, upload for transcription, sort,
 * bulk delete) and a recording's detail (RecordFileActivity), logged in on the stand-in web server; the pen test
 * begins behind the licence check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApp.StandInApplication.class)
public class RecordingsTest extends OnStandIns {
	private static final String PEN_KEY = "YOUR_PEN_SDK_KEY"; // the key MyApplication starts the SDK with
	private static final long SESSION = 1700000000L; // 2023-11-14 22:13:20 UTC
	/**
	 * Set anew in logIn for each test, since Robolectric gives every test a fresh application.
	 */
	private MyApplication app;
	/**
	 * The app's recording directory; test paths are built by appending a file name to it, so files
	 * land where the app looks for them.
	 */
	private String dir;
	/**
	 * Stays null unless a test calls connectPen; closePen relies on that to skip teardown.
	 */
	private StandInPen pen;

	/** Storage as on a device, and alice logged in on the stand-in web server the app's start-up found. */
	@Before
	public void logIn() throws Exception {
		app = (MyApplication) RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		dir = app.getRecordDir();
		// The web URL comes from the app's start-up config, which may arrive later, so requests
		// wait until it is set.
		waitFor(() -> app.getWebUrl() != null);
		// Logging in through the server's own endpoint keeps the UI out of setup; the mac sent is
		// the app's box MAC, so the server ties the token to this device.
		JSONObject user = post("huisheng_api/checkLogin", "username", WebServer.USER, "password", WebServer.PASSWORD,
				"mac", app.getBoxMac());
		app.setWebToken(user.getString("token"));
		app.setRecordingName(user.getString("userId"));
		app.setDeviceName(user.getString("device_id"));
		app.setLoginName(WebServer.USER);
	}

	@After
	public void closePen() {
		// Only a test that connected the pen has an SDK agent and pen to close.
		if (pen != null) {
			TntAgent.getBleAgent().close();
			pen.close();
		}
	}

	@Test
	public void syncBringsThePensNewRecordingsIntoTheList() throws Exception {
		connectPen();
		// The seeded row below has this recording's time as its name, so sync should treat it as
		// already known and add only the second one.
		pen.addRecording(SESSION, 10); // already in the list
		pen.addRecording(SESSION + 3600, 50); // one second, new
		seed("offline", "-1", "", "0", "20231114221320", "未转写", new byte[320]);
		// The service is built by hand and registered for bindService, so MainActivity's bind
		// receives this instance's binder.
		SyncPenService service = Robolectric.buildService(SyncPenService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncPenService.class),
				service.new SyncBinder());
		Activity main = openList().get();
		TextView strip = main.findViewById(R.id.tv_connect);
		assertEquals("87%", strip.getText().toString()); // the pen's battery
		service.onBind(new Intent(app, SyncPenService.class)); // what Android calls for MainActivity's bind
		// Two rows means the new recording was added and the old one not duplicated; the FTP flag
		// going false marks the end of the transfer.
		waitFor(() -> rows(main).size() == 2 && !app.getFtpEnabled());
		// The new recording is an hour after SESSION, so its title carries that time in minutes.
		assertEquals(WebServer.USER + "-2023-11-14 23:13", rows(main).get(0));
		File opus = new File(dir + "20231114231320.opus");
		// The .opus kept on the phone must match the pen's bytes exactly.
		assertArrayEquals(pen.recordings.get(SESSION + 3600), Files.readAllBytes(opus.toPath()));
		assertEquals(32000, new File(opus.getPath() + ".pcm").length()); // decoded: 16 kHz mono, 16 bit
		// The list query returns the seeded row first and the synced one second.
		MeetingBean row = new MeetingDao(app).queryAll(false).get(1);
		assertEquals(opus.getPath() + ".pcm", row.getPath());
		assertEquals("-1", row.getStatus());
		strip.performClick();
		assertEquals(PenManagerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anUploadedRecordingGetsItsTranscript() throws Exception {
		byte[] opus = new byte[3000];
		Files.write(new File(dir + "20231114221320.opus").toPath(), opus);
		seed("offline", "-1", "", "0", "20231114221320", "未转写", new byte[64000]);
		ActivityController<MainActivity> list = openList();
		Activity main = list.get();
		// The sync_file menu entry puts the list into its transcribe-selection mode, where
		// record_delete acts on the checked rows.
		menu(main, R.id.sync_file);
		row(main, 0).findViewById(R.id.cb_fgrecord).performClick();
		main.findViewById(R.id.record_delete).performClick(); // "转写"
		list.pause().resume(); // away and back while it is transcribed
		// Status "2" is the finished state here; the list also shows "转写完成" for it below.
		waitFor(() -> "2".equals(new MeetingDao(app).queryAll(false).get(0).getStatus()));
		MeetingBean row = new MeetingDao(app).queryAll(false).get(0);
		// The server must have received the .opus bytes, not the 64000-byte decoded PCM seeded
		// with the row.
		assertArrayEquals(opus, StartApp.servers.web.recording(Integer.parseInt(row.getFileid())).data); // the .opus went up
		waitFor(() -> "转写完成".equals(text(row(main, 0), R.id.fg_content_tv)));
		Activity detail = open(main, 0);
		waitFor(() -> sentences(detail).size() == 1);
		assertEquals("20231114221320.opus 第1段", sentences(detail).get(0));
	}

	@Test
	public void anInterruptedUploadIsResumedWithThePensFile() throws Exception {
		File opus = new File(dir + "20231114221320.opus");
		// The row is left in status "6" with a file id the server issued but no data.
		String fileId = interruptedUpload(opus);
		// Opening the list alone must resume the upload; nothing is clicked.
		openList();
		waitFor(() -> StartApp.servers.web.recording(Integer.parseInt(fileId)).data != null);
		assertArrayEquals(Files.readAllBytes(opus.toPath()), StartApp.servers.web.recording(Integer.parseInt(fileId)).data);
	}

	@Test
	public void anInterruptedUploadIsResumedOnceWhileALongListIsShownAgain() throws Exception {
		// These ten times sort just before the interrupted recording's, so that recording is the
		// newest and shows at the top.
		for (int i = 10; i < 20; i++) {
			seed("online", "5", "", "0", "202311142213" + i, "[]", new byte[320]); // more rows than the screen shows
		}
		String fileId = interruptedUpload(new File(dir + "20231114221320.opus")); // the top row
		Activity main = openList().get();
		// Each sort pick binds the visible rows again; the resume must not start once per bind.
		menu(main, R.id.setup_time); // the rows shown bound again, the last one still not
		menu(main, R.id.setup_time);
		waitFor(() -> StartApp.servers.web.recording(Integer.parseInt(fileId)).data != null);
		// The log tag is spelt as the app writes it; exactly one "断点续传中" line proves one resume.
		assertEquals(1, ShadowLog.getLogsForTag("uplpad").stream().filter(log -> log.msg.equals("断点续传中")).count());
	}

	@Test
	public void recordingsMadeTwelveHoursApartAreUploadedApart() throws Exception {
		File[] opus = {new File(dir + "20231114011320.opus"), new File(dir + "20231114131320.opus")};
		for (int i = 0; i < 2; i++) {
			// The sizes differ by a byte so the server data shows which file was uploaded to which
			// id.
			Files.write(opus[i].toPath(), new byte[3000 + i]);
			// Upload identifiers are built from the file's modified time, so these two times
			// twelve hours apart must give two identifiers.
			opus[i].setLastModified(new GregorianCalendar(2023, Calendar.NOVEMBER, 14, 1 + 12 * i, 13, 20).getTimeInMillis());
			seed("offline", "-1", "", "0", opus[i].getName().replace(".opus", ""), "未转写", new byte[320]);
		}
		Activity main = openList().get();
		menu(main, R.id.sync_file);
		main.findViewById(R.id.record_allelection).performClick(); // both
		main.findViewById(R.id.record_delete).performClick(); // "转写"
		// Seeded rows have an empty file id; every row getting one means both uploads started.
		waitFor(() -> new MeetingDao(app).queryAll(false).stream().noneMatch(row -> row.getFileid().isEmpty()));
		List<MeetingBean> rows = new MeetingDao(app).queryAll(false);
		WebServer.Recording first = StartApp.servers.web.recording(Integer.parseInt(rows.get(0).getFileid()));
		WebServer.Recording second = StartApp.servers.web.recording(Integer.parseInt(rows.get(1).getFileid()));
		assertNotEquals(first.identifier, second.identifier);
		waitFor(() -> first.data != null && second.data != null);
		assertArrayEquals(Files.readAllBytes(opus[1].toPath()), second.data);
	}

	@Test
	public void aSavedDialogueIsListedAndOpensItsOwnPlayback() throws Exception {
		// Dialogue rows carry no status, file id or edit stamp, so the list must cope with nulls
		// there.
		seed("dialogue", null, null, null, "202311142213", "[\"你好\"]", new byte[320]); // as DialogueActivity saves it
		Activity main = openList().get();
		assertEquals(List.of(WebServer.USER + "-202311142213"), rows(main));
		assertEquals(View.GONE, main.findViewById(R.id.fg_record_tv).getVisibility()); // "no recordings"
		assertEquals(DialogueFileActivity.class.getName(), tap(main, 0).getComponent().getClassName());
	}

	@Test
	public void theDetailScreenUploadsARecordingAndShowsItsTranscript() throws Exception {
		// A null file id gives the detail screen no server recording, so its button has to start a
		// new upload.
		seed("online", "5", null, "0", "20231114221320", "[]", new byte[32000]); // transferStart had no answer
		Activity detail = open(openList().get(), 0);
		detail.findViewById(R.id.btn_starttranscribes).performClick(); // "非实时转写"
		waitFor(() -> sentences(detail).size() == 1);
		assertEquals("20231114221320.pcm 第1段", sentences(detail).get(0));
		assertEquals("2", new MeetingDao(app).queryAll(false).get(0).getStatus());
	}

	@Test
	public void theDetailPlaysWithTheSentenceHighlightedAndKeepsEdits() throws Exception {
		// The recording is created on the server first so the title edit below has a file id to
		// send.
		String fileId = post("huisheng_api/transferStart", "token", app.getWebToken(), "scene", "1", "title", "t",
				"file_name", "a.pcm").getString("fileid");
		// Each sentence lasts two seconds (see sentence): the first covers 0 to 2 s, the second 2
		// to 4 s. The PCM is four seconds at 32000 bytes a second, which is 128000 bytes.
		seed("online", "5", fileId, "0", "20231114221320", "[" + sentence("第一句", 0) + "," + sentence("第二句", 2) + "]",
				new byte[4 * 32000]);
		Activity detail = open(openList().get(), 0);
		AtomicInteger played = new AtomicInteger();
		CountDownLatch hold = new CountDownLatch(1);
		// The listener runs as audio is written; blocking it on hold keeps playback stopped at 2.5
		// s so the highlight can be read.
		ShadowAudioTrack.OnAudioDataWrittenListener track = (t, bytes, format) -> {
			if (played.addAndGet(bytes.length) >= 80000) { // 2.5 s: within the second sentence
				await(hold);
			}
		};
		ShadowAudioTrack.addAudioDataListener(track);
		try {
			detail.findViewById(R.id.item_play_iv).performClick();
			waitFor(() -> played.get() >= 80000);
			// One second of looper time lets the screen's progress updates mark the sentence being
			// played.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			RecyclerView sentences = detail.findViewById(R.id.recordfile_rv);
			assertEquals(Color.parseColor("#1296DB"), ((TextView) sentences.getChildAt(1).findViewById(R.id.dialogue_chinesetv)).getCurrentTextColor());
			assertNotEquals(Color.parseColor("#1296DB"), ((TextView) sentences.getChildAt(0).findViewById(R.id.dialogue_chinesetv)).getCurrentTextColor());
		} finally {
			// Releasing the hold in finally keeps a failed assertion from leaving the audio writer
			// blocked; await would still give up after ten seconds.
			hold.countDown();
			ShadowAudioTrack.removeAudioDataListener(track);
		}
		// The edit goes through EditActivity and its result, and must update the sentence list,
		// the saved row and, for the title, the server.
		edit(detail, ((RecyclerView) detail.findViewById(R.id.recordfile_rv)).getChildAt(1).findViewById(R.id.changetext), "改过的第二句");
		assertEquals("改过的第二句", sentences(detail).get(1));
		edit(detail, detail.findViewById(R.id.changetitle), "新标题");
		assertEquals("新标题", text(detail.getWindow().getDecorView(), R.id.file_title));
		MeetingBean row = new MeetingDao(app).queryAll(false).get(0);
		assertEquals("新标题", row.getTitle());
		assertTrue(row.getChinesetext().contains("改过的第二句"));
		assertEquals("新标题", StartApp.servers.web.recording(Integer.parseInt(fileId)).title);
	}

	@Test
	public void aRecordingPlayedToItsEndPlaysAgainOnTheNextTap() throws Exception {
		// 3200 bytes is a tenth of a second at 32000 bytes a second, so playback ends almost at
		// once.
		seed("online", "5", "", "0", "20231114221320", "[]", new byte[3200]);
		Activity detail = open(openList().get(), 0);
		ImageView play = detail.findViewById(R.id.item_play_iv);
		play.performClick();
		waitFor(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.mipmap.file_play); // the end
		play.performClick();
		// The icon changes straight away on the tap, with no idling needed, once the earlier
		// playback has ended.
		assertEquals(R.mipmap.file_suspend, shadowOf(play.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aSentenceSavedWithoutItsEndTimeIsEditedWithTheOthersKept() throws Exception {
		// The third sentence has no endtime field at all, unlike those sentence builds.
		seed("online", "5", "", "0", "20231114221320", "[" + sentence("第一句", 0) + "," + sentence("第二句", 2)
				+ ",{\"starttime\":\"4\",\"txt\":\"第三句\",\"speaker\":\"1\"}]", new byte[320]); // its last end time never known
		Activity detail = open(openList().get(), 0);
		edit(detail, ((RecyclerView) detail.findViewById(R.id.recordfile_rv)).getChildAt(0).findViewById(R.id.changetext), "改过的第一句");
		String saved = new MeetingDao(app).queryAll(false).get(0).getChinesetext();
		assertTrue(saved, saved.contains("改过的第一句") && saved.contains("第二句") && saved.contains("第三句"));
	}

	@Test
	public void aDetailBackAfterTheScreenWentOffKeepsOnePoll() throws Exception {
		// Status "1" with a file id makes the detail screen poll the server for the transcript.
		seed("online", "1", "1", "0", "20231114221320", "[]", new byte[320]); // being transcribed
		ActivityController<RecordFileActivity> detail = Robolectric.buildActivity(RecordFileActivity.class, tap(openList().get(), 0)).setup();
		shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false); // the screen went off
		// Passing through stop and restart with the screen non-interactive exercises the path
		// where the screen schedules its poll again on return.
		detail.pause().stop().restart().start().resume();
		// The activity's private handler is read by reflection so only its own messages are
		// counted.
		Handler handler = ReflectionHelpers.getField(detail.get(), "handler");
		int polls = 0;
		// The main looper's queue is walked as a linked list through MessageQueue's mMessages and
		// Message's next fields; these are Android internals that Robolectric's looper keeps.
		for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
			// Counts only messages with what 6 sent to that handler, so other queued work does not
			// affect the count.
			polls += m.getTarget() == handler && m.what == 6 ? 1 : 0;
		}
		assertEquals(1, polls);
	}

	@Test
	public void sortsByCreationOrByEditTime() throws Exception {
		// Rows 0 and 2 carry the same edit stamp and row 1 has "0" for never edited; their times
		// differ only in the last digit, which suffixes reads back.
		seed("online", "5", "", "20240101090000", "20231114221320", "[]", new byte[320]);
		seed("online", "5", "", "0", "20231114221321", "[]", new byte[320]);
		seed("online", "5", "", "20240101090000", "20231114221322", "[]", new byte[320]);
		Activity main = openList().get();
		assertEquals(List.of("2", "1", "0"), suffixes(rows(main))); // newest first
		menu(main, R.id.update_time);
		// The two edited rows share a stamp; this checks the order the app gives them, with the
		// unedited row last.
		assertEquals(List.of("0", "2", "1"), suffixes(rows(main))); // edited first, the unedited last
	}

	@Test
	public void aStatusReplyArrivingInATranscribeSelectionLeavesTheSelectableRows() throws Exception {
		String fileId = post("huisheng_api/transferStart", "token", app.getWebToken(), "scene", "1", "title", "t",
				"file_name", "a.pcm").getString("fileid");
		WebServer.Recording recording = StartApp.servers.web.recording(Integer.parseInt(fileId));
		// Status "5" on the server keeps the row in polling until the test changes it.
		recording.status = "5";
		seed("online", "5", fileId, "0", "20231114221320", "[]", new byte[320]);
		seed("online", "-1", "", "0", "20231114221321", "未转写", new byte[320]);
		Activity main = openList().get();
		recording.status = "2"; // transcribed meanwhile
		// Five seconds of looper time fires the list's next poll, which goes out over real HTTP.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the next poll goes out
		// The menu is opened and picked without idling in between, unlike menu, so the pick
		// happens before the poll's reply is delivered.
		main.findViewById(R.id.menu_iv).performClick(); // and "转写" is picked before its reply
		ShadowDialog.getLatestDialog().findViewById(R.id.sync_file).performClick();
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle(); // the reply
		// Only the row that was never transcribed may stay selectable once the reply marks the
		// other transcribed.
		assertEquals(List.of(WebServer.USER + "-20231114221321"), rows(main));
		main.findViewById(R.id.record_cancle).performClick();
		// Leaving selection mode must keep the status the reply brought in the database.
		waitFor(() -> "2".equals(new MeetingDao(app).queryAll(false).get(0).getStatus())); // not lost
	}

	@Test
	public void bulkDeleteRemovesFilesAndRowsAndTheListIsNormalAgain() throws Exception {
		// The list shows the newest first, so position 0 is files[2] and position 2 is files[0]:
		// the outer two are deleted and the middle one kept.
		File[] files = {seed("online", "5", "", "0", "20231114221320", "[]", new byte[320]),
				seed("online", "5", "", "0", "20231114221321", "[]", new byte[320]),
				seed("online", "5", "", "0", "20231114221322", "[]", new byte[320])};
		Activity main = openList().get();
		menu(main, R.id.bulk_manger);
		row(main, 0).findViewById(R.id.cb_fgrecord).performClick();
		row(main, 2).findViewById(R.id.cb_fgrecord).performClick();
		main.findViewById(R.id.record_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_conf_tv).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(files[0].exists() || files[2].exists());
		assertTrue(files[1].exists());
		assertEquals(1, new MeetingDao(app).queryAll(false).size());
		// After the delete the list must be back in normal mode: checkboxes and the delete button
		// hidden, and the pen strip shown again.
		assertEquals(View.GONE, row(main, 0).findViewById(R.id.cb_fgrecord).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.record_delete).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.tv_connect).getVisibility());
		menu(main, R.id.bulk_manger);
		assertFalse(((CheckBox) row(main, 0).findViewById(R.id.cb_fgrecord)).isChecked()); // no selection left over
		main.findViewById(R.id.record_cancle).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, row(main, 0).findViewById(R.id.cb_fgrecord).getVisibility());
	}

	// ---- the app's screens

	private ActivityController<MainActivity> openList() {
		// The "file" extra opens the recordings tab.
		ActivityController<MainActivity> list = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("type", "file")).setup(); // as the home screen opens it
		// Idling lets the list load its rows and lay them out before any test reads them.
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	/** Opens the popup menu (sort, bulk manage, transcribe) and picks an entry. */
	private static void menu(Activity main, int entry) {
		// The popup is a dialog, so it is found through ShadowDialog after idling lets it show.
		main.findViewById(R.id.menu_iv).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(entry).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View row(Activity main, int position) {
		// getChildAt counts laid-out children, which match list positions only while the list is
		// scrolled to the top, as it is after openList.
		return ((RecyclerView) main.findViewById(R.id.fg_record_rv)).getChildAt(position);
	}

	/**
	 * Returns only the rows laid out on screen, so a long list yields fewer titles than it has
	 * rows.
	 */
	private static List<String> rows(Activity main) {
		List<String> titles = new ArrayList<>();
		RecyclerView list = main.findViewById(R.id.fg_record_rv);
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(text(list.getChildAt(i), R.id.fg_title_tv));
		}
		return titles;
	}

	/** Taps a row: the screen the list starts. */
	private static Intent tap(Activity main, int position) {
		// The click goes to rootlayout, the view that carries the row's click handler; the
		// returned intent is null if nothing was started.
		row(main, position).findViewById(R.id.rootlayout).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	/** Taps a recording and starts its detail screen. */
	private static Activity open(Activity main, int position) {
		Intent intent = tap(main, position);
		// Fails at once if the row is not a recording, for example a dialogue row that opens
		// DialogueFileActivity.
		assertEquals(RecordFileActivity.class.getName(), intent.getComponent().getClassName());
		Activity detail = Robolectric.buildActivity(RecordFileActivity.class, intent).setup().get();
		// Idling lets the detail screen load its sentences and lay them out.
		shadowOf(Looper.getMainLooper()).idle();
		return detail;
	}

	private static List<String> sentences(Activity detail) {
		List<String> texts = new ArrayList<>();
		RecyclerView list = detail.findViewById(R.id.recordfile_rv);
		for (int i = 0; i < list.getChildCount(); i++) {
			texts.add(text(list.getChildAt(i), R.id.dialogue_chinesetv));
		}
		return texts;
	}

	/** Taps an edit button, types into EditActivity, saves, and hands its result back. */
	private static void edit(Activity detail, View button, String text) {
		button.performClick();
		ShadowActivity.IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
		// 100 is the request code the detail screen uses for EditActivity; receiveResult below
		// must pass the same started intent back for its onActivityResult to match.
		assertEquals(100, started.requestCode);
		Activity edit = Robolectric.buildActivity(EditActivity.class, started.intent).setup().get();
		((EditText) edit.findViewById(R.id.edit_et)).setText(text);
		edit.findViewById(R.id.edit_finish).performClick();
		// A title edit finishes only after the server answers, so waiting on finishing covers both
		// the sentence and the title case.
		waitFor(edit::isFinishing); // a title waits for the server
		shadowOf(detail).receiveResult(started.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	// ---- data, server and pen

	/** A row as the app saves it, with its recording file. */
	private File seed(String type, String status, String fileId, String edited, String time, String text, byte[] pcm)
			throws Exception {
		// Offline rows point at the decoded file next to the pen's .opus, named as sync names it
		// (".opus.pcm"); other rows use a plain ".pcm".
		File file = new File(dir + time + ("offline".equals(type) ? ".opus.pcm" : ".pcm"));
		Files.write(file.toPath(), pcm);
		MeetingBean row = new MeetingBean();
		row.setType(type);
		row.setStatus(status);
		row.setFileid(fileId);
		row.setIsedit(edited);
		row.setTime(time);
		row.setChinesetext(text);
		// The title is the user name, a dash and the time, the same form the list shows for synced
		// recordings.
		row.setTitle(WebServer.USER + "-" + time);
		row.setPath(file.getPath());
		// Insert reports success as a boolean; asserting it makes a bad seed fail here rather than
		// later in the list.
		assertTrue(new MeetingDao(app).insert(row));
		return file;
	}

	/** A pen recording whose upload createAudio began and no chunk followed, as the list left it; its file id. */
	private String interruptedUpload(File opus) throws Exception {
		Files.write(opus.toPath(), new byte[3000]);
		// The identifier is the device name followed by the MD5 of the file's formatted modified
		// time.
		String identifier = app.getDeviceName() + Md5Util.md5(DateUtils.formatTimestamp(opus.lastModified())); // device and file time
		// createAudio opens the upload and returns its fileId under "data"; no chunk is sent, so
		// the server holds the recording without data.
		String fileId = new JSONObject(postRaw("huisheng_api/createAudio", "token", app.getWebToken(), "identifier", identifier,
				"filename", opus.getName(), "fileid", "", "scene", "1", "title", "t")).getJSONObject("data").getString("fileId");
		seed("offline", "6", fileId, "0", opus.getName().replace(".opus", ""), "未转写", new byte[64000]);
		return fileId;
	}

	private static String sentence(String text, int start) {
		// Every sentence gets an end two seconds after its start and speaker "1", numbers written
		// as strings as the app saves them.
		return "{\"starttime\":\"" + start + "\",\"endtime\":\"" + (start + 2) + "\",\"txt\":\"" + text + "\",\"speaker\":\"1\"}";
	}

	private static List<String> suffixes(List<String> titles) {
		List<String> last = new ArrayList<>();
		for (String title : titles) {
			// Only the last character of each title is kept, which for seeded rows is the last
			// digit of their time.
			last.add(title.substring(title.length() - 1));
		}
		return last;
	}

	/** A form posted to the stand-in web server; its "data". */
	private JSONObject post(String path, String... form) throws Exception {
		// Returns only the reply's "data" object.
		return new JSONObject(postRaw(path, form)).getJSONObject("data");
	}

	private String postRaw(String path, String... form) throws Exception {
		FormBody.Builder body = new FormBody.Builder();
		// The form is read as name and value pairs; an odd count would leave a name without a
		// value and throw.
		for (int i = 0; i < form.length; i += 2) {
			body.add(form[i], form[i + 1]);
		}
		Request request = new Request.Builder().url(app.getWebUrl() + "/" + path).post(body.build()).build();
		return new OkHttpClient().newCall(request).execute().body().string();
	}

	/** The stand-in pen connected through the SDK the app started, behind the licence check (authorised here). */
	private void connectPen() throws Exception {
		// The SDK state is reset so a new pen and licence take effect for this test.
		SdkState.reset();
		SdkState.bluetoothOn();
		pen = new StandInPen();
		// The licence is granted for this pen's SSN and the same key MyApplication uses, so the
		// SDK started by getInstance passes its check.
		SdkState.authorise(PEN_KEY, pen.ssn);
		BlockingQueue<Object> events = new LinkedBlockingQueue<>();
		TntAgent.getInstance(app, PEN_KEY).addBleListener((DeviceCallback) Proxy.newProxyInstance(
				DeviceCallback.class.getClassLoader(), new Class<?>[] {DeviceCallback.class}, (proxy, method, args) -> {
					// Only scanned devices and the CONNECTED state are queued, so the first poll
					// yields the device and the second the connected state.
					if (args != null && (method.getName().equals("onDeviceScanned") || args[0] == ConnectState.CONNECTED)) {
						events.add(args[0]);
					}
					// equals and hashCode are answered so the SDK can keep the listener in a
					// collection; other callbacks return null.
					return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : null;
				}));
		TntAgent.getBleAgent().setScanning(true); // scan
		pen.advertise();
		BleDevice device = (BleDevice) events.poll(10, TimeUnit.SECONDS);
		// poll gives null after ten seconds with no scan; the connect assertion below then fails.
		TntAgent.getBleAgent().connectDevice(device, "A1B2C3D4E5F6");
		assertEquals(ConnectState.CONNECTED, events.poll(10, TimeUnit.SECONDS));
	}

	private static void await(CountDownLatch latch) {
		try {
			// The timeout stops a latch that is never counted down from blocking the caller past
			// ten seconds; the result is ignored.
			latch.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// The interrupt flag is restored so callers can still see it.
			Thread.currentThread().interrupt();
		}
	}

	/** Idles the main looper, its clock running (the list polls every 5 s), until the condition holds; 1000 rounds at most. */
	private static void waitFor(BooleanSupplier condition) {
		for (int round = 0; !condition.getAsBoolean(); round++) {
			// At 500 ms of looper time a round, 1000 rounds reach about 500 s of app time before
			// the test fails.
			assertTrue("timed out", round < 1000);
			// Advancing the clock fires scheduled work such as polls and delayed updates; the
			// short real sleep gives background HTTP threads time to answer.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
