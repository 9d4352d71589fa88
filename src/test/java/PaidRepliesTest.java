import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The paid services' replies as the reader and SyncThread keep them for the screens: the "39|"
 * tariffs by kind, and the "37|" meetings of a busy request (its date moved by the clock
 * offset; a list clears requestPending, "37|0" does not; lines with no request are dropped).
 */
public class PaidRepliesTest {
	@Test
	public void tariffsAndMeetingsLandWhereTheScreensReadThem() throws Exception {
		NetHelp.start();
		// A two-hour offset, so the queued meeting's date must come out two hours later than the
		// line's date.
		MainCanvas.timeOffset = 2 * 3600000L;
		// Marks a request as waiting: only while busy are "37|" lines kept as meetings of that
		// request.
		SyncThread.setBusy();
		NetHelp.Feed feed = new NetHelp.Feed();
		feed.text("39|1|x|Подарок|30 руб.")
				.text("39|3|SMS|4445|10 руб.")
				.text("39|4|MEET|4446|15 руб.")
				.text("37|||||0000DEADBEEF|Mon Jan 05 12:00:00 GMT 2009")
				.text("37|7|ivan|m|30|0000DEADBEEF|Tue Jan 06 23:30:00 GMT 2009")
				.text("37|||")
				.end();
		NetHelp.reader(feed).join(5000);

		assertEquals("Подарок", MainCanvas.eventsLabel);
		assertEquals("30 руб.", MainCanvas.giftPrice);
		assertEquals("SMS", MainCanvas.smsPrefix);
		assertEquals("4445", MainCanvas.nearbyLabel);
		assertEquals("10 руб.", MainCanvas.smsPrice);
		assertEquals("MEET", MainCanvas.smsPrefix2);
		assertEquals("4446", MainCanvas.dialogLabel);
		assertEquals("15 руб.", MainCanvas.meetingsPrice);

		assertFalse(SyncThread.requestPending);
		// The two lines naming the device are queued; "37|||" ends the list and adds nothing.
		assertEquals(2, SyncThread.pendingRequestQueue.count);
		String[] f = new String[15];
		TextUtils.splitPipeFields15((String) SyncThread.pendingRequestQueue.elementAt(1), f);
		assertEquals("0000DEADBEEF", f[5]);
		// Offset back to zero, so both dates below are formatted under the same offset.
		MainCanvas.timeOffset = 0;
		// 23:30 plus 2 * 3600000 ms is 01:30 on the next day, so the date must roll over too.
		assertEquals(MainCanvas.formatDate(TextUtils.addTimeToDate("Tue Jan 06 23:30:00 GMT 2009", 2 * 3600000L)),
				MainCanvas.formatDate(f[6]));
		NetHelp.waitFor("busy ends", () -> !SyncThread.isBusy());

		// not busy: a meeting line belongs to no request; then an unpaid answer
		NetHelp.Feed stray = new NetHelp.Feed();
		stray.text("37|||||AA|Mon Jan 05 12:00:00 GMT 2009").end();
		NetHelp.reader(stray).join(5000);
		assertEquals(2, SyncThread.pendingRequestQueue.count);
		SyncThread.setBusy();
		NetHelp.Feed unpaid = new NetHelp.Feed();
		unpaid.text("37|0").end();
		NetHelp.reader(unpaid).join(5000);
		NetHelp.waitFor("busy ends", () -> !SyncThread.isBusy());
		assertTrue(SyncThread.requestPending);
		assertTrue(SyncThread.pendingRequestQueue.isEmpty());

		// 21 ends in 1 but not 11, so singular; 3 takes "встречи"; 12 and 111 end in 11-14, and 5
		// too, so "встреч".
		assertEquals("встреча", TextUtils.meetingWord("21"));
		assertEquals("встречи", TextUtils.meetingWord("3"));
		assertEquals("встреч", TextUtils.meetingWord("12"));
		assertEquals("встреч", TextUtils.meetingWord("111"));
		assertEquals("встреч", TextUtils.meetingWord("5"));
	}
}
