import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Two users on the stand-in: the canvas's user (anna) and another phone's (boris, a plain
 * connection here). Boris writes; anna finds it unread in her inbox, leaves the message box with
 * Back and Cancel, answers, opens the history (read now; a new message while it is open counts
 * and shows), and deletes a message.
 */
public class MessagesJobTest {
	@Test
	public void twoUsersWriteReadTheHistoryAndDelete() throws Exception {
		final MainCanvas c = TestHost.app().getMainScreen();
		NetHelp.registerOnCanvas(c, "anna");
		// the login asks for the inbox (empty yet); what comes later is pushed
		NetHelp.waitFor("inbox asked", () -> SyncThread.messageItemQueue.isEmpty());

		NetHelp.Phone boris = new NetHelp.Phone();
		String id = boris.register("boris|5678||||||||Девушку||");
		// Opcode 14 carries the recipient's id and the text.
		boris.send(14, (MainCanvas.userId + "|привет :)").getBytes("UTF-8"));

		c.keyPressed(-6); // "меню"
		c.keyPressed(c.getKeyCode(MainCanvas.DOWN));
		c.keyPressed(c.getKeyCode(MainCanvas.FIRE)); // "Сообщения"
		NetHelp.waitFor("inbox", () -> NetHelp.rows(c).length == 1);
		assertEquals(id, NetHelp.rows(c)[0].caption);
		// "f" marks the received message as unread.
		assertEquals("f", SyncThread.messageRead.elementAt(0));

		NetHelp.action(c, 15, NetHelp.rows(c)[0]); // "написать сообщение boris"
		c.onTextEntered(null); // Back
		c.onTextEntered(""); // Cancel
		NetHelp.action(c, 15, NetHelp.rows(c)[0]);
		c.onTextEntered("здравствуй ;)");
		// the first message boris gets is this one: Back and Cancel sent nothing
		assertTrue(boris.await("9|").contains("|здравствуй ;)|"));
		NetHelp.waitFor("sent", () -> {
			try {
				return NetHelp.get(MainCanvas.class, null, "notice") != null;
			} catch (Exception e) {
				return false;
			}
		});
		c.keyPressed(c.getKeyCode(MainCanvas.FIRE)); // the answer's notice goes

		NetHelp.action(c, 13, NetHelp.rows(c)[0]); // "переписка с boris"
		assertEquals(19, MainCanvas.screenState);
		// Opening the history marks the message read at once, before the history arrives.
		assertEquals("t", SyncThread.messageRead.elementAt(0));
		NetHelp.waitFor("history", () -> NetHelp.rows(c).length == 2);
		assertEquals("boris", NetHelp.rows(c)[0].text);
		assertEquals("anna", NetHelp.rows(c)[1].text);
		boris.send(14, (MainCanvas.userId + "|ещё").getBytes("UTF-8"));
		NetHelp.waitFor("new in history", () -> NetHelp.rows(c).length == 3);
		// A message from the user whose history is open counts here.
		assertEquals(1, MainCanvas.newMessageCount);

		c.keyPressed(-7); // "назад": the inbox, newest first
		NetHelp.waitFor("inbox again", () -> NetHelp.rows(c).length == 2);
		assertEquals("[t, t]", SyncThread.messageRead.toString());
		NetHelp.action(c, 16, NetHelp.rows(c)[0]); // "удалить сообщение boris": "ещё"
		// The deleted row leaves the inbox at once, without waiting for the server.
		assertEquals(1, NetHelp.rows(c).length);
		// asked after the deletion on the same connection, the history no longer has it
		NetHelp.action(c, 13, NetHelp.rows(c)[0]);
		NetHelp.waitFor("history again", () -> MainCanvas.screenState == 19 && NetHelp.rows(c).length >= 2);
		// Gives a late third row time to arrive. Two rows then shows the deleted message is gone.
		Thread.sleep(1500);
		assertEquals(2, NetHelp.rows(c).length);
		boris.close();
	}
}
