import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Two users on the stand-in: the canvas's user (anna) and another phone's (boris, a plain
 * connection here). Boris writes; anna finds it unread in her inbox, leaves the message box with
 * Back and Cancel, answers, opens the history (read now; a new message while it is open counts
 * and shows), and deletes a message.
 */
public class MessagesJobTest {
	private final LinkedBlockingQueue<String> toBoris = new LinkedBlockingQueue<String>();
	private DataOutputStream boris;

	private void send(int op, String text) throws Exception {
		byte[] p = text.getBytes("UTF-8");
		boris.write(op);
		boris.writeInt(p.length);
		boris.write(p);
		boris.flush();
	}

	private String await(String prefix) throws Exception {
		for (String s; (s = toBoris.poll(5, TimeUnit.SECONDS)) != null;) {
			if (s.startsWith(prefix)) {
				return s;
			}
		}
		throw new AssertionError("no " + prefix);
	}

	private static MenuItem[] rows(MainCanvas c) {
		try {
			Field f = MainCanvas.class.getDeclaredField("rows");
			f.setAccessible(true);
			return (MenuItem[]) f.get(c);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void twoUsersWriteReadTheHistoryAndDelete() throws Exception {
		final MainCanvas c = TestHost.app().getMainScreen();
		c.keyPressed(-6); // "регистрация"
		c.setNickname("anna");
		c.showInputItem("1234", "", 3);
		c.showInputItem("1234", "", 4);
		c.keyPressed(-6); // "сохранить"
		NetHelp.waitFor("login", () -> MainCanvas.loggedIn);
		// the login asks for the inbox (empty yet); what comes later is pushed
		NetHelp.waitFor("inbox asked", () -> SyncThread.messageItemQueue.isEmpty());

		final Socket s = new Socket("127.0.0.1", TestHost.serverPort);
		boris = new DataOutputStream(s.getOutputStream());
		Thread reader = new Thread(() -> {
			try {
				DataInputStream in = new DataInputStream(s.getInputStream());
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				for (int ch, last = -1; (ch = in.read()) >= 0; last = ch) {
					if (ch == 0 && last == 0) {
						toBoris.add(new String(b.toByteArray(), 0, b.size() - 1, "UTF-8"));
						b.reset();
						ch = -1;
					} else {
						b.write(ch);
					}
				}
			} catch (Exception e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		send(2, "boris|5678|||||||||Девушку||");
		String id = await("2|").split("\\|")[1];
		send(14, MainCanvas.userId + "|привет :)");

		c.keyPressed(-6); // "меню"
		c.keyPressed(c.getKeyCode(MainCanvas.DOWN));
		c.keyPressed(c.getKeyCode(MainCanvas.FIRE)); // "Сообщения"
		NetHelp.waitFor("inbox", () -> rows(c).length == 1);
		assertEquals(id, rows(c)[0].caption);
		assertEquals("f", SyncThread.messageRead.elementAt(0));

		Method action = MainCanvas.class.getDeclaredMethod("onAction", int.class, MenuItem.class);
		action.setAccessible(true);
		action.invoke(c, 15, rows(c)[0]); // "написать сообщение boris"
		c.onTextEntered(null); // Back
		c.onTextEntered(""); // Cancel
		action.invoke(c, 15, rows(c)[0]);
		c.onTextEntered("здравствуй ;)");
		// the first message boris gets is this one: Back and Cancel sent nothing
		assertTrue(await("9|").contains("|здравствуй ;)|"));

		action.invoke(c, 13, rows(c)[0]); // "переписка с boris"
		assertEquals(19, MainCanvas.screenState);
		assertEquals("t", SyncThread.messageRead.elementAt(0));
		NetHelp.waitFor("history", () -> rows(c).length == 2);
		assertEquals("boris", rows(c)[0].text);
		assertEquals("anna", rows(c)[1].text);
		send(14, MainCanvas.userId + "|ещё");
		NetHelp.waitFor("new in history", () -> rows(c).length == 3);
		assertEquals(1, MainCanvas.cursorCount);

		c.keyPressed(-7); // "назад": the inbox, newest first
		NetHelp.waitFor("inbox again", () -> rows(c).length == 2);
		assertEquals("[t, t]", SyncThread.messageRead.toString());
		action.invoke(c, 16, rows(c)[0]); // "удалить сообщение boris": "ещё"
		assertEquals(1, rows(c).length);
		// asked after the deletion on the same connection, the history no longer has it
		action.invoke(c, 13, rows(c)[0]);
		NetHelp.waitFor("history again", () -> MainCanvas.screenState == 19 && rows(c).length >= 2);
		Thread.sleep(1500);
		assertEquals(2, rows(c).length);
		s.close();
	}
}
