/*
 * Checks GameStore's record-store work on the emulated phone: importing room data and naming
 * stores after their source, listing and loading stores, and saving counts, scores and the
 * configuration. Each save test sets static fields, saves them, resets the fields and reads them
 * back, so a pass shows the values went through storage.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameStoreTest {
	@Test
	public void roomsAreImportedListedAndLoadedAndBrokenDataIsDropped() {
		Phone.start();
		// A one-letter name after a dot in the host name.
		String source = "http://rooms.example/get?file=m";
		// Two rooms after one byte to skip: {10, 11, 12} and {20, 21}.
		assertEquals(0, GameStore.importRooms(source, new byte[] {2, 1, 99, 3, 10, 11, 12, 2, 20, 21}));
		GameStore.listRoomStores();
		// The imported store lists after default, so it is loaded as index 1.
		assertArrayEquals(new String[] {"default", "m"}, GameStore.storeNames);
		GameStore.loadRoom(1);
		assertEquals(2, GameStore.roomCount);
		assertEquals(source, GameStore.roomSource);
		assertArrayEquals(new byte[] {10, 11, 12}, GameStore.readRoomRecord(0));
		assertArrayEquals(new byte[] {20, 21}, GameStore.readRoomRecord(1));

		// One room of one byte; only the last .rooms is dropped from the path, which names the
		// store levels.data.
		assertEquals(0, GameStore.importRooms("/levels.data.rooms", new byte[] {1, 0, 1, 30}));
		// The data claims three rooms but ends after one room of two bytes, so importRooms returns
		// 1 and leaves no broken.d store.
		assertEquals(1, GameStore.importRooms("/broken.rooms", new byte[] {3, 0, 2, 1, 1}));
		assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("broken.d"));
		// Three stores remain: default, m and levels.data.
		assertEquals(3, GameStore.storeCount);
		assertTrue(Arrays.asList(GameStore.storeNames).contains("levels.data"));
	}

	@Test
	public void countsAndScoresAreSavedAndReadBack() {
		Phone.start();
		GameStore.loadRoom(0);
		GameStore.roomScores[0] = 5;
		GameStore.roomScores[1] = 7;
		GameStore.saveCount(2);
		GameStore.saveScores();
		// Clearing both fields before loadRoom makes the asserts depend only on what was saved.
		GameStore.roomScores = null;
		GameStore.savedCount = 0;
		GameStore.loadRoom(0);
		assertEquals(2, GameStore.savedCount);
		// One score per room of the three-room default store, with the unsaved third left at 0.
		assertArrayEquals(new int[] {5, 7, 0}, GameStore.roomScores);
	}

	@Test
	public void theConfigurationIsSavedAndLoaded() {
		Phone.start();
		GameStore.speedIndex = 2;
		GameStore.sizeIndex = 1;
		GameStore.trainingMode = true;
		GameStore.soundOn = false;
		GameStore.playerName = "Bob";
		GameStore.userMessage = "hi";
		GameStore.saveConfig();
		GameStore.speedIndex = GameStore.sizeIndex = 0;
		GameStore.trainingMode = false;
		GameStore.soundOn = true;
		GameStore.playerName = GameStore.userMessage = "";
		// All six fields were reset first, so each assert below shows a value read back from
		// storage.
		assertEquals(0, GameStore.loadConfig());
		assertEquals(2, GameStore.speedIndex);
		assertEquals(1, GameStore.sizeIndex);
		assertEquals(true, GameStore.trainingMode);
		assertEquals(false, GameStore.soundOn);
		assertEquals("Bob", GameStore.playerName);
		assertEquals("hi", GameStore.userMessage);
	}
}
