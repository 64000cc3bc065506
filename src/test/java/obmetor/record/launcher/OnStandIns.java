package obmetor.record.launcher;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** The launcher tests' base (no tests of its own): StartApp's stand-in servers run for the whole test class. */
public abstract class OnStandIns {

	@BeforeClass
	public static void startServers() throws Exception {
		StartApp.startServers();
	}

	@AfterClass
	public static void stopServers() {
		StartApp.stopServers();
	}
}
