import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.LocalDevice;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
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
	public static long bytesReceived = 0;
	public static long bytesSent = 0;
	/** Clock offset in ms added to the server's dates */
	public static long timeOffset = 0;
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
	/** Own gender and age, written into the own status line */
	public static String userGender = "";
	public static String userAgeText = "";
	/** Tail of the journal lines SyncThread builds: the time now (Date.toString()), kept by the worker */
	public static String lineSuffix = "";
	/** Whom the user looks for ("Девушку"/"Парня") and in which age range, from PhotoPickerScreen */
	public static String soughtGender = "";
	public static String soughtAgeRange = "";
	/** Text of the server's forced exit, and the last password reminder ("" when none came) */
	public static String exitMessage = "";
	
	/* ---- chat and messages ---- */
	/** A chat is open, and with whom */
	public static boolean chatOpen = false;
	public static String activeChatUserId = "";
	/** User whose history is on screen */
	public static String historyAddress = "";
	/** New messages arrived in the open history */
	public static int newMessageCount = 0;
	/** My sent messages, oldest first */
	public static Vector letters = new Vector();
	/** User whose big photo is viewed */
	public static String photoUserId = "";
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
	public static Player messagePlayer = null;
	public static Player notifyPlayer = null;
	public static Player eventPlayer = null;
	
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
	public static String[] smileyCodes = {};
	public static String[] smileySpaces = {};
	public static Image[] smileyIcons = {};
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
	
	/* ---- screens and widgets ---- */
	private static final int LOGIN = 1;
	private static final int REGISTER = 2;
	private static final int MY_PROFILE = 3;
	static final int NEARBY = 14;
	static final int FRIENDS = 25;
	static final int INBOX = 26;
	static final int HISTORY = 19;
	private static final int PROFILE = 20;
	private static final int GIFTS = 21;
	private static final int MEETINGS = 22;
	private static final int SEARCH = 23;
	static final int PHOTO = 54;
	private static final int FEED = 4;
	private static final int SENT = 5;
	private static final int WALL = 6;
	/** The main screens, in the "меню" list */
	private static final String[] mainMenu = {"Были рядом", "Сообщения", "Отправленные", "Друзья", "Журнал", "Мой статус",
			"Моя анкета", "Загрузить фото", "Поиск", "Выход"};
	/** Screens left for the current one, for "назад" */
	private static Vector screenStack = new Vector();
	/** The user the current screen is about: id and name */
	private static String targetId = "";
	private static String targetName = "";
	/** Rows of the current list, the list, and the screen it was built for */
	private ItemList list = null;
	private MenuItem[] rows = null;
	private int listState = -1;
	private String listTitle = "";
	private ActionMenu actionMenu = null;
	private SoftKeyLabel leftKey;
	private SoftKeyLabel rightKey;
	/** The "меню" list while open */
	private ScrollableMenu popup = null;
	/** Text shown over the screen until a key is pressed */
	private static TextPanel notice = null;
	private static final int titleHeight = 16;
	private static int keyHeight = 16;
	/** Soft key captions, and which one each key shows (left, right) */
	private static final int KEY_OK = 1;
	private static final int KEY_REGISTER = 2;
	private static final int KEY_BACK = 3;
	private static final int KEY_EXIT = 4;
	private static final int KEY_TURN = 5;
	private static final int KEY_MENU = 6;
	private static final int KEY_SAVE = 7;
	private static int[] keyCaption = new int[2];
	
	/* ---- the registration and profile form ---- */
	private static int formMode = REGISTER;
	private static String nick = "";
	private static String password = "";
	private static String password2 = "";
	private static String phone = "";
	private static String firstName = "";
	private static String lastName = "";
	private static String birthDay = "";
	private static String birthMonth = "";
	private static String birthYear = "";
	private static String city = "";
	/** The action a text input was opened for, and its user */
	private static int textAction = 0;
	private static String textTarget = "";
	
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
		loadImages();
		loadSounds();
		// One-time setup the widgets need before their first layout or paint
		MenuItem.setFontHelper(TextRenderer.getInstance());
		TextPanel.setMaxWidth(screenWidth);
		TextPanel.setLeftPad(0);
		ItemList.setCompact(false);
		leftKey = new SoftKeyLabel(this, null);
		rightKey = new SoftKeyLabel(this, null);
		rightKey.horizontalAlign = 1;
		keyHeight = TextRenderer.getInstance().getLineHeight();
		new SyncThread().start();
		loadLogin();
		showScreen(LOGIN);
		restart();
	}
	
	/**
	 * Loads the images the widgets share, and the smileys: each code in smileyCodes is drawn as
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
		smileyCodes = new String[] {":)", ":(", ";)", ":D", ":P", ":O", ":*", "8)", ":'("};
		smileySpaces = new String[smileyCodes.length];
		smileyIcons = new Image[smileyCodes.length];
		for (int i = 0; i < smileyCodes.length; i++) {
			smileySpaces[i] = "     ";
			smileyIcons[i] = AppStart.loadImage("/smile" + (i + 1) + ".png");
		}
		iconA = smileyIcons[0];
		iconB = smileyIcons[1];
		iconC = smileyIcons[2];
		iconD = smileyIcons[3];
		iconE = smileyIcons[4];
		iconF = smileyIcons[5];
		iconG = smileyIcons[6];
		iconH = smileyIcons[7];
		specialIcon = smileyIcons[8];
		specialIconWidth = specialIcon.getWidth();
	}
	
	private void readSize() {
		screenWidth = getWidth();
		screenHeight = getHeight();
		screenHeight2 = screenHeight;
		menuX = screenWidth;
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
	
	/** PhotoPickerScreen: shows a screen (54, the picked photo) over the current one, which "назад" brings back */
	public static void setScreenState(int state) {
		instance.showScreen(state);
	}
	
	public static void setBackground(Image img) {
		background = img;
	}
	
	/**
	 * A server date in Date.toString() form ("Wed Apr 10 23:02:15 GMT 2013") as the lists show
	 * it: "10.04 в 23.02". Shorter text is returned as it is.
	 */
	public static String formatDate(String date) {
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
			if (relogin && loggedIn) {
				new DeviceSender().sendMessage(loginText(), 1);
			}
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
	
	/**
	 * Server reply "13|0|text": the server ends the session. Its text is shown, and the program
	 * exits on the next key. The "выход" soft key calls this with no text and exits at once.
	 */
	public static void exitApp(String message) {
		ResponseReader.releasePlayers();
		if (BluetoothManager.instance != null) {
			BluetoothManager.instance.stopInquiry();
		}
		// no new connection logs in again until the program exits
		loggedIn = false;
		SyncThread.connected = false;
		closeConnection();
		if (message.length() == 0) {
			instance.app.exitApp(true);
		} else {
			String[] f = new String[15];
			TextUtils.splitPipeFields15(message, f);
			exitMessage = message;
			showNotice(f[2]);
		}
	}
	
	/** Server reply "29": the users met changed on the server; they are asked for again (opcode 27) */
	public static void markRefreshed() {
		requestRecent();
		instance.build();
	}
	
	/** The users met, from the server (opcode 27; ResponseReader clears recentRequestPending at the answer) */
	private static void requestRecent() {
		ResponseReader.recentRequestPending = true;
		SyncThread.queueRecentRequest(userId);
	}
	
	/**
	 * SyncThread: data changed in this tick; the screen is built again from it. My friends changed:
	 * their counts are asked for again (opcode 30), as after a removal, and with them the online
	 * state of a new one. The answer to a sent message came in this tick (or did not in time): its
	 * line is one of my sent messages now.
	 */
	public static void refresh(boolean changed) {
		if (SyncThread.contactsChanged) {
			SyncThread.requestFriendCount();
		}
		if (SyncThread.friendsListReady) {
			for (int i = 0; i < SyncThread.receivedList.size(); i++) {
				letters.addElement(SyncThread.receivedList.elementAt(i));
			}
			showNotice(SyncThread.receivedList.isEmpty() ? TextUtils.networkOverloadedMessage : "Сообщение отправлено");
		}
		if (changed) {
			instance.build();
		}
	}
	
	/**
	 * SyncThread: the password reminder reply ("38|1|password" or "38|0"), or "" when none came
	 * in time; a reply that came follows the "" at once.
	 */
	public static void showPasswordReminder(String text) {
		String[] f = new String[15];
		TextUtils.splitPipeFields15(text, f);
		if (text.length() == 0) {
			showNotice(TextUtils.networkOverloadedMessage);
		} else if (f[1].equals("1")) {
			showNotice("Пароль: " + f[2]);
		} else {
			showNotice(TextUtils.noUserDataMessage);
		}
	}
	
	/**
	 * Worker: repaints the screen, takes the server's login answer and, once logged in, starts a
	 * Bluetooth inquiry whenever none runs (BluetoothManager.instance is null again when one ends),
	 * until stopped or the program exits
	 */
	public void run() {
		while (workerRunning && !AppStart.ProgramExit) {
			lineSuffix = new Date().toString();
			if (SyncThread.authReplyPending) {
				SyncThread.authReplyPending = false;
				onAuthReply(SyncThread.authReply);
			}
			if (loggedIn && BluetoothManager.instance == null) {
				BluetoothManager.instance = new BluetoothManager();
			}
			repaint();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		workerRunning = false;
	}
	
	/* ---- screens ---- */
	
	/**
	 * Switches to a screen and builds it. The screen left is kept for "назад".
	 */
	private void showScreen(int state) {
		if (state != screenState) {
			screenStack.addElement(new Integer(screenState));
		}
		screenState = state;
		popup = null;
		build();
	}
	
	/** A main screen, from the "меню" list: "назад" does not lead back from it */
	private void showMain(int state) {
		screenStack.removeAllElements();
		showScreen(state);
		screenStack.removeAllElements();
	}
	
	/** "назад": the screen left for this one */
	private void back() {
		if (!screenStack.isEmpty()) {
			int state = ((Integer) screenStack.lastElement()).intValue();
			screenStack.removeElementAt(screenStack.size() - 1);
			screenState = state;
			build();
		}
	}
	
	/** Builds the widgets of the current screen from the current data */
	private void build() {
		switch (screenState) {
			case LOGIN:
				buildLogin();
				break;
			case REGISTER:
				buildForm();
				break;
			case MY_PROFILE:
				buildMyProfile();
				break;
			case NEARBY:
				buildNearby();
				break;
			case FRIENDS:
			case FRIENDS_OF:
				buildFriends();
				break;
			case INBOX:
				buildInbox();
				break;
			case HISTORY:
				buildHistory();
				break;
			case PROFILE:
				buildProfile();
				break;
			case GIFTS:
				buildGifts();
				break;
			case MEETINGS:
				buildMeetings();
				break;
			case SEARCH:
				buildSearch();
				break;
			case PHOTO:
				buildPhoto();
				break;
			case FEED:
				buildFeed();
				break;
			case SENT:
				buildSent();
				break;
			case WALL:
				buildWall();
				break;
		}
		repaint();
	}
	
	/**
	 * A row of a list: its text, a second line, and the menu type of its ActionMenu (-1: none).
	 * key names what the row stands for (a form field, or a user id).
	 */
	private static MenuItem row(int type, String text, String subText, int menu, String key) {
		MenuItem m = new MenuItem();
		m.itemType = type;
		m.width = screenWidth;
		m.text = text;
		m.subText = subText;
		m.mode = menu;
		m.hint = key;
		m.computeHeight();
		return m;
	}
	
	/** A form row: the label in bold, its value beside it */
	private static MenuItem field(String label, String value, String key) {
		MenuItem m = row(10, label, null, -1, key);
		m.setValue(value.length() == 0 ? " " : value);
		m.computeHeight();
		return m;
	}
	
	/** A button row */
	private static MenuItem button(String text, String key) {
		MenuItem m = row(18, text, null, -1, key);
		m.setValue(text);
		m.computeHeight();
		return m;
	}
	
	/** Shows rows under a title, keeping the selection when the same screen is rebuilt */
	private void setRows(String title, MenuItem[] items) {
		listTitle = title;
		if (items.length == 0) {
			list = null;
			rows = items;
			listState = screenState;
			actionMenu = null;
			return;
		}
		ItemList old = list;
		list = new ItemList();
		list.setItems(items);
		list.layout(screenWidth, screenHeight - keyHeight - titleHeight);
		list.setPosition(0, titleHeight);
		list.caption = title;
		if (old != null && listState == screenState && old.selectedIndex < items.length) {
			list.setSelection(old.selectedIndex, old.firstVisible);
		} else {
			actionMenu = null;
		}
		rows = items;
		listState = screenState;
		updateActionMenu();
	}
	
	/** The ActionMenu bar of the selected row, if its menu type is set */
	private void updateActionMenu() {
		ActionMenu old = actionMenu;
		actionMenu = null;
		if (list == null || list.selectedIndex < 0) {
			return;
		}
		MenuItem m = rows[list.selectedIndex];
		if (m.mode < 0) {
			return;
		}
		if (old != null && old.menuType == m.mode && old.targetName.equals(m.text)) {
			// the same row built again (SyncThread's refresh) keeps the entry chosen in its menu
			actionMenu = old;
			return;
		}
		actionMenu = new ActionMenu();
		actionMenu.width = screenWidth;
		actionMenu.targetName = m.text;
		actionMenu.setMenu(m.mode, true, m.summary);
		actionMenu.setPosition(0, screenHeight - keyHeight - actionMenu.height);
	}
	
	private void setKeys(int left, int right) {
		setKey(leftKey, left);
		setKey(rightKey, right);
	}
	
	private static void setKey(SoftKeyLabel key, int caption) {
		switch (caption) {
			case KEY_OK: key.setOk(); break;
			case KEY_REGISTER: key.setRegister(); break;
			case KEY_BACK: key.setBack(); break;
			case KEY_EXIT: key.setExit(); break;
			case KEY_TURN: key.setTurn(); break;
			case KEY_MENU: key.setMenu(); break;
			case KEY_SAVE: key.setSave(); break;
		}
		keyCaption[key.horizontalAlign] = caption;
	}
	
	/** Shows a text over the screen until a key is pressed */
	public static void showNotice(String text) {
		TextPanel p = new TextPanel();
		p.setText(text);
		p.fitHeight = false;
		p.layout(screenWidth - 20, 1);
		p.setPosition(10, (screenHeight - p.height) / 2);
		notice = p;
		instance.repaint();
	}
	
	protected void paint(Graphics g) {
		g.setColor(backColor);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (screenState == PHOTO && background != null) {
			g.drawImage(background, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
		ItemList l = list;
		if (listState == screenState) {
			TextRenderer r = TextRenderer.getInstance();
			r.style = 1;
			r.setColor(Colors.selectedText);
			r.drawString(g, listTitle, 4, 2, Graphics.TOP | Graphics.LEFT);
			r.style = 0;
			if (l != null) {
				l.paint(g);
			}
			if (screenState == FEED) {
				feed.paint(g);
			}
		}
		ActionMenu bar = actionMenu;
		if (bar != null) {
			bar.paint(g);
		}
		leftKey.paint(g);
		rightKey.paint(g);
		if (popup != null) {
			popup.paint(g);
		}
		if (notice != null) {
			notice.drawFrame(g);
			notice.paintAll(g);
		}
	}
	
	/* ---- keys ---- */
	
	protected void keyPressed(int keyCode) {
		if (notice != null) {
			notice = null;
			if (exitMessage.length() != 0) {
				app.exitApp(true);
			}
			repaint();
			return;
		}
		if (keyCode == -6 || keyCode == -7) {
			int caption = keyCaption[keyCode == -6 ? 0 : 1];
			if (popup != null) {
				if (keyCode == -6) {
					String item = popup.getSelectedItem();
					popup = null;
					onMenuItem(item);
				} else {
					popup = null;
				}
			} else {
				onSoftKey(caption);
			}
			repaint();
			return;
		}
		int action = getGameAction(keyCode);
		if (popup != null) {
			if (action == UP) {
				popup.previous();
			} else if (action == DOWN) {
				popup.next();
			} else if (action == FIRE) {
				String item = popup.getSelectedItem();
				popup = null;
				onMenuItem(item);
			}
		} else if (list != null && listState == screenState) {
			ItemList list = this.list;
			if (action == UP) {
				list.selectPrevious();
				updateActionMenu();
			} else if (action == DOWN) {
				list.selectNext();
				updateActionMenu();
			} else if (action == LEFT && actionMenu != null) {
				actionMenu.selectPrevious();
			} else if (action == RIGHT && actionMenu != null) {
				actionMenu.selectNext();
			} else if (action == FIRE && list.paged) {
				// a paged list (the history) selects no row; its rows' menu (type 12) is only "ответить"
				onAction(0, rows[0]);
			} else if (action == FIRE && list.selectedIndex >= 0) {
				if (actionMenu != null) {
					onAction(actionMenu.getSelectedAction(), rows[list.selectedIndex]);
				} else {
					onRow(rows[list.selectedIndex].hint);
				}
			}
		}
		repaint();
	}
	
	protected void keyRepeated(int keyCode) {
		int action = getGameAction(keyCode);
		if (action == UP || action == DOWN) {
			keyPressed(keyCode);
		}
	}
	
	/** Opens the "меню" list */
	private void openMenu(String[] items) {
		popup = new ScrollableMenu();
		ScrollableMenu.frameStyle = 1;
		// the text starts inside the frame's two outlines
		popup.offsetX = 4;
		popup.setItems(items);
		TextRenderer r = TextRenderer.getInstance();
		int w = 0;
		for (int i = 0; i < items.length; i++) {
			w = Math.max(w, r.stringWidth(items[i]));
		}
		int h = items.length * r.getLineHeight();
		popup.layout(w + 12, h + 4);
		popup.setPosition(2, screenHeight - keyHeight - h - 2);
	}
	
	private void onSoftKey(int caption) {
		if (screenState == PHOTO) {
			onPhotoKey(caption);
			return;
		}
		switch (caption) {
			case KEY_EXIT:
				exitApp("");
				break;
			case KEY_TURN:
				app.putAppInBackground();
				break;
			case KEY_BACK:
				back();
				break;
			case KEY_MENU:
				openMenu(mainMenu);
				break;
			case KEY_REGISTER:
				formMode = REGISTER;
				showScreen(REGISTER);
				break;
			case KEY_SAVE:
				submitForm();
				break;
		}
	}
	
	/** FIRE on a row with no ActionMenu: a form field or a button */
	private void onRow(String key) {
		if (key.equals("login")) {
			login();
		} else if (key.equals("remind")) {
			remindPassword();
		} else if (key.equals("find")) {
			find();
		} else if (screenState == MEETINGS) {
			// a meeting row opens nothing
		} else {
			editField(key);
		}
	}
	
	/** A chosen entry of the "меню" list */
	private void onMenuItem(String item) {
		if (item.equals("Были рядом")) {
			showMain(NEARBY);
		} else if (item.equals("Сообщения")) {
			showMain(INBOX);
		} else if (item.equals("Отправленные")) {
			showMain(SENT);
		} else if (item.equals("Друзья")) {
			showMain(FRIENDS);
		} else if (item.equals("Журнал")) {
			showMain(FEED);
		} else if (item.equals("Мой статус")) {
			inputText(6, userId, 11, "Мой статус");
		} else if (item.equals("Моя анкета")) {
			formMode = MY_PROFILE;
			showMain(MY_PROFILE);
		} else if (item.equals("Загрузить фото")) {
			new PhotoPickerScreen(app, 2).showCurrentMode();
		} else if (item.equals("Поиск")) {
			showMain(SEARCH);
		} else if (item.equals("Выход")) {
			exitApp("");
		} else if (smileText != null) {
			addSmile(item);
		}
	}
	
	/** The action code of the ActionMenu entry chosen on a row: m.caption is the user id */
	private void onAction(int action, MenuItem m) {
		targetId = m.caption;
		targetName = m.text;
		switch (action) {
			case 1:
				showIntersections(m);
				break;
			case 2:
			case 8:
			case 18:
			case 21:
				showProfileOf(m);
				break;
			case 3:
				invite(m);
				break;
			case 0:
			case 4:
			case 7:
			case 12:
			case 15:
			case 20:
				inputText(4, m.caption, 11, "Сообщение");
				break;
			case 5:
				inputText(5, m.caption, 10, "Дружить с " + m.text);
				break;
			case 6:
				showFriendsOf(m);
				break;
			case 9:
				showDiscoverer(m);
				break;
			case 10:
				writeOnDevice(m, "написать на устройстве");
				break;
			case 11:
				inputText(11, m.caption, 10, "подписать и подарить");
				break;
			case 13:
				showHistoryWith(m);
				break;
			case 14:
				showScreen(GIFTS);
				break;
			case 16:
				deleteMessage(m);
				break;
			case 22:
				removeFriend(m);
				break;
			case 24:
				showMeetings(m);
				break;
			case 25:
				writeSms(m);
				break;
		}
	}
	
	/* ---- nearby devices ---- */
	
	/** Device kinds by BluetoothManager's types (PHONE_TYPE 1 .. NOTE_TYPE 5) */
	private static final String[] deviceKinds = {"", "Телефон", "Смартфон", "Компьютер", "Коммуникатор", "Ноутбук"};
	
	/**
	 * "Были рядом": the devices SyncThread has seen, the last found first (this run's and the plain
	 * ones of the past sightings, opcode 36), then the users whose phones were met before and are
	 * not among them: the past sightings' (SyncThread's friend vectors) and the server's list of the
	 * users met (opcode 27, recentList), newest first.
	 */
	private void buildNearby() {
		Vector v = new Vector();
		Vector users = new Vector();
		String[] f = new String[15];
		for (int k = SyncThread.deviceOnline.size() - 1; k >= 0; k--) {
			// SyncThread.handleUserStatus stores null there when the user has no friend entry
			Object label = SyncThread.deviceLabels.elementAt(k);
			TextUtils.splitPipeFields15(label == null ? "" : (String) label, f);
			v.addElement(deviceRow(f, (String) SyncThread.deviceNames.elementAt(k), (Integer) SyncThread.deviceIds.elementAt(k),
					(String) SyncThread.deviceAddresses.elementAt(k), SyncThread.deviceTimes.elementAt(k), users));
		}
		for (int k = SyncThread.friendAddresses.size() - 1; k >= 0; k--) {
			String address = (String) SyncThread.friendAddresses.elementAt(k);
			TextUtils.splitPipeFields15((String) SyncThread.friendExtras.elementAt(k), f);
			if (SyncThread.deviceAddresses.indexOf(address) < 0 && !users.contains(f[3])) {
				v.addElement(deviceRow(f, "", (Integer) SyncThread.friendIds.elementAt(k), address,
						SyncThread.friendTimes.elementAt(k), users));
			}
		}
		for (int k = 0; k < SyncThread.recentList.size(); k++) {
			// "27|id|nick|gender|age|status|photoVersion|city|count|bt|date", as a profile line
			TextUtils.splitPipeFields15((String) SyncThread.recentList.elementAt(k), f);
			String bt = f[9];
			String date = f[10];
			TextUtils.splitPipeFields15("|||" + f[1] + "|" + f[2] + "|" + f[3], f);
			if (!users.contains(f[3])) {
				v.addElement(deviceRow(f, "", new Integer(0), bt, date, users));
			}
		}
		MenuItem[] items = new MenuItem[v.size()];
		v.copyInto(items);
		setRows("Были рядом", items);
		if (list != null) {
			list.updateItemStates();
			updateActionMenu();
		}
		setKeys(KEY_MENU, KEY_TURN);
	}
	
	/**
	 * A "Были рядом" row. Field 4 of the device's "4|" profile line f is the owner's nick: the row
	 * is the user (menu 1, made 2 by updateItemStates when userStatuses has the user), its id added
	 * to users; a device with only a user id (field 3) has a discoverer (menu 5); any other device
	 * is a plain one (menu 0). seen: when it was seen last.
	 */
	private static MenuItem deviceRow(String[] f, String name, Integer kind, String address, Object seen, Vector users) {
		boolean user = f[4].length() != 0;
		MenuItem m = row(7, user ? f[4] : name, deviceKinds[kind.intValue()], user ? 1 : f[3].length() != 0 ? 5 : 0, address);
		m.setValue(TextUtils.pastTenseSuffix(user ? f[5] : "m") + " " + formatDate(seen.toString()));
		m.caption = f[3];
		if (user) {
			users.addElement(f[3]);
			m.setIcon(TextUtils.getAvatar(f[5], f[3]));
			m.setShowImage(true);
		}
		m.computeHeight();
		return m;
	}
	
	/** "показать пересечения": when the paths crossed, the meetings with the device */
	private void showIntersections(MenuItem m) {
		showMeetings(m);
	}
	
	/** "пригласить в сеть": the invitation is a text written on the device (action 10) */
	private void invite(MenuItem m) {
		writeOnDevice(m, "пригласить в сеть");
	}
	
	/** The device written on, and its name */
	private static String wallName = "";
	
	/**
	 * A text to write on the device of the row (opcode 12, sent by onText). The server answers with
	 * what was written there, this text among it, between the user and the device's discoverer
	 * (m.caption, the device itself when that is the user): SyncThread files those lines under
	 * localUserId, its name on the discoverer's lines
	 */
	private void writeOnDevice(MenuItem m, String title) {
		boolean mine = m.caption.length() == 0;
		wallName = m.text;
		SyncThread.localUserId = mine ? m.hint : m.caption;
		SyncThread.localUserName = mine ? m.text : profileOf(m.caption)[0];
		inputText(10, m.hint, 11, title);
	}
	
	/**
	 * What was written on the device, as the "12|" answer brought it into the open chat's
	 * buffer, oldest first: who wrote, when, the text; nothing for "12|0" (nothing written
	 * there). A name the program did not know comes from the answer's "12|||" line.
	 */
	private void buildWall() {
		Vector v = new Vector();
		MessageHistory q = (MessageHistory) SyncThread.chatBuffers.get(SyncThread.localUserId);
		String[] f = new String[15];
		String[] h = new String[15];
		if (q != null) {
			q.mark();
			for (int i = q.count; i > 0; i--) {
				TextUtils.splitPipeFields15((String) q.readMarked(), f);
				Object header = SyncThread.userLines.get(f[1]);
				TextUtils.splitPipeFields15(header == null ? "" : (String) header, h);
				MenuItem m = row(7, f[2].length() != 0 ? f[2] : h[4], null, -1, "");
				m.tailText = "(" + formatDate(f[4]) + ")";
				m.setValue(f[6]);
				m.computeHeight();
				v.addElement(m);
			}
		}
		MenuItem[] items = new MenuItem[v.size()];
		v.copyInto(items);
		setRows(wallName, items);
		setKeys(KEY_MENU, KEY_BACK);
	}
	
	/** "просмотреть профайл первооткрывателя": the profile of the user in m.caption */
	private void showDiscoverer(MenuItem m) {
		showProfileOf(m);
	}
	
	/* ---- profiles and friends ---- */
	
	/** Another user's friends, "друзья <name>" (action 6), and whose they are */
	private static final int FRIENDS_OF = 27;
	private static String friendsOfName = "";
	/**
	 * Where nick, gender, age, status and city stand in the lines SyncThread holds about a user:
	 * a friend line ("17|"), a device's profile ("4|" without the address), a message ("9|");
	 * -1: not in it
	 */
	private static final int[] FRIEND_LINE = {3, 4, 5, 6, -1};
	private static final int[] DEVICE_LINE = {4, 5, 6, 9, 8};
	private static final int[] MESSAGE_LINE = {2, 1, -1, -1, -1};
	/** The profile photo as shown, and the picture it was scaled from */
	private static Image photo = null;
	private static Image photoSource = null;
	
	/**
	 * My friends and blocked users (my own list, from the vectors SyncThread keeps), or another
	 * user's friends as the "17|" answer brings them; each with its avatar, gender and age, and
	 * whether it is online (the "18|" pushes) and its status. Opening my list asks for the counts
	 * (opcode 30).
	 */
	private void buildFriends() {
		boolean mine = screenState == FRIENDS;
		if (mine) {
			if (listState != FRIENDS) {
				SyncThread.requestFriendCount();
			}
			SyncThread.loadContactQueues();
			SyncThread.loadBlockedQueues();
		}
		Vector v = new Vector();
		addFriendRows(v, SyncThread.contactIdQueue, SyncThread.contactLineQueue);
		addFriendRows(v, SyncThread.blockedIdQueue, SyncThread.blockedLineQueue);
		MenuItem[] items = new MenuItem[v.size()];
		v.copyInto(items);
		setRows(mine ? "Друзья (" + SyncThread.contactCount + ")" : "друзья " + friendsOfName, items);
		if (list != null) {
			list.updateItemStates();
			updateActionMenu();
		}
		setKeys(KEY_MENU, mine ? KEY_TURN : KEY_BACK);
	}
	
	/** A row per "17|" line of the display queues (read, not taken) */
	private static void addFriendRows(Vector v, MessageHistory ids, MessageHistory lines) {
		String[] f = new String[15];
		ids.mark();
		lines.mark();
		for (int i = ids.count; i > 0; i--) {
			String id = (String) ids.readMarked();
			TextUtils.splitPipeFields15((String) lines.readMarked(), f);
			MenuItem m = row(7, f[3], (presence(id) + " " + f[6]).trim(), menuFor(id), id);
			m.caption = id;
			m.tailText = TextUtils.genderYears(f[4], f[5]);
			m.setIcon(TextUtils.getAvatar(f[4], id));
			m.setShowImage(true);
			m.computeHeight();
			v.addElement(m);
		}
	}
	
	/** The online text of the user's last "5|id|nick|gender|age|online" line made from an "18|" push, or "" */
	private static String presence(String id) {
		String[] f = new String[15];
		String online = "";
		MessageHistory q = SyncThread.messageLineQueue;
		q.mark();
		for (int i = q.count; i > 0; i--) {
			TextUtils.splitPipeFields15((String) q.readMarked(), f);
			if (f[0].equals("5") && f[1].equals(id)) {
				online = f[5];
			}
		}
		return online;
	}
	
	/** The menu of a row standing for a user: mine (24), a friend or a blocked one (2, with "удалить из друзей"), anyone else (4) */
	private static int menuFor(String id) {
		if (id.equals(userId)) {
			return 24;
		}
		return SyncThread.contactIds.contains(id) || SyncThread.blockedIds.contains(id) ? 2 : 4;
	}
	
	/**
	 * What is held about a user: nick, gender, age, status, city ("" where not known), from the
	 * fullest line there is: its phone's profile, else its friend line, else a message from it
	 */
	private static String[] profileOf(String id) {
		String line = null;
		int[] at = FRIEND_LINE;
		String[] f = new String[15];
		int i;
		if (SyncThread.addressByUserId.containsKey(id)) {
			line = (String) SyncThread.deviceLabels.elementAt(SyncThread.deviceAddresses.indexOf(SyncThread.addressByUserId.get(id)));
			at = DEVICE_LINE;
		} else if ((i = SyncThread.contactIds.indexOf(id)) >= 0) {
			line = (String) SyncThread.contactLines.elementAt(i);
		} else if ((i = SyncThread.blockedIds.indexOf(id)) >= 0) {
			line = (String) SyncThread.blockedLines.elementAt(i);
		} else if ((i = SyncThread.contactIdQueue.indexOf(id)) >= 0) {
			line = (String) SyncThread.contactLineQueue.elementAt(i);
		} else {
			at = MESSAGE_LINE;
			for (i = SyncThread.messages.size() - 1; i >= 0 && line == null; i--) {
				String s = (String) SyncThread.messages.elementAt(i);
				TextUtils.splitPipeFields15(s, f);
				if (f[3].equals(id)) {
					line = s;
				}
			}
		}
		String[] p = new String[at.length];
		TextUtils.splitPipeFields15(line == null ? "" : line, f);
		for (i = 0; i < at.length; i++) {
			p[i] = at[i] < 0 ? "" : f[at[i]];
		}
		return p;
	}
	
	/**
	 * A user's profile: the photo once it came (opcode 61 kind 3, or from RMS), else the avatar;
	 * the name, gender and age, city and status; the user's menu.
	 */
	private void buildProfile() {
		String[] p = profileOf(targetId);
		String name = p[0].length() != 0 ? p[0] : targetName;
		Image img = TextUtils.getAvatar(p[1], targetId);
		if (targetId.equals(SyncThread.imageUserId) && SyncThread.image != null) {
			if (SyncThread.image != photoSource) {
				photoSource = SyncThread.image;
				photo = TextUtils.scaleImage(photoSource, screenWidth / 3, screenWidth / 3, true);
			}
			img = photo;
		}
		MenuItem m = row(14, name, null, menuFor(targetId), targetId);
		m.caption = targetId;
		m.setIcon(img);
		m.setShowImage(true);
		m.items[0] = TextUtils.genderYears(p[1], p[2]);
		m.items[1] = p[4].length() != 0 ? p[4] : null;
		m.items[2] = p[3].length() != 0 ? p[3] : null;
		m.computeHeight();
		setRows(name, new MenuItem[] {m});
		setKeys(KEY_MENU, KEY_BACK);
	}
	
	/**
	 * "анкета", "просмотр профайла", "узнать больше о": the user's photo is asked for (through
	 * SyncThread, which loads it from RMS when it is stored there); my own opens my profile.
	 */
	private void showProfileOf(MenuItem m) {
		if (m.caption.equals(userId)) {
			formMode = MY_PROFILE;
			showScreen(MY_PROFILE);
			return;
		}
		photoUserId = m.caption;
		SyncThread.image = null;
		SyncThread.addUserId(m.caption + "|3");
		showScreen(PROFILE);
	}
	
	/** "друзья <name>": that user's friends are asked for (opcode 17 with the id) */
	private void showFriendsOf(MenuItem m) {
		friendsOfName = m.text;
		SyncThread.clearContactQueues();
		SyncThread.clearBlockedQueues();
		SyncThread.queueTimer(m.caption);
		showScreen(FRIENDS_OF);
	}
	
	/** My friends and blocked users (opcode 17 with my id), once after the login; "35|" and "34|" keep them */
	private static void requestFriends() {
		SyncThread.queueTimer(userId);
	}
	
	/**
	 * My profile: asked for (opcode 26) when it opens; that answer, and the answer to
	 * "сохранить" (opcode 31), fill the form.
	 */
	private void buildMyProfile() {
		if (listState != MY_PROFILE) {
			ResponseReader.profileRequestPending = true;
			SyncThread.queueProfileRequest("");
		}
		while (!SyncThread.profileQueue.isEmpty()) {
			fillProfile((String) SyncThread.profileQueue.poll());
		}
		while (!SyncThread.confirmQueue.isEmpty()) {
			fillProfile((String) SyncThread.confirmQueue.poll());
			saveLogin();
		}
		if (SyncThread.confirmTimedOut) {
			showNotice(TextUtils.networkOverloadedMessage);
		}
		buildForm();
		// a main screen: "назад" would lead nowhere
		setKeys(KEY_SAVE, KEY_MENU);
	}
	
	/** My profile line ("26|" or "31|": id|nick|photo version|gender|first name|last name|phone|city|day|month|year|seeks|date|age range) */
	private static void fillProfile(String line) {
		String[] f = new String[15];
		TextUtils.splitPipeFields15(line, f);
		nick = f[2];
		userName = f[2];
		firstName = f[5];
		lastName = f[6];
		phone = f[7];
		city = f[8];
		birthDay = f[9];
		birthMonth = f[10];
		birthYear = f[11];
		soughtGender = f[12];
		soughtAgeRange = f[14];
	}
	
	/** The form's fields as the registration and my profile send them */
	private static String formText() {
		return nick + "|" + password + "|" + phone + "|" + firstName + "|" + lastName + "|" + birthDay + "|" + birthMonth
				+ "|" + birthYear + "|" + city + "|" + soughtGender + "|" + soughtAgeRange;
	}
	
	/** "сохранить" on my profile: the form goes as opcode 31; its answer ends the confirm wait */
	private void saveProfile() {
		if (password2.length() != 0 && !password.equals(password2)) {
			showNotice("Пароли не совпадают");
			return;
		}
		ResponseReader.confirmPending = true;
		SyncThread.queueProfileSave(formText());
	}
	
	/** "удалить из друзей", "Отклонить предложение": here (SyncThread.deleteFriend) and on the server (opcode 16) */
	private void removeFriend(MenuItem m) {
		SyncThread.queueDelete(m.caption);
	}
	
	/* ---- messages ---- */
	
	/** The history's new-message count when it was last asked for, and the user's name */
	private static int historyCount = 0;
	private static String historyName = "";
	/** Text of the message input while the smiley list is open */
	private static String smileText = null;
	
	/**
	 * The received messages (asked for at the login, opcode 10, then pushed), newest first with
	 * the unread ones on top, marked with mailUnreadImage; friend requests among them get the
	 * request menu.
	 */
	private void buildInbox() {
		SyncThread.sortIncomingMessagesReadDate();
		int n = SyncThread.messages.size();
		MenuItem[] items = new MenuItem[n];
		String[] f = new String[15];
		for (int i = 0; i < n; i++) {
			TextUtils.splitPipeFields15((String) SyncThread.messages.elementAt(n - 1 - i), f);
			MenuItem m = letterRow(f, f[8].equals("1") ? 27 : 7);
			if (n - 1 - i < SyncThread.messageRead.size() && SyncThread.messageRead.elementAt(n - 1 - i).equals("f")) {
				m.setBadge(mailUnreadImage);
			}
			m.computeHeight();
			items[i] = m;
		}
		setRows("Сообщения", items);
		if (list != null) {
			list.updateItemStates();
			updateActionMenu();
		}
		setKeys(KEY_MENU, KEY_TURN);
	}
	
	/** A message's row: the user's avatar and nick, the date, the text ("|gender|nick|id|date||text|msgId") */
	private static MenuItem letterRow(String[] f, int menu) {
		MenuItem m = row(9, f[2], formatDate(f[4]), menu, f[7]);
		m.caption = f[3];
		m.setIcon(TextUtils.getAvatar(f[1], f[3]));
		m.setShowImage(true);
		m.setValue(f[6]);
		return m;
	}
	
	/**
	 * "Отправленные": my messages, newest first, each with its addressee (letters: the inbox
	 * answer's own lines, and the answers to the messages sent since)
	 */
	private void buildSent() {
		int n = letters.size();
		MenuItem[] items = new MenuItem[n];
		String[] f = new String[15];
		for (int i = 0; i < n; i++) {
			TextUtils.splitPipeFields15((String) letters.elementAt(n - 1 - i), f);
			items[i] = letterRow(f, 16);
			items[i].computeHeight();
		}
		setRows("Отправленные", items);
		setKeys(KEY_MENU, KEY_TURN);
	}
	
	/* ---- the feed and my status ---- */
	
	/** The journal panel of the feed screen */
	private static ItemListPanel feed = null;
	
	/**
	 * "Журнал": the lines SyncThread keeps (the feed asked for at the login, opcode 25; my own and my
	 * friends' statuses, "19|"; friends going on and off line, "18|"), newest first, drawn by an
	 * ItemListPanel in its journal mode 3
	 */
	private void buildFeed() {
		ItemListPanel p = new ItemListPanel();
		p.mode = 3;
		p.setOrigin(0, titleHeight);
		p.setWidth(screenWidth);
		p.computeItemHeight();
		MessageHistory q = SyncThread.messageLineQueue;
		q.mark();
		for (int i = q.count; i > 0; i--) {
			p.journalEntries.addElement(q.readMarked());
		}
		feed = p;
		setRows("Журнал", new MenuItem[0]);
		setKeys(KEY_MENU, KEY_TURN);
	}
	
	/**
	 * The history with historyAddress, oldest first, from the "23|" lines: a paged list under
	 * the user's panel, which shows mailUnreadImage while new messages came in; FIRE replies.
	 * A new message from the user asks for the history again.
	 */
	private void buildHistory() {
		if (historyCount != newMessageCount) {
			historyCount = newMessageCount;
			requestHistory();
		}
		if (!ResponseReader.ackReceived && listState == screenState) {
			// asked for again: the history shown stays until the answer came
			return;
		}
		SyncThread.historyLineQueue.mark();
		int n = SyncThread.historyLineQueue.count;
		MenuItem[] items = new MenuItem[n];
		String[] f = new String[15];
		String date = "";
		String gender = "";
		for (int i = 0; i < n; i++) {
			TextUtils.splitPipeFields15((String) SyncThread.historyLineQueue.readMarked(), f);
			if (f[2].equals(historyAddress)) {
				gender = f[7];
			}
			MenuItem m = row(7, f[3], null, 12, f[5]);
			m.caption = historyAddress;
			m.tailText = "(" + formatDate(f[10]) + ")";
			m.setValue(f[1]);
			m.computeHeight();
			items[i] = m;
			date = f[10];
		}
		ItemList old = list;
		ItemList l = null;
		if (n > 0) {
			l = new ItemList();
			l.paged = true;
			l.visible = true;
			l.image = TextUtils.getAvatar(gender, historyAddress);
			l.label = historyName;
			l.secondaryLabel = "";
			l.detailText = formatDate(date);
			l.setItems(items);
			int h = l.getPreferredHeight();
			l.layout(screenWidth, screenHeight - keyHeight - titleHeight - h);
			l.setPosition(0, titleHeight + h);
			if (old != null && old.paged && listState == screenState) {
				// rebuilt with new data: the view stays where it was scrolled to
				l.scrollPixels = old.scrollPixels;
				l.scrollRemainder = old.scrollRemainder;
				l.firstVisible = old.firstVisible;
				l.showTop = old.showTop;
				l.showBottom = old.showBottom;
			}
		}
		listTitle = historyName;
		rows = items;
		listState = screenState;
		actionMenu = null;
		list = l;
		setKeys(KEY_MENU, KEY_BACK);
	}
	
	/** Asks for the history with historyAddress (opcode 23); its lines replace the ones shown */
	private static void requestHistory() {
		ResponseReader.resetState();
		SyncThread.historyLineQueue.reset();
		SyncThread.queueUserMessage(historyAddress);
	}
	
	/** "переписка с": the user's messages are read now, and new ones while it is open */
	private void showHistoryWith(MenuItem m) {
		historyAddress = m.caption;
		historyName = m.text;
		activeChatUserId = m.caption;
		chatOpen = true;
		newMessageCount = 0;
		historyCount = 0;
		SyncThread.markMessagesRead(m.caption);
		requestHistory();
		showScreen(HISTORY);
	}
	
	/** "удалить сообщение": the message of the row (its id in hint) goes here and on the server (opcode 5) */
	private void deleteMessage(MenuItem m) {
		String[] f = new String[15];
		for (int i = SyncThread.messages.size() - 1; i >= 0; i--) {
			TextUtils.splitPipeFields15((String) SyncThread.messages.elementAt(i), f);
			if (f[7].equals(m.hint)) {
				SyncThread.messages.removeElementAt(i);
				SyncThread.messageTimes.removeElementAt(i);
				SyncThread.messageRead.removeElementAt(i);
			}
		}
		SyncThread.queueKeyPair(m.hint, m.hint);
		build();
	}
	
	/** The sounds ResponseReader.playPlayer starts: new message, notification, event */
	private static void loadSounds() {
		messagePlayer = createPlayer("/message.wav");
		notifyPlayer = createPlayer("/notify.wav");
		eventPlayer = createPlayer("/event.wav");
	}
	
	private static Player createPlayer(String name) {
		try {
			Player p = Manager.createPlayer(MainCanvas.class.getResourceAsStream(name), "audio/x-wav");
			p.prefetch();
			return p;
		} catch (Exception e) {
			return null;
		}
	}
	
	/** A smiley picked in the list openSmileys opened: the message input comes back with it added */
	private void addSmile(String code) {
		InputScreenController in = input(4, textTarget, 11, "Сообщение");
		in.text = smileText + code;
		in.show();
		smileText = null;
	}
	
	/* ---- gifts, SMS, meetings ---- */
	
	/**
	 * The gift for the user of the screen: its picture, its name and price from the "39|1"
	 * tariff; its menu (type 13) signs and gives it.
	 */
	private void buildGifts() {
		MenuItem m = row(13, targetName, null, 13, targetId);
		m.caption = targetId;
		m.setIcon(gridIcon);
		m.setShowImage(true);
		m.items[0] = eventsLabel + " ";
		m.itemSubs[0] = giftPrice;
		m.computeHeight();
		setRows("Подарки", new MenuItem[] {m});
		setKeys(KEY_MENU, KEY_BACK);
	}
	
	/**
	 * The answer to the meetings request (opcode 37) as SyncThread keeps it: nothing while the
	 * request waits or is busy; the meetings when a list came ("37|||" after them clears
	 * requestPending); else ("37|0", or no answer in time) the service is not paid, and its price
	 * and payment from the "39|4" tariff are shown.
	 */
	private void buildMeetings() {
		Vector v = new Vector();
		if (SyncThread.isBusy() || !SyncThread.statusEventQueue.isEmpty()) {
			// the answer is still to come
		} else if (SyncThread.requestPending) {
			v.addElement(field(meetingsPrice, payment(smsPrefix2 + " " + userId, dialogLabel), ""));
		} else {
			String[] f = new String[15];
			SyncThread.pendingRequestQueue.mark();
			for (String s = (String) SyncThread.pendingRequestQueue.readMarked(); s != null;
					s = (String) SyncThread.pendingRequestQueue.readMarked()) {
				TextUtils.splitPipeFields15(s, f);
				v.addElement(row(10, formatDate(f[6]), null, -1, ""));
			}
			String n = String.valueOf(v.size());
			v.insertElementAt(row(10, n + " " + TextUtils.meetingWord(n), null, -1, ""), 0);
		}
		MenuItem[] items = new MenuItem[v.size()];
		v.copyInto(items);
		setRows("встречи с " + targetName, items);
		setKeys(KEY_MENU, KEY_BACK);
	}
	
	/** "встречи с": the meetings with the device of the row (its address, m.hint) */
	private void showMeetings(MenuItem m) {
		SyncThread.queueEvent(m.hint);
		showScreen(MEETINGS);
	}
	
	/** "написать sms": the text of an SMS to the user, its price in the title */
	private void writeSms(MenuItem m) {
		InputScreenController in = input(25, m.caption, 11, "написать sms " + m.text + " (" + smsPrice + ")");
		in.altMode = true;
		smsMode = 1;
		in.show();
	}
	
	/**
	 * A paid service is paid by an SMS sent from the phone; this program has no SMS API
	 * (javax.wireless.messaging), so it tells the user what to send and where.
	 */
	private static String payment(String text, String phone) {
		return "Отправьте SMS с текстом " + text + " на номер " + phone;
	}
	
	/* ---- search ---- */
	
	/** The search form's fields, and their values (apart from the own profile's) */
	private static final String[] searchKeys = {"nick", "first", "last", "city", "gender", "age"};
	private static String[] searchValues = {"", "", "", "", "", ""};
	
	/** The search form: the profile's inputs, all of them optional */
	private void buildSearch() {
		setRows("Поиск", new MenuItem[] {
			field("Ник", searchValues[0], "nick"),
			field("Имя", searchValues[1], "first"),
			field("Фамилия", searchValues[2], "last"),
			field("Город", searchValues[3], "city"),
			field("Ищу", searchValues[4], "gender"),
			field("Возраст", searchValues[5], "age"),
			button("Поиск", "find")});
		setKeys(KEY_MENU, KEY_TURN);
	}
	
	/**
	 * "Поиск" on the form: with every field empty it shows the hint. The protocol has no search
	 * request and no reply for it, so a filled form sends nothing.
	 */
	private void find() {
		for (int i = 0; i < searchValues.length; i++) {
			if (searchValues[i].length() != 0) {
				return;
			}
		}
		showNotice(TextUtils.searchHintMessage);
	}
	
	/** Index of a search field by its key, -1 for none */
	private static int searchIndex(String key) {
		for (int i = 0; i < searchKeys.length; i++) {
			if (searchKeys[i].equals(key)) {
				return i;
			}
		}
		return -1;
	}
	
	/** An input's value while the search form is open is a search field: true when kept as one */
	private static boolean searchField(String key, String value) {
		if (screenState != SEARCH) {
			return false;
		}
		searchValues[searchIndex(key)] = value;
		return true;
	}
	
	/* ---- photo upload ---- */
	
	private void buildPhoto() {
		list = null;
		listState = -1;
		actionMenu = null;
		setKeys(KEY_OK, KEY_BACK);
	}
	
	/** "ок" on the photo uploads it, "назад" goes back to the file list; the canvas returns to the screen before */
	private void onPhotoKey(int caption) {
		if (caption == KEY_OK) {
			PhotoPickerScreen.instance.startUpload();
		} else {
			PhotoPickerScreen.instance.returnToPrevious();
		}
		back();
	}
	
	/* ---- login, registration, my profile ---- */
	
	private void buildLogin() {
		setRows("Вход", new MenuItem[] {
			field("Ник *", nick, "nick"),
			field("Пароль (4-15) *", stars(password), "password"),
			button("Войти", "login"),
			button("Напомнить пароль", "remind")});
		setKeys(KEY_REGISTER, KEY_EXIT);
	}
	
	/** The registration form, and the same form for my profile */
	private void buildForm() {
		String date = birthDay.length() == 0 ? "" : birthDay + "." + birthMonth + "." + birthYear;
		setRows(formMode == REGISTER ? "Регистрация" : "Моя анкета", new MenuItem[] {
			field("Ник *", nick, "nick"),
			field("Пароль (4-15) *", stars(password), "password"),
			field("Повторите пароль (4-15) *", stars(password2), "password2"),
			field("Телефон", phone, "phone"),
			field("Имя", firstName, "first"),
			field("Фамилия", lastName, "last"),
			field("Дата рождения", date, "birth"),
			field("Город", city, "city"),
			field("Ищу", soughtGender, "gender"),
			field("Возраст", soughtAgeRange, "age")});
		setKeys(KEY_SAVE, KEY_BACK);
	}
	
	private static String stars(String s) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			b.append('*');
		}
		return b.toString();
	}
	
	/** Opens the input of a form field */
	private void editField(String key) {
		if (key.equals("gender") || key.equals("age")) {
			new PhotoPickerScreen(app, key.equals("gender") ? 0 : 1).showCurrentMode();
			return;
		}
		InputScreenController in = new InputScreenController(app);
		if (key.equals("nick")) {
			in.screenType = 0;
			in.title = "Ник";
			in.text = nick;
		} else if (key.equals("password")) {
			in.screenType = 1;
			in.title = "Пароль (4-15) *";
		} else if (key.equals("password2")) {
			in.screenType = 2;
			in.title = "Повторите пароль (4-15) *";
		} else if (key.equals("phone")) {
			in.screenType = 3;
			in.title = "Телефон";
			in.text = phone;
			in.allowShortInput = true;
			in.usePhoneNumberInput = true;
		} else if (key.equals("first")) {
			in.screenType = 5;
			in.title = "Имя";
			in.text = firstName;
		} else if (key.equals("last")) {
			in.screenType = 6;
			in.title = "Фамилия";
			in.text = lastName;
		} else if (key.equals("birth")) {
			in.screenType = 7;
			in.title = "Дата рождения";
			if (birthYear.length() != 0) {
				Calendar c = Calendar.getInstance();
				c.set(Calendar.YEAR, Integer.parseInt(birthYear));
				c.set(Calendar.MONTH, Integer.parseInt(birthMonth) - 1);
				c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(birthDay));
				in.setDate(c.getTime());
			}
		} else if (key.equals("city")) {
			in.screenType = 12;
			in.title = "Город";
			in.text = city;
		}
		if (screenState == SEARCH) {
			in.text = searchValues[searchIndex(key)];
			in.allowShortInput = true;
		}
		in.show();
	}
	
	/* InputScreenController and PhotoPickerScreen call these back with what was entered */
	
	public void setNickname(String value) {
		if (!searchField("nick", value)) {
			nick = value;
		}
		build();
	}
	
	/** A password (type 3) or its repeat (type 4) */
	public void setPassword(String value, String title, int type) {
		if (type == 3) {
			password = value;
		} else {
			password2 = value;
		}
		build();
	}
	
	/** The phone: a form field, or on the login screen the one the password reminder goes with */
	public void setPhone(String value) {
		phone = value;
		build();
		if (screenState == LOGIN && phone.length() != 0) {
			connect();
			SyncThread.queuePasswordRequest(nick + "|" + phone);
		}
	}
	
	public void setFirstName(String value) {
		if (!searchField("first", value)) {
			firstName = value;
		}
		build();
	}
	
	public void setLastName(String value) {
		if (!searchField("last", value)) {
			lastName = value;
		}
		build();
	}
	
	/** Birth day, month and year typed one by one */
	public void setBirthDay(String value) {
		birthDay = value;
		build();
	}
	
	public void setBirthMonth(String value) {
		birthMonth = value;
		build();
	}
	
	public void setBirthYear(String value) {
		birthYear = value;
		build();
	}
	
	/** Birth date from the date form */
	public void setBirthDate(DateValue date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date.date);
		birthDay = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
		birthMonth = String.valueOf(c.get(Calendar.MONTH) + 1);
		birthYear = String.valueOf(c.get(Calendar.YEAR));
		build();
	}
	
	public void setCity(String value) {
		if (!searchField("city", value)) {
			city = value;
		}
		build();
	}
	
	/** PhotoPickerScreen: after an upload or a changed choice */
	public void refresh() {
		build();
	}
	
	public void setGender(String label) {
		if (!searchField("gender", label)) {
			soughtGender = label;
		}
		build();
	}
	
	public void setAgeRange(String label) {
		if (!searchField("age", label)) {
			soughtAgeRange = label;
		}
		build();
	}
	
	/**
	 * The text of a message (type 11) or of a friend request or gift (type 10). null is Back,
	 * "" is Cancel: nothing is sent for either.
	 */
	public void onTextEntered(String text) {
		if (text != null && text.length() != 0) {
			onText(textAction, text);
		}
		build();
	}
	
	/** The text of an SMS to a user (type 11 in altMode) */
	public void sendPacket(String text) {
		onTextEntered(text);
	}
	
	/** The text of a friend request or of a gift's signature (type 10): only its "ок" comes here, so "" is sent too */
	public void handleFriendText(String text) {
		onText(textAction, text);
		build();
	}
	
	/** "Cмайлики" on the message input: the text typed so far */
	public void openSmileys(String text) {
		smileText = text;
		openMenu(smileyCodes);
	}
	
	/** Opens a text input for an action on a user; its text comes back to onText */
	private void inputText(int action, String target, int type, String title) {
		input(action, target, type, title).show();
	}
	
	/** A text input for an action on a user, to be shown */
	private InputScreenController input(int action, String target, int type, String title) {
		textAction = action;
		textTarget = target;
		InputScreenController in = new InputScreenController(app);
		in.screenType = type;
		in.title = title;
		// the message box: "Cмайлики", "Отправить", "Отмена"
		in.extendedMenu = action == 4;
		return in;
	}
	
	/** Sends the text entered for an action */
	private void onText(int action, String text) {
		switch (action) {
			case 5:
				SyncThread.queueNotice(textTarget + "|1|" + text);
				break;
			case 11:
				SyncThread.queueSend(textTarget + "|" + text);
				showNotice(eventsLabel + " " + giftPrice + " " + balanceText + ". "
						+ payment(directPrefix + " " + userId, directPhone));
				break;
			case 25:
				showNotice(payment(smsPrefix + " " + textTarget + " " + text, nearbyLabel) + ", " + smsPrice);
				break;
			case 10:
				// the answer's lines go to the open chat's buffer of localUserId, which shows only them
				SyncThread.chatBuffers.remove(SyncThread.localUserId);
				chatOpen = true;
				activeChatUserId = SyncThread.localUserId;
				SyncThread.recordKeys(userId, textTarget, text);
				showScreen(WALL);
				break;
			case 6:
				SyncThread.queueCommand(text);
				break;
			case 4:
				// the "14|" answer, read in refresh
				SyncThread.clearReceived();
				ResponseReader.friendsListPending = true;
				SyncThread.queueOutgoingMessage(textTarget + "|" + text);
				if (screenState == HISTORY) {
					requestHistory();
				}
				break;
		}
	}
	
	/** Opens the socket and starts the reader once, for the login or the registration */
	private static void connect() {
		if (socketOutput == null) {
			openConnection(false);
		}
		SyncThread.connected = true;
	}
	
	/** Sends a request of its own opcode now, from a thread of its own */
	private static void send(final String text, final int opCode) {
		new Thread() {
			public void run() {
				try {
					new DeviceSender().sendMessage(text, opCode);
				} catch (IOException e) {
					DeviceSender.ioFailed = true;
				}
			}
		}.start();
	}
	
	private static String btAddress() {
		try {
			return LocalDevice.getLocalDevice().getBluetoothAddress();
		} catch (BluetoothStateException e) {
			return "";
		}
	}
	
	private static String loginText() {
		return nick + "|" + password + "|" + btAddress();
	}
	
	private void login() {
		if (nick.length() < 2 || password.length() < 4) {
			showNotice(TextUtils.noUserDataMessage);
			return;
		}
		connect();
		send(loginText(), 1);
	}
	
	/** "сохранить": registration, or my profile */
	private void submitForm() {
		if (formMode == MY_PROFILE) {
			saveProfile();
			return;
		}
		if (nick.length() < 2 || password.length() < 4) {
			showNotice("Заполните поля, отмеченные *");
			return;
		}
		if (!password.equals(password2)) {
			showNotice("Пароли не совпадают");
			return;
		}
		connect();
		send(formText() + "|" + btAddress(), 2);
	}
	
	/** The password reminder: the phone it is sent with is asked for each time, the last one typed filled in */
	private void remindPassword() {
		if (nick.length() < 2) {
			showNotice(TextUtils.noUserDataMessage);
			return;
		}
		editField("phone");
	}
	
	/** The server's answer to a login ("1|...") or a registration ("2|...") */
	private void onAuthReply(String line) {
		String[] f = new String[15];
		TextUtils.splitPipeFields15(line, f);
		if (f[1].length() == 0 || f[1].equals("0")) {
			if (!loggedIn) {
				showNotice(f[2].length() != 0 ? f[2] : TextUtils.noUserDataMessage);
			}
			return;
		}
		userId = f[1];
		userName = f[2];
		userAgeText = f[3];
		userGender = f[4];
		try {
			age = Integer.parseInt(f[3]);
		} catch (NumberFormatException e) {
			age = 0;
		}
		if (!loggedIn) {
			loggedIn = true;
			saveLogin();
			SyncThread.queueStatus(userId);
			requestFriends();
			SyncThread.queueMessageItem(userId);
			// the feed (opcode 25), the users met and the past sightings of phones (27, 36)
			SyncThread.authQueue.add(userId);
			requestRecent();
			SyncThread.queueNotification(userId);
			showMain(NEARBY);
		}
	}
	
	/** Keeps the nick and the password in RMS, so a returning user logs in again */
	private static void saveLogin() {
		RecordStoreHandle rs = new RecordStoreHandle();
		rs.setStoreName("login");
		try {
			rs.open();
			rs.writeRecord((nick + "|" + password).getBytes("UTF-8"));
			rs.close();
		} catch (Exception e) {
		}
	}
	
	private static void loadLogin() {
		RecordStoreHandle rs = new RecordStoreHandle();
		rs.setStoreName("login");
		try {
			rs.open();
			String[] f = new String[15];
			TextUtils.splitPipeFields15(rs.readString(), f);
			nick = f[0];
			password = f[1];
			rs.close();
		} catch (Exception e) {
		}
	}
}
