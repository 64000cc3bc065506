/*
 * Drives the launcher's screens under Robolectric against the web server in StartApp.servers and a
 * StandInPen. Tests that need the pen start the SDK through startPenSdk, choosing whether the
 * licence state is set first. They open screens with Robolectric controllers and use waitFor for
 * replies and callbacks from worker threads. The helpers home, started and tapPen chain login,
 * activity hand-offs and the connect screen's device list. tearDown closes the BLE agent and the
 * pen, drops the shared licence and broadcast singletons, and restores the web server's version
 * and firmware answers.
 */
package obmetor.record.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.torsatec.penblesdk.SdkState;
import com.torsatec.penblesdk.TntAgent;
import com.torsatec.penblesdk.core.BleDevice;
import com.torsatec.penblesdk.stubs.StandInPen;
import com.torsatec.penblesdk.utils.RecordAuthManager;

import obmetor.record.launcher.base.MyApplication;
import obmetor.record.launcher.dialog.AppUpdateDialog;
import obmetor.record.launcher.dialog.ConnectFailDialog;
import obmetor.record.launcher.ui.ConnectBluetoothActivity;
import obmetor.record.launcher.ui.DialogueActivity;
import obmetor.record.launcher.ui.HomePageActivity;
import obmetor.record.launcher.ui.MainActivity;
import obmetor.record.launcher.util.ParcelStore;
import obmetor.record.launcher.util.UserPrefs;
import obmetor.record.recordpen.R;
import standin.WebServer;

/**
 * From the launcher: home (update, scene, battery, firmware tip), finding and connecting the
 * stand-in pen, and the More tab. The licence stand-in refuses, so the connected states begin behind the licence
 * check: startPenSdk(true, pen) puts RecordAuthManager into its authorised state before the SDK starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApp.StandInApplication.class)
public class HomeJobsTest extends OnStandIns {
	/** The key MyApplication starts the pen SDK with. */
	static final String SDK_KEY = "YOUR_PEN_SDK_KEY";
	private final Application app = RuntimeEnvironment.getApplication();
	private StandInPen pen;

	@Before
	public void setUp() {
		// Bluetooth LE is reported present and on before any screen or SDK instance is made.
		SdkState.bluetoothOn();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// These permissions are granted to the app up front.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE);
		// A new pen is made for each test and closed in tearDown.
		pen = new StandInPen();
	}

	@After
	public void tearDown() {
		// Closes the BLE agent of whatever SDK instance the test left, before the pen is closed.
		TntAgent.getBleAgent().close();
		pen.close();
		ReflectionHelpers.setStaticField(RecordAuthManager.class, "instance", null);
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null); // it holds this test's screens
		// Restores the web server's defaults, which some tests change: version 1.0, code 1, not
		// forced, no package and no firmware.
		StartApp.servers.web.setAppVersion("1.0", 1, false, null);
		StartApp.servers.web.setFirmware(null, null);
	}

	/**
	 * The pen SDK started anew as MyApplication starts it (a test's earlier SDK and licence state dropped); with
	 * authorised, RecordAuthManager is first put into the state a granted licence leaves, for this pen.
	 */
	public static void startPenSdk(boolean authorised, StandInPen pen) {
		// reset must come first because it drops RecordAuthManager's instance; authorising before
		// it would set fields on an instance that is then discarded.
		SdkState.reset();
		if (authorised) {
			SdkState.authorise(SDK_KEY, pen.ssn);
		}
		TntAgent.getInstance(RuntimeEnvironment.getApplication(), SDK_KEY);
	}

	/** Logs in from the launcher as the stand-in's user and opens the home screen the login starts. */
	public static ActivityController<HomePageActivity> home() {
		Activity login = StartApp.launch();
		StartApp.login(login, WebServer.USER, WebServer.PASSWORD);
		// After launch and login, the login activity has started Home; that intent builds the
		// controller, and setup runs create, start and resume.
		return Robolectric.buildActivity(HomePageActivity.class, started(login)).setup();
	}

	/** Runs the main looper until the condition holds (worker-thread replies and SDK callbacks), at most 10 s. */
	public static void waitFor(String what, BooleanSupplier done) {
		StartApp.waitFor(10, what, done);
	}

	/** The next activity the given one starts. */
	public static Intent started(Activity from) {
		// peek waits without consuming the intent, then get takes it, so the next call sees the
		// following start.
		waitFor("activity started by " + from, () -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	/**
	 * The pen found and tapped in the connect screen that an intent of the app opens; the screen's controller. A tap
	 * while the SDK is authorised (startPenSdk(true, pen)) connects the stand-in pen.
	 */
	public static ActivityController<ConnectBluetoothActivity> tapPen(Intent connect, StandInPen pen) {
		ActivityController<ConnectBluetoothActivity> screen = Robolectric.buildActivity(ConnectBluetoothActivity.class, connect).setup();
		// The pen advertises only after the screen is set up, and the list must hold exactly one
		// row before its name is checked and tapped.
		pen.advertise();
		RecyclerView rows = screen.get().findViewById(R.id.main_devices_rv);
		waitFor("pen listed", () -> rows.getChildCount() == 1);
		assertEquals("T1 录音笔A1B2", ((TextView) rows.getChildAt(0).findViewById(R.id.device_name)).getText().toString());
		rows.getChildAt(0).performClick();
		return screen;
	}

	private static Dialog shownDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A latest dialog that has been dismissed counts as none.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	@Test
	public void updateIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
		byte[] apk = "stand-in apk 1.1".getBytes(StandardCharsets.UTF_8);
		StartApp.servers.web.setAppVersion("1.1", 2, false, apk);
		HomePageActivity home = home().get();
		waitFor("update offered", () -> shownDialog() instanceof AppUpdateDialog);
		AppUpdateDialog dialog = (AppUpdateDialog) shownDialog();
		assertEquals(View.VISIBLE, dialog.cancelView.getVisibility()); // not forced
		// the platform's reading of the downloaded archive: this app's package, signed as this app is
		File file = new File(((MyApplication) app).getRecordDir() + "RsLaunch.apk");
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		archive.signatures = new Signature[] {new Signature("0a1b2c")};
		// The installed package is given the same signatures as the archive, so the two match.
		packages.getInternalMutablePackageInfo(app.getPackageName()).signatures = archive.signatures;
		packages.setPackageArchiveInfo(file.getPath(), archive);

		ShadowActivity.IntentForResult unknownSources = StartApp.backFromUnknownSourcesNotAllowed(home, dialog);
		// Drains earlier started activities so that started(home) below returns the one started
		// after the result.
		while (shadowOf(home).getNextStartedActivity() != null) {
		}
		// Installs from this app are allowed before the settings screen's result comes back.
		packages.setCanRequestPackageInstalls(true);
		shadowOf(home).receiveResult(unknownSources.intent, Activity.RESULT_CANCELED, null); // back, allowed
		Intent install = started(home);
		// The downloaded file must hold exactly the bytes the web server served.
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file is shared through the app's FileProvider with read permission granted to the
		// installer intent.
		assertEquals(FileProvider.getUriForFile(app, app.getPackageName(), file), install.getData());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void aForcedUpdateAnsweredAfterHomeClosedShowsNothing() {
		// This update is forced, and its check is answered only after Home has finished.
		StartApp.servers.web.setAppVersion("1.1", 2, true, new byte[] {1});
		Activity login = StartApp.launch();
		StartApp.login(login, WebServer.USER, WebServer.PASSWORD);
		Intent intent = started(login);
		synchronized (StartApp.servers.web) { // the stand-in answers the version check once Home has closed
			Robolectric.buildActivity(HomePageActivity.class, intent).setup().get().finish();
		}
		// Once all work settles, no dialog may be showing.
		StartApp.settle();
		assertNull(shownDialog());
	}

	@Test
	public void sceneChosenShowsOnTheButtonAndIsStored() {
		HomePageActivity home = home().get();
		TextView button = home.findViewById(R.id.rb_scene);
		// This is the default scene before any choice is made.
		assertEquals("会议", button.getText().toString());
		button.performClick();
		// Idled so the scene dialog is shown before its list is read.
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView scenes = shownDialog().findViewById(R.id.rv_scene);
		// Picks the second scene; the button text, the stored preference and the closed dialog are
		// then checked.
		scenes.getChildAt(1).findViewById(R.id.tv_scene).performClick();
		assertEquals("访谈", button.getText().toString());
		assertEquals("访谈", UserPrefs.getInstance().getScene(app));
		assertNull(shownDialog());
	}

	@Test
	public void scanListsThePenAndATapConnectsIt() {
		// The licence state is set before Home opens. The server offers firmware V0013 while
		// SdkState.authorise records V0012, so a firmware tip is expected.
		startPenSdk(true, pen);
		StartApp.servers.web.setFirmware("V0013", new byte[16]);
		ActivityController<HomePageActivity> home = home();
		home.get().findViewById(R.id.rb_connect).performClick();
		Intent connect = started(home.get());
		assertEquals("back", connect.getStringExtra("type"));
		// Home is paused while the connect screen is in front.
		home.pause();
		ActivityController<ConnectBluetoothActivity> screen = tapPen(connect, pen);
		// The connect screen finishes once connected, and the pen's MAC must then be saved.
		waitFor("connected", () -> screen.get().isFinishing());
		assertEquals(StandInPen.MAC, ParcelStore.loadBean(app).getMac());
		home.resume();
		screen.pause().stop().destroy(); // after Home took the pen's callbacks back
		TextView battery = home.get().findViewById(R.id.rb_connect);
		// Home shows 87% on its connect button once it has the pen's callbacks back.
		waitFor("battery on home", () -> "87%".equals(battery.getText().toString()));
		waitFor("firmware tip", () -> home.get().findViewById(R.id.v_firmware_tip).getVisibility() == View.VISIBLE);
	}

	@Test
	public void refusedLicenceShowsTheFailure() {
		startPenSdk(false, pen);
		// The intent is built directly with type "back", without Home.
		Intent connect = new Intent(app, ConnectBluetoothActivity.class).putExtra("type", "back");
		ActivityController<ConnectBluetoothActivity> screen = tapPen(connect, pen);
		waitFor("failure shown", () -> "蓝牙连接失败".equals(ShadowToast.getTextOfLatestToast()));
		// The refusal shows a toast, keeps the screen open, saves no device and sends the pen no
		// bytes.
		assertFalse(screen.get().isFinishing());
		assertNull(ParcelStore.loadBean(app));
		assertTrue(pen.received.isEmpty());
	}

	@Test
	public void failedHandshakeShowsConnectFailDialogAndTheListAgain() {
		startPenSdk(true, pen);
		// The pen's handshakeStatus is set to 1 before the tap; the connect must fail with a
		// ConnectFailDialog while the device list stays visible.
		pen.handshakeStatus = 1;
		ActivityController<ConnectBluetoothActivity> screen = tapPen(new Intent(app, ConnectBluetoothActivity.class), pen);
		waitFor("connect fail dialog", () -> shownDialog() instanceof ConnectFailDialog);
		assertEquals(View.VISIBLE, screen.get().findViewById(R.id.main_devices_rv).getVisibility());
	}

	@Test
	public void aClosedConnectScreenNoLongerHearsThePen() {
		startPenSdk(true, pen);
		ActivityController<ConnectBluetoothActivity> screen = Robolectric.buildActivity(ConnectBluetoothActivity.class,
				new Intent(app, ConnectBluetoothActivity.class)).setup();
		// The delete button is tapped before the screen is destroyed; afterwards the BLE agent's
		// listener must not be this screen.
		screen.get().findViewById(R.id.delete).performClick();
		screen.pause().stop().destroy();
		assertNotSame(screen.get(), TntAgent.getBleAgent().getListener());
	}

	@Test
	public void dialogueOpensOnlyOnceConnected() {
		startPenSdk(true, pen);
		Intent connect = new Intent(app, ConnectBluetoothActivity.class).putExtra("type", "dialogue");
		ActivityController<ConnectBluetoothActivity> screen = tapPen(connect, pen);
		// The connect screen starts its next activity only once the pen is connected, and that
		// activity must be DialogueActivity.
		Intent next = started(screen.get());
		assertTrue(TntAgent.getBleAgent().isConnected());
		assertEquals(DialogueActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void homeReconnectsTheSavedPen() {
		startPenSdk(true, pen);
		// A device with StandInPen.MAC is stored as the saved pen before Home opens; once the pen
		// advertises, Home must reconnect and show 87%.
		ParcelStore.saveBean(new BleDevice("T1 录音笔", StandInPen.MAC, -50, 702, 0, "V0012", "0A1B2C3D", 0, 5), app);
		HomePageActivity home = home().get();
		pen.advertise();
		TextView battery = home.findViewById(R.id.rb_connect);
		waitFor("battery on home", () -> "87%".equals(battery.getText().toString()));
	}

	@Test
	public void moreTabOpensConnectWithTypeRecordWhenNoPenIsConnected() {
		// Without the licence state no pen connects, so the record button must lead to the connect
		// screen with type "record".
		startPenSdk(false, pen);
		HomePageActivity home = home().get();
		// The main layout on Home opens MainActivity.
		home.findViewById(R.id.main_main_layout).performClick();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, started(home)).setup().get();
		main.findViewById(R.id.rb_tab_more).performClick();
		// Idled so the More tab is laid out before its record button is tapped.
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.rb_startrecord).performClick();
		Intent connect = started(main);
		assertEquals(ConnectBluetoothActivity.class.getName(), connect.getComponent().getClassName());
		assertEquals("record", connect.getStringExtra("type"));
		// Back from MainActivity must start Home again.
		main.findViewById(R.id.iv_back).performClick();
		assertEquals(HomePageActivity.class.getName(), started(main).getComponent().getClassName());
	}
}
