import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Gift and meetings through the canvas against the stand-in. The tariffs come after the login.
 * While the account is unpaid the gift reaches nobody and the meetings show their price and
 * payment; once the test's own call sets it paid, the gift reaches the other user and the
 * meetings with the device are listed.
 */
public class PaidServicesTest {
	private static final String DEVICE = "0000DEADBEEF";

	@Test
	public void giftAndMeetingsGoThroughOnlyWhenPaid() throws Exception {
		MainCanvas c = TestHost.app().getMainScreen();
		NetHelp.Phone ivan = new NetHelp.Phone();
		String ivanId = ivan.register("ivan|5678||||||||Девушку||");

		NetHelp.registerOnCanvas(c, "olga");
		// The tariffs arrive after the login; prices read before this wait would still be empty.
		NetHelp.waitFor("tariffs", () -> MainCanvas.giftPrice.equals("30 руб."));
		SyncThread.registerDevice(DEVICE, "Nokia", BluetoothManager.PHONE_TYPE, new DateValue(), "phone");
		// The sighting makes the server record a meeting with the device, so the paid list has one
		// to show.
		NetHelp.waitFor("meeting", () -> StandInServer.meetings.size() > 0);

		MenuItem device = new MenuItem();
		device.text = "Nokia";
		device.hint = DEVICE;
		MenuItem user = new MenuItem();
		user.text = "ivan";
		user.caption = ivanId;
		// Pass 0 unpaid, pass 1 paid: the steps are the same, so only the payment state differs.
		for (int paid = 0; paid < 2; paid++) {
			StandInServer.setPaid(Integer.parseInt(MainCanvas.userId), paid == 1);
			NetHelp.action(c, 24, device);
			NetHelp.waitFor("meetings", () -> NetHelp.rows(c).length > 0);
			MenuItem[] rows = NetHelp.rows(c);
			if (paid == 0) {
				assertEquals("15 руб.", rows[0].text);
			} else {
				// One meeting, so the word is the singular form.
				assertEquals("1 встреча", rows[0].text);
				assertEquals(2, rows.length);
			}
			NetHelp.action(c, 14, user);
			c.keyPressed(c.getKeyCode(MainCanvas.FIRE)); // "подписать и подарить"
			c.handleFriendText(paid == 1 ? "paid" : "unpaid");
			c.keyPressed(-7); // the price and payment notice goes
			// Each pass waits for its "32|" answer, so the paid gift is not sent before the unpaid
			// one is answered.
			NetHelp.waitFor("gift answer", () -> MainCanvas.messageTag.startsWith("32|"));
		}
		// The unpaid gift reached nobody, so the first line ivan gets is the paid one.
		String gift = ivan.await("");
		assertTrue(gift, gift.startsWith("9|") && gift.contains("|Подарок: paid|"));
		ivan.close();
	}
}
