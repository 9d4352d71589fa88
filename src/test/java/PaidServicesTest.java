import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Gift and meetings through the canvas against the stand-in. The tariffs come after the login.
 * While the account is unpaid the gift reaches nobody and the meetings show their price and
 * payment; once the test's own call sets it paid, the gift reaches the other user and the
 * meetings with the device are listed.
 */
public class PaidServicesTest {
	private static final String DEVICE = "0000DEADBEEF";

	@Test
	public void giftAndMeetingsGoThroughOnlyWhenPaid() throws Exception {
		MainCanvas c = TestHost.app().getMainScreen();
		Socket ivan = new Socket("127.0.0.1", TestHost.serverPort);
		DataInputStream in = new DataInputStream(ivan.getInputStream());
		byte[] reg = "ivan|5678|||||||||Девушку||".getBytes("UTF-8");
		DataOutputStream out = new DataOutputStream(ivan.getOutputStream());
		out.write(2);
		out.writeInt(reg.length);
		out.write(reg);
		out.flush();
		String ivanId = frame(in).split("\\|")[1];

		c.keyPressed(-6); // "регистрация"
		c.setNickname("olga");
		c.showInputItem("1234", "Пароль (4-15) *", 3);
		c.showInputItem("1234", "Повторите пароль (4-15) *", 4);
		c.setGender("Парня");
		c.keyPressed(-6); // "сохранить"
		NetHelp.waitFor("tariffs", () -> MainCanvas.giftPrice.equals("30 руб."));
		SyncThread.registerDevice(DEVICE, "Nokia", BluetoothManager.PHONE_TYPE, new DateValue(), "phone");
		NetHelp.waitFor("meeting", () -> StandInServer.meetings.size() > 0);

		MenuItem device = new MenuItem();
		device.text = "Nokia";
		device.hint = DEVICE;
		MenuItem user = new MenuItem();
		user.text = "ivan";
		user.caption = ivanId;
		for (int paid = 0; paid < 2; paid++) {
			StandInServer.setPaid(Integer.parseInt(MainCanvas.userId), paid == 1);
			action(c, 24, device);
			NetHelp.waitFor("meetings", () -> rows(c).length > 0);
			MenuItem[] rows = rows(c);
			if (paid == 0) {
				assertEquals("15 руб.", rows[0].text);
			} else {
				assertEquals("1 встреча", rows[0].text);
				assertEquals(2, rows.length);
			}
			action(c, 14, user);
			c.keyPressed(c.getKeyCode(MainCanvas.FIRE)); // "подписать и подарить"
			c.handleFriendText(paid == 1 ? "paid" : "unpaid");
			c.keyPressed(-7); // the price and payment notice goes
			NetHelp.waitFor("gift answer", () -> MainCanvas.messageTag.startsWith("32|"));
		}
		String gift = frame(in);
		assertTrue(gift, gift.startsWith("9|") && gift.contains("|Подарок: paid|"));
		ivan.close();
	}

	private static void action(MainCanvas c, int code, MenuItem m) throws Exception {
		Method a = MainCanvas.class.getDeclaredMethod("onAction", int.class, MenuItem.class);
		a.setAccessible(true);
		a.invoke(c, code, m);
	}

	private static MenuItem[] rows(MainCanvas c) {
		try {
			Field f = MainCanvas.class.getDeclaredField("rows");
			f.setAccessible(true);
			return (MenuItem[]) f.get(c);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The next text frame from the stand-in (ended by two zero bytes) */
	private static String frame(DataInputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int zeros = 0;
		while (zeros < 2) {
			int x = in.read();
			zeros = x == 0 ? zeros + 1 : 0;
			b.write(x);
		}
		byte[] t = b.toByteArray();
		return new String(t, 0, t.length - 2, "UTF-8");
	}
}
