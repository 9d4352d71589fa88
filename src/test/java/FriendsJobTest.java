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
 * connection here). Boris asks anna for friendship and uploads a photo; anna accepts from the
 * request's row, sees him online in her friends list, views his profile with the photo, and
 * removes him; then she opens her own profile and saves it.
 */
public class FriendsJobTest {
	private final LinkedBlockingQueue<String> toBoris = new LinkedBlockingQueue<String>();
	private DataOutputStream boris;

	private void send(int op, byte[] p) throws Exception {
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

	private static Object field(MainCanvas c, String name) throws Exception {
		Field f = MainCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(c);
	}

	@Test
	public void requestAcceptedFriendOnlineProfileWithPhotoThenRemoved() throws Exception {
		final MainCanvas c = TestHost.app().getMainScreen();
		c.keyPressed(-6); // "регистрация"
		c.setNickname("anna");
		c.showInputItem("1234", "", 3);
		c.showInputItem("1234", "", 4);
		c.setGender("Парня");
		c.keyPressed(-6); // "сохранить"
		NetHelp.waitFor("login", () -> MainCanvas.loggedIn);
		// the login asks for anna's list ("17|0": none yet)
		NetHelp.waitFor("own list", () -> TextUtils.dirtyFlag);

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
		send(2, "boris|5678|||||||||Девушку||".getBytes("UTF-8"));
		String id = await("2|").split("\\|")[1];
		byte[] png = NetHelp.png(120, 90);
		long sum = 0;
		for (int i = 0; i < png.length; i++) {
			sum += png[i] * (i + 1);
		}
		ByteArrayOutputStream part = new ByteArrayOutputStream();
		DataOutputStream chunk = new DataOutputStream(part);
		chunk.writeInt(1);
		chunk.writeInt(1);
		chunk.writeInt((int) (sum % 2147483647L));
		chunk.write(png);
		send(62, part.toByteArray());
		await("62|1|1");
		send(15, (id + "|" + MainCanvas.userId + "|1|привет").getBytes("UTF-8"));

		// "Дружить с" on the request's row (menu type 27, as the inbox shows it), and "ок"
		MenuItem request = new MenuItem();
		request.caption = id;
		request.text = "boris";
		request.mode = 27;
		Method action = MainCanvas.class.getDeclaredMethod("onAction", int.class, MenuItem.class);
		action.setAccessible(true);
		action.invoke(c, 5, request);
		c.handleFriendText("");
		assertTrue(await("35|").startsWith("35|" + MainCanvas.userId + "|anna|f|"));
		NetHelp.waitFor("friend", () -> SyncThread.contactIds.contains(id));

		c.keyPressed(-6); // "меню"
		c.keyPressed(c.getKeyCode(MainCanvas.DOWN));
		c.keyPressed(c.getKeyCode(MainCanvas.DOWN));
		c.keyPressed(c.getKeyCode(MainCanvas.FIRE)); // "Друзья"
		NetHelp.waitFor("online", () -> {
			try {
				MenuItem[] rows = (MenuItem[]) field(c, "rows");
				return rows.length == 1 && rows[0].caption.equals(id) && rows[0].subText.equals("в сети");
			} catch (Exception e) {
				return false;
			}
		});

		c.keyPressed(c.getKeyCode(MainCanvas.RIGHT));
		c.keyPressed(c.getKeyCode(MainCanvas.FIRE)); // "анкета boris"
		assertEquals(20, MainCanvas.screenState);
		NetHelp.waitFor("photo", () -> {
			try {
				MenuItem card = ((MenuItem[]) field(c, "rows"))[0];
				return card.text.equals("boris") && card.icon.getWidth() == MainCanvas.screenWidth / 3;
			} catch (Exception e) {
				return false;
			}
		});

		c.keyPressed(-7); // "назад"
		for (int i = 0; i < 3; i++) {
			c.keyPressed(c.getKeyCode(MainCanvas.RIGHT));
		}
		c.keyPressed(c.getKeyCode(MainCanvas.FIRE)); // "удалить из друзей boris"
		assertEquals("34|" + MainCanvas.userId, await("34|"));
		NetHelp.waitFor("removed", () -> !SyncThread.contactIds.contains(id));
		s.close();

		// my profile: filled from the server when it opens, and saved
		StandInServer.byNick("anna").city = "Sochi";
		c.keyPressed(-6); // "меню"
		for (int i = 0; i < 3; i++) {
			c.keyPressed(c.getKeyCode(MainCanvas.DOWN));
		}
		c.keyPressed(c.getKeyCode(MainCanvas.FIRE)); // "Моя анкета"
		NetHelp.waitFor("filled", () -> {
			try {
				return field(c, "city").equals("Sochi");
			} catch (Exception e) {
				return false;
			}
		});
		c.setCity("Тверь");
		c.keyPressed(-6); // "сохранить"
		NetHelp.waitFor("saved", () -> StandInServer.byNick("anna").city.equals("Тверь") && !ResponseReader.locked);
	}
}
