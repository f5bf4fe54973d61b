/*
 * Opens the registration form and checks that it shows the eight-digit code from
 * GameStore.getTimeSeed. It then enters two wrong keys. The four-digit 1234 writes no reg store.
 * The nine-digit 999999999 is stored in record 1 of reg, yet the game stays in stateNone with the
 * full menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RegistrationTest {
	@Test
	public void theCodeIsShownAndAWrongKeyLeavesThePhoneUnregistered() throws Exception {
		GameCanvas game = Phone.start();
		MenuForm registration = Phone.open("Registration");
		String code = String.valueOf(GameStore.getTimeSeed());
		assertEquals(8, code.length());
		assertTrue(Phone.text(registration).indexOf("\n" + code + "\n") > 0);

		registration.codeField.setString("1234");
		Phone.press("OK");
		Phone.waitFor(game, "Registration");
		assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("reg"));

		// No key has nine digits: the keys are below 2^27.
		registration = Phone.open("Registration");
		registration.codeField.setString("999999999");
		Phone.press("OK");
		Phone.waitFor(game, "Registration");
		byte[] key = Phone.bytes("reg", 1);
		// The key is stored with its lowest byte first, so the four bytes are joined back with
		// shifts of 0, 8, 16 and 24.
		assertEquals(999999999, (key[0] & 255) | (key[1] & 255) << 8 | (key[2] & 255) << 16 | (key[3] & 255) << 24);
		assertEquals(game.stateNone, game.currentMode());
		assertEquals("1st room, Score, About game, Registration, Settings, Exit", Phone.labels());
	}
}
