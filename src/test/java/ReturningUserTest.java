import org.junit.Test;

import static org.junit.Assert.*;

/**
 * A user registered earlier (here by another phone's connection) logs in on the canvas's login
 * form: a wrong password is refused and leaves the user logged out, the right one logs in.
 */
public class ReturningUserTest {
	@Test
	public void loginRefusesWrongPasswordAndAcceptsTheRightOne() throws Exception {
		MainCanvas c = TestHost.app().getMainScreen();
		NetHelp.Phone other = new NetHelp.Phone();
		other.register("ivan|5678||||||||Девушку||");

		c.setNickname("ivan");
		c.setPassword("9999", "Пароль (4-15) *", 3);
		c.keyPressed(c.getKeyCode(MainCanvas.DOWN));
		// Two moves down put focus on "Войти".
		c.keyPressed(c.getKeyCode(MainCanvas.DOWN)); // "Войти"
		c.keyPressed(c.getKeyCode(MainCanvas.FIRE));
		// "1|0" is the server's refusal.
		NetHelp.waitFor("refused", () -> SyncThread.authReply.equals("1|0"));
		// A short wait, so a login that arrived late would still show here.
		Thread.sleep(300);
		assertFalse(MainCanvas.loggedIn);

		c.keyPressed(-7); // the notice goes
		c.setPassword("5678", "Пароль (4-15) *", 3);
		// Focus is still on "Войти", so FIRE sends the login again.
		c.keyPressed(c.getKeyCode(MainCanvas.FIRE));
		NetHelp.waitFor("login", () -> MainCanvas.loggedIn);
		assertEquals("ivan", MainCanvas.userName);
		other.close();
	}
}
