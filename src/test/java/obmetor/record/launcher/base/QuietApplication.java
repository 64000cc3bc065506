package obmetor.record.launcher.base;

/**
 * MyApplication without its start-up work (server config request, pen SDK licence, WeChat) and
 * with a fixed box MAC instead of the host's, for tests of the layers below the screens:
 * @Config(application = QuietApplication.class).
 */
public class QuietApplication extends MyApplication {
	@Override
	public void onCreate() {
	}

	@Override
	public String fetchBoxMac() {
		return "02-00-00-00-00-02";
	}
}
