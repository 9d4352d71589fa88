import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Two users on the stand-in: the canvas's user (anna) and another phone's (boris, a plain
 * connection here). Boris asks anna for friendship and uploads a photo; anna accepts from the
 * request's row, sees him online in her friends list, views his profile with the photo, and
 * removes him; then she opens her own profile and saves it.
 */
public class FriendsJobTest {
	@Test
	public void requestAcceptedFriendOnlineProfileWithPhotoThenRemoved() throws Exception {
		final MainCanvas c = TestHost.app().getMainScreen();
		NetHelp.registerOnCanvas(c, "anna");
		// the login asks for anna's list ("17|0": none yet)
		NetHelp.waitFor("own list", () -> TextUtils.dirtyFlag);

		NetHelp.Phone boris = new NetHelp.Phone();
		String id = boris.register("boris|5678||||||||Девушку||");
		byte[] png = NetHelp.png(120, 90);
		ByteArrayOutputStream part = new ByteArrayOutputStream();
		DataOutputStream chunk = new DataOutputStream(part);
		// Chunk header as NetHelp.frames reads opcode 62: part 1 of 1, then the checksum of the
		// whole PNG.
		chunk.writeInt(1);
		chunk.writeInt(1);
		chunk.writeInt(NetHelp.checksum(png, 0, png.length));
		chunk.write(png);
		boris.send(62, part.toByteArray());
		// The server acknowledges part 1 of 1 before the friend request is sent.
		boris.await("62|1|1");
		// Opcode 15 carries from id, to id, a flag and the request's text.
		boris.send(15, (id + "|" + MainCanvas.userId + "|1|привет").getBytes("UTF-8"));

		// "Дружить с" on the request's row (menu type 27, as the inbox shows it), and "ок"
		MenuItem request = new MenuItem();
		request.caption = id;
		request.text = "boris";
		request.mode = 27;
		NetHelp.action(c, 5, request);
		// "ок" with an empty text accepts the request. Boris then receives "35|" with anna's id,
		// nick and gender.
		c.handleFriendText("");
		assertTrue(boris.await("35|").startsWith("35|" + MainCanvas.userId + "|anna|f|"));
		NetHelp.waitFor("friend", () -> SyncThread.contactIds.contains(id));

		c.keyPressed(-6); // "меню"
		for (int i = 0; i < 3; i++) {
			c.keyPressed(c.getKeyCode(MainCanvas.DOWN));
		}
		c.keyPressed(c.getKeyCode(MainCanvas.FIRE)); // "Друзья"
		NetHelp.waitFor("online", () -> {
			try {
				MenuItem[] rows = NetHelp.rows(c);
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
				MenuItem card = NetHelp.rows(c)[0];
				// The 120×90 photo is shown a third of the screen wide.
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
		assertEquals("34|" + MainCanvas.userId, boris.await("34|"));
		NetHelp.waitFor("removed", () -> !SyncThread.contactIds.contains(id));
		boris.close();

		// my profile: filled from the server when it opens, and saved
		StandInServer.byNick("anna").city = "Sochi";
		c.keyPressed(-6); // "меню"
		for (int i = 0; i < 6; i++) {
			c.keyPressed(c.getKeyCode(MainCanvas.DOWN));
		}
		c.keyPressed(c.getKeyCode(MainCanvas.FIRE)); // "Моя анкета"
		NetHelp.waitFor("filled", () -> {
			try {
				return NetHelp.get(MainCanvas.class, c, "city").equals("Sochi");
			} catch (Exception e) {
				return false;
			}
		});
		c.setCity("Тверь");
		c.keyPressed(-6); // "сохранить"
		// The save counts as done only once the confirmation is no longer pending.
		NetHelp.waitFor("saved", () -> StandInServer.byNick("anna").city.equals("Тверь") && !ResponseReader.confirmPending);
	}
}
