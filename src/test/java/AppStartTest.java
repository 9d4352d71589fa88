import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

public class AppStartTest {
	@Test
	public void startCreatesCanvasAndPaintsFirstScreen() throws Exception {
		AppStart app = TestHost.app();
		MainCanvas canvas = app.getMainScreen();
		assertSame(canvas, app.getCurrentDisplay().getCurrent());
		assertTrue(MainCanvas.screenWidth > 0 && MainCanvas.screenHeight > 0);
		Image shot = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
		canvas.paint(shot.getGraphics());
		int[] px = new int[1];
		// Samples only the pixel at (1,1) with alpha masked off, so the first painted screen must
		// put exactly this colour there.
		shot.getRGB(px, 0, 1, 1, 1, 1, 1);
		assertEquals(2978633, px[0] & 0xffffff);
	}
}
