/*
 * Builds rooms as raw bytes, imports them through GameStore into the emulated phone, and checks
 * Board's logic one step at a time: pushing and breaking blocks, collecting and throwing gems,
 * blocks falling on enemies, death by a walker, the time limit and finishing rooms. room() and
 * cell() encode a room. load() wraps rooms into one import, selects the new store and loads room
 * 0. steps() drives update() with keys held.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class BoardTest {
	static final int[][] NONE = {};
	/**
	 * Key bits for Board.update: RIGHT walks right and FIRE throws a gem, as the tests below use
	 * them.
	 */
	static final int RIGHT = 2, FIRE = 16;
	/**
	 * Cells most rooms share, each {column, row}: the stone, the exit and the player's start.
	 */
	static final int[] STONE = {30, 19}, EXIT = {36, 21}, START = {4, 19};

	/** One room as GameStore.importRooms reads it, with no wall tiles; cells are {column, row}. */
	static byte[] room(int[][] walls, int[][] roamers, int[][] walkers, int[][] gems, int[][] blocks, int[] stone, int[] exit, int[] player) {
		ByteArrayOutputStream room = new ByteArrayOutputStream();
		// Every room begins with 24 zero bytes ahead of its lists.
		room.write(new byte[24], 0, 24);
		// Each list is written as a one-byte count followed by two bytes per cell, so a count
		// above 255 would be cut to its low byte.
		for (int[][] list : new int[][][] {walls, roamers, walkers, gems, blocks}) {
			room.write(list.length);
			for (int[] cell : list) cell(room, cell);
		}
		// The stone, exit and player follow as single cells with no count in front.
		for (int[] cell : new int[][] {stone, exit, player}) cell(room, cell);
		return room.toByteArray();
	}

	static void cell(ByteArrayOutputStream room, int[] cell) {
		room.write(cell[0]);
		// The column is written as it is, but the row is encoded. Row 21 becomes 107, and any
		// other row r becomes 2(r-1)+120, so row 19 gives 156 and row 5 gives 128.
		room.write(cell[1] == 21 ? 107 : 2 * (cell[1] - 1) + 120);
	}

	/** Imports the rooms as the store "test", selects it and loads its first room on a new board. */
	static Board load(byte[]... rooms) {
		Phone.start();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// The import is the room count, a zero byte, then each room as a one-byte length and its
		// bytes.
		data.write(rooms.length);
		data.write(0);
		for (byte[] room : rooms) {
			data.write(room.length);
			data.write(room, 0, room.length);
		}
		// importRooms must return 0 here, which the failing case in GameStoreTest contrasts with
		// 1.
		assertEquals(0, GameStore.importRooms("/test.rooms", data.toByteArray()));
		GameStore.listRoomStores();
		// loadRoom takes the store's index in the freshly listed storeNames, not its name.
		GameStore.loadRoom(java.util.Arrays.asList(GameStore.storeNames).indexOf("test"));
		Board board = new Board();
		board.initScreen(176, 208, 2);
		board.frameDelay = 90;
		board.loadLevel(0);
		return board;
	}

	/** Runs logic steps, two updates each with the keys held; false once the round has ended. */
	static boolean steps(Board board, int keys, int count) {
		// A count of 3 runs update six times, and the first false return stops the loop so no
		// update follows the round's end.
		for (int i = 0; i < 2 * count; i++) {
			if (!board.update(keys)) return false;
		}
		return true;
	}

	@Test
	public void aBlockIsPushedWhileItCanMoveAndBumpedToPiecesWhenItCannot() {
		// The block starts four columns right of the player, and the wall at column 12 is two
		// cells tall.
		Board board = load(room(new int[][] {{12, 19}, {12, 20}}, NONE, NONE, NONE, new int[][] {{8, 19}}, STONE, EXIT, START));
		steps(board, RIGHT, 3);
		assertEquals(0, board.grid[8][19]);
		assertEquals(648, board.grid[9][19]);
		steps(board, RIGHT, 6);
		// The OR is zero only if all four cells are empty, so no piece of the block is left in the
		// two columns before the wall.
		assertEquals(0, board.grid[10][19] | board.grid[11][19] | board.grid[10][20] | board.grid[11][20]);
		assertEquals(16, board.grid[12][19]);
		assertEquals("walks where the block was", 10, board.playerCol);
	}

	@Test
	public void gemsAreCollectedThrownAndDropped() {
		// The stone stands at column 36 here, and the second gem starts high up at row 5.
		Board board = load(room(NONE, NONE, NONE, new int[][] {{8, 20}, {2, 5}}, NONE, new int[] {36, 19}, EXIT, START));
		steps(board, RIGHT, 3);
		assertEquals(0, board.grid[8][20]);
		assertEquals(1, board.gemCount);
		steps(board, FIRE, 1);
		assertEquals(0, board.gemCount);
		steps(board, 0, 30);
		assertEquals("thrown to the stone, then down", 1, board.grid[35][20]);
		assertEquals(0, board.grid[2][5]);
		assertEquals("dropped to the floor", 1, board.grid[2][20]);
	}

	@Test
	public void aFallingBlockKillsAWalkerAndARoamer() {
		// Four walls, rows 15 to 20, at columns 9, 12, 19 and 22 make two shafts: the walker and
		// one block sit in the first, the roamer and the other block in the second.
		int[][] walls = new int[24][];
		for (int i = 0; i < 6; i++) {
			walls[i] = new int[] {9, 15 + i};
			walls[6 + i] = new int[] {12, 15 + i};
			walls[12 + i] = new int[] {19, 15 + i};
			walls[18 + i] = new int[] {22, 15 + i};
		}
		Board board = load(room(walls, new int[][] {{20, 19}}, new int[][] {{10, 19}}, NONE,
				new int[][] {{10, 13}, {20, 13}}, STONE, EXIT, new int[] {2, 5}));
		assertTrue(steps(board, 0, 15));
		assertEquals(0, board.walkerState[0]);
		assertEquals(0, board.roamState[0]);
		assertEquals(30 + 50, board.score);
	}

	@Test
	public void thePlayerDiesOnContactWithAWalker() {
		// The wall at column 14 keeps the walker near the path of the player walking right from
		// column 4.
		Board board = load(room(new int[][] {{14, 19}, {14, 20}}, NONE, new int[][] {{12, 19}}, NONE, NONE, STONE, EXIT, START));
		assertFalse(steps(board, RIGHT, 30));
		assertTrue(board.playerDead);
	}

	@Test
	public void theRoundEndsWhenTheTimeRunsOut() {
		Board board = load(room(NONE, NONE, NONE, NONE, NONE, STONE, EXIT, START));
		// updates starts at 1 and grows on each true return, so it ends equal to the number of the
		// update that returned false: 2 * 1184 - 1 is update 2367.
		int updates = 1;
		while (board.update(0)) updates++;
		assertEquals(2 * 1184 - 1, updates);
		assertTrue(board.playerDead);
		// A round lost to time saves no room count.
		assertEquals(0, GameStore.savedCount);
	}

	@Test
	public void theStoneOnTheExitEndsTheRoomAndTheLastRoomEndsTheGame() {
		byte[] room = room(NONE, NONE, NONE, NONE, NONE, new int[] {8, 19}, new int[] {12, 21}, START);
		// Both rooms are the same, so the second one finished is the store's last room.
		Board board = load(room, room);
		assertTrue(steps(board, RIGHT, 7));
		assertEquals(1, board.levelIndex);
		assertEquals(1, GameStore.savedCount);
		assertTrue(GameStore.roomScores[0] > 1000);
		// The same seven steps finish the last room, so steps returns false and the saved count
		// reaches 2.
		assertFalse(steps(board, RIGHT, 7));
		assertEquals(2, GameStore.savedCount);
	}
}
