import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The server's forced exit: anna logs in on another phone, the stand-in ends her session on the
 * canvas with "13|0|text", and the program shows that text, logged out, to exit on the next key.
 */
public class ForcedExitTest {
	@Test
	public void loginOnAnotherPhoneEndsTheSessionWithTheServersText() throws Exception {
		MainCanvas c = TestHost.app().getMainScreen();
		NetHelp.registerOnCanvas(c, "anna");
		NetHelp.Phone other = new NetHelp.Phone();
		// Another connection logs in with anna's nick and password. The canvas session is the one
		// that is ended.
		other.send(1, "anna|1234|0B0000000099".getBytes("UTF-8"));
		other.await("1|");
		// The whole server frame is kept in exitMessage. Only its text part goes to the notice.
		NetHelp.waitFor("forced exit", () -> MainCanvas.exitMessage.startsWith("13|0|"));
		assertFalse(MainCanvas.loggedIn);
		Object notice = NetHelp.get(MainCanvas.class, null, "notice");
		assertEquals("Выполнен вход в сеть с другого телефона", NetHelp.get(TextPanel.class, notice, "text"));
		other.close();
	}
}
