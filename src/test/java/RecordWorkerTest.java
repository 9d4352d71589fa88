import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

public class RecordWorkerTest {
	@Test
	public void picturesAreStoredInRmsAndLoadedBackThroughSyncThread() throws Exception {
		NetHelp.start();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		MainCanvas.socketOutput = out;
		// pendingSaves hold avatars ("_uav" keys), pendingUpdates profile photos ("_upp").
		SyncThread.pendingSaves.addElement(new ByteChunk(61, 2, NetHelp.png(5, 4)));
		// Three bytes that are no PNG: the stored picture that later fails to decode.
		SyncThread.pendingSaves.addElement(new ByteChunk(62, 1, new byte[] {1, 2, 3}));
		SyncThread.pendingUpdates.addElement(new ByteChunk(63, 1, NetHelp.png(2, 6)));
		NetHelp.waitFor("stored", () -> "_uav|61|2".equals(SyncThread.storedImages.get("61"))
				&& "_uav|62|1".equals(SyncThread.storedImages.get("62"))
				&& "_upp|63|1".equals(SyncThread.profileImageKeys.get("63")));

		// avatars of known users and a profile photo of the current version are read from RMS
		SyncThread.userStatuses.put("61", "1");
		SyncThread.userStatuses.put("62", "1");
		SyncThread.imageVersions.put("63", "1");
		SyncThread.addUserId("61");
		SyncThread.addUserId("62");
		SyncThread.addUserId("63|3");
		NetHelp.waitFor("avatar", () -> SyncThread.loadedImages.get("61") != null);
		assertEquals(4, ((Image) SyncThread.loadedImages.get("61")).getHeight());
		NetHelp.waitFor("photo", () -> "63".equals(SyncThread.imageUserId));
		assertEquals(6, SyncThread.image.getHeight());

		// a stored picture that does not decode is fetched again from the server, for its own user
		NetHelp.waitFor("fetch again", () -> NetHelp.sent(out).contains("61:1:62"));
		assertNull(SyncThread.loadedImages.get("62"));

		// a profile photo saved again under the same version replaces the stored one
		SyncThread.imageUserId = null;
		SyncThread.pendingUpdates.addElement(new ByteChunk(63, 1, NetHelp.png(2, 9)));
		NetHelp.waitFor("saved again", RecordWorkerTest::stored);
		SyncThread.addUserId("63|3");
		NetHelp.waitFor("photo again", () -> "63".equals(SyncThread.imageUserId));
		assertEquals(9, SyncThread.image.getHeight());

		// a stored photo that does not decode leaves the next one queued with it to be loaded
		SyncThread.pendingUpdates.addAll(Arrays.asList(new ByteChunk(64, 1, new byte[] {1, 2, 3}),
				new ByteChunk(65, 1, NetHelp.png(3, 8))));
		NetHelp.waitFor("saved 64, 65", RecordWorkerTest::stored);
		// 64 fails to decode; 65 must still be loaded after it.
		SyncThread.pendingImageLoads.addAll(Arrays.asList("_upp|64|1", "_upp|65|1"));
		NetHelp.waitFor("photo after a bad one", () -> "65".equals(SyncThread.imageUserId));

		// at most 16 profile photos are kept, each entry dropped with its store
		for (int i = 70; i < 86; i++) {
			SyncThread.pendingUpdates.addElement(new ByteChunk(i, 1, new byte[] {1}));
		}
		NetHelp.waitFor("saved 16 more", RecordWorkerTest::stored);
		assertEquals(16, SyncThread.profileImageKeys.size());
	}

	/**
	 * All saving is done once both queues are empty and RecordWorker has stopped.
	 */
	private static boolean stored() {
		return SyncThread.pendingUpdates.isEmpty() && RecordWorker.updateQueue.isEmpty() && !RecordWorker.running;
	}
}
