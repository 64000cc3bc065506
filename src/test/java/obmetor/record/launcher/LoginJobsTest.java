package obmetor.record.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static obmetor.record.launcher.StartApp.login;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import obmetor.record.launcher.base.MyApplication;
import obmetor.record.launcher.dialog.AgreementDialog;
import obmetor.record.launcher.dialog.EmpowerDialog;
import obmetor.record.launcher.dialog.LearnAgreementDialog;
import obmetor.record.launcher.dialog.LoadingDialog;
import obmetor.record.launcher.ui.HomePageActivity;
import obmetor.record.launcher.ui.UserImformationActivity;
import obmetor.record.launcher.util.UserPrefs;
import obmetor.record.recordpen.R;
import standin.WebServer;

/** From the launcher against the web server stand-in: first run, log in, server settings, authorisation, registration. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApp.StandInApplication.class)
public class LoginJobsTest extends OnStandIns {

	/**
	 * performClick runs the listener at once, but whatever it posts to the main looper, such as
	 * showing a dialog, only runs when the paused Robolectric looper is idled.
	 */
	private static void click(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the stand-in's reply has been handled, for at most 10 s. */
	private static void await(BooleanSupplier done) {
		StartApp.waitFor(10, "reply in time", done);
	}

	/** The launcher after the first run (its agreement accepted), so no permission prompt opens. */
	private static Activity launchAgain() {
		// The flag is written before StartApp.launch so it is already in place when LoginActivity
		// starts and reads it.
		UserPrefs.getInstance().setFirstLogin(RuntimeEnvironment.getApplication(), false);
		return StartApp.launch();
	}

	/**
	 * login_hint is where LoginActivity reports both local validation and server errors, as the
	 * asserts in the login test show.
	 */
	private static String hint(Activity activity) {
		return ((TextView) activity.findViewById(R.id.login_hint)).getText().toString();
	}

	@Test
	public void firstRunShowsAgreementAndClearsFlag() {
		// Plain launch keeps the first-run flag at its default, so the permission prompt and the
		// learn-agreement dialog appear.
		Activity activity = StartApp.launch();
		// The learn-agreement dialog is only the latest dialog once the permission prompt has been
		// answered.
		StartApp.allowPermissions(activity);
		Dialog learn = ShadowDialog.getLatestDialog();
		assertTrue(learn instanceof LearnAgreementDialog && learn.isShowing());
		// The protocol link opens an AgreementDialog on top; it is dismissed so the learn dialog's
		// own views can be tapped next.
		click(learn.findViewById(R.id.use_protocol));
		assertTrue(ShadowDialog.getLatestDialog() instanceof AgreementDialog);
		ShadowDialog.getLatestDialog().dismiss();
		// The checkbox is ticked before tv_learn confirms; afterwards the dialog is closed and
		// isFirstLogin reads false.
		click(learn.findViewById(R.id.learn_checkbox));
		click(learn.findViewById(R.id.tv_learn));
		assertFalse(learn.isShowing());
		assertFalse(UserPrefs.getInstance().isFirstLogin(activity));
	}

	@Test
	public void loginReachesHomeAndStoresToken() throws Exception {
		Activity activity = launchAgain();
		// Empty fields are rejected without a request, so the hint is already set when login
		// returns and needs no await.
		login(activity, "", "");
		assertEquals("请输入用户名和密码", hint(activity));
		// A wrong password does reach the server, whose reply is handled later, hence the await on
		// the hint text.
		login(activity, WebServer.USER, "wrong");
		await(() -> hint(activity).equals("用户名或密码错误"));
		login(activity, WebServer.USER, WebServer.PASSWORD);
		// The loading dialog is checked straight after the click, while the reply is still
		// outstanding.
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog && ShadowDialog.getLatestDialog().isShowing());
		// peek leaves the intent queued so the assert below can consume it with
		// getNextStartedActivity.
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(HomePageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The token the server issued is kept both in MyApplication and in UserPrefs, and the two
		// must be equal and non-empty.
		String token = ((MyApplication) activity.getApplication()).getWebToken();
		assertFalse(token.isEmpty());
		assertEquals(token, UserPrefs.getInstance().getTokenId(activity));
		// The remembered password under the key "password" must be stored, yet not contain the
		// plain password.
		String kept = activity.getSharedPreferences(activity.getPackageName(), 0).getString("password", "");
		assertFalse(kept, kept.isEmpty() || kept.contains(WebServer.PASSWORD)); // remembered, sealed
		// With the first-run flag cleared and a password remembered, LoginActivity logs in by
		// itself: login is never called for this second launch.
		Activity again = launchAgain(); // auto-login with the remembered password
		await(() -> shadowOf(again).peekNextStartedActivity() != null);
		assertEquals(HomePageActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsFetchAndStoreNewServersConfig() throws Exception {
		// A second server on port 4321 is the one the settings switch to; finally stops it so the
		// port is free for later tests even when an assert fails.
		WebServer other = new WebServer(4321).start();
		try {
			Activity activity = launchAgain();
			SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), 0);
			click(activity.findViewById(R.id.login_setting_btn));
			Dialog unsaved = ShadowDialog.getLatestDialog();
			((EditText) unsaved.findViewById(R.id.setting_grpcadress_et)).setText("127.0.0.1:1");
			// Closing through the dismiss text without saving must leave grpcaddress at the speech
			// server's address from StartApp.
			click(unsaved.findViewById(R.id.loginsetting_dismiss_tv));
			assertEquals(StartApp.servers.speech.address(), prefs.getString("grpcaddress", null)); // closed unsaved
			click(activity.findViewById(R.id.login_setting_btn));
			Dialog settings = ShadowDialog.getLatestDialog();
			((EditText) settings.findViewById(R.id.setting_name_et)).setText("");
			// With an empty name the save is refused with a toast and the dialog stays open, so
			// the same dialog is filled in again below.
			click(settings.findViewById(R.id.setting_save_tv));
			assertEquals("名称地址不能为空", ShadowToast.getTextOfLatestToast());
			((EditText) settings.findViewById(R.id.setting_name_et)).setText("会议室");
			((EditText) settings.findViewById(R.id.setting_serveraddress_et)).setText(other.address());
			((EditText) settings.findViewById(R.id.setting_grpcadress_et)).setText("127.0.0.1:4321");
			// Saving asks the new server for its config and the dialog only closes after that
			// reply, hence the await.
			click(settings.findViewById(R.id.setting_save_tv));
			await(() -> !settings.isShowing());
			MyApplication app = (MyApplication) activity.getApplication();
			assertEquals(other.url(), app.getWebUrl());
			assertEquals("4321", app.getGrpcPort());
			assertEquals(other.address(), prefs.getString("obmetor_url", null));
			assertEquals("会议室", prefs.getString("terminalname", null));
			assertEquals("127.0.0.1:4321", prefs.getString("grpcaddress", null));
		} finally {
			other.stop();
		}
	}

	@Test
	public void authorisationPendingThenGranted() throws Exception {
		Activity activity = launchAgain();
		String mac = ((MyApplication) activity.getApplication()).getBoxMac();
		// This account logs in on a terminal the server has not authorised, so an EmpowerDialog
		// opens instead of Home.
		login(activity, WebServer.UNAUTHORISED, WebServer.PASSWORD);
		await(() -> ShadowDialog.getLatestDialog() instanceof EmpowerDialog);
		EmpowerDialog empower = (EmpowerDialog) ShadowDialog.getLatestDialog();
		// A check while still unauthorised keeps the dialog open and only changes the button's
		// text.
		click(empower.findViewById(R.id.empower_checkempower_tv));
		await(() -> empower.getCheckEmpowerView().getText().toString().equals("再次检测"));
		assertTrue(empower.isShowing());
		// The finally revokes the authorisation so the shared server is unauthorised again for the
		// other tests.
		StartApp.servers.web.authoriseTerminal(mac, true);
		try {
			click(empower.findViewById(R.id.empower_checkempower_tv));
			await(() -> !empower.isShowing());
			assertEquals("授权成功", ShadowToast.getTextOfLatestToast());
			// Once authorised, the same login reaches Home.
			login(activity, WebServer.UNAUTHORISED, WebServer.PASSWORD);
			await(() -> shadowOf(activity).peekNextStartedActivity() != null);
			assertEquals(HomePageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		} finally {
			StartApp.servers.web.authoriseTerminal(mac, false);
		}
	}

	@Test
	public void registrationOfNewAccount() throws Exception {
		Activity activity = launchAgain();
		// This account's login leads to UserImformationActivity, where the missing details are
		// filled in.
		login(activity, WebServer.TO_COMPLETE, WebServer.PASSWORD);
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserImformationActivity.class.getName(), next.getComponent().getClassName());
		// Robolectric only records the started intent, so the form is built from it and taken
		// through create, start and resume.
		Activity form = Robolectric.buildActivity(UserImformationActivity.class, next).setup().get();
		((EditText) form.findViewById(R.id.user_username_et)).setText("dave");
		((EditText) form.findViewById(R.id.user_phonenum_et)).setText("13800000000");
		// The form finishes only after the registration reply; then Home is started, the account
		// exists on the server and its token is stored in both places.
		click(form.findViewById(R.id.btn_ensure));
		await(form::isFinishing);
		assertEquals(HomePageActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
		assertNotNull(StartApp.servers.web.account("dave"));
		String token = ((MyApplication) form.getApplication()).getWebToken();
		assertFalse(token.isEmpty());
		assertEquals(token, UserPrefs.getInstance().getTokenId(form));
	}
}
