/*
 * Changes every setting in the form, exits the game, resets GameStore's static settings by hand
 * and starts the game again in the same emulator. It then checks that the form shows the saved
 * values. It also checks that the next room uses them: after speed index 2 and size index 1, the
 * test expects a frameDelay of 60 and a board scale of 3.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SettingsTest {
	@Test
	public void settingsAreSavedReadBackByTheNextStartAndUsedByTheNextRoom() {
		GameCanvas game = Phone.start();
		MenuForm settings = Phone.open("Settings");
		settings.speedChoice.setSelectedIndex(2, true);
		settings.sizeChoice.setSelectedIndex(1, true);
		// Of the four options only the third is left set.
		settings.optionsChoice.setSelectedFlags(new boolean[] {false, false, true, false});
		settings.nameField.setString("Bob");
		Phone.press("OK");
		Phone.waitFor(game, "1st room");

		Phone.press("Exit");
		// Polls until the emulator no longer holds a Midlet, so restart begins from a stopped
		// game.
		for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() instanceof Midlet; i++) Phone.sleep(25);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Midlet);
		// A phone starts the game in a new VM: the settings hold their first values again.
		GameStore.speedIndex = 1;
		GameStore.sizeIndex = 0;
		GameStore.soundOn = GameStore.vibrationOn = GameStore.backlightOn = true;
		GameStore.playerName = "";

		// restart keeps the record stores, so the form can only show these values if they were
		// read back from them.
		game = Phone.restart();
		settings = Phone.open("Settings");
		assertEquals(2, settings.speedChoice.getSelectedIndex());
		assertEquals(1, settings.sizeChoice.getSelectedIndex());
		boolean[] options = new boolean[4];
		settings.optionsChoice.getSelectedFlags(options);
		assertArrayEquals(new boolean[] {false, false, true, false}, options);
		assertEquals("Bob", settings.nameField.getString());
		Phone.press("Back");
		Phone.waitFor(game, "1st room");

		Phone.press("1st room");
		Phone.waitFor(game, "Leave room");
		assertEquals(60, game.frameDelay);
		assertEquals(3, game.board.scale);
	}
}
