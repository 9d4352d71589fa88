import java.io.ByteArrayOutputStream;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The inbox as ResponseReader fills it: "10|" lines (received ones with their read flag, own
 * ones as letters), "9|" pushes (a newer friend request from a sender replaces the older one;
 * one from the user whose history is open counts for newMessageCount), and markMessagesRead.
 */
public class MessagesTest {
	private static String texts() {
		StringBuffer b = new StringBuffer();
		String[] f = new String[15];
		for (int i = 0; i < SyncThread.messages.size(); i++) {
			TextUtils.splitPipeFields15((String) SyncThread.messages.elementAt(i), f);
			b.append(i == 0 ? "" : ",").append(f[6]);
		}
		return b.toString();
	}

	@Test
	public void inboxLinesPushesAndReadMarks() throws Exception {
		TestHost.app();
		MainCanvas.socketOutput = new ByteArrayOutputStream();
		SyncThread.messages.removeAllElements();
		SyncThread.messageTimes.removeAllElements();
		SyncThread.messageRead.removeAllElements();
		// With user 40's history open, Ivan's "9|" push counts for newMessageCount.
		MainCanvas.screenState = 19;
		MainCanvas.historyAddress = "40";
		MainCanvas.newMessageCount = 0;
		String d = "Mon Jan 05 12:00:00 GMT 2009";
		NetHelp.Feed feed = new NetHelp.Feed();
		// The own "10|" line goes to letters. Petr's second friend request ("again", last field 1)
		// replaces "be friends", while "hi" (0) stays.
		feed.text("10|m|Ivan|40|" + d + "|1|old|5|0|0|0")
				.text("10|f|Me|1|" + d + "|40|mine|6|0|1|")
				.text("9|m|Petr|41|" + d + "|1|be friends|7|1")
				.text("9|m|Petr|41|" + d + "|1|hi|8|0")
				.text("9|m|Petr|41|" + d + "|1|again|9|1")
				.text("9|m|Ivan|40|" + d + "|1|new|10|0")
				.end();
		NetHelp.reader(feed).join(5000);
		// Leaves the history state so later tests start from screen 1.
		MainCanvas.screenState = 1;

		assertEquals("old,hi,again,new", texts());
		// The received "10|" line comes with its read flag. Pushes arrive unread.
		assertEquals("[t, f, f, f]", SyncThread.messageRead.toString());
		assertEquals(4, SyncThread.messageTimes.size());
		assertEquals(1, MainCanvas.letters.size());
		assertEquals(1, MainCanvas.newMessageCount);

		// Marks every inbox message from 41 as read, Ivan's stays unread.
		SyncThread.markMessagesRead("41");
		assertEquals("[t, t, t, f]", SyncThread.messageRead.toString());
	}
}
