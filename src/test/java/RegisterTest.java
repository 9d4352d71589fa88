import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Registration through the canvas's own form against the stand-in: the password and its repeat
 * must match, the server's answer logs the user in and shows "Были рядом", and the login is kept
 * in RMS for the next start.
 */
public class RegisterTest {
	@Test
	public void newUserRegistersThroughTheForm() throws Exception {
		MainCanvas c = TestHost.app().getMainScreen();
		c.keyPressed(-6); // "регистрация"
		c.setNickname("olga");
		// Field 3 is the password, field 4 its repeat.
		c.setPassword("1234", "Пароль (4-15) *", 3);
		c.setPassword("4321", "Повторите пароль (4-15) *", 4);
		c.setGender("Парня");
		c.keyPressed(-6); // "сохранить" with a repeat that differs
		c.keyPressed(-7); // the notice goes
		// Time for an answer to arrive; still logged out means the mismatching form was never
		// sent.
		Thread.sleep(1500);
		assertFalse(MainCanvas.loggedIn);

		c.setPassword("1234", "Повторите пароль (4-15) *", 4);
		c.keyPressed(-6);
		NetHelp.waitFor("login", () -> MainCanvas.loggedIn);
		assertEquals("olga", MainCanvas.userName);
		assertEquals(14, MainCanvas.screenState);

		RecordStoreHandle rs = new RecordStoreHandle();
		rs.setStoreName("login");
		rs.open();
		// The kept login is "nick|password".
		assertEquals("olga|1234", rs.readString());
		rs.close();
	}

	/** "Translit" on the nick box (15 letters): the longer Latin nick is cut to the box's size */
	@Test
	public void translitNickIsCutToTheBoxSize() throws Exception {
		InputScreenController in = new InputScreenController(TestHost.app());
		in.text = "Щукина Юлия";
		in.show();
		in.commandAction(in.translitCommand, in.textBox);
		// "SHCHukina YUliya" is 16 letters; the 15-letter box drops the final "a".
		assertEquals("SHCHukina YUliy", in.textBox.getString());
		in.commandAction(in.backCommand, in.textBox);
	}
}
