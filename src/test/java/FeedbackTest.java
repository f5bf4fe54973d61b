import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The tests' phone has both stand-ins, so it counts as Nokia. */
public class FeedbackTest {
	@Test
	public void roomEventsReachThePhoneUntilTheSettingsSwitchThemOff() {
		GameCanvas game = Phone.start();
		MenuForm settings = Phone.open("Settings");
		settings.speedChoice.setSelectedIndex(2, true);
		Phone.press("OK");
		Phone.waitFor(game, "1st room");
		String events = playRoomsOneAndTwo(game);
		assertTrue(events, events.contains("backlight on"));
		assertTrue(events, events.contains("tone 3136 Hz 15 ms"));
		assertTrue(events, events.contains("vibra 240 ms"));

		settings = Phone.open("Settings");
		// A new array of four holds only false, so every option flag is cleared.
		settings.optionsChoice.setSelectedFlags(new boolean[4]);
		Phone.press("OK");
		Phone.waitFor(game, "1st room");
		events = playRoomsOneAndTwo(game);
		assertTrue(events, events.contains("backlight off"));
		assertFalse(events, events.contains("tone"));
		assertFalse(events, events.contains("vibra"));
	}

	private String playRoomsOneAndTwo(GameCanvas game) {
		// Clearing the captured output first means the checks see only what these rooms print.
		Phone.forget();
		Phone.playFromRoomOne(game, 2);
		return Phone.printed();
	}
}
