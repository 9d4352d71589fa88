import java.io.File;
import java.nio.file.Files;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet once per test JVM in a headless MicroEmulator, its classes
 * loaded by the system class loader so the tests see the same statics. Its JAD is AppStart.jad
 * with Server-Address pointed at a stand-in server (stubs/StandInServer) started here on a free
 * port.
 */
public final class TestHost {
	/**
	 * One MIDlet per JVM, shared by all tests; app() is synchronized so it is started once.
	 */
	private static AppStart app = null;
	/** Port of the stand-in server the MIDlet talks to */
	static int serverPort;

	public static synchronized AppStart app() throws Exception {
		if (app == null) {
			// Port 0 lets the server pick a free port.
			int port = serverPort = StandInServer.start(0);
			File jad = File.createTempFile("AppStart", ".jad");
			jad.deleteOnExit();
			String text = new String(Files.readAllBytes(new File("AppStart.jad").toPath()), "UTF-8");
			// Only the Server-Address line changes; the rest of the JAD is kept.
			text = text.replaceAll("Server-Address: .*", "Server-Address: socket://127.0.0.1:" + port);
			Files.write(jad.toPath(), text.getBytes("UTF-8"));
			// The system class loader lets the tests see the MIDlet's statics.
			Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(), "AppStart"});
			app = (AppStart) MIDletBridge.getCurrentMIDlet();
			// Up to 50 × 100 ms = 5 s for the first screen to appear.
			for (int i = 0; i < 50 && app.getCurrentDisplay().getCurrent() == null; i++) {
				Thread.sleep(100);
			}
		}
		return app;
	}
}
