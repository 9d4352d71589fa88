import java.io.ByteArrayOutputStream;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * "написать на устройстве": the text goes as opcode 12 and the screen shows what the "12|" answer
 * says was written on the device before, between the user and the device's discoverer, as
 * SyncThread files it in chatBuffers: who wrote (the discoverer's nick from the answer's "12|||"
 * line), when, the text. Writing there again clears what was shown: "12|0" leaves nothing.
 */
public class WallTest {
	@Test
	public void linesWrittenBeforeAreShownAndNothingForTwelveZero() throws Exception {
		NetHelp.start();
		final MainCanvas c = TestHost.app().getMainScreen();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		MainCanvas.socketOutput = out;
		MainCanvas.userId = "7";
		MainCanvas.userName = "me";
		MenuItem device = new MenuItem();
		device.caption = "41";
		device.hint = "00AA00000001";
		device.text = "Nokia";
		device.mode = 5;
		NetHelp.action(c, 10, device);
		c.onTextEntered("привет");
		// Op 12 sends user id 7, a 0, the device address and the text.
		NetHelp.waitFor("op 12", () -> NetHelp.sent(out).contains("12:7|0|00AA00000001|привет"));
		// Screen 6 is where the lines written on the device are shown.
		assertEquals(6, MainCanvas.screenState);

		String d = "Mon Jan 05 12:00:00 GMT 2009";
		NetHelp.Feed feed = new NetHelp.Feed();
		// The "12|||" line ends the answer and gives the nick of discoverer 41.
		feed.text("12|7|здесь был|" + d).text("12|41|и я|" + d).text("12|||41|olga|st|f|25").end();
		NetHelp.reader(feed).join(5000);
		NetHelp.waitFor("lines", () -> NetHelp.rows(c).length == 2);
		// Both lines are filed under the discoverer's id.
		assertEquals(2, ((MessageHistory) SyncThread.chatBuffers.get("41")).count);
		MenuItem[] rows = NetHelp.rows(c);
		assertEquals("olga (" + MainCanvas.formatDate(d) + ") здесь был", rows[0].text + " " + rows[0].tailText + " " + rows[0].pendingValue);
		assertEquals("me|и я", rows[1].text + "|" + rows[1].pendingValue);

		NetHelp.action(c, 10, device);
		c.onTextEntered("ещё");
		// Writing again clears the rows at once, before any answer.
		assertEquals(0, NetHelp.rows(c).length);
		feed = new NetHelp.Feed();
		feed.text("12|0").end();
		NetHelp.reader(feed).join(5000);
		NetHelp.waitFor("answer", () -> TextUtils.readyFlag);
		// Time for a refresh after the answer, so the empty list is not just a refresh that never
		// ran.
		Thread.sleep(1500);
		assertEquals(0, NetHelp.rows(c).length);
	}
}
