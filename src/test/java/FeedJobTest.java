import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * "Журнал" and "Мой статус" on the stand-in: anna and boris are friends and boris set a status
 * twice before anna logs in on the canvas. The login asks for the feed (opcode 25); its "25|"
 * lines, then boris's next status ("19|" push), anna's own status from her input (opcode 6, "19|"
 * back) and boris going off line ("18|") are the entries of the screen's ItemListPanel, the
 * pushed ones with the time they came.
 */
public class FeedJobTest {
	/**
	 * Splits the i-th journal entry into its pipe fields. Entry 0 is the oldest one kept.
	 */
	private static String[] entry(MainCanvas c, int i) throws Exception {
		ItemListPanel p = (ItemListPanel) NetHelp.get(MainCanvas.class, c, "feed");
		String[] f = new String[15];
		TextUtils.splitPipeFields15((String) p.journalEntries.elementAt(i), f);
		return f;
	}

	private static int entries(MainCanvas c) throws Exception {
		return ((ItemListPanel) NetHelp.get(MainCanvas.class, c, "feed")).journalEntries.size();
	}

	@Test
	public void friendsStatusesMyStatusAndFriendGoingOffLineAreTheJournal() throws Exception {
		final MainCanvas c = TestHost.app().getMainScreen();
		NetHelp.Phone anna = new NetHelp.Phone();
		String annaId = anna.register("anna|1234||||||||Парня||");
		NetHelp.Phone boris = new NetHelp.Phone();
		String borisId = boris.register("boris|5678||||||||Девушку||");
		// Both sides ask for friendship with opcode 15. The server's "35|" to boris below shows
		// the pair are friends before anna logs in.
		boris.send(15, (borisId + "|" + annaId + "|1|").getBytes("UTF-8"));
		anna.send(15, (annaId + "|" + borisId + "|1|").getBytes("UTF-8"));
		boris.await("35|");
		boris.send(6, (borisId + "|в парке").getBytes("UTF-8"));
		boris.await("19|");
		boris.send(6, (borisId + "|в кино").getBytes("UTF-8"));
		boris.await("19|");
		// Anna's phone leaves before the canvas logs in as her.
		anna.close();

		c.setNickname("anna");
		c.setPassword("1234", "Пароль (4-15) *", 3);
		c.keyPressed(c.getKeyCode(MainCanvas.DOWN));
		c.keyPressed(c.getKeyCode(MainCanvas.DOWN));
		c.keyPressed(c.getKeyCode(MainCanvas.FIRE)); // "Войти"
		// Two lines: the feed answer holds boris's two earlier statuses.
		NetHelp.waitFor("feed and friends", () -> SyncThread.messageLineQueue.count == 2 && SyncThread.contactIds.contains(borisId));

		boris.send(6, (borisId + "|дома").getBytes("UTF-8"));
		// Boris's third status arrives as a "19|" push, so the count becomes 3.
		NetHelp.waitFor("boris's status", () -> SyncThread.messageLineQueue.count == 3);
		c.keyPressed(-6); // "меню"
		for (int i = 0; i < 5; i++) {
			c.keyPressed(c.getKeyCode(MainCanvas.DOWN));
		}
		c.keyPressed(c.getKeyCode(MainCanvas.FIRE)); // "Мой статус"
		c.onTextEntered(""); // an empty status is not sent
		// The empty status from the line above left nothing queued to send.
		assertTrue(SyncThread.commandQueue.isEmpty());
		c.onTextEntered("на работе");
		NetHelp.waitFor("my status", () -> SyncThread.messageLineQueue.count == 4);
		boris.close();
		// Closing boris's connection makes the server push "18|", the fifth entry.
		NetHelp.waitFor("boris off line", () -> SyncThread.messageLineQueue.count == 5);

		c.keyPressed(-6);
		for (int i = 0; i < 4; i++) {
			c.keyPressed(c.getKeyCode(MainCanvas.DOWN));
		}
		c.keyPressed(c.getKeyCode(MainCanvas.FIRE)); // "Журнал"
		assertEquals(5, entries(c));
		// the feed answer, newest first, is kept oldest first: the panel draws the newest first
		String[] f = entry(c, 0);
		// Feed lines keep their own layout: field 0 is "4" and the status text carries a ": "
		// prefix.
		assertEquals("4|: в парке|" + borisId + "|boris", f[0] + "|" + f[1] + "|" + f[2] + "|" + f[3]);
		assertEquals(": в кино", entry(c, 1)[1]);
		f = entry(c, 2);
		assertEquals("0|" + borisId + "|boris|m|дома", f[0] + "|" + f[1] + "|" + f[2] + "|" + f[3] + "|" + f[5]);
		// Pushed entries store the time they came in field 6, which formatDate shows as "dd.dd в
		// dd.dd".
		assertTrue(f[6], MainCanvas.formatDate(f[6]).matches("\\d\\d\\.\\d\\d в \\d\\d\\.\\d\\d"));
		f = entry(c, 3);
		assertEquals("0|" + annaId + "|anna|f|на работе", f[0] + "|" + f[1] + "|" + f[2] + "|" + f[3] + "|" + f[5]);
		f = entry(c, 4);
		assertEquals("5|" + borisId + "|boris| не в сети", f[0] + "|" + f[1] + "|" + f[2] + "|" + f[5]);
		assertTrue(f[6], MainCanvas.formatDate(f[6]).matches("\\d\\d\\.\\d\\d в \\d\\d\\.\\d\\d"));
		c.paint(Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight).getGraphics());
	}
}
