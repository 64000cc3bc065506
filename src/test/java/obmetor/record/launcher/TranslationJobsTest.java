package obmetor.record.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static obmetor.record.launcher.StartApp.idle;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsatec.penblesdk.SdkState;
import com.torsatec.penblesdk.TntAgent;
import com.torsatec.penblesdk.ble.agent.DeviceCallback;
import com.torsatec.penblesdk.core.BleDevice;
import com.torsatec.penblesdk.stubs.StandInPen;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import obmetor.record.launcher.base.MyApplication;
import obmetor.record.launcher.bean.MeetingBean;
import obmetor.record.launcher.ui.DialogueActivity;
import obmetor.record.launcher.ui.DialogueFileActivity;
import obmetor.record.launcher.ui.TranslateActivity;
import obmetor.record.launcher.ui.TranslateFileActivity;
import obmetor.record.launcher.util.MeetingDao;
import obmetor.record.recordpen.R;

/**
 * Dialogue translation and simultaneous translation with the stand-in pen connected, the speech and
 * translator stand-ins answering; the saved session played back. The pen is connected behind the licence check: the
 * test puts RecordAuthManager into its authorised state itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApp.StandInApplication.class)
public class TranslationJobsTest extends OnStandIns {
	/** The key MyApplication starts the pen SDK with. */
	private static final String SDK_KEY = "YOUR_PEN_SDK_KEY";
	private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
	private MyApplication app;
	private StandInPen pen;

	/** A logged-in user with the storage granted, and the stand-in pen connected. */
	@Before
	public void connectPen() throws Exception {
		app = (MyApplication) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app.setWebToken("token-1");
		app.setLoginName("user1");
		waitFor(() -> app.getScenes() != null); // the server config
		SdkState.reset();
		pen = new StandInPen();
		SdkState.authorise(SDK_KEY, pen.ssn);
		SdkState.bluetoothOn();
		TntAgent.getInstance(app, SDK_KEY).addBleListener((DeviceCallback) Proxy.newProxyInstance(
				DeviceCallback.class.getClassLoader(), new Class<?>[] {DeviceCallback.class}, (proxy, method, args) -> {
					if (method.getDeclaringClass() == Object.class) {
						return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "test";
					}
					events.add(new Object[] {method.getName(), args == null ? null : args[0]});
					return null;
				}));
		TntAgent.getBleAgent().setScanning(true);
		pen.advertise();
		TntAgent.getBleAgent().connectDevice((BleDevice) await("onDeviceScanned"), app.getBoxMac());
		waitFor(() -> TntAgent.getBleAgent().isConnected());
	}

	@After
	public void closePen() {
		TntAgent.getBleAgent().close();
		pen.close();
	}

	@Test
	public void dialogueOfTwoUtterancesIsTranslatedSavedAndPlayedBack() throws Exception {
		ActivityController<DialogueActivity> empty = Robolectric.buildActivity(DialogueActivity.class).setup();
		empty.get().findViewById(R.id.dialogue_back).performClick();
		empty.pause().stop().destroy(); // nothing said: nothing saved
		ActivityController<DialogueActivity> screen = Robolectric.buildActivity(DialogueActivity.class).setup();
		RecyclerView list = screen.get().findViewById(R.id.dialogue_rv);
		View speak = screen.get().findViewById(R.id.dialogue_speak_btn);
		say(speak, list, 1);
		say(speak, list, 2);
		MeetingBean saved = leave(screen, R.id.dialogue_back);
		assertEquals("dialogue", saved.getType());
		assertEquals(2, playBack(Robolectric.buildActivity(DialogueFileActivity.class,
				fileIntent(DialogueFileActivity.class, saved)), R.id.dialogue_rv).size());
	}

	@Test
	public void translationSessionIsTranslatedSavedAndPlayedBack() throws Exception {
		ActivityController<TranslateActivity> screen = Robolectric.buildActivity(TranslateActivity.class).setup();
		RecyclerView list = screen.get().findViewById(R.id.translate_rv);
		waitFor(() -> rows(list).stream().limit(2).filter(row -> !row.endsWith("|")).count() == 2);
		MeetingBean saved = leave(screen, R.id.translate_back);
		assertEquals("translate", saved.getType());
		playBack(Robolectric.buildActivity(TranslateFileActivity.class, fileIntent(TranslateFileActivity.class, saved)),
				R.id.translatefile_rv);
	}

	/** A failed translation shows the toast and leaves its row's Chinese; the next row gets its own English. */
	@Test
	public void failedTranslationKeepsTheRows() throws Exception {
		ActivityController<DialogueActivity> screen = Robolectric.buildActivity(DialogueActivity.class).setup();
		RecyclerView list = screen.get().findViewById(R.id.dialogue_rv);
		View speak = screen.get().findViewById(R.id.dialogue_speak_btn);
		StartApp.servers.translator.setFailing(true);
		try {
			touch(speak, MotionEvent.ACTION_DOWN);
			waitFor(() -> rows(list).size() == 1 && "翻译错误，请重试".equals(ShadowToast.getTextOfLatestToast()));
			release(speak, list);
		} finally {
			StartApp.servers.translator.setFailing(false);
		}
		say(speak, list, 2);
		screen.pause().stop().destroy();
		List<String> rows = rows(list);
		assertEquals(2, rows.size());
		assertTrue(rows.get(0), rows.get(0).matches("第.+\\|"));
		assertTranslated(rows.get(1));
	}

	@Test
	public void aDialogueGainPastTheSampleRangeHoldsLoudSamplesAtTheLimit() {
		assertEquals(Short.MAX_VALUE, new DialogueActivity().scale((short) 20000, 2f));
	}

	/** Holds the speak button until row n shows its English, then lets go. */
	private void say(View speak, RecyclerView list, int n) throws Exception {
		touch(speak, MotionEvent.ACTION_DOWN);
		waitFor(() -> rows(list).size() == n && !rows(list).get(n - 1).endsWith("|"));
		release(speak, list);
	}

	/** Lets go, then waits as a user does until the last answers of the utterance are in (no change for 2 s). */
	private void release(View speak, RecyclerView list) throws Exception {
		touch(speak, MotionEvent.ACTION_UP);
		String[] seen = {""};
		long[] quietFrom = {System.currentTimeMillis()};
		waitFor(() -> {
			String now = StartApp.servers.speech.chunks() + " " + rows(list);
			if (!now.equals(seen[0])) {
				seen[0] = now;
				quietFrom[0] = System.currentTimeMillis();
			}
			return System.currentTimeMillis() - quietFrom[0] > 2000;
		});
	}

	/** Back, then the screen ends and the recogniser logs out; returns the only session saved. */
	private MeetingBean leave(ActivityController<? extends Activity> screen, int back) throws Exception {
		int logouts = StartApp.servers.speech.logouts();
		screen.get().findViewById(back).performClick();
		idle();
		assertTrue(screen.get().isFinishing());
		screen.pause().stop().destroy();
		waitFor(() -> StartApp.servers.speech.logouts() > logouts);
		List<MeetingBean> saved = new MeetingDao(app).queryAll(false);
		assertEquals(1, saved.size());
		assertTrue(new File(saved.get(0).getPath()).length() > 0);
		return saved.get(0);
	}

	/** The saved rows shown, the first two translated; played to the end, the icon returns to "play". */
	private List<String> playBack(ActivityController<? extends Activity> file, int listId) throws Exception {
		Activity screen = file.setup().get();
		List<String> rows = rows(screen.findViewById(listId));
		rows.subList(0, 2).forEach(TranslationJobsTest::assertTranslated);
		ImageView play = screen.findViewById(R.id.item_play_iv);
		play.performClick();
		assertEquals(R.mipmap.file_suspend, shadowOf(play.getDrawable()).getCreatedFromResId());
		waitFor(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.mipmap.file_play);
		file.pause().stop().destroy();
		return rows;
	}

	private Intent fileIntent(Class<? extends Activity> screen, MeetingBean meeting) {
		return new Intent(app, screen).putExtra("meetingbean", meeting);
	}

	/**
	 * "Chinese|English" of a row whose English translates its own Chinese sentences (a translation that comes after a
	 * newer sentence is dropped, so some may be missing).
	 */
	private static void assertTranslated(String row) {
		String[] parts = row.split("\\|", -1);
		assertTrue(row, parts[0].startsWith("第") && parts[1].startsWith("EN: 第"));
		for (String english : parts[1].substring(4).split("EN: ")) {
			assertTrue(row, parts[0].contains(english));
		}
	}

	/** Every row of a list as "Chinese|English", bound by the list's adapter. */
	@SuppressWarnings("unchecked")
	private static List<String> rows(RecyclerView list) {
		List<String> rows = new ArrayList<>();
		RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
			RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
			adapter.onBindViewHolder(holder, i);
			rows.add(((TextView) holder.itemView.findViewById(R.id.dialogue_chinesetv)).getText() + "|"
					+ ((TextView) holder.itemView.findViewById(R.id.dialogue_englishtv)).getText());
		}
		return rows;
	}

	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
		idle();
	}

	/** Idles the main looper until the condition holds (60 s at most). */
	private static void waitFor(BooleanSupplier condition) {
		StartApp.waitFor(60, "condition in time", condition);
	}

	private Object await(String callback) throws InterruptedException {
		for (Object[] event; (event = events.poll(10, TimeUnit.SECONDS)) != null; ) {
			if (event[0].equals(callback)) {
				return event[1];
			}
		}
		throw new AssertionError("no " + callback);
	}
}
