package obmetor.record.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static obmetor.record.launcher.StartApp.idle;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.torsatec.penblesdk.SdkState;
import com.torsatec.penblesdk.TntAgent;
import com.torsatec.penblesdk.api.BleAgent;
import com.torsatec.penblesdk.ble.agent.DeviceCallback;
import com.torsatec.penblesdk.core.BleDevice;
import com.torsatec.penblesdk.core.ConnectState;
import com.torsatec.penblesdk.stubs.StandInPen;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import obmetor.record.launcher.base.MyApplication;
import obmetor.record.launcher.bean.MeetingBean;
import obmetor.record.launcher.dialog.NetworkMessageDialog;
import obmetor.record.launcher.ui.HomePageActivity;
import obmetor.record.launcher.ui.MainActivity;
import obmetor.record.launcher.ui.RecordActivity;
import obmetor.record.launcher.util.MeetingDao;
import obmetor.record.launcher.util.ParcelStore;
import obmetor.record.launcher.util.UserPrefs;
import obmetor.record.recordpen.R;
import standin.SpeechServer;
import standin.WebServer;

/**
 * Record with live transcription, with the stand-in pen connected through the SDK and the
 * app logged in on the stand-in web server. The pen SDK starts behind the licence check: the test
 * application authorises RecordAuthManager before MyApplication starts the SDK.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RecordJobTest.PenApplication.class)
public class RecordJobTest extends OnStandIns {

	/** The app on the stand-ins (StartApp), its pen SDK made anew and authorised before MyApplication starts it. */
	public static class PenApplication extends StartApp.StandInApplication {
		@Override
		public void onCreate() {
			SdkState.reset();
			SdkState.authorise("YOUR_PEN_SDK_KEY", "SSN123"); // the key MyApplication passes, the stand-in pen's SSN
			super.onCreate();
		}
	}

	private MyApplication app;
	private StandInPen pen;

	@Before
	public void setUp() throws Exception {
		app = (MyApplication) RuntimeEnvironment.getApplication();
		pen = readyToRecord(app);
	}

	@After
	public void tearDown() {
		TntAgent.getBleAgent().close();
		pen.close();
	}

	@Test
	public void recordsWithLiveTranscriptAndSavesTheRecording() throws Exception {
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		home.findViewById(R.id.main_func_layout).performClick();
		Activity record = Robolectric.buildActivity(RecordActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		transcriptShows(record, "第2句");
		record.onBackPressed(); // FinishTransferDialog
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.login_confirm_tv).performClick();
		MeetingBean row = saved(app, record);
		assertTrue(row.getChinesetext(), row.getChinesetext().contains("第1句"));
		assertTrue(new File(row.getPath()).length() > 0);
		WebServer.Recording transfer = StartApp.servers.web.recording(Integer.parseInt(row.getFileid()));
		until(() -> transfer.status.equals("5")); // transferEnd
	}

	@Test
	public void aGainPastTheSampleRangeHoldsLoudSamplesAtTheLimit() {
		assertEquals(Short.MAX_VALUE, new RecordActivity().scaleSample((short) 20000, 2f));
	}

	@Test
	public void aRecordingWhoseTransferWasRefusedIsStillSaved() throws Exception {
		app.setWebToken("expired"); // transferStart answers 104: no file id
		assertNull(recordOnce(app).getFileid());
	}

	@Test
	public void pauseAndResumeKeepOneTransfer() throws Exception {
		int transfers = StartApp.servers.web.recordings().size();
		Activity record = startRecording(app);
		transcriptShows(record, "第1句");
		int logins = StartApp.servers.speech.logins(), logouts = StartApp.servers.speech.logouts();
		record.findViewById(R.id.record_start_iv).performClick(); // pause
		until(() -> StartApp.servers.speech.logouts() > logouts);
		record.findViewById(R.id.record_start_iv).performClick(); // resume
		until(() -> StartApp.servers.speech.logins() > logins);
		TextView text = record.findViewById(R.id.record_tv);
		int shown = text.length();
		until(() -> text.length() > shown);
		assertEquals(transfers + 1, StartApp.servers.web.recordings().size());
		record.findViewById(R.id.record_finish_tv).performClick();
		saved(app, record);
	}

	@Test
	public void resumingLogsInAgainWhileTheScreenGoesOn() throws Exception {
		Activity record = startRecording(app);
		transcriptShows(record, "第1句");
		int logins = StartApp.servers.speech.logins(), logouts = StartApp.servers.speech.logouts();
		record.findViewById(R.id.record_start_iv).performClick(); // pause
		until(() -> StartApp.servers.speech.logouts() > logouts);
		CountDownLatch gate = new CountDownLatch(1);
		StartApp.servers.speech.holdLogins(gate);
		try {
			record.findViewById(R.id.record_start_iv).performClick(); // resume
			idle();
			assertEquals(logins, StartApp.servers.speech.logins()); // the login still waits for its answer
		} finally {
			gate.countDown();
			StartApp.servers.speech.holdLogins(new CountDownLatch(0));
		}
		until(() -> StartApp.servers.speech.logins() > logins);
		record.findViewById(R.id.record_finish_tv).performClick();
		saved(app, record);
	}

	@Test
	public void penFullOrInUsbModeSendsTheUserHome() throws Exception {
		String[] messages = {"录音笔空间已满，无法录音", "录音笔处于u盘模式，无法录音"};
		for (int status = 1; status <= 2; status++) {
			pen.recordStatus = status;
			Activity record = startRecording(app);
			until(record::isFinishing);
			assertEquals(messages[status - 1], ShadowToast.getTextOfLatestToast());
			assertEquals(HomePageActivity.class.getName(), shadowOf(record).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void speechServerErrorShowsNetworkMessage() throws Exception {
		SpeechServer speech = new SpeechServer().start();
		app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
				.putString("grpcaddress", speech.address()).commit();
		Activity record = startRecording(app);
		transcriptShows(record, "第1句");
		speech.stop();
		until(() -> ShadowDialog.getLatestDialog() instanceof NetworkMessageDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("当前网络未连接，请检查网络环境或先录音后再非实时转写。",
				((TextView) dialog.findViewById(R.id.sd_content_tv)).getText().toString());
		record.findViewById(R.id.record_finish_tv).performClick();
		saved(app, record);
	}

	@Test
	public void penSideStartAndStopOpenAndEndTheScreen() throws Exception {
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get(); // the pen's listener
		pen.recordStartedOnPen();
		until(() -> shadowOf(home).peekNextStartedActivity() != null);
		Activity record = Robolectric.buildActivity(RecordActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		transcriptShows(record, "第1句");
		pen.recordStoppedOnPen();
		saved(app, record);
	}

	/**
	 * What recording needs, in a test under PenApplication with StartApp's servers: storage, permissions and Bluetooth;
	 * the server config; the app logged in; a new stand-in pen connected through the SDK and saved as the app's pen.
	 * The test closes the pen and TntAgent.getBleAgent() after.
	 */
	public static StandInPen readyToRecord(MyApplication app) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.READ_PHONE_STATE);
		SdkState.bluetoothOn();
		StandInPen pen = new StandInPen();
		until(() -> !app.getScenes().isEmpty()); // the server config
		logIn(app);
		connect(app, pen);
		return pen;
	}

	/**
	 * A recording made as the user makes one (after readyToRecord): the recording screen until the speech
	 * stand-in's first sentence shows, then its finish button; the database row, its PCM file at getPath().
	 */
	public static MeetingBean recordOnce(MyApplication app) throws Exception {
		Activity record = startRecording(app);
		transcriptShows(record, "第1句");
		record.findViewById(R.id.record_finish_tv).performClick();
		return saved(app, record);
	}

	/** Opens the recording screen as Home does with the pen connected. */
	private static Activity startRecording(MyApplication app) {
		return Robolectric.buildActivity(RecordActivity.class, new Intent(app, RecordActivity.class)).setup().get();
	}

	private static void transcriptShows(Activity record, String sentence) throws InterruptedException {
		TextView text = record.findViewById(R.id.record_tv);
		until(() -> text.getText().toString().contains(sentence));
	}

	/** Waits for the screen to save the recording, once, and open the file tab; the row saved. */
	private static MeetingBean saved(MyApplication app, Activity record) throws InterruptedException {
		until(record::isFinishing);
		Intent next = shadowOf(record).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("file", next.getStringExtra("type"));
		List<MeetingBean> rows = new MeetingDao(app).queryAll(false);
		MeetingBean row = rows.get(rows.size() - 1);
		assertEquals(1, rows.stream().filter(r -> r.getPath().equals(row.getPath())).count()); // saved once
		assertEquals("online", row.getType());
		return row;
	}

	/** Logs the app in as the stand-in's user and keeps what LoginActivity keeps of the reply. */
	public static void logIn(MyApplication app) throws Exception {
		JSONObject data = StartApp.checkLogin(app, WebServer.USER, WebServer.PASSWORD);
		app.setLoginName(WebServer.USER);
		UserPrefs.getInstance().setTokenId(app, data.getString("token"));
		app.setWebToken(data.getString("token"));
		app.setRecordingName(data.getString("userId"));
		app.setDeviceName(data.getString("device_id"));
	}

	/** Connects the stand-in pen through the SDK as the app does, and saves it as the app's pen. */
	private static void connect(MyApplication app, StandInPen pen) throws Exception {
		BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
		BleAgent agent = TntAgent.getBleAgent();
		agent.setListener((DeviceCallback) Proxy.newProxyInstance(DeviceCallback.class.getClassLoader(),
				new Class<?>[] {DeviceCallback.class}, (proxy, method, args) -> {
					events.add(new Object[] {method.getName(), args == null ? null : args[0]});
					return method.getReturnType() == boolean.class ? false : null;
				}));
		agent.setScanning(true);
		pen.advertise();
		BleDevice device = await(events, "onDeviceScanned");
		agent.connectDevice(device, app.getBoxMac());
		while (await(events, "onConnectionStateChanged") != ConnectState.CONNECTED) {
		}
		ParcelStore.saveBean(device, app);
	}

	@SuppressWarnings("unchecked")
	private static <T> T await(BlockingQueue<Object[]> events, String callback) throws InterruptedException {
		for (Object[] event; (event = events.poll(30, TimeUnit.SECONDS)) != null; ) {
			if (event[0].equals(callback)) {
				return (T) event[1];
			}
		}
		throw new AssertionError("no " + callback);
	}

	/** Runs the main looper, its clock keeping up with the real one, until the condition holds (at most a minute). */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 60_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}
}
