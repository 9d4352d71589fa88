import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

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
	
	/* ---- connection, traffic and debug ---- */
	/** Server socket streams, opened by openConnection */
	public static InputStream socketInput = null;
	public static OutputStream socketOutput = null;
	/** Server socket */
	private static StreamConnection connection = null;
	/** Bytes received and sent */
	public static long elapsedExtra = 0;
	public static long bytesSent = 0;
	/** Clock offset in ms added to the server's dates */
	public static long elapsedTime = 0;
	/** Debug status line */
	public static String messageTag = "";
	/** "id" runs the reader and sender in test mode */
	public static String idParam = "";
	/** Reply prefix routed to the message id queue */
	public static String sessionKey = "\u0001";
	/** Client id from the "27|||" reply */
	public static String clientId = "";
	
	/* ---- the user ---- */
	/** Logged in: SyncThread starts the reader */
	public static boolean loggedIn = false;
	/** Own user id, name and age */
	public static String userId = "";
	public static String userName = "";
	public static int age = 0;
	/** Own profile fields written into the own status line */
	public static String userInfo = "";
	public static String userExtra = "";
	/** Constant tail of built list lines */
	public static String lineSuffix = "";
	/** Whom the user looks for ("Девушку"/"Парня") and in which age range, from PhotoPickerScreen */
	public static String soughtGender = "";
	public static String soughtAgeRange = "";
	/** Text of the server's forced exit, and the last password reminder ("" when none came) */
	public static String exitMessage = "";
	public static String passwordReminder = "";
	
	/* ---- chat and messages ---- */
	/** A chat is open, and with whom */
	public static boolean chatOpen = false;
	public static String activeChatUserId = "";
	/** User whose history is on screen */
	public static String historyAddress = "";
	/** New messages arrived in the open history */
	public static int cursorCount = 0;
	/** Letters list */
	public static Vector letters = new Vector();
	/** User whose big photo is viewed */
	public static String argument = "";
	/** True for one tick after a request */
	public static boolean attention = false;
	/** 1 while an SMS is written instead of a message */
	public static int smsMode = 0;
	
	/* ---- tariffs from the "39|" replies ---- */
	public static String eventsLabel = "";
	public static String giftPrice = "";
	public static String directPrefix = "";
	public static String directPhone = "";
	public static String balanceText = "";
	public static String smsPrefix = "";
	public static String nearbyLabel = "";
	public static String smsPrice = "";
	public static String smsPrefix2 = "";
	public static String dialogLabel = "";
	public static String meetingsPrice = "";
	
	/** Sounds: new message, notification, event */
	public static Player musicPlayer = null;
	public static Player musicPlayer2 = null;
	public static Player effectPlayer = null;
	
	/* ---- images and layout shared by the widgets ---- */
	public static int menuX = 176;
	public static Sprite arrowSprite = null;
	public static Image arrowOffImage = null;
	public static Image arrowImage = null;
	public static Image mailUnreadImage = null;
	public static Image checkIcon = null;
	public static Image maleAvatar = null;
	public static Image femaleAvatar = null;
	public static Image addFriendImage = null;
	public static Image removeFriendImage = null;
	public static Image profileImage = null;
	public static Image mailsHistoryImage = null;
	public static Image mailsHistoryAlias = null;
	public static Image smsImage = null;
	public static Image smsButtonImage = null;
	public static Image sliderKnob = null;
	public static Image gridIcon = null;
	public static Image hiddenImage = null;
	public static Image listIcon = null;
	public static Image dotImage = null;
	public static Image markerImage = null;
	public static Image smallIcon = null;
	/** Colour of the frame painted over avatars */
	public static int frameColor = 0xffffff;
	/** Scratch fields for splitting lines */
	public static String[] entryFields = new String[15];
	/** Smiley codes, the text drawn in their place, and their icons */
	public static String[] labelTexts = {};
	public static String[] hintTexts = {};
	public static Image[] cellIcons = {};
	/** Inline icons of the bitmap fonts */
	public static Image iconA = null;
	public static Image iconB = null;
	public static Image iconC = null;
	public static Image iconD = null;
	public static Image iconE = null;
	public static Image iconF = null;
	public static Image iconG = null;
	public static Image iconH = null;
	public static Image specialIcon = null;
	public static int specialIconWidth = 0;
	/** Font debug strings */
	public static String lastError = "";
	public static String lastDebugTrace = "";
	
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
		loadImages();
		// One-time setup the widgets need before their first layout or paint
		MenuItem.setFontHelper(TextRenderer.getInstance());
		TextPanel.setMaxWidth(screenWidth);
		TextPanel.setLeftPad(0);
		ItemList.setCompact(false);
		restart();
	}
	
	/**
	 * Loads the images the widgets share, and the smileys: each code in labelTexts is drawn as
	 * five spaces (15 px, the 12 px icon and its margins) with its icon over them. The same nine
	 * icons are the bitmap fonts' inline icons U+FFFA..U+FFF3 (iconA..iconH) and U+FFFB.
	 */
	private static void loadImages() {
		arrowSprite = new Sprite(AppStart.loadImage("/arrow.png"));
		arrowOffImage = AppStart.loadImage("/arrowOff.png");
		arrowImage = AppStart.loadImage("/rowArrow.png");
		mailUnreadImage = AppStart.loadImage("/mailUnread.png");
		checkIcon = AppStart.loadImage("/check.png");
		maleAvatar = AppStart.loadImage("/male.png");
		femaleAvatar = AppStart.loadImage("/female.png");
		addFriendImage = AppStart.loadImage("/addFriend.png");
		removeFriendImage = AppStart.loadImage("/removeFriend.png");
		profileImage = AppStart.loadImage("/profile.png");
		mailsHistoryImage = AppStart.loadImage("/mailsHistory.png");
		mailsHistoryAlias = mailsHistoryImage;
		smsImage = AppStart.loadImage("/sms.png");
		smsButtonImage = AppStart.loadImage("/smsButton.png");
		sliderKnob = AppStart.loadImage("/sliderKnob.png");
		gridIcon = AppStart.loadImage("/gridIcon.png");
		hiddenImage = AppStart.loadImage("/hidden.png");
		listIcon = AppStart.loadImage("/listIcon.png");
		dotImage = AppStart.loadImage("/dot.png");
		markerImage = AppStart.loadImage("/marker.png");
		smallIcon = AppStart.loadImage("/smallIcon.png");
		labelTexts = new String[] {":)", ":(", ";)", ":D", ":P", ":O", ":*", "8)", ":'("};
		hintTexts = new String[labelTexts.length];
		cellIcons = new Image[labelTexts.length];
		for (int i = 0; i < labelTexts.length; i++) {
			hintTexts[i] = "     ";
			cellIcons[i] = AppStart.loadImage("/smile" + (i + 1) + ".png");
		}
		iconA = cellIcons[0];
		iconB = cellIcons[1];
		iconC = cellIcons[2];
		iconD = cellIcons[3];
		iconE = cellIcons[4];
		iconF = cellIcons[5];
		iconG = cellIcons[6];
		iconH = cellIcons[7];
		specialIcon = cellIcons[8];
		specialIconWidth = specialIcon.getWidth();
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
	
	/**
	 * A server date in Date.toString() form ("Wed Apr 10 23:02:15 GMT 2013") as the lists show
	 * it: "10.04 в 23.02". Shorter text is returned as it is.
	 */
	public static String formatText(String date) {
		if (date.length() < 19) {
			return date;
		}
		int month = "JanFebMarAprMayJunJulAugSepOctNovDec".indexOf(date.substring(4, 7)) / 3 + 1;
		return date.substring(8, 10) + "." + (month < 10 ? "0" : "") + month + " в "
				+ date.substring(11, 13) + "." + date.substring(14, 16);
	}
	
	/**
	 * Opens the socket at the address the JAD attribute Server-Address gives, and sets the
	 * streams the reader and the sender use.
	 */
	public static void openConnection(boolean relogin) {
		try {
			connection = (StreamConnection) Connector.open(instance.app.getAppProperty("Server-Address"));
			socketInput = connection.openInputStream();
			socketOutput = connection.openOutputStream();
		} catch (IOException e) {
			messageTag = "COE";
		}
	}
	
	/** Closes the socket and its streams, ignoring errors */
	public static void closeConnection() {
		try {
			if (socketInput != null) {
				socketInput.close();
			}
			if (socketOutput != null) {
				socketOutput.close();
			}
			if (connection != null) {
				connection.close();
			}
		} catch (IOException e) {
		}
		connection = null;
	}
	
	/** Server reply "13|0...": the server ends the session, and the program exits */
	public static void exitApp(String message) {
		exitMessage = message;
		ResponseReader.releasePlayers();
		if (BluetoothManager.instance != null) {
			BluetoothManager.instance.stopInquiry();
		}
		closeConnection();
		instance.app.exitApp(true);
	}
	
	/** Server reply "29": data changed on the server */
	public static void markRefreshed() {
		instance.repaint();
	}
	
	/** SyncThread: data changed in this tick */
	public static void refresh(boolean changed) {
		instance.repaint();
	}
	
	/** SyncThread: the password reminder reply, or "" when none came in time */
	public static void showPasswordReminder(String text) {
		passwordReminder = text;
		instance.repaint();
	}
	
	/** PhotoPickerScreen: after an upload or a changed choice */
	public void refresh() {
		repaint();
	}
	
	public void setGender(String label) {
		soughtGender = label;
	}
	
	public void setAgeRange(String label) {
		soughtAgeRange = label;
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
