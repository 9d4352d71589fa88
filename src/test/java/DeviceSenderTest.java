import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

public class DeviceSenderTest {
	/** Keeps SyncThread from starting its own sender while a test fills the queues */
	private static ByteArrayOutputStream hold() throws InterruptedException {
		// Waiting for the flag to clear and then setting it keeps a second sender from draining
		// the queues mid-test; sendQueuedMessages clears it again.
		NetHelp.waitFor("idle sender", () -> !DeviceSender.running);
		DeviceSender.running = true;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MainCanvas.socketOutput = out;
		MainCanvas.userId = "7";
		MainCanvas.age = 25;
		return out;
	}

	@Test
	public void queuedRequestsGoOutAsOpcodeLengthPayloadFrames() throws Exception {
		ByteArrayOutputStream out = hold();
		SyncThread.queueEcho("echo");
		SyncThread.queueKeyPair("m1", "info text");
		SyncThread.recordKeys("k", "00AA", "ex");
		SyncThread.queueCommand("Привет");
		SyncThread.queueProfileRequest("x");
		// Entries left by earlier tests would shift the expected frame order.
		while (!SyncThread.imageFetchQueue.isEmpty()) {
			SyncThread.imageFetchQueue.poll();
		}
		SyncThread.imageFetchQueue.add("42|3");
		SyncThread.imageFetchQueue.add("abc|1");
		SyncThread.imageFetchQueue.add("43|9");
		SyncThread.queueUserMessage("55");
		new DeviceSender().sendQueuedMessages();
		assertFalse(DeviceSender.running);

		// read back as opcode, big-endian length of the UTF-8 payload, payload
		List<String> f = NetHelp.frames(out.toByteArray(), new ArrayList<byte[]>());
		// one item of each queue per pass, in the sender's block order
		String[] expected = {"20:echo", "5:info text", "12:k|25|00AA|ex", "6:7|Привет", "26:", "61:3:42", "23:55",
				"61:1:43"};
		int last = -1;
		for (String e : expected) {
			// Each expected frame must appear after the previous one; other frames may sit in
			// between.
			int at = f.indexOf(e);
			assertTrue(e + " in " + f, at > last);
			last = at;
		}
	}

	/** The server's side of an upload: each reply once the sender waits on its next part */
	private static Thread acks(final ByteArrayOutputStream out, final NetHelp.Feed feed, final String... replies) {
		Thread server = new Thread(() -> {
			try {
				for (int i = 0; i < replies.length; i++) {
					final int parts = i + 1;
					// The reply waits until the sender blocks on a reply and exactly i+1 part
					// frames have gone out, so it answers the latest part.
					NetHelp.waitFor("part", () -> ResponseReader.waitingForPartReply
							&& NetHelp.sent(out).stream().filter(f -> f.startsWith("62:")).count() == parts);
					feed.text(replies[i]);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		server.start();
		return server;
	}

	@Test
	public void photoUploadSendsChecksummedChunksAndResendsRejectedOne() throws Exception {
		final ByteArrayOutputStream out = hold();
		// 7168 + 100 bytes splits into a 7168-byte first part and a 100-byte second part.
		byte[] img = new byte[7168 + 100];
		for (int i = 0; i < img.length; i++) {
			img[i] = (byte) (i * 7);
		}
		final NetHelp.Feed feed = new NetHelp.Feed();
		Thread reader = NetHelp.reader(feed);
		// the server rejects the first part once, then takes both
		Thread server = acks(out, feed, "62|0", "62|1|1", "62|2|1");
		SyncThread.imageData = img;
		SyncThread.sendPending = true;
		new DeviceSender().sendQueuedMessages();
		server.join();
		feed.end();
		// The timeout keeps a stuck reader from hanging the test.
		reader.join(2000);

		assertFalse(SyncThread.sendPending);
		assertNull(SyncThread.imageData);
		List<byte[]> chunks = new ArrayList<byte[]>();
		List<String> f = NetHelp.frames(out.toByteArray(), chunks);
		f.removeIf(s -> !s.startsWith("62:"));
		int c1 = NetHelp.checksum(img, 0, 7168);
		int c2 = NetHelp.checksum(img, 7168, img.length);
		// Part frames read as part/total:checksum:length; the rejected first part is resent
		// unchanged.
		assertEquals(Arrays.asList("62:1/2:" + c1 + ":7168", "62:1/2:" + c1 + ":7168", "62:2/2:" + c2 + ":100"),
				f.subList(0, 3));
		assertArrayEquals(Arrays.copyOfRange(img, 7168, img.length), chunks.get(2));
	}

	@Test
	public void rejectedShortLastPartIsSentAgain() throws Exception {
		final ByteArrayOutputStream out = hold();
		final NetHelp.Feed feed = new NetHelp.Feed();
		Thread reader = NetHelp.reader(feed);
		Thread server = acks(out, feed, "62|0", "62|1|1");
		SyncThread.imageData = new byte[100];
		SyncThread.sendPending = true;
		new DeviceSender().sendQueuedMessages();
		server.join();
		feed.end();
		reader.join(2000);
		// 100 bytes is a single part, 1/1; rejecting it once must make it go out twice.
		assertEquals(2, NetHelp.sent(out).stream().filter(f -> f.startsWith("62:1/1:")).count());
	}
}
