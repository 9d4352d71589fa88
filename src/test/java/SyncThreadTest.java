import java.io.ByteArrayOutputStream;

import org.junit.Test;

import static org.junit.Assert.*;

public class SyncThreadTest {
	@Test
	public void nearbyDeviceOpensSessionIsReportedAndClosed() throws Exception {
		NetHelp.start();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		MainCanvas.socketOutput = out;
		MainCanvas.userId = "7";
		final String addr = "00AA00BB0001";
		// true only for the first sighting of the address.
		assertTrue(SyncThread.registerDevice(addr, "Nokia", BluetoothManager.PHONE_TYPE, new DateValue(), "phone"));
		// seen again before the tick: only a repeat sighting
		assertFalse(SyncThread.registerDevice(addr, "Nokia", BluetoothManager.PHONE_TYPE, new DateValue(), "phone"));
		NetHelp.waitFor("session", () -> SyncThread.sessionAddresses.contains(addr));
		int s = SyncThread.sessionAddresses.indexOf(addr);
		// A new session's counter starts at "200".
		assertEquals("200", SyncThread.sessionCounters.elementAt(s));
		assertEquals("Nokia", SyncThread.deviceNames.elementAt(SyncThread.deviceAddresses.indexOf(addr)));
		// Op 4 carries the user id, the address, the name and the last argument.
		NetHelp.waitFor("op 4", () -> NetHelp.sent(out).contains("4:7|" + addr + "|Nokia|phone"));

		// the server's answer: a registered user, id 55
		SyncThread.queueDeviceProfile(addr, "1|x|0|55|Anna|f|26|||st|on");
		NetHelp.waitFor("friend", () -> SyncThread.friendAddresses.contains(addr));
		assertEquals(addr, SyncThread.addressByUserId.get("55"));
		// "on" is kept as "t".
		assertEquals("t", SyncThread.sessionOnline.elementAt(SyncThread.sessionAddresses.indexOf(addr)));

		// the device leaves the inquiry: its session closes and is reported with the device state
		SyncThread.queueDeviceLost(addr);
		NetHelp.waitFor("closed", () -> !SyncThread.sessionAddresses.contains(addr));
		// Closing the session leaves the device known.
		assertTrue(SyncThread.deviceAddresses.contains(addr));
		// Op 8 reports the address, the age and "1".
		NetHelp.waitFor("op 8", () -> NetHelp.sent(out).contains("8:" + addr + "|" + MainCanvas.age + "|1"));
	}

	@Test
	public void friendListFollowsServerAnswers() {
		SyncThread.readFriendsNetAnswer("17|1|101|Bob|a|b|c|2|3");
		SyncThread.readFriendsNetAnswer("17|0|102|Eve|a|b|c|2|1");
		// an entry without the complete mark only goes to the display queues
		SyncThread.readFriendsNetAnswer("17|1|103|Cid|a|b|c|1|1");
		assertTrue(SyncThread.contactIds.contains("101"));
		assertTrue(SyncThread.blockedIds.contains("102"));
		assertFalse(SyncThread.contactIds.contains("103"));
		assertEquals("1", SyncThread.userStatuses.get("101"));

		// status "0" moves a contact to the front of the blocked list, with its line rewritten
		SyncThread.updateContactStatus("28|101|0");
		assertFalse(SyncThread.contactIds.contains("101"));
		assertEquals("101", SyncThread.blockedIds.elementAt(0));
		assertEquals("Bob", SyncThread.blockedNames.elementAt(0));
		// The status becomes 0 and the last field is dropped: "…|2|3" becomes "…|2".
		assertEquals("17|0|101|Bob|a|b|c|2", SyncThread.blockedLines.elementAt(0));
		// blockedCount must follow the list's size.
		assertEquals(SyncThread.blockedIds.size(), SyncThread.blockedCount);

		int contacts = SyncThread.contactCount;
		SyncThread.handleNewFriend("35|104|Dan|x|y|z|1");
		// A "35|" line is added at the front as a "17|1|" line ending in "|2".
		assertEquals("17|1|104|Dan|x|y|z|2", SyncThread.contactLines.elementAt(0));
		assertEquals(contacts + 1, SyncThread.contactCount);
		SyncThread.deleteFriend("104");
		assertFalse(SyncThread.contactIds.contains("104"));
		// Deleting a friend also drops its status.
		assertNull(SyncThread.userStatuses.get("104"));

		// the display queues are read through a snapshot: an item taken after it is still read
		MessageHistory q = new MessageHistory(3, 1);
		q.add("a");
		q.add("b");
		q.mark();
		assertEquals("a", q.poll());
		// "a" was polled after the mark, yet the snapshot still reads it.
		assertEquals("a", q.readMarked());
		assertEquals("b", q.readMarked());
	}

	@Test
	public void messagesSortByTimeWithReadOnesFirst() {
		String[] msg = {"a", "b", "c", "d"};
		// Read "b" comes first, then the unread ones by time: 5, 20, 30.
		long[] time = {30, 10, 20, 5};
		String[] read = {"f", "t", "f", "f"};
		SyncThread.messages.removeAllElements();
		SyncThread.messageTimes.removeAllElements();
		SyncThread.messageRead.removeAllElements();
		for (int i = 0; i < msg.length; i++) {
			SyncThread.messages.addElement(msg[i]);
			SyncThread.messageTimes.addElement(new Long(time[i]));
			SyncThread.messageRead.addElement(read[i]);
		}
		SyncThread.sortIncomingMessagesReadDate();
		assertEquals("[b, d, c, a]", SyncThread.messages.toString());
		assertEquals("[10, 5, 20, 30]", SyncThread.messageTimes.toString());
		assertEquals("[t, f, f, f]", SyncThread.messageRead.toString());
		// The flag is cleared once sorting ends.
		assertFalse(SyncThread.sortingFlag);
	}

	@Test
	public void profileAnswerAfterATimeoutClearsTheTimeout() throws Exception {
		NetHelp.start();
		// a profile request that has waited ten ticks times out on the next one
		SyncThread.profileCounter = 10;
		ResponseReader.profileRequestPending = true;
		NetHelp.waitFor("timeout", () -> SyncThread.profileTimedOut);
		// a later answer ("26|||") comes in time
		ResponseReader.profileAnswered = true;
		NetHelp.waitFor("answer", () -> !SyncThread.profileTimedOut);
	}

	@Test
	public void deviceEventsAreTakenOnlyWhenRegisterDeviceHasAddedAllFive() throws Exception {
		NetHelp.start();
		final String addr = "00AA00BB0002";
		String[] queues = {"deviceEventAddresses", "deviceEventNames", "deviceEventIds", "deviceEventTimes",
				"deviceEventExtras"};
		Object[] event = {addr, "Sony", BluetoothManager.PHONE_TYPE, new DateValue(), "phone"};
		// what registerDevice does under deviceEventLock, with a tick passing after its first add
		synchronized (NetHelp.get(SyncThread.class, null, "deviceEventLock")) {
			for (int i = 0; i < queues.length; i++) {
				((MessageHistory) NetHelp.get(SyncThread.class, null, queues[i])).add(event[i]);
				Thread.sleep(i == 0 ? 1500 : 0);
			}
		}
		// The device is taken only after the lock is released with all five queues filled.
		NetHelp.waitFor("device", () -> SyncThread.deviceAddresses.contains(addr));
		assertEquals("Sony", SyncThread.deviceNames.elementAt(SyncThread.deviceAddresses.indexOf(addr)));
	}
}
