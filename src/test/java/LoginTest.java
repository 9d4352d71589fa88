import java.io.InputStream;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Registration and login against the stand-in server over the socket MainCanvas opens from the
 * JAD: DeviceSender sends opcode 2 / 1, ResponseReader reads the reply, SyncThread hands it over
 * in authReply / authReplyPending.
 */
public class LoginTest {
	private static final DeviceSender sender = new DeviceSender();

	private static String reply(int op, String payload) throws Exception {
		// Cleared before sending, so the wait sees only this request's reply.
		SyncThread.authReplyPending = false;
		sender.sendMessage(payload, op);
		NetHelp.waitFor("reply to " + op, () -> SyncThread.authReplyPending);
		return SyncThread.authReply;
	}

	@Test
	public void registrationThenLoginComeBackAndWrongPasswordIsRefused() throws Exception {
		NetHelp.start();
		MainCanvas.openConnection(false);
		ResponseReader reader = new ResponseReader();
		reader.setDaemon(true);
		reader.start();
		try {
			String[] reg = reply(2, "lena|secret|+79001234567|Лена|Смирнова|1|2|2000|Тверь|Парня|25-30|0123456789AB")
					.split("\\|");
			assertEquals("2", reg[0]);
			assertTrue(Integer.parseInt(reg[1]) > 0);
			assertEquals("lena", reg[2]);
			assertEquals("f", reg[4]);
			// A login reply repeats the registration's id, nick, field 3 and gender as
			// "1|id|nick|...|f".
			assertEquals("1|" + reg[1] + "|lena|" + reg[3] + "|f", reply(1, "lena|secret|0123456789AB"));
			// A wrong password gets "1|0".
			assertEquals("1|0", reply(1, "lena|wrong|0123456789AB"));
			// Registering a nick that is already taken is answered with "2|0|".
			assertTrue(reply(2, "lena|other|1|a|b|1|1|1990|c|Девушку|20-30|").startsWith("2|0|"));
		} finally {
			// the reader's next byte comes from a stream that ends it, so no reader is left on the socket
			MainCanvas.socketInput = new InputStream() {
				public int read() {
					throw new SecurityException("end of test");
				}
			};
			sender.sendMessage("end", 20);
			// Waits at most 5 s, so a reader that has not ended cannot hang the test.
			reader.join(5000);
			MainCanvas.closeConnection();
		}
	}
}
