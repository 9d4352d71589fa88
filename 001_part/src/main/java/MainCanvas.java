import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main drawing area: owns the screen, its state and the worker that repaints it
 */
public class MainCanvas extends Canvas implements Runnable {
	/** The one canvas, for the static callbacks */
	private static MainCanvas instance = null;
	/** MIDlet that owns the canvas */
	private AppStart app;
	
	/** Screen size */
	public static int screenWidth = 176;
	public static int screenHeight = 208;
	/** Screen height the popups are clamped to */
	public static int screenHeight2 = 208;
	
	/** Current screen id */
	public static int screenState = 0;
	/** Image drawn full-screen behind the current state */
	private static Image background = null;
	
	/** Worker thread state */
	private static boolean workerRunning = false;
	
	/** Screen background colour */
	private static final int backColor = 2978633;
	
	/**
	 * Initialize the canvas. Runs in AppStart's field initializer, before startApp,
	 * so the Display is not used here.
	 * @param m	the MIDlet
	 */
	public MainCanvas(AppStart m) {
		app = m;
		instance = this;
		setFullScreenMode(true);
		readSize();
		background = AppStart.loadImage("/welcome.png");
		restart();
	}
	
	private void readSize() {
		screenWidth = getWidth();
		screenHeight = getHeight();
		screenHeight2 = screenHeight;
	}
	
	protected void sizeChanged(int w, int h) {
		readSize();
		repaint();
	}
	
	/** Stops the worker; only restart() brings it back */
	public void stopWorker() {
		workerRunning = false;
	}
	
	/** Starts the worker again if it was stopped, and repaints */
	public static void restart() {
		if (!workerRunning) {
			workerRunning = true;
			new Thread(instance).start();
		}
		instance.repaint();
	}
	
	public static void setScreenState(int state) {
		screenState = state;
	}
	
	public static void setBackground(Image img) {
		background = img;
	}
	
	/** Worker: repaints the screen until stopped or the program exits */
	public void run() {
		while (workerRunning && !AppStart.ProgramExit) {
			repaint();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		workerRunning = false;
	}
	
	protected void paint(Graphics g) {
		g.setColor(backColor);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (background != null) {
			g.drawImage(background, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}
}
