/*
 * Runs the game as a MIDlet: the constructor builds the canvas and starts a thread that repaints
 * it every frameDelay milliseconds until gameThread is cleared, and startApp shows the canvas.
 * Static helpers remap raw key codes, turn converted codes or keypad characters into Canvas game
 * actions, and map those actions back to codes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
	static GameMIDlet instance;
	GameCanvas canvas;
	Thread gameThread;
	/**
	 * Milliseconds slept before each repaint, so at 100 there are at most about ten repaints a
	 * second.
	 */
	static int frameDelay = 100;

	public GameMIDlet() {
		canvas = new GameCanvas();
		instance = this;
		// The repaint thread starts in the constructor, before startApp shows the canvas, and
		// run() returns once destroyApp has dropped it.
		this.gameThread = new Thread(this);
		this.gameThread.start();
	}

	public void startApp() {
		Display.getDisplay(this).setCurrent(this.canvas);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		this.gameThread = null;
	}

	public static void exitGame() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		// Cleared last because the two calls above reach the MIDlet through it.
		instance = null;
	}

	public void run() {
		while (this.gameThread != null) {
			try {
				Thread.sleep(frameDelay);
				canvas.repaint();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Example: raw -2 becomes -6, which minisoyoGameAction reads as DOWN; -3 becomes -2 (LEFT) and
	 * -5 becomes -20 (FIRE). Unlisted codes, such as digit characters, pass through unchanged.
	 */
	public static int minisoyoKeyConvert(int keyCode) {
		if (keyCode == -6)
			return -21;
		else if (keyCode == -7)
			return -22;
		else if (keyCode == -5)
			return -20;
		else if (keyCode == -1)
			return -1;
		else if (keyCode == -2)
			return -6;
		else if (keyCode == -3)
			return -2;
		else if (keyCode == -4)
			return -5;
		else
			return keyCode;
	}

	public static int minisoyoGameAction(int keyCode) {
		if (keyCode == -21)
			return 0;
		else if (keyCode == -22)
			return 0;
		else if (keyCode == -20 || keyCode == '5')
			return Canvas.FIRE;
		else if (keyCode == -1 || keyCode == '2')
			return Canvas.UP;
		else if (keyCode == -6 || keyCode == '8')
			return Canvas.DOWN;
		else if (keyCode == -2 || keyCode == '4')
			return Canvas.LEFT;
		else if (keyCode == -5 || keyCode == '6')
			return Canvas.RIGHT;
		else if (keyCode == '#')
			return Canvas.GAME_D;
		else if (keyCode == '*')
			return Canvas.GAME_C;
		else if (keyCode == '9')
			return Canvas.GAME_B;
		else if (keyCode == '7')
			return Canvas.GAME_A;
		else
			return 0;
	}

	/**
	 * Inverse of minisoyoGameAction for converted codes.
	 */
	public static int minisoyoKeyCode(int gameAction) {
		// Digit actions come back as their keypad characters, so GAME_A gives '7'; an action with
		// no entry gives 0.
		if (gameAction == Canvas.UP)
			return -1;
		else if (gameAction == Canvas.DOWN)
			return -6;
		else if (gameAction == Canvas.LEFT)
			return -2;
		else if (gameAction == Canvas.RIGHT)
			return -5;
		else if (gameAction == Canvas.FIRE)
			return -20;
		else if (gameAction == Canvas.GAME_A)
			return '7';
		else if (gameAction == Canvas.GAME_B)
			return '9';
		else if (gameAction == Canvas.GAME_C)
			return '*';
		else if (gameAction == Canvas.GAME_D)
			return '#';
		else
			return 0;
	}
}
