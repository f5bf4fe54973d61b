/*
 * Plays the default store in method-name order because each test builds on the record stores the
 * one before left. a saves one solved room, c plays two rooms and reads their scores, and d shows
 * that training mode changes neither the count nor the scores.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	@Test
	public void a_holdingSixSolvesRoomOneSavesItsScoreAndOpensRoomTwo() throws Exception {
		GameCanvas game = Phone.start();
		Phone.playFromRoomOne(game, 1);
		assertEquals(1, game.board.levelIndex);
		// Record 1 of default.s holds the saved room count, and record 2 holds the scores as one
		// int per room.
		assertEquals(1, Phone.record("default.s", 1).readInt());
		int score = Phone.record("default.s", 2).readInt();
		assertTrue("score " + score, score > 0);
		assertEquals(score, GameStore.roomScores[0]);
	}

	@Test
	public void b_leaveRoomReturnsToTheMenu() {
		GameCanvas game = Phone.start();
		Phone.press("1st room");
		Phone.waitFor(game, "Leave room");
		Phone.press("Leave room");
		Phone.waitFor(game, "1st room");
		assertEquals("1st room, Score, About game, Registration, Settings, Exit", Phone.labels());
	}

	@Test
	public void c_scoreIsTheSumOfTheSavedRoomsWithTheirCount() throws Exception {
		GameCanvas game = Phone.start();
		Phone.playFromRoomOne(game, 2);
		java.io.DataInputStream scores = Phone.record("default.s", 2);
		// The first two ints of record 2 are the scores of rooms one and two.
		int sum = scores.readInt() + scores.readInt();
		assertEquals("High   : " + sum + " \nRooms: 2", Phone.text(Phone.open("Score")));
		Phone.press("Back");
		Phone.waitFor(game, "1st room");
	}

	@Test
	public void d_trainingModeSavesNothing() throws Exception {
		GameCanvas game = Phone.start();
		byte[] scores = Phone.bytes("default.s", 2);
		MenuForm settings = Phone.open("Settings");
		// Option 0 turns on training mode for the next round.
		settings.optionsChoice.setSelectedIndex(0, true);
		Phone.press("OK");
		Phone.waitFor(game, "1st room");
		Phone.press("1st room");
		Phone.holdSixUntilRoom(game, 1);
		Phone.waitFor(game, "1st room");
		assertEquals(0, game.board.levelIndex);
		// The count is still the 2 that test c saved, and the score bytes are unchanged.
		assertEquals(2, Phone.record("default.s", 1).readInt());
		assertArrayEquals(scores, Phone.bytes("default.s", 2));
	}
}
