import java.lang.reflect.Method;
import java.util.Date;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.*;

/** The friend-list rules of SyncThread that SyncThreadTest leaves out */
public class FriendsTest {
	@Test
	public void newFriendGoesToTheFrontOfItsListAndOtherStatusesAreOnlyRecorded() {
		int contacts = SyncThread.contactCount;
		int blocked = SyncThread.blockedCount;
		// The last field decides the list. 1 puts the friend at the front of the contacts, 0
		// stores the line in the blocked list as "17|0|...|2", and 2 is only recorded in
		// userStatuses.
		SyncThread.handleNewFriend("35|201|Ann|f|30|hi|1");
		SyncThread.handleNewFriend("35|202|Bob|m|31||0");
		SyncThread.handleNewFriend("35|203|Cid|m|32||1");
		SyncThread.handleNewFriend("35|204|Dan|m|33||2");
		assertEquals("203", SyncThread.contactIds.elementAt(0));
		assertEquals("201", SyncThread.contactIds.elementAt(1));
		assertEquals("Cid", SyncThread.contactNames.elementAt(0));
		assertEquals("17|0|202|Bob|m|31||2", SyncThread.blockedLines.elementAt(0));
		assertEquals(contacts + 2, SyncThread.contactCount);
		assertEquals(blocked + 1, SyncThread.blockedCount);
		assertEquals("2", SyncThread.userStatuses.get("204"));
		assertFalse(SyncThread.blockedIds.contains("204"));
		// each new friend's avatar is downloaded
		assertTrue(SyncThread.imageDownloadQueue.indexOf("201") >= 0);

		// the list keeps the newest 100
		for (int i = 0; i < 100; i++) {
			// After 100 more, the contacts hold 300..399 with 399 first, and 201 has been pushed
			// out.
			SyncThread.handleNewFriend("35|" + (300 + i) + "|U|m|20||1");
		}
		assertEquals(100, SyncThread.contactIds.size());
		assertEquals(100, SyncThread.contactLines.size());
		assertEquals("399", SyncThread.contactIds.elementAt(0));
		assertFalse(SyncThread.contactIds.contains("201"));
	}

	@Test
	public void deletedFriendLeavesBothListsWithItsStoredAvatarAndTheCountsAreAskedAgain() {
		MainCanvas.userId = "9";
		// "17|1" lines go to the contacts and "17|0" lines to the blocked list. The last field is
		// the avatar version.
		SyncThread.readFriendsNetAnswer("17|1|211|Eva|f|25||2|1");
		SyncThread.readFriendsNetAnswer("17|0|212|Max|m|40||2|1");
		// A stored avatar's RMS key is queued in pendingDeletes when its friend is deleted.
		SyncThread.storedImages.put("211", "_uav|211|1");
		SyncThread.pendingDeletes.removeAllElements();
		SyncThread.friendCountQueue.reset();
		SyncThread.deleteFriend("211");
		SyncThread.deleteFriend("212");
		assertFalse(SyncThread.contactIds.contains("211"));
		assertFalse(SyncThread.blockedIds.contains("212"));
		assertFalse(SyncThread.blockedLines.contains("17|0|212|Max|m|40||2|1"));
		assertEquals(SyncThread.blockedIds.size(), SyncThread.blockedNames.size());
		assertNull(SyncThread.storedImages.get("211"));
		assertEquals("[_uav|211|1]", SyncThread.pendingDeletes.toString());
		// Each deletion asks the counts again as userId|1 for the contacts and userId|0 for the
		// blocked list.
		assertEquals("9|1", SyncThread.friendCountQueue.poll());
		assertEquals("9|0", SyncThread.friendCountQueue.poll());
	}

	@Test
	public void friendsAvatarComesFromRmsUnlessTheListNamesANewerVersion() {
		SyncThread.storedImages.put("221", "_uav|221|2");
		SyncThread.storedImages.put("222", "_uav|222|2");
		// 221's listed version equals the stored one, so the avatar is read from RMS. 222's
		// version 3 is newer than the stored 2, and 223 has nothing stored, so both are
		// downloaded.
		SyncThread.readFriendsNetAnswer("17|1|221|Ola|f|22||2|2");
		SyncThread.readFriendsNetAnswer("17|1|222|Ivo|m|22||2|3");
		SyncThread.readFriendsNetAnswer("17|0|223|Rex|m|22||2|x");
		assertTrue(SyncThread.imageRequestQueue.indexOf("221") >= 0);
		assertEquals(-1, SyncThread.imageDownloadQueue.indexOf("221"));
		assertTrue(SyncThread.imageDownloadQueue.indexOf("222") >= 0);
		assertTrue(SyncThread.imageDownloadQueue.indexOf("223") >= 0);
		assertEquals("0", SyncThread.userStatuses.get("223"));
	}

	@Test
	public void friendsSortNewestFirstWithTheirNineVectorsInStep() throws Exception {
		// These eight vectors plus friendTimes are the nine kept in step.
		Vector[] v = {SyncThread.friendAddresses, SyncThread.friendNames, SyncThread.friendIds, SyncThread.friendKeys,
				SyncThread.friendStates, SyncThread.friendLabels, SyncThread.friendFlags, SyncThread.friendExtras};
		// Times 1000, 3000 and 2000 sort newest first to the order 1, 2, 0.
		long[] seen = {1000, 3000, 2000};
		for (int i = 0; i < seen.length; i++) {
			for (int k = 0; k < v.length; k++) {
				v[k].addElement(k + ":" + i);
			}
			SyncThread.friendTimes.addElement(new DateValue(seen[i]));
		}
		Method sort = SyncThread.class.getDeclaredMethod("sortFriendsByTime");
		sort.setAccessible(true);
		sort.invoke(new SyncThread());
		for (int k = 0; k < v.length; k++) {
			assertEquals("[" + k + ":1, " + k + ":2, " + k + ":0]", v[k].toString());
		}
		assertEquals(3000, ((DateValue) SyncThread.friendTimes.elementAt(0)).getMillis());
		assertEquals(1000, ((DateValue) SyncThread.friendTimes.elementAt(2)).getMillis());

		// times from server lines (text) sort with the phone's own (Date) by their real time
		long now = System.currentTimeMillis() / 1000 * 1000;
		DateValue[] more = {new DateValue(now - 3600000), new DateValue(new Date(now).toString()),
				new DateValue(new Date(now - 7200000).toString())};
		for (int i = 0; i < more.length; i++) {
			for (int k = 0; k < v.length; k++) {
				v[k].addElement(k + ":" + (3 + i));
			}
			SyncThread.friendTimes.addElement(more[i]);
		}
		sort.invoke(new SyncThread());
		// Expected order: 4 (now), 3 (now−1 h), 5 (now−2 h), then the 1970 times 3000, 2000 and
		// 1000.
		assertEquals("[0:4, 0:3, 0:5, 0:1, 0:2, 0:0]", v[0].toString());
	}
}
