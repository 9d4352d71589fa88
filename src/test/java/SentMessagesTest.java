import java.io.ByteArrayOutputStream;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * "Отправленные" and the answer to a sent message: the inbox answer's own "10|...|1|" line and the
 * "14|" answer to a message sent now are my sent messages, newest first, each with its addressee
 * and time; the answer is told ("Сообщение отправлено"), and "14|0" is told as a failure and adds
 * nothing.
 */
public class SentMessagesTest {
	private static String notice() {
		try {
			// With no notice the reflection fails; that reads as null, so waitFor keeps polling.
			return (String) NetHelp.get(TextPanel.class, NetHelp.get(MainCanvas.class, null, "notice"), "text");
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	public void ownLinesAndTheAnswerToSendingAreTheSentMessages() throws Exception {
		NetHelp.start();
		final MainCanvas c = TestHost.app().getMainScreen();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		MainCanvas.socketOutput = out;
		// Id 7 matches the sender field of the fed lines, so they count as my own.
		MainCanvas.userId = "7";
		String d = "Mon Jan 05 12:00:00 GMT 2009";
		NetHelp.Feed feed = new NetHelp.Feed();
		NetHelp.reader(feed);
		// The trailing "1|" marks my own sent line; "10|||" ends the inbox answer.
		feed.text("10|m|boris|41|" + d + "|7|вчера|5|0|1|").text("10|||");

		MenuItem boris = new MenuItem();
		boris.caption = "41";
		boris.text = "boris";
		NetHelp.action(c, 4, boris); // "написать сообщение boris"
		c.onTextEntered("привет");
		NetHelp.waitFor("op 14", () -> NetHelp.sent(out).contains("14:41|привет"));
		feed.text("14|m|boris|41|" + d + "|7|привет|6|0").text("14|||");
		// One letter from the inbox answer, one from the "14|" answer.
		NetHelp.waitFor("answer", () -> MainCanvas.letters.size() == 2);
		assertEquals("Сообщение отправлено", notice());

		NetHelp.action(c, 4, boris);
		c.onTextEntered("ещё");
		// "14|0" is a failure: the overload notice shows and no letter is added.
		feed.text("14|0");
		NetHelp.waitFor("failure", () -> TextUtils.networkOverloadedMessage.equals(notice()));
		assertEquals(2, MainCanvas.letters.size());
		feed.end();

		MainCanvas.screenState = 5; // "Отправленные"
		MainCanvas.refresh(true);
		MenuItem[] rows = NetHelp.rows(c);
		assertEquals(2, rows.length);
		// Newest first: the message sent now is row 0.
		assertEquals("boris|41|привет", rows[0].text + "|" + rows[0].caption + "|" + rows[0].pendingValue);
		assertEquals("boris|41|вчера|" + MainCanvas.formatDate(d), rows[1].text + "|" + rows[1].caption + "|"
				+ rows[1].pendingValue + "|" + rows[1].subText);
	}
}
