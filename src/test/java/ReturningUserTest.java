import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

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
		Socket other = new Socket("127.0.0.1", TestHost.serverPort);
		byte[] reg = "ivan|5678||||||||Девушку||".getBytes("UTF-8");
		DataOutputStream out = new DataOutputStream(other.getOutputStream());
		out.write(2);
		out.writeInt(reg.length);
		out.write(reg);
		out.flush();
		new DataInputStream(other.getInputStream()).read();

		c.setNickname("ivan");
		c.showInputItem("9999", "Пароль (4-15) *", 3);
		c.keyPressed(c.getKeyCode(MainCanvas.DOWN));
		c.keyPressed(c.getKeyCode(MainCanvas.DOWN)); // "Войти"
		c.keyPressed(c.getKeyCode(MainCanvas.FIRE));
		for (int i = 0; i < 100 && !SyncThread.currentAddress.equals("1|0"); i++) {
			Thread.sleep(50);
		}
		assertEquals("1|0", SyncThread.currentAddress);
		Thread.sleep(300);
		assertFalse(MainCanvas.loggedIn);

		c.keyPressed(-7); // the notice goes
		c.showInputItem("5678", "Пароль (4-15) *", 3);
		c.keyPressed(c.getKeyCode(MainCanvas.FIRE));
		for (int i = 0; i < 100 && !MainCanvas.loggedIn; i++) {
			Thread.sleep(50);
		}
		assertTrue(MainCanvas.loggedIn);
		assertEquals("ivan", MainCanvas.userName);
		other.close();
	}
}
