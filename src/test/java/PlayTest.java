/*
 * Plays the game through Phone's emulator, with record stores kept as files under a temporary home
 * so that progress survives into a second JVM. Helpers turn the player's pixel position into grid
 * cells, walk paths found by breadth-first search, and paint until a state or the standing pose is
 * reached. The tests run in name order on one shared game, each starting where the last one
 * stopped: j07 through j10 play the first two levels in turn, and later jobs reload a level
 * through level(). main is the child process that j10NewRecord launches to read the saved record
 * back.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The playing jobs J7-J15, run through the MIDlet inside MicroEmulator with its record store in
 * files under a fresh home folder, so that a second start can read what the first saved.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends Phone {
	/**
	 * Set once per JVM. main fills it from user.home, so start() reuses the parent's folder.
	 */
	static String home;

	@BeforeClass
	public static void start() throws Exception {
		if (home == null) {
			home = Files.createTempDirectory("squirrel").toString();
			System.setProperty("user.home", home);
		}
		start("file");
		// Paints frames until the picker shows, plus one more so its first screen is drawn.
		while (GameCanvas.currentState != 2)
			frame();
		frame();
	}

	/** The source x of each sprite of the image that one frame queues, by its x on the screen. */
	static Map<Integer, Integer> sprites(int image) {
		Map<Integer, Integer> sourceX = new HashMap<Integer, Integer>();
		for (int i : frame())
			if (SpriteManager.kind[i] == 5 && SpriteManager.imageIndex[i] == image)
				sourceX.put(SpriteManager.spriteX[i] - TileMap.cameraX, (int) SpriteManager.offsetX[i]);
		return sourceX;
	}

	static PlayerController player() {
		return canvas.game.state;
	}

	static void paintUntilIdle() {
		// Stops after 100 frames, when play ends, or at kind 9, the pose that step waits for.
		for (int i = 0; i < 100 && GameCanvas.currentState == 7 && player().kind != 9; i++)
			frame();
	}

	/** One step: the key, then frames until the player stands again. */
	static void step(int code) {
		key(code);
		frame();
		paintUntilIdle();
	}

	static int col() {
		// Rows are offset by one: x 48 is col 3, y 80 is row 4 and y 208 is row 12. objectAt adds
		// that row back.
		return player().x / 16;
	}

	static int row() {
		return player().y / 16 - 1;
	}

	static int tile(int col, int row) {
		return canvas.game.level.tileIndexAt(col * 16, row * 16);
	}

	static int objectAt(int col, int row) {
		return player().findCharacterAt(col * 16, (row + 1) * 16);
	}

	/**
	 * Walks to the cell by the shortest way over plain tiles, around every object, ice and the
	 * exit.
	 */
	static void goTo(int col, int row) {
		TileMap level = canvas.game.level;
		int cols = level.mapSize[0];
		int rows = level.mapSize[1];
		int[] from = new int[cols * rows];
		Arrays.fill(from, -1);
		// Cells are numbered col*rows+row, so with 15 rows cell (3,4) is 49, and cell/rows with
		// cell%rows recovers it.
		int target = col * rows + row;
		ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
		queue.add(col() * rows + row());
		// from holds each cell's predecessor, with -1 for unseen. The start points to itself, so
		// rebuilding the path stops there.
		from[queue.peek()] = queue.peek();
		int[][] moves = {{0, -1, -1}, {0, 1, -2}, {-1, 0, -3}, {1, 0, -4}};
		while (!queue.isEmpty() && from[target] == -1) {
			int cell = queue.poll();
			for (int[] move : moves) {
				int c = cell / rows + move[0];
				int r = cell % rows + move[1];
				int next = c * rows + r;
				if (from[next] != -1)
					continue;
				int index = tile(c, r);
				// Only plain cells are passed through. The target alone may be any tile, so a walk
				// can end on an object, a special tile or the exit.
				boolean plain = index != 18 && index != 44 && level.tileTypes[index] == 0 && objectAt(c, r) == -1;
				if (next == target || plain) {
					from[next] = cell;
					queue.add(next);
				}
			}
		}
		assertTrue("no way to " + col + "," + row, from[target] != -1);
		List<Integer> path = new ArrayList<Integer>();
		// Walks back from the target, inserting each cell at the front, so the path runs from the
		// first cell after the start to the target.
		for (int cell = target; cell != from[cell]; cell = from[cell])
			path.add(0, cell);
		// For each cell, presses the key whose move reaches it. The assert fails if a slide, push
		// or block leaves the player anywhere else.
		for (int cell : path) {
			for (int[] move : moves)
				if (cell == (col() + move[0]) * rows + row() + move[1])
					step(move[2]);
			assertEquals(cell, col() * rows + row());
		}
	}

	/** Eats every cone, the nearest first, then walks onto the exit. */
	static void finishLevel() {
		TileMap level = canvas.game.level;
		// Each pass picks the nearest tile-27 cell by Manhattan distance, encoded as c*100+r,
		// which needs fewer than 100 rows, and walks onto it. j09 shows this lowers conesLeft, so
		// the loop ends.
		while (TileMap.conesLeft > 0) {
			int best = -1;
			for (int c = 0; c < level.mapSize[0]; c++)
				for (int r = 0; r < level.mapSize[1]; r++)
					if (tile(c, r) == 27 && (best == -1
							|| Math.abs(c - col()) + Math.abs(r - row()) < Math.abs(best / 100 - col()) + Math.abs(best % 100 - row())))
						best = c * 100 + r;
			goTo(best / 100, best % 100);
		}
		// The exit is the second-to-last map object, and its pixel position converts with the same
		// row offset as row().
		int[] exit = level.mapObjects[level.mapObjects.length - 2];
		goTo(exit[0] / 16, exit[1] / 16 - 1);
	}

	static void paintUntil(int state) {
		// Paints at most 200 frames, after which the assert reports the state reached.
		for (int i = 0; i < 200 && GameCanvas.currentState != state; i++)
			frame();
		assertEquals(state, GameCanvas.currentState);
	}

	/** Opens the level picker from play through the in-game menu's last entry. */
	static void toPicker() {
		// In play, -7 opens the in-game menu and three -2 presses reach its last entry. From any
		// other state this only waits.
		if (GameCanvas.currentState == 7) {
			key(-7);
			for (int i = 0; i < 3; i++)
				key(-2);
			key(-7);
		}
		paintUntil(2);
		frame();
	}

	/** From the picker, the entry (0 continue, 1 new game) until the player stands at the start. */
	static void play(int entry) {
		// Counts from cursor 0, so the picker's cursor must be at its first entry.
		for (int i = 0; i < entry; i++)
			key(-2);
		key(-7);
		paintUntil(7);
		paintUntilIdle();
	}

	/** Plays the level from its start, chosen as the level to continue. */
	static void level(int index) {
		toPicker();
		// Continue loads levelIndex, so setting it first chooses which level is played.
		canvas.game.levelIndex = (byte) index;
		play(0);
	}

	@Test
	public void j07NewGameAndContinue() throws Exception {
		// Saves index 2 and then clears it in memory, so continue must read it back. The loading
		// text then names level 3.
		canvas.game.levelIndex = 2;
		canvas.saveProgress();
		canvas.game.levelIndex = 0;
		assertTrue(canvas.loadProgress());
		key(-7);
		assertEquals(1, GameCanvas.currentState);
		List<String> loading = texts();
		assertEquals("\u7b2c3\u5173", loading.get(0));
		assertEquals("\u52a0 \u8f7d \u4e2d", loading.get(1));
		paintUntil(14);
		paintUntil(7);
		paintUntilIdle();
		assertEquals(10, TileMap.conesLeft);
		assertEquals(48, player().x);
		assertEquals(80, player().y);

		toPicker();
		// Choosing new game rewrites the saved level to 0 on selection, before the level loads.
		key(-2);
		key(-7);
		assertEquals(0, savedRecord()[0]);
		assertEquals("\u7b2c1\u5173", texts().get(0));
		paintUntil(7);
		paintUntilIdle();
		assertEquals(4, TileMap.conesLeft);
		assertEquals(48, player().x);
		assertEquals(208, player().y);
	}

	@Test
	public void j08Walk() {
		// The player moves 4 px a frame, so y goes 204, 200, 196 and 192 over four frames.
		key('2');
		for (int y = 204; y >= 192; y -= 4) {
			frame();
			assertEquals(y, player().y);
		}
		paintUntilIdle();
		step(-3);
		step(-3);
		// Two -3 steps take x from 48 to 16, and a third leaves x at 16.
		assertEquals(16, player().x);
		step(-3);
		assertEquals(16, player().x);
		// The top row reads as the wall it holds.
		assertEquals(0, tile(1, 0));

		// Holding -4 for 11 frames repeats the move, taking x from 16 to 64, three cells.
		canvas.keyPressed(-4);
		for (int i = 0; i < 11; i++)
			frame();
		canvas.keyReleased(-4);
		paintUntilIdle();
		assertEquals(64, player().x);

		// The clock shows mm:ss of the ticks that the frame drew, and four cones are left.
		Map<Integer, Integer> numbers = sprites(5);
		// The frame drew ticks - 1. For 1234 shown, the digits are 0, 2, 1 and 3, each with source
		// x digit*5, and the last two sprites show 04.
		int shown = GameScreen.ticks - 1;
		int[] digits = {shown / 6000 % 6, shown / 600 % 10, shown / 100 % 6, shown / 10 % 10, 0, 4};
		int[] screenX = {5, 12, 26, 33, 146, 154};
		for (int k = 0; k < digits.length; k++)
			assertEquals(Integer.valueOf(digits[k] * 5), numbers.get(screenX[k]));
	}

	@Test
	public void j09FinishLevel() throws Exception {
		// A best time of 1 is not beaten, so the finish goes through states 15 and 1 without the
		// result screen 25 that j10 reaches.
		canvas.bestTimes[0] = 1;
		// Image 14 is absent while conesLeft is above 0 and appears once it reaches 0.
		assertTrue(sprites(14).isEmpty());
		goTo(3, 10);
		assertEquals(3, TileMap.conesLeft);
		assertEquals(28, tile(3, 10));
		goTo(3, 4);
		assertEquals(0, TileMap.conesLeft);
		assertFalse(sprites(14).isEmpty());
		goTo(6, 4);
		// Stepping onto the exit sets kind 29. States 15 and then 1 follow, loading the next level
		// and saving index 1.
		assertEquals(29, player().kind);
		paintUntil(15);
		paintUntil(1);
		assertEquals(1, canvas.game.levelIndex);
		assertEquals(1, savedRecord()[0]);
		paintUntil(7);
		paintUntilIdle();
		assertEquals(10, TileMap.conesLeft);
	}

	@Test
	public void j10NewRecord() throws Exception {
		finishLevel();
		paintUntil(25);
		int time = GameScreen.ticks;
		// Uses the same digit rule as the records screen, so 7385 would read 12:18:5.
		String timeText = "\u7b2c2\u5173\uff1a" + time / 6000 + time % 6000 / 600 + ":" + time % 600 / 100 + time % 100 / 10 + ":" + time % 10;
		List<String> result = texts();
		assertTrue(result.contains("\u606d\u559c\u60a8"));
		assertTrue(result.contains("\u521b\u9020\u4e86\u65b0\u7684\u8bb0\u5f55"));
		assertTrue(result.contains(timeText));
		assertTrue(result.contains("\u6b65\u6570\uff1a" + PlayerController.stepCount));
		// -5 leaves the result screen and continues at level index 2, which is saved at once.
		key(-5);
		paintUntil(7);
		assertEquals(2, canvas.game.levelIndex);
		assertEquals(2, savedRecord()[0]);

		toPicker();
		key(-2);
		key(-2);
		key(-7);
		assertEquals(timeText, texts().get(1));
		key(-6);

		// A child JVM runs main with the same class path and home, so it can show timeText only if
		// the file store kept the record.
		Process restart = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true", "-Duser.home=" + home,
				"PlayTest").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(restart.getInputStream(), "UTF-8"));
		List<String> lines = new ArrayList<String>();
		for (String line = out.readLine(); line != null; line = out.readLine())
			lines.add(line);
		assertTrue(lines.toString(), lines.contains(timeText));
	}

	/** The second start for j10NewRecord: opens the records screen and prints what it shows. */
	public static void main(String[] args) throws Exception {
		// Prints in UTF-8 so that the parent decodes the texts correctly as it reads them.
		System.setOut(new PrintStream(System.out, true, "UTF-8"));
		// Takes the home passed in by the parent, so start() reuses that folder instead of making
		// a new one.
		home = System.getProperty("user.home");
		try {
			start();
			// Cursor 2 opens the records screen.
			key(-2);
			key(-2);
			key(-7);
			for (String text : texts())
				System.out.println(text);
		} finally {
			// The emulator's threads would keep this JVM alive.
			System.exit(0);
		}
	}

	@Test
	public void j11Death() {
		play(0);
		goTo(4, 11);
		// Two downward steps change tile (4,12) from 29 to 30. After -1, states 15 and 7 restart
		// the same level with the tile back at 29.
		step(-2);
		assertEquals(29, tile(4, 12));
		step(-2);
		assertEquals(30, tile(4, 12));
		key(-1);
		paintUntil(15);
		paintUntil(7);
		paintUntilIdle();
		assertEquals(2, canvas.game.levelIndex);
		assertEquals(29, tile(4, 12));
		assertEquals(48, player().x);
		assertEquals(80, player().y);

		// Three frames take ticks from 59398 past 59400, which sets kind 7 and restarts the level
		// with ticks below 10.
		GameScreen.ticks = 59398;
		for (int i = 0; i < 3; i++)
			frame();
		assertEquals(7, player().kind);
		paintUntil(15);
		paintUntil(7);
		assertEquals(2, canvas.game.levelIndex);
		assertTrue(GameScreen.ticks < 10);
	}

	@Test
	public void j12Ice() {
		level(0);
		goTo(4, 14);
		// One -4 from column 4 carries the player ten cells, to column 14. This uses step rather
		// than goTo, whose per-cell check would fail here.
		step(-4);
		assertEquals(14, col());
		assertEquals(14, row());
	}

	@Test
	public void j12KeyAndLock() {
		level(0);
		step(-4);
		step(-4);
		assertEquals(4, col());
		goTo(3, 14);
		assertTrue(PlayerController.hasKey);
		assertEquals(40, tile(3, 14));
		// While the key is held, image 4 at screen x 162 uses source x 37.
		assertEquals(Integer.valueOf(37), sprites(4).get(162));
		goTo(4, 12);
		// Moving into (5,12) with the key sets that tile to 40 and uses the key up.
		step(-4);
		assertEquals(5, col());
		assertEquals(40, tile(5, 12));
		assertFalse(PlayerController.hasKey);
	}

	@Test
	public void j12RotatingStone() {
		level(13);
		goTo(3, 7);
		// Entering (4,7) from the left is refused, but entering from the right works. Inside, -3
		// and -1 are refused, while -2 leaves to row 8 and changes both the tile and the object's
		// third field from 7 to 8.
		step(-4);
		assertEquals(3, col());
		goTo(5, 7);
		step(-3);
		assertEquals(4, col());
		step(-3);
		step(-1);
		assertEquals(4, col());
		assertEquals(7, row());
		assertEquals(7, tile(4, 7));
		step(-2);
		assertEquals(8, row());
		assertEquals(8, tile(4, 7));
		assertEquals(8, canvas.game.level.mapObjects[objectAt(4, 7)][2]);
	}

	@Test
	public void j12TwoWayStone() {
		level(13);
		goTo(7, 8);
		// The stone at (7,7) refuses an upward step from below and a leftward step from column 8.
		// It lets the player pass rightward, setting tile 13, and downward, setting tile 11.
		step(-1);
		assertEquals(8, row());
		goTo(6, 7);
		step(-4);
		step(-4);
		assertEquals(8, col());
		assertEquals(13, tile(7, 7));
		step(-3);
		assertEquals(8, col());
		goTo(7, 6);
		step(-2);
		step(-2);
		assertEquals(8, row());
		assertEquals(11, tile(7, 7));
	}

	@Test
	public void j12Switch() {
		level(15);
		goTo(4, 6);
		// The switch above (4,6) sets the tiles shown. The one below (10,10) swaps the 42 and 43
		// pair and changes (2,5) from 8 to 9.
		step(-1);
		assertEquals(43, tile(4, 5));
		assertEquals(43, tile(10, 7));
		assertEquals(42, tile(10, 11));
		assertEquals(8, tile(2, 5));
		assertEquals(11, tile(5, 3));
		assertEquals(13, tile(12, 9));
		goTo(10, 10);
		step(-2);
		assertEquals(42, tile(10, 7));
		assertEquals(43, tile(10, 11));
		assertEquals(9, tile(2, 5));
	}

	@Test
	public void j12Laser() {
		level(4);
		// Stepping down at the start of level index 4 turns the laser on, and after 12 frames tile
		// (1,2) reads 25.
		step(-2);
		assertTrue(PlayerController.laserOn);
		assertFalse(sprites(12).isEmpty());
		for (int i = 0; i < 12; i++)
			frame();
		assertEquals(25, tile(1, 2));

		level(8);
		goTo(9, 10);
		step(-2);
		for (int i = 0; i < 12; i++)
			frame();
		assertEquals(26, tile(3, 11));
		goTo(4, 3);
		// Pushes left twice, right twice and then left twice from (4,3), after which tile (3,3)
		// reads 32.
		for (int pass = 0; pass < 3; pass++) {
			int way = pass % 2 == 0 ? -3 : -4;
			step(way);
			step(way);
		}
		assertEquals(32, tile(3, 3));
		goTo(8, 3);
		step(-4);
		step(-4);
		assertEquals(33, tile(9, 3));
		goTo(9, 10);
		// With (9,3) now 33, switching the laser again leaves 25 at (3,11) instead of the earlier
		// 26.
		step(-2);
		for (int i = 0; i < 12; i++)
			frame();
		assertEquals(25, tile(3, 11));
	}

	@Test
	public void j13LookAround() {
		level(0);
		assertEquals(0, TileMap.cameraX);
		// '5' gives kind 28 and puts image 4 at screen x 88 with source 13. -4 then pans the
		// camera 8 px and leaves the player at x 48.
		key('5');
		frame();
		assertEquals(28, player().kind);
		assertEquals(Integer.valueOf(13), sprites(4).get(88));
		key(-4);
		frame();
		assertEquals(8, TileMap.cameraX);
		key(-4);
		assertEquals(48, player().x);
		// A second '5' needs two frames to return to kind 9 and remove that sprite.
		key('5');
		frame();
		frame();
		assertEquals(9, player().kind);
		assertNull(sprites(4).get(88));
	}

	@Test
	public void j14GameMenu() {
		level(0);
		step(-1);
		// -7 opens the in-game menu, state 3, and -7 on its first entry resumes play.
		key(-7);
		assertEquals(3, GameCanvas.currentState);
		key(-7);
		assertEquals(7, GameCanvas.currentState);

		// The second entry restarts the level: kind 7, then states 15 and 7, with y back at 208
		// after the earlier step up.
		key(-7);
		key(-2);
		key(-7);
		frame();
		assertEquals(7, player().kind);
		paintUntil(15);
		paintUntil(7);
		paintUntilIdle();
		assertEquals(208, player().y);

		key(-7);
		key(-2);
		key(-2);
		key(-7);
		assertEquals(22, GameCanvas.currentState);
		for (int i = 0; i < 12; i++)
			key(-4);
		assertEquals(9, GameCanvas.helpPage);
		assertEquals(GameCanvas.helpPages[9][0], texts().get(0));
		key(-2);
		assertEquals(GameCanvas.helpPages[9][6], texts().get(0));
		key(-3);
		assertEquals(GameCanvas.helpPages[8][0], texts().get(0));
		key(-6);
		assertEquals(3, GameCanvas.currentState);

		key(-2);
		key(-2);
		key(-2);
		// Shows the same text for eight frames before returning to state 2.
		key(-7);
		for (int i = 0; i < 8; i++)
			assertEquals("[\u6b63\u5728\u8fd4\u56de\u4e3b\u754c\u9762]", texts().toString());
		assertEquals(2, GameCanvas.currentState);
	}

	@Test
	public void j15Pause() {
		level(0);
		// -6 pauses in state 9. While paused, frames leave ticks unchanged and -1 does not move
		// the player, and a second -6 resumes.
		key(-6);
		assertEquals(9, GameCanvas.currentState);
		int ticks = GameScreen.ticks;
		key(-1);
		frame();
		frame();
		assertEquals(ticks, GameScreen.ticks);
		assertEquals(208, player().y);
		key(-6);
		frame();
		assertEquals(ticks + 2, GameScreen.ticks);

		// hideNotify and showNotify keep state 9, and ticks end 4 above the count taken at the
		// pause.
		canvas.hideNotify();
		assertEquals(9, GameCanvas.currentState);
		canvas.showNotify();
		frame();
		frame();
		assertEquals(9, GameCanvas.currentState);
		assertEquals(ticks + 4, GameScreen.ticks);
		key(-6);
		assertEquals(7, GameCanvas.currentState);
	}

	@Test
	public void j16MenuScreensAfterGame() {
		level(0);
		toPicker();
		// After play the camera stays scrolled, so positions are measured relative to cameraX and
		// cameraY. Each screen must still draw its title, its back text and image 7 at fixed
		// screen points.
		assertTrue(TileMap.cameraY > 0);
		// Rows of spriteRects whose y is the title source for picker entries 2, 3 and 4.
		int[] titles = {4, 6, 8};
		for (int entry = 2; entry <= 4; entry++) {
			for (int i = 0; i < entry; i++)
				key(-2);
			key(-7);
			boolean title = false, back = false, down = false;
			for (int i : frame()) {
				int x = SpriteManager.spriteX[i] - TileMap.cameraX;
				int y = SpriteManager.spriteY[i] - TileMap.cameraY;
				if (SpriteManager.kind[i] == 4)
					back |= SpriteManager.textValue[i].equals("\u8fd4\u56de") && x == 2 && y == 206;
				else if (SpriteManager.imageIndex[i] == 18)
					title |= SpriteManager.offsetY[i] == GameCanvas.spriteRects[titles[entry - 2]][1] && x == 63 && y == 28;
				else if (SpriteManager.imageIndex[i] == 7)
					down |= x == 84 && y == 193;
			}
			assertTrue(title && back && down);
			key(-6);
		}
	}

	@Test
	public void j17LastLevel() throws Exception {
		toPicker();
		Arrays.fill(canvas.bestTimes, 59400);
		// New game, then all 20 levels in order with every best time at 59400, so each finish
		// shows result 25. After the last level the flow goes to 18 instead of 7.
		play(1);
		for (int level = 0; level < 20; level++) {
			assertEquals(level, canvas.game.levelIndex);
			finishLevel();
			paintUntil(25);
			key(-5);
			paintUntil(level < 19 ? 7 : 18);
			paintUntilIdle();
		}
		assertEquals("[\u795d\u559c\u8fc7\u5173\uff01]", texts().toString());
		paintUntil(2);
		assertEquals(19, savedRecord()[0]);

		// Again without a record: the bars close straight into the congratulation.
		play(0);
		// Continue reloads index 19, the saved level.
		assertEquals(9, TileMap.conesLeft);
		canvas.bestTimes[19] = 1;
		finishLevel();
		paintUntil(18);
		paintUntil(2);
		assertEquals(19, savedRecord()[0]);
	}
}
