import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Test helper for the network side: starts the MIDlet and one SyncThread, plays the server's
 * stream to ResponseReader, and reads DeviceSender's frames back.
 */
final class NetHelp {
	static void start() throws Exception {
		// the canvas's worker would take the login replies these tests read from SyncThread
		TestHost.app().getMainScreen().stopWorker();
		Thread.sleep(200);
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof SyncThread && t.isAlive()) {
				return;
			}
		}
		SyncThread sync = new SyncThread();
		sync.setDaemon(true);
		sync.start();
	}

	static void waitFor(String what, BooleanSupplier ok) throws InterruptedException {
		for (int i = 0; i < 100 && !ok.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		if (!ok.getAsBoolean()) {
			throw new AssertionError("timed out: " + what);
		}
	}

	/** Frames as "op:payload"; 61 as "61:kind:id"; 62 as "62:part/count:checksum:length" */
	static List<String> frames(byte[] out, List<byte[]> chunks) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(out));
		List<String> list = new ArrayList<String>();
		while (in.available() > 0) {
			int op = in.read();
			byte[] p = new byte[in.readInt()];
			in.readFully(p);
			DataInputStream d = new DataInputStream(new ByteArrayInputStream(p));
			if (op == 61) {
				list.add("61:" + d.read() + ":" + d.readInt());
			} else if (op == 62) {
				list.add("62:" + d.readInt() + "/" + d.readInt() + ":" + d.readInt() + ":" + (p.length - 12));
				byte[] data = new byte[p.length - 12];
				d.readFully(data);
				chunks.add(data);
			} else {
				list.add(op + ":" + new String(p, "UTF-8"));
			}
		}
		return list;
	}

	/** Frames written to out so far */
	static List<String> sent(ByteArrayOutputStream out) {
		try {
			return frames(out.toByteArray(), new ArrayList<byte[]>());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static byte[] png(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** The server's side of the socket: frames queued here are read in order; end() stops the reader */
	static final class Feed extends InputStream {
		private final LinkedBlockingQueue<Integer> bytes = new LinkedBlockingQueue<Integer>();

		Feed text(String s) throws Exception {
			raw(s.getBytes("UTF-8"));
			raw(new byte[] {0, 0});
			return this;
		}

		Feed picture(int id, int version, int kind, byte[] img) {
			raw(new byte[] {'='});
			raw(new byte[] {0, 0, (byte) (img.length >> 8), (byte) img.length, 0, 0, 0, (byte) id, 0, 0, 0,
					(byte) version, (byte) kind});
			raw(img);
			return this;
		}

		void end() {
			bytes.add(-1);
		}

		private void raw(byte[] b) {
			for (int i = 0; i < b.length; i++) {
				bytes.add(b[i] & 0xff);
			}
		}

		public int read() {
			try {
				int b = bytes.take();
				if (b < 0) {
					// the reader ends on a SecurityException without asking SyncThread to reconnect
					throw new SecurityException("end of test");
				}
				return b;
			} catch (InterruptedException e) {
				throw new SecurityException("interrupted");
			}
		}
	}

	/** Starts a reader on the feed */
	static Thread reader(Feed feed) {
		MainCanvas.socketInput = feed;
		Thread t = new ResponseReader();
		t.setDaemon(true);
		t.start();
		return t;
	}
}
