import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Test helper for the network side: starts the MIDlet and one SyncThread, plays the server's
 * stream to ResponseReader, and reads DeviceSender's frames back; registers on the canvas's form
 * and from another phone's connection to the stand-in server; reaches the canvas's private members.
 */
final class NetHelp {
	static void start() throws Exception {
		// the canvas's worker would take the login replies these tests read from SyncThread
		TestHost.app().getMainScreen().stopWorker();
		// Gives the stopped worker time to end.
		Thread.sleep(200);
		// Only one SyncThread runs: a live one is reused.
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
		// 100 × 50 ms gives up to 5 s.
		for (int i = 0; i < 100 && !ok.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		// Checked once more, so a condition met after the last sleep passes.
		if (!ok.getAsBoolean()) {
			throw new AssertionError("timed out: " + what);
		}
	}

	/** Frames as "op:payload"; 61 as "61:kind:id"; 62 as "62:part/count:checksum:length" */
	static List<String> frames(byte[] out, List<byte[]> chunks) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(out));
		List<String> list = new ArrayList<String>();
		// Each frame is one opcode byte, a 4-byte big-endian length, then the payload.
		while (in.available() > 0) {
			int op = in.read();
			byte[] p = new byte[in.readInt()];
			in.readFully(p);
			DataInputStream d = new DataInputStream(new ByteArrayInputStream(p));
			if (op == 61) {
				list.add("61:" + d.read() + ":" + d.readInt());
			} else if (op == 62) {
				// Three ints of header (part, count, checksum) take 12 bytes. The rest is data.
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

	/** Position-weighted sum of the signed bytes, positions counted from 1 in each part */
	static int checksum(byte[] b, int from, int to) {
		long sum = 0;
		for (int i = from; i < to; i++) {
			// Signed bytes: {1, -1} give 1·1 + (−1)·2 = −1, so the result can be negative.
			sum += b[i] * (i - from + 1);
		}
		// Summed in a long and reduced modulo 2^31−1 so it fits an int.
		return (int) (sum % 2147483647L);
	}

	static byte[] png(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An all-black w×h PNG.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** The server's side of the socket: frames queued here are read in order; end() stops the reader */
	static final class Feed extends InputStream {
		private final LinkedBlockingQueue<Integer> bytes = new LinkedBlockingQueue<Integer>();

		Feed text(String s) throws Exception {
			raw(s.getBytes("UTF-8"));
			// Text frames end with two zero bytes.
			raw(new byte[] {0, 0});
			return this;
		}

		Feed picture(int id, int version, int kind, byte[] img) {
			raw(new byte[] {'='});
			// After '=': two zero bytes, a 2-byte length (up to 65535), id and version as 4-byte
			// fields with only their low byte set (0..255), and a kind byte.
			raw(new byte[] {0, 0, (byte) (img.length >> 8), (byte) img.length, 0, 0, 0, (byte) id, 0, 0, 0,
					(byte) version, (byte) kind});
			raw(img);
			return this;
		}

		void end() {
			// −1 cannot collide with a data byte, since raw() stores 0..255.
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
				// An interrupt ends the reader the same way.
				throw new SecurityException("interrupted");
			}
		}
	}

	/** Starts a reader on the feed */
	static Thread reader(InputStream feed) {
		// The reader reads MainCanvas.socketInput, so it is set before the start.
		MainCanvas.socketInput = feed;
		Thread t = new ResponseReader();
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** A new user through the canvas's registration form (password 1234, seeking "Парня"), logged in */
	static void registerOnCanvas(MainCanvas c, String nick) throws Exception {
		c.keyPressed(-6); // "регистрация"
		c.setNickname(nick);
		c.setPassword("1234", "Пароль (4-15) *", 3);
		c.setPassword("1234", "Повторите пароль (4-15) *", 4);
		c.setGender("Парня");
		c.keyPressed(-6); // "сохранить"
		waitFor("login", () -> MainCanvas.loggedIn);
	}

	static Object get(Class<?> c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static MenuItem[] rows(MainCanvas c) {
		try {
			return (MenuItem[]) get(MainCanvas.class, c, "rows");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** What the canvas's menu does with a row */
	static void action(MainCanvas c, int code, MenuItem m) throws Exception {
		Method a = MainCanvas.class.getDeclaredMethod("onAction", int.class, MenuItem.class);
		a.setAccessible(true);
		a.invoke(c, code, m);
	}

	/** Another phone: a plain connection to the stand-in server, its text frames (ended by 00 00) queued */
	static final class Phone {
		private final Socket socket = new Socket("127.0.0.1", TestHost.serverPort);
		private final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		private final LinkedBlockingQueue<String> frames = new LinkedBlockingQueue<String>();

		Phone() throws Exception {
			Thread reader = new Thread(() -> {
				try {
					InputStream in = socket.getInputStream();
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					// A terminator resets ch to −1, so its second zero cannot pair with the next
					// frame's first byte.
					for (int ch, last = -1; (ch = in.read()) >= 0; last = ch) {
						if (ch == 0 && last == 0) {
							// The first zero of the pair was already written, and size − 1 drops
							// it.
							frames.add(new String(b.toByteArray(), 0, b.size() - 1, "UTF-8"));
							b.reset();
							ch = -1;
						} else {
							b.write(ch);
						}
					}
				} catch (Exception e) {
				}
			});
			reader.setDaemon(true);
			reader.start();
		}

		void send(int op, byte[] p) throws Exception {
			// Same frame layout as frames() reads: opcode, length, payload.
			out.write(op);
			out.writeInt(p.length);
			out.write(p);
			out.flush();
		}

		/** The next frame that starts with prefix, the ones before it dropped */
		String await(String prefix) throws Exception {
			// Waits up to 5 s for each frame. Frames that do not match are dropped for good.
			for (String s; (s = frames.poll(5, TimeUnit.SECONDS)) != null;) {
				if (s.startsWith(prefix)) {
					return s;
				}
			}
			throw new AssertionError("no " + prefix);
		}

		/** Opcode 2 with nick|password|phone|firstName|lastName|day|month|year|city|seeks|ageRange|bt; the new id */
		String register(String fields) throws Exception {
			send(2, fields.getBytes("UTF-8"));
			// The new id is the second field of the "2|" reply.
			return await("2|").split("\\|")[1];
		}

		void close() throws Exception {
			socket.close();
		}
	}
}
