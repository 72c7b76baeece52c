/*
 * Boots the MIDlet in MicroEmulator once per test class and then steps it by hand. frame() paints
 * into a 176×208 offscreen image and returns the slots that SpriteManager's ring queue gained.
 * texts() keeps the text slots among them, key() sends one tap, and savedRecord() reads record 1
 * of the store.
 */
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Starts the MIDlet inside MicroEmulator in the test's JVM and drives it as the phone does: the
 * frames are painted by the test, one at a time, and the keys are the phone's raw codes.
 */
public class Phone {
	static Graphics g;
	static GameCanvas canvas;

	/** Starts the MIDlet with its record stores in memory or in files under user.home. */
	static void start(String rms) throws Exception {
		// Set before Headless.main, so the value is already in place when the MIDlet starts.
		GameMIDlet.frameDelay = Integer.MAX_VALUE;
		org.microemu.app.Headless.main(new String[]{"--rms", rms, "--appclassloader", "system", "GameMIDlet"});
		g = Image.createImage(176, 208).getGraphics();
		canvas = GameCanvas.instance;
		// The emulator paints the first frame itself when the canvas is shown.
		for (int i = 0; i < 500 && GameCanvas.cursor == 0; i++)
			Thread.sleep(10);
	}

	/** Paints one frame and returns the slots it queued. */
	static List<Integer> frame() {
		int from = SpriteManager.writeIndex;
		canvas.paint(g);
		List<Integer> slots = new ArrayList<Integer>();
		// writeIndex wraps at QUEUE_SIZE, so the walk steps modulo it. From QUEUE_SIZE-1 to a new
		// writeIndex of 1, it yields QUEUE_SIZE-1 and then 0.
		for (int i = from; i != SpriteManager.writeIndex; i = (i + 1) % SpriteManager.QUEUE_SIZE)
			slots.add(i);
		return slots;
	}

	/** Paints one frame and returns the texts it queued. */
	static List<String> texts() {
		List<String> texts = new ArrayList<String>();
		for (int i : frame())
			if (SpriteManager.kind[i] == 4)
				texts.add(SpriteManager.textValue[i]);
		return texts;
	}

	static void key(int code) {
		// A press followed by a release, so one call is one tap and no key stays held.
		canvas.keyPressed(code);
		canvas.keyReleased(code);
	}

	static byte[] savedRecord() throws Exception {
		// Opened without creating it, so this throws if the store does not exist. Record 1 holds
		// the level byte and 20 best-time ints.
		RecordStore store = RecordStore.openRecordStore("Squirrel", false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return data;
	}
}
