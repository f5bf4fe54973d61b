/*
 * Checks the first screen on an unregistered phone: the menu commands, stateNone, a single default
 * store with three rooms, the resource path in record 1 of default.d and a saved count of 0 in
 * default.s. It also checks that About game shows the guide and ends with the version.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void introOffersTheMenuOnAnUnregisteredPhoneWithTheDefaultRooms() throws Exception {
		GameCanvas game = Phone.start();
		assertEquals("1st room, Score, About game, Registration, Settings, Exit", Phone.labels());
		assertEquals(game.stateNone, game.currentMode());
		assertArrayEquals(new String[] {"default"}, GameStore.storeNames);
		assertEquals(3, GameStore.roomCount);
		assertEquals("/default.rooms", Phone.record("default.d", 1).readUTF());
		assertEquals(0, Phone.record("default.s", 1).readInt());
	}

	@Test
	public void aboutShowsTheGuideAndTheVersion() {
		GameCanvas game = Phone.start();
		String about = Phone.text(Phone.open("About game"));
		assertTrue(about, about.startsWith("Guide Tlappy through all rooms."));
		assertTrue(about, about.endsWith("Version: 2.0.1 M"));
		Phone.press("OK");
		Phone.waitFor(game, "1st room");
	}
}
