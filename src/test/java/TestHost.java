import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet once per test JVM in a headless MicroEmulator, its classes
 * loaded by the system class loader so the tests see the same statics.
 */
public final class TestHost {
	private static AppStart app = null;

	public static synchronized AppStart app() throws InterruptedException {
		if (app == null) {
			Headless.main(new String[] {"--usesystemclassloader", "AppStart"});
			app = (AppStart) MIDletBridge.getCurrentMIDlet();
			for (int i = 0; i < 50 && app.getCurrentDisplay().getCurrent() == null; i++) {
				Thread.sleep(100);
			}
		}
		return app;
	}
}
