/*
 * Drives the game's menu screens through Phone's shared emulator, reading the GameCanvas state,
 * the cursor and the texts each painted frame queues. JUnit runs the methods in name order against
 * one emulator start. Each job therefore leaves the picker (state 2) with cursor 0 for the next
 * one, and keeps the saved record at level 0 with every best time at 59400. j6Exit ends the
 * MIDlet, so it must stay last.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menu jobs J1-J6, run through the MIDlet inside MicroEmulator, one start for the class.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Phone {
	@BeforeClass
	public static void start() throws Exception {
		// The record stores live in memory, so nothing from an earlier run is read and j1 sees a
		// first-run save.
		start("memory");
	}

	@Test
	public void j1Start() throws Exception {
		List<Byte> seen = new ArrayList<Byte>();
		for (int i = 0; i < 40 && GameCanvas.currentState != 2; i++) {
			// A state is kept only when it differs from the last one kept, so the list gives the
			// order of states, not of frames.
			if (seen.isEmpty() || seen.get(seen.size() - 1) != GameCanvas.currentState)
				seen.add(GameCanvas.currentState);
			frame();
		}
		assertEquals("[-3, -2, -1, 20, 17, 0]", seen.toString());
		assertEquals(2, GameCanvas.currentState);
		int entries = 0;
		for (int i : frame())
			if (SpriteManager.imageIndex[i] == 18)
				entries++;
		assertEquals(8, entries);
		// The first-run record is one byte for the level index followed by 20 ints of best times,
		// 81 bytes in all, which an available() of 0 confirms.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(savedRecord()));
		assertEquals(0, in.readByte());
		for (int level = 0; level < 20; level++)
			assertEquals(59400, in.readInt());
		assertEquals(0, in.available());
	}

	@Test
	public void j1StartRecordRules() throws Exception {
		canvas.game.levelIndex = 7;
		for (int level = 0; level < 20; level++)
			canvas.bestTimes[level] = 1000 + level;
		canvas.saveProgress();
		canvas.game.levelIndex = 0;
		canvas.bestTimes = new int[20];
		assertTrue(canvas.loadProgress());
		assertEquals(7, canvas.game.levelIndex);
		for (int level = 0; level < 20; level++)
			assertEquals(1000 + level, canvas.bestTimes[level]);

		// initBestTimes replaces a zero best time with 59400 and keeps the rest, so slot 3 resets
		// while slot 4 keeps 1004.
		canvas.bestTimes[3] = 0;
		canvas.initBestTimes();
		assertEquals(59400, canvas.bestTimes[3]);
		assertEquals(1004, canvas.bestTimes[4]);

		// A store without record 1, as on a first run, is closed again, so it can be deleted.
		canvas.deleteRecords();
		assertFalse(canvas.loadProgress());
		RecordStore.deleteRecordStore("Squirrel");

		// Restores the default record for the jobs that follow.
		canvas.game.levelIndex = 0;
		Arrays.fill(canvas.bestTimes, 59400);
		canvas.saveProgress();
	}

	@Test
	public void j2Picker() {
		for (int i = 0; i < 7; i++)
			key(-2);
		assertEquals(5, GameCanvas.cursor);
		for (int i = 0; i < 7; i++)
			key(-1);
		assertEquals(0, GameCanvas.cursor);
		assertEquals(2, GameCanvas.currentState);
	}

	@Test
	public void j3Records() {
		// 7385 ticks shows as 12:18:5, from 7385/6000=1, 1385/600=2, 185/100=1, 85/10=8 and 5. The
		// unset 59400 gives 99:00:0.
		canvas.bestTimes[0] = 7385;
		key(-2);
		key(-2);
		key(-7);
		assertEquals(24, GameCanvas.currentState);
		List<String> page = texts();
		assertEquals("\u7b2c1\u5173\uff1a12:18:5", page.get(0));
		assertEquals("\u7b2c7\u5173\uff1a99:00:0", page.get(6));
		assertTrue(page.contains("\u8fd4\u56de"));
		// Pages hold levels 1-7, 8-14 and 15-20, so the third press stays on the last page. That
		// page's six levels plus the back text make seven entries.
		key(-2);
		key(-2);
		key(-2);
		page = texts();
		assertEquals(7, page.size());
		assertEquals("\u7b2c15\u5173\uff1a99:00:0", page.get(0));
		assertEquals("\u7b2c20\u5173\uff1a99:00:0", page.get(5));
		key(-1);
		assertEquals("\u7b2c8\u5173\uff1a99:00:0", texts().get(0));
		key(-6);
		assertEquals(2, GameCanvas.currentState);
		canvas.bestTimes[0] = 59400;
	}

	@Test
	public void j4Story() {
		for (int i = 0; i < 3; i++)
			key(-2);
		key(-7);
		assertEquals(5, GameCanvas.currentState);
		List<String> page = texts();
		assertEquals(GameCanvas.storyLines[0], page.get(0));
		assertEquals(GameCanvas.storyLines[6], page.get(6));
		for (int i = 0; i < 6; i++)
			key(-2);
		page = texts();
		assertEquals(GameCanvas.storyLines[28], page.get(0));
		assertEquals(GameCanvas.storyLines[32], page.get(4));
		key(-6);
		assertEquals(2, GameCanvas.currentState);
	}

	@Test
	public void j5Credits() {
		for (int i = 0; i < 4; i++)
			key(-2);
		key(-7);
		assertEquals(6, GameCanvas.currentState);
		assertEquals(8, texts().size());
		key(-2);
		key(-2);
		List<String> page = texts();
		assertEquals(8, page.size());
		assertEquals("example", page.get(6));
		key(-6);
		assertEquals(2, GameCanvas.currentState);
	}

	@Test
	public void j6Exit() {
		for (int i = 0; i < 5; i++)
			key(-2);
		key(-7);
		// The exit text holds for seven frames, and the eighth frame clears GameMIDlet.instance.
		for (int i = 0; i < 7; i++)
			assertEquals("[\u6b63\u5728\u9000\u51fa......]", texts().toString());
		assertNotNull(GameMIDlet.instance);
		frame();
		assertNull(GameMIDlet.instance);
	}
}
