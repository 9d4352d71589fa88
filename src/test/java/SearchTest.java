import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The search form: "Поиск" with every field empty shows the hint; what is typed into the form is
 * a search field and leaves the own nick, the one the login is sent with, alone.
 */
public class SearchTest {
	/** Text of the notice over the screen, null when none */
	private static String notice() throws Exception {
		// notice is static, so no instance is passed.
		Object p = NetHelp.get(MainCanvas.class, null, "notice");
		return p == null ? null : (String) NetHelp.get(TextPanel.class, p, "text");
	}

	@Test
	public void emptyFormShowsTheHintAndItsFieldsAreNotTheOwnProfile() throws Exception {
		MainCanvas c = TestHost.app().getMainScreen();
		MainCanvas.setScreenState(23);
		// Read before typing, so any change made by the form would show.
		String ownNick = (String) NetHelp.get(MainCanvas.class, null, "nick");
		// Six moves down reach "Поиск".
		for (int i = 0; i < 6; i++) {
			c.keyPressed(c.getKeyCode(MainCanvas.DOWN));
		}
		c.keyPressed(c.getKeyCode(MainCanvas.FIRE)); // "Поиск"
		assertEquals(TextUtils.searchHintMessage, notice());
		c.keyPressed(c.getKeyCode(MainCanvas.FIRE)); // the notice goes

		c.setNickname("anna");
		// On screen 23 the nick box fills a search field, not the own nick.
		assertEquals(ownNick, NetHelp.get(MainCanvas.class, null, "nick"));
		c.keyPressed(c.getKeyCode(MainCanvas.FIRE));
		// With a nick filled in, the search goes without the hint.
		assertNull(notice());
	}
}
