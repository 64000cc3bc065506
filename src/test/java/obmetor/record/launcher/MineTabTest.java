package obmetor.record.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import obmetor.record.launcher.base.MyApplication;
import obmetor.record.launcher.dialog.AgreementDialog;
import obmetor.record.launcher.dialog.AppUpdateDialog;
import obmetor.record.launcher.dialog.LogoutDialog;
import obmetor.record.launcher.ui.AnswerActivity;
import obmetor.record.launcher.ui.LoginActivity;
import obmetor.record.launcher.ui.MainActivity;
import obmetor.record.launcher.util.UserPrefs;
import obmetor.record.recordpen.R;
import standin.WebServer;

/** The Mine tab of MainActivity and the screens it opens, against the web stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApp.StandInApplication.class)
public class MineTabTest extends OnStandIns {

	private static int accounts;
	private MyApplication app;
	private WebServer.Account account;
	/**
	 * Overwritten by each follow call, so a test that needs a screen's controller copies it right
	 * after opening that screen.
	 */
	private ActivityController<? extends Activity> last;

	/** A fresh account, logged in through the stand-in's checkLogin, kept where LoginActivity keeps it. */
	@Before
	public void logIn() throws Exception {
		app = (MyApplication) RuntimeEnvironment.getApplication();
		// The screens under test call the web server at this URL, so nothing starts before the
		// config reply has set it.
		await(() -> app.getWebUrl() != null);
		account = StartApp.servers.web.addAccount("mine" + ++accounts, "123456");
		// The token comes straight from the server's check, without going through LoginActivity.
		String token = StartApp.checkLogin(app, account.username, "123456").getString("token");
		app.setLoginName(account.username);
		app.setRecordingName(account.userId);
		app.setWebToken(token);
		UserPrefs.getInstance().setTokenId(app, token);
	}

	private static void await(BooleanSupplier done) {
		StartApp.waitFor(10, "condition in time", done);
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The account as the stand-in holds it now. */
	private WebServer.Account onServer() {
		// The server's own account object, so changes the server makes, and those the test makes
		// under its lock, show up here.
		return StartApp.servers.web.account(account.username);
	}

	/** The screen the activity started, set up as the system would. */
	private Activity follow(Activity from) {
		// getNextStartedActivity removes the intent from the queue, so each started screen can be
		// followed once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			// The class is resolved from the intent's component so any screen can be followed; an
			// unknown name fails the test.
			last = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		// Idling after setup lets work posted during creation run before the test reads the
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
		return last.get();
	}

	/** Opens MainActivity on its mine tab and taps one of its rows. */
	private Activity fromMine(int row) {
		Activity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("type", "mine")).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The shown name proves MainActivity read the login data logIn wrote.
		assertEquals(account.username, ((TextView) main.findViewById(R.id.user_name)).getText().toString());
		click(main, row);
		return follow(main);
	}

	private static void assertBackToMine(Activity activity) {
		// Back is expected to start MainActivity on its mine tab again and finish this screen, not
		// just pop back.
		activity.onBackPressed();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("mine", intent.getStringExtra("type"));
		assertTrue(activity.isFinishing());
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void changePhoneAndPassword() throws Exception {
		Activity user = fromMine(R.id.user_name);
		// This controller drives the user screen's pause, stop and restart below.
		ActivityController<? extends Activity> screen = last;
		click(user, R.id.ll_changepassword);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// With every field empty the dialog only toasts.
		click(dialog, R.id.tv_ensure);
		assertEquals("密码不能填写为空", toast());
		((EditText) dialog.findViewById(R.id.user_oldpassword_et)).setText("123456");
		((EditText) dialog.findViewById(R.id.user_newpassword_et)).setText("654321");
		((EditText) dialog.findViewById(R.id.user_ensurepassword_et)).setText("654320");
		// The confirmation differs from the new password by one digit, so it is refused locally.
		click(dialog, R.id.tv_ensure);
		assertEquals("两次密码输入不一致", toast());
		((EditText) dialog.findViewById(R.id.user_ensurepassword_et)).setText("654321");
		String oldToken = app.getWebToken();
		// With matching fields the change goes to the server; after the reply the dialog closes,
		// the server holds the new password and a new token replaces the old one in MyApplication
		// and UserPrefs.
		click(dialog, R.id.tv_ensure);
		await(() -> !dialog.isShowing());
		assertEquals("654321", onServer().password);
		assertNotEquals(oldToken, app.getWebToken());
		assertEquals(app.getWebToken(), UserPrefs.getInstance().getTokenId(app));

		((EditText) user.findViewById(R.id.et_phone)).setText("13800000000");
		// The phone has no save button: stopping the screen sends the edited number, and the toast
		// confirms it arrived.
		screen.pause().stop();
		await(() -> "电话修改成功".equals(toast()));
		assertEquals("13800000000", onServer().phone);
		// The phone is cleared on the server side only, under a lock on the server object; if the
		// screen sent its unchanged number again, the server would hold 13800000000 again.
		synchronized (StartApp.servers.web) {
			account.phone = "";
		}
		screen.restart().resume().pause().stop();
		// Nothing is sent in this case, so there is no toast to wait for; a fixed pause gives a
		// stray request time to arrive before its absence is asserted.
		Thread.sleep(300);
		assertEquals("the unchanged phone is not sent again", "", onServer().phone);
		assertBackToMine(user);
	}

	@Test
	public void updateFoundAndOffered_forcedLogoutClosesScreens() throws Exception {
		// Version 2 with a three-byte package is newer than the installed one, so the server
		// reports an update.
		StartApp.servers.web.setAppVersion("2.0", 2, false, new byte[] {1, 2, 3});
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // for the download
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity settings = fromMine(R.id.setting);
		// The red star shows the update check ran when the settings screen opened and found the
		// newer version.
		await(() -> settings.findViewById(R.id.redstar).isShown());
		click(settings, R.id.check_updata);
		await(() -> ShadowDialog.getLatestDialog() instanceof AppUpdateDialog && ShadowDialog.getLatestDialog().isShowing());
		// Hands the screen and the update dialog to StartApp's shared unknown-sources check, which
		// the box settings test uses as well.
		StartApp.backFromUnknownSourcesNotAllowed(settings, ShadowDialog.getLatestDialog());
		// Back to version 1 with no package, so later tests find no update.
		StartApp.servers.web.setAppVersion("1.0", 1, false, null);

		ShadowDialog.getLatestDialog().dismiss();
		// With an expired token the server answers the update check as logged out, which opens
		// LogoutDialog; confirming it finishes the settings screen.
		app.setWebToken("expired");
		click(settings, R.id.check_updata);
		await(() -> ShadowDialog.getLatestDialog() instanceof LogoutDialog);
		click(ShadowDialog.getLatestDialog(), R.id.logout_ensure);
		assertTrue(settings.isFinishing());
	}

	@Test
	public void settingsOpenBeforeWebAddressIsKnown() {
		ReflectionHelpers.setField(app, "webUrl", null); // as before the config reply
		Activity settings = fromMine(R.id.setting);
		click(settings, R.id.check_updata);
		// The toast is read right after the click, without await, so this failure is reported
		// without waiting on any reply.
		assertEquals("更新服务异常", toast());
	}

	@Test
	public void logOffReachesLoginScreen() throws Exception {
		Activity settings = fromMine(R.id.setting);
		// Log off asks for confirmation; confirming closes the dialog, finishes settings and
		// starts LoginActivity, which follow builds to check its form.
		click(settings, R.id.log_off);
		Dialog dialog = ShadowDialog.getLatestDialog();
		click(dialog, R.id.login_confirm_tv);
		assertFalse(dialog.isShowing());
		assertTrue(settings.isFinishing());
		Activity login = follow(settings);
		assertEquals(LoginActivity.class, login.getClass());
		assertTrue(login.findViewById(R.id.login_btn).isShown());
	}

	@Test
	public void tipAnswer() throws Exception {
		Activity help = fromMine(R.id.help_feedback);
		click(help, R.id.use_tips);
		Activity tips = follow(help);
		// Row index 3 of the tips list; the answer screen must show that row's question and answer
		// with the exact texts below.
		shadowOf((ListView) tips.findViewById(R.id.tips_list_view)).performItemClick(3);
		Activity answer = follow(tips);
		assertEquals(AnswerActivity.class, answer.getClass());
		assertEquals("q:无法开机怎么办？", ((TextView) answer.findViewById(R.id.tv_question)).getText().toString());
		assertEquals("a:请给录音笔充电10分钟以上再次尝试", ((TextView) answer.findViewById(R.id.tv_answer)).getText().toString());
		// Back is pressed on the help screen, the one opened from the Mine tab.
		assertBackToMine(help);
	}

	@Test
	public void feedbackValidatedAndSent() throws Exception {
		Activity help = fromMine(R.id.help_feedback);
		click(help, R.id.feedback);
		Activity feedback = follow(help);
		((TextView) feedback.findViewById(R.id.phone)).setText("1380000");
		click(feedback, R.id.submit);
		assertEquals("手机号格式不对", toast());
		((TextView) feedback.findViewById(R.id.phone)).setText("13800000000");
		((TextView) feedback.findViewById(R.id.describe)).setText("连不上");
		click(feedback, R.id.submit);
		// Phone and description are valid but no category is chosen; r2 picks one below.
		assertEquals("no category", "请先完善信息", toast());
		click(feedback, R.id.r2);
		String web = app.getWebUrl();
		app.setWebUrl("http://127.0.0.1:1"); // no server there
		click(feedback, R.id.submit);
		// The send fails, a toast reports it and the screen stays open; with the real URL restored
		// the next send succeeds and finishes it.
		await(() -> "发送失败".equals(toast()));
		assertFalse(feedback.isFinishing());
		app.setWebUrl(web);
		click(feedback, R.id.submit);
		await(() -> "发送成功".equals(toast()));
		assertTrue(feedback.isFinishing());
		// The first suggestion the server recorded carries the description typed above.
		assertEquals("连不上", StartApp.servers.web.suggestions().get(0).get("describe"));
	}

	@Test
	public void aboutShowsVersionAndAgreement() throws Exception {
		Activity about = fromMine(R.id.about);
		// contains rather than equals, so label text around the version does not matter.
		assertTrue(((TextView) about.findViewById(R.id.tv_version)).getText().toString().contains("v1.0"));
		click(about, R.id.use_protocol);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AgreementDialog && dialog.isShowing());
		// The title is compared with the string resource itself, so the check follows the resource
		// rather than a copied text.
		assertEquals(about.getString(R.string.agreement_title),
				((TextView) dialog.findViewById(R.id.agreement_title_tv)).getText().toString());
		assertBackToMine(about);
	}
}
