import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import com.intel.bluetooth.RemoteDeviceHelper;
import com.intel.bluetooth.emu.DeviceManagerServiceImpl;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * "Были рядом" through the program's own path: once logged in, the canvas worker starts
 * BluetoothManager; its inquiry on BlueCove's emulator (run in this JVM) finds another phone,
 * SyncThread sends it to the stand-in server as opcode 4, whose "4|" answer names the owner, and
 * the screen's rows show the owner. When the phone leaves, the inquiry's end closes its session.
 */
public class NearbyTest {
	@Test
	public void phoneFoundByInquiryIsListedWithItsOwnerAndStaysWhenItLeaves() throws Exception {
		// Binding port 0 gives a free port, which is released for the emulator's RMI registry.
		ServerSocket free = new ServerSocket(0);
		System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(free.getLocalPort()));
		free.close();
		// Set before the canvas starts, so BlueCove uses its emulator stack.
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistry", "true");
		MainCanvas c = TestHost.app().getMainScreen();
		// the other phone: a device of the emulator kept alive here, its owner an account
		final DeviceManagerServiceImpl emu = new DeviceManagerServiceImpl();
		final long phone = emu.createNewDevice(null, null).getAddress();
		final String addr = RemoteDeviceHelper.getBluetoothAddress(phone);
		Thread alive = new Thread() {
			public void run() {
				// Polling keeps the device answering the inquiry. Interrupting the thread takes it
				// away.
				while (!isInterrupted()) {
					emu.pollCommand(phone);
				}
			}
		};
		alive.setDaemon(true);
		alive.start();
		NetHelp.Phone other = new NetHelp.Phone();
		// Olga's bt field is the device's address, so the server's "4|" answer for that address
		// names her.
		String olga = other.register("olga|1234||||||||Парня||" + addr);
		other.close();
		other = new NetHelp.Phone();
		// Anna registers without a bt address.
		other.register("anna|1234||||||||||");
		other.close();
		c.setNickname("anna");
		c.setPassword("1234", "Пароль (4-15) *", 3);
		c.keyPressed(c.getKeyCode(MainCanvas.DOWN));
		c.keyPressed(c.getKeyCode(MainCanvas.DOWN)); // "Войти"
		c.keyPressed(c.getKeyCode(MainCanvas.FIRE));

		waitFor("the owner's row", () -> {
			MenuItem[] rows = NetHelp.rows(c);
			return rows != null && rows.length > 0 && "olga".equals(rows[0].text);
		});
		MenuItem row = NetHelp.rows(c)[0];
		assertEquals(addr, row.hint);
		assertEquals(olga, row.caption);
		assertEquals("Компьютер", row.subText); // the emulator's default class of device
		assertTrue(row.pendingValue, row.pendingValue.startsWith("Была "));
		// A stranger's row has menu type 1, and a user in userStatuses gets 2.
		assertEquals(1, row.mode);
		// a user in userStatuses (friend or blocked) gets the friend menu
		SyncThread.userStatuses.put(olga, "1");
		MainCanvas.refresh(true);
		assertEquals(2, NetHelp.rows(c)[0].mode);

		alive.interrupt();
		emu.releaseDevice(phone);
		waitFor("the session's end", () -> !SyncThread.sessionAddresses.contains(addr));
		// The row stays after the session ends.
		assertEquals("olga", NetHelp.rows(c)[0].text);
	}

	/** Inquiries take 11 s or more on the emulator */
	private static void waitFor(String what, BooleanSupplier ok) throws InterruptedException {
		// 600 × 100 ms gives an inquiry up to 60 s.
		for (int i = 0; i < 600 && !ok.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue("timed out: " + what, ok.getAsBoolean());
	}
}
