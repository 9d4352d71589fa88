import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * MicroEdition interface begins here
 * Also, store reference to drawing Canvas
 */
public class AppStart extends MIDlet {
	/** Main drawing area displayable */
	private MainCanvas mainScreen = new MainCanvas(this);
	
	public static boolean ProgramExit = false;
	/** Display reference */
	private static Display display = null;
	
	/** Called to start the MIDlet
	*/
	public void startApp() {
		display = Display.getDisplay(this);
		Displayable d = null;
		// An existing Displayable is kept on resume so the screen shown before a pause returns;
		// the main canvas is set only on first start.
		if ((d = getCurrentDisplay().getCurrent()) == null) {
			getCurrentDisplay().setCurrent(mainScreen);
		} else {
			getCurrentDisplay().setCurrent(d);
		}
	}
	
	public void putAppInBackground() {
		// Setting null asks the device to move the MIDlet to the background without pausing it.
		getCurrentDisplay().setCurrent(null);
	}
	
	public void exitApp(boolean unconditional) {
		destroyApp(unconditional);
	}
	
	/** Interface to vibration support */
	public static void vibrate() {
		// Throws NullPointerException if called before startApp has stored the display.
		display.vibrate(300);
	}
	
	public Display getCurrentDisplay() {
		return Display.getDisplay(this);
	}
	
	/**
	 * Returns the main screen canvas
	**/
	public MainCanvas getMainScreen() {
		return mainScreen;
	}
	
	/** Called when MIDlet is paused.
	*/
	public void pauseApp() {
		// Only the canvas worker is stopped; startApp does not restart it.
		mainScreen.stopWorker();
	}
	
	/** Called before the MIDlet is terminated.
		@param unconditional Cleanup and release MIDlet resources.
	*/
	public void destroyApp(boolean unconditional) {
		// Raised before notifyDestroyed so code polling this flag sees the exit.
		ProgramExit = true;
		notifyDestroyed();
	}
	
	/**
	 * Safe image loading
	 */
	public static Image loadImage(String path) {
		Image im = null;
		try {
			// Returns null when the resource cannot be read, so callers must check for null.
			im = Image.createImage(path);
		} catch (IOException e) {
		}
		return im;
	}
}
