import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.file.FileSystem;

import static org.junit.Assert.*;

/**
 * "Загрузить фото": a picture file read through JSR-75 (TextUtils.loadImageFromFile), shown on
 * screen 54, and "ок" there: DeviceSender sends it in 7168-byte chunks to the stand-in server,
 * which must end up with the whole file. Files over 400 KB are refused.
 */
public class PhotoUploadTest {
	private static File root;

	/** JSR-75 over a temporary folder: its folder "e:" is the root "file:///e:/" */
	@BeforeClass
	public static void files() throws Exception {
		File dir = Files.createTempDirectory("fs").toFile();
		root = new File(dir, "e:");
		root.mkdir();
		new FileSystem().registerImplementation(Collections.singletonMap("fsRoot", dir.getPath()));
	}

	@Test
	public void pictureOfSeveralChunksArrivesWholeAtTheServer() throws Exception {
		AppStart app = TestHost.app();
		MainCanvas c = app.getMainScreen();
		NetHelp.registerOnCanvas(c, "foto");

		// Random noise hardly compresses, so the JPEG is over two 7168-byte chunks and the upload
		// needs at least three.
		BufferedImage noise = new BufferedImage(150, 150, BufferedImage.TYPE_INT_RGB);
		// A fixed seed gives the same file on every run.
		Random r = new Random(1);
		for (int i = 0; i < 150 * 150; i++) {
			noise.setRGB(i % 150, i / 150, r.nextInt());
		}
		File f = new File(root, "photo.jpg");
		ImageIO.write(noise, "jpg", f);
		byte[] bytes = Files.readAllBytes(f.toPath());
		assertTrue(bytes.length > 2 * 7168);

		// what PhotoPickerScreen does with the chosen file
		assertEquals(0, TextUtils.loadImageFromFile("file:///e:/photo.jpg"));
		new PhotoPickerScreen(app, 2);
		MainCanvas.setScreenState(54);
		MainCanvas.setBackground(TextUtils.image);
		c.keyPressed(-6); // "ок": upload
		// The key switches to screen 14 at once, before the upload ends.
		assertEquals(14, MainCanvas.screenState);
		// The reader's connection closing marks the end of the upload.
		NetHelp.waitFor("upload", () -> !ResponseReader.connected);
		// the upload's end shows the main screen again
		NetHelp.waitFor("main screen", () -> app.getCurrentDisplay().getCurrent() == c);
		// The server's thread writes the photo; the lock keeps the read from seeing it half
		// written.
		synchronized (StandInServer.LOCK) {
			assertArrayEquals(bytes, StandInServer.byNick("foto").photo);
		}
	}

	/** Shown names of the browser's list */
	private static String names(List l) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < l.size(); i++) {
			b.append(l.getString(i)).append(' ');
		}
		return b.toString();
	}

	/** The browser: a root named without ':' opens as itself; back at the roots, they are shown again */
	@Test
	public void browserOpensEveryRootAndShowsTheRootsAgain() throws Exception {
		AppStart app = TestHost.app();
		// A second root, "sd", named without ':', beside "e:".
		new File(root.getParentFile(), "sd/Pics").mkdirs();
		PhotoPickerScreen p = new PhotoPickerScreen(app, 2);
		p.showCurrentMode();
		List l = (List) NetHelp.get(PhotoPickerScreen.class, p, "list");
		assertTrue(names(l), names(l).contains("e:/") && names(l).contains("sd/"));
		// The roots' order is not fixed, so whichever index shows "sd/" is opened.
		l.setSelectedIndex(names(l).startsWith("sd/") ? 0 : 1, true);
		p.commandAction(List.SELECT_COMMAND, l);
		assertEquals("Pics/ ", names(l));
		p.commandAction(p.getBackCommand(), l);
		p.showCurrentMode();
		// After going back, the two roots are listed again, and no more.
		assertEquals(2, l.size());
		p.commandAction(p.getBackCommand(), l); // leaves the browser
	}

	@Test
	public void fileOver400KbIsNotLoaded() throws Exception {
		// 400 * 1024 + 1 = 409601 bytes, one byte over the limit.
		Files.write(new File(root, "big.jpg").toPath(), new byte[400 * 1024 + 1]);
		// 2 means refused, and no image is kept.
		assertEquals(2, TextUtils.loadImageFromFile("file:///e:/big.jpg"));
		assertNull(TextUtils.image);
	}
}
