package obmetor.record.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.torsatec.penblesdk.stubs.LicenceServer;
import com.torsatec.penblesdk.utils.RecordAuthManager;

import obmetor.record.launcher.base.MyApplication;
import obmetor.record.recordpen.R;
import standin.AndroidKeyStoreStandIn;
import standin.StandInServers;

/**
 * The start (README "Start"): starts the stand-in servers, runs the app in Robolectric from the
 * manifest's MAIN/LAUNCHER activity, prints the texts on the screen and saves a PNG of it.
 * Not a test of its own (surefire picks up only *Test classes):
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StartApp.StandInApplication.class)
public class StartApp {

	static StandInServers servers;
	static LicenceServer licence;

	/**
	 * The app itself, pointed at the stand-ins: the settings MyApplication reads in onCreate are
	 * written to its preferences before that onCreate runs.
	 */
	public static class StandInApplication extends MyApplication {
		@Override
		public void onCreate() {
			// static in the sandbox: the screens of earlier tests would still hear this test's broadcasts
			ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
			AndroidKeyStoreStandIn.install(); // the device's keystore, which seals a remembered password
			getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit()
					.putString("obmetor_url", servers.web.address())
					.putString("grpcaddress", servers.speech.address())
					.putString("translator_url", servers.translator.url())
					.commit();
			super.onCreate();
		}
	}

	/** The web, speech and translator stand-ins, and the licence server (it refuses) for the pen SDK. */
	@BeforeClass
	public static void startServers() throws Exception {
		servers = StandInServers.startAll();
		licence = LicenceServer.start();
		System.setProperty(RecordAuthManager.HOST_PROPERTY, licence.url());
	}

	@AfterClass
	public static void stopServers() {
		servers.stopAll();
		licence.stop();
	}

	/** Resolves the launcher activity from the manifest, as a home screen would, and starts it. */
	public static Activity launch() {
		Context app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
		if (found.size() != 1) {
			throw new IllegalStateException("launcher activities in the manifest: " + found.size());
		}
		main.setClassName(app, found.get(0).activityInfo.name);
		try {
			Class<? extends Activity> type = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type, main).setup().get();
			settle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Answers the permission prompt the activity opened as a user tapping "allow" would: Robolectric
	 * shows none and answers none, and the login screen shows the first-run agreement only once
	 * the prompt is answered.
	 */
	static void allowPermissions(Activity activity) {
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		if (asked != null) {
			shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
			activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
					new int[asked.requestedPermissions.length]);
			settle();
		}
	}

	/** Fills the login form of the activity and taps its login button. */
	static void login(Activity activity, String username, String password) {
		((EditText) activity.findViewById(R.id.login_username_et)).setText(username);
		((EditText) activity.findViewById(R.id.login_password_et)).setText(password);
		activity.findViewById(R.id.login_btn).performClick();
	}

	/**
	 * Taps the update dialog's download on a phone that does not yet allow installs from this app: the screen opens
	 * the unknown-sources settings once the download is done; back from there without allowing, it does not open
	 * them again. The settings' request, for the test's own answer after.
	 */
	static ShadowActivity.IntentForResult backFromUnknownSourcesNotAllowed(Activity screen, Dialog update) {
		shadowOf(screen.getPackageManager()).setCanRequestPackageInstalls(false);
		while (shadowOf(screen).getNextStartedActivityForResult() != null) { // the screens opened so far
		}
		update.findViewById(R.id.app_update_tv).performClick();
		waitFor(15, "unknown sources asked", () -> shadowOf(screen).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.intent.getAction());
		shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
		idle();
		assertNull(shadowOf(screen).peekNextStartedActivityForResult()); // not sent there again
		return asked;
	}

	/** The data of the web stand-in's reply to checkLogin, posted as LoginActivity posts it. */
	static JSONObject checkLogin(MyApplication app, String username, String password) throws Exception {
		String reply = new OkHttpClient().newCall(new Request.Builder().url(app.getWebUrl() + "/huisheng_api/checkLogin")
				.post(new FormBody.Builder().add("username", username).add("password", password)
						.add("mac", app.getBoxMac()).build()).build()).execute().body().string();
		return new JSONObject(reply).getJSONObject("data");
	}

	/** Lets the replies of the stand-ins (OkHttp threads) reach the main looper. */
	static void settle() {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (worker-thread replies, SDK callbacks), at most the given seconds. */
	public static void waitFor(int seconds, String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		for (idle(); !done.getAsBoolean(); idle()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Every shown text of a view tree, one a line; an empty field shows its hint in brackets. */
	static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			if (text.getText().length() > 0) {
				out.append(text.getText()).append('\n');
			} else if (view instanceof EditText && text.getHint() != null) {
				out.append('[').append(text.getHint()).append("]\n");
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts(group.getChildAt(i), out);
			}
		}
	}

	/** The window, and a dialog shown over it (centred), as one PNG. */
	static File screenshot(View root, Dialog dialog, String name) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		if (dialog != null) {
			View top = dialog.getWindow().getDecorView();
			canvas.drawColor(0x99000000);
			canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
			top.draw(canvas);
		}
		File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
		dir.mkdirs();
		File file = new File(dir, name + ".png");
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	@Test
	public void start() throws Exception {
		System.out.println("stand-in web server " + servers.web.address() + ", speech " + servers.speech.address()
				+ ", translator " + servers.translator.url() + ", licence " + licence.url());
		Activity activity = launch();
		allowPermissions(activity);
		MyApplication app = (MyApplication) activity.getApplication();
		System.out.println("server config from " + app.getServerUrl() + ": web " + app.getWebUrl()
				+ ", scenes " + (app.getScenes() == null ? 0 : app.getScenes().size()));
		View root = activity.getWindow().getDecorView();
		StringBuilder shown = new StringBuilder();
		texts(root, shown);
		System.out.println("screen " + activity.getClass().getName() + ":\n" + shown);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && !dialog.isShowing()) {
			dialog = null;
		}
		if (dialog != null) {
			StringBuilder dialogTexts = new StringBuilder();
			texts(dialog.getWindow().getDecorView(), dialogTexts);
			System.out.println("dialog " + dialog.getClass().getName() + ":\n" + dialogTexts);
		}
		System.out.println("screenshot " + screenshot(root, dialog, "start").getAbsolutePath());
	}
}
