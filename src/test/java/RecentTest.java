import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * "Были рядом" from the server: the login asks for the users met (opcode 27) and the past
 * sightings (36). Their answers, read by ResponseReader and SyncThread, are rows of the screen:
 * a plain device among the devices, then the users met, each once. "27|0" leaves the list empty;
 * "29" asks for the users met again.
 */
public class RecentTest {
	@Test
	public void usersMetAndPastSightingsAreRowsOfTheNearbyList() throws Exception {
		NetHelp.start();
		final MainCanvas c = TestHost.app().getMainScreen();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Everything the app sends lands here, so the requests can be checked as text.
		MainCanvas.socketOutput = out;
		NetHelp.Feed feed = new NetHelp.Feed();
		// SyncThread's own reader, started by the login, reads this
		MainCanvas.socketInput = feed;
		// onAuthReply is private; reflection drives a login answer with no server.
		Method login = MainCanvas.class.getDeclaredMethod("onAuthReply", String.class);
		login.setAccessible(true);
		// User id 7, so the requests go out as "27:7" and "36:7".
		login.invoke(c, "1|7|me|30|f");
		NetHelp.waitFor("requests", () -> NetHelp.sent(out).contains("27:7") && NetHelp.sent(out).contains("36:7"));

		feed.text("27|0").text("36|0");
		NetHelp.waitFor("no list", () -> !ResponseReader.recentRequestPending && ResponseReader.recentAnswered == false);
		// Time for the screen to refresh, so the empty list is not just a refresh that never ran.
		Thread.sleep(1500);
		assertEquals(0, NetHelp.rows(c).length);

		String d = "Mon Jan 05 12:00:00 GMT 2009";
		feed.text("29");
		// A later "27:7" after the first means "29" made the app ask again.
		NetHelp.waitFor("asked again", () -> NetHelp.sent(out).lastIndexOf("27:7") > NetHelp.sent(out).indexOf("27:7"));
		// "36|||" ends the sightings; "27|||5" ends the users met and carries client id 5.
		feed.text("36|00AA00000001|3|||41||||||||" + d + "|smart|Nokia|")
				.text("36|00AA00000002|1|0|0|42|olga|f|25|||st||" + d + "|phone|N70|")
				.text("36|||")
				.text("27|43|boris|m|30|st|1|Tver|2|00AA00000003|" + d)
				.text("27|42|olga|f|25|st|1|Tver|1|00AA00000002|" + d)
				.text("27|||5");
		// olga is both sighted and met but gets one row: three rows in all.
		NetHelp.waitFor("rows", () -> NetHelp.rows(c).length == 3);
		MenuItem[] rows = NetHelp.rows(c);
		assertEquals("Nokia|Смартфон|5|41|00AA00000001", rows[0].text + "|" + rows[0].subText + "|" + rows[0].mode + "|"
				+ rows[0].caption + "|" + rows[0].hint);
		assertEquals("olga|1|42|00AA00000002", rows[1].text + "|" + rows[1].mode + "|" + rows[1].caption + "|" + rows[1].hint);
		assertEquals("boris|1|43|00AA00000003", rows[2].text + "|" + rows[2].mode + "|" + rows[2].caption + "|" + rows[2].hint);
		assertEquals("Был 05.01 в 12.00", rows[2].pendingValue);
		assertEquals("5", MainCanvas.clientId);
		feed.end();
	}
}
