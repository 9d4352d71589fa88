import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

public class ResponseReaderTest {
	@Test
	public void textAndPictureFramesLandWhereTheirRepliesBelong() throws Exception {
		NetHelp.start();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		MainCanvas.socketOutput = out;
		MainCanvas.screenState = 19;
		MainCanvas.chatOpen = true;
		MainCanvas.activeChatUserId = "77";
		SyncThread.userStatuses.put("55", "1");
		byte[] avatar = NetHelp.png(4, 3);
		NetHelp.Feed feed = new NetHelp.Feed();
		String date = "Mon Jan 05 12:00:00 GMT 2009";
		feed.text("39|2|pre|555|10 руб")
				// a single zero byte stays in the text, leading zeros are dropped
				.text("0027|||c\u0000d")
				.text("1|ok")
				// a message from the open chat is read at once, another one is not
				.text("9|a|b|77|" + date + "|e|f|hello|0")
				.text("9|a|b|78|" + date + "|e|f|hi|0")
				.picture(55, 3, 1, avatar)
				.picture(56, 2, 3, avatar)
				.end();
		NetHelp.reader(feed).join(5000);
		MainCanvas.screenState = 0;
		MainCanvas.chatOpen = false;

		assertEquals("pre", MainCanvas.directPrefix);
		assertEquals("10 руб", MainCanvas.balanceText);
		assertEquals("c\u0000d", MainCanvas.clientId);
		assertTrue(ResponseReader.recentAnswered);

		int n = SyncThread.messages.size();
		assertTrue(((String) SyncThread.messages.elementAt(n - 2)).startsWith("9|a|b|77|" + date + "|e|f|hello|0"));
		assertEquals("t", SyncThread.messageRead.elementAt(n - 2));
		assertEquals("f", SyncThread.messageRead.elementAt(n - 1));
		assertEquals(n, SyncThread.messageTimes.size());

		assertEquals(4, ((Image) SyncThread.loadedImages.get("55")).getWidth());
		assertEquals("3", SyncThread.imageVersions.get("55"));
		assertEquals(3, SyncThread.image.getHeight());
		assertEquals("56", SyncThread.imageUserId);

		// SyncThread sends the read mark, passes the login answer on and the pictures to the record store
		NetHelp.waitFor("read mark", () -> NetHelp.sent(out).contains("33:77|hello|0"));
		NetHelp.waitFor("login answer", () -> "1|ok".equals(SyncThread.authReply) && SyncThread.authReplyPending);
		NetHelp.waitFor("avatar stored", () -> "_uav|55|3".equals(SyncThread.storedImages.get("55")));
		NetHelp.waitFor("photo stored", () -> "_upp|56|2".equals(SyncThread.profileImageKeys.get("56")));
	}

	@Test
	public void textOfZerosOnlyLeavesTheReaderReading() throws Exception {
		NetHelp.Feed feed = new NetHelp.Feed();
		feed.text("000").text("39|1|x|ev|5 руб").end();
		NetHelp.reader(feed).join(5000);
		assertEquals("5 руб", MainCanvas.giftPrice);
	}

	@Test
	public void serverClosingTheConnectionIsReportedAndTheReaderEnds() throws Exception {
		Thread reader = NetHelp.reader(new ByteArrayInputStream("39|4|p|d|7 руб\0\0".getBytes("UTF-8")));
		reader.join(5000);
		assertFalse(reader.isAlive());
		assertEquals("7 руб", MainCanvas.meetingsPrice);
		// as a read error is: SyncThread reconnects on it (no SyncThread runs in this test)
		assertTrue(ResponseReader.ioError);
		ResponseReader.ioError = false;
	}
}
