/*
 * Runs against the servers OnStandIns starts for the class and checks the activity StartApp.launch
 * returns: it must be exactly LoginActivity, with its username field, password field and login
 * button each visible.
 */
package obmetor.record.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import obmetor.record.launcher.ui.LoginActivity;
import obmetor.record.recordpen.R;

/** The launcher of the manifest starts without extras and shows the login form. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApp.StandInApplication.class)
public class LauncherTest extends OnStandIns {

	@Test
	public void launcherShowsLoginForm() {
		Activity activity = StartApp.launch();
		assertEquals(LoginActivity.class, activity.getClass());
		// isShown is true only when the view and all its ancestors are visible, so a form left
		// hidden under a container fails here.
		for (int id : new int[] {R.id.login_username_et, R.id.login_password_et, R.id.login_btn}) {
			assertTrue(activity.findViewById(id).isShown());
		}
	}
}
