/**
 * Abstract base for game entities that holds shared public state (kind, position, size, speed,
 * offsets, state, timer, data bytes, animation frame and direction) and leaves per-frame update
 * and render to subclasses, with byte constants naming kind, state and direction values.
 */
public abstract class GameObject {
	public static final byte TYPE_ZERO = 0;
	public static final byte TYPE_ONE = 1;
	public static final byte TYPE_TWO = 2;
	public static final byte TYPE_THREE = 3;
	public static final byte TYPE_FOUR = 4;
	public static final byte TYPE_FIVE = 5;
	public static final byte TYPE_SIX = 6;
	public static final byte TYPE_SEVEN = 7;
	public static final byte TYPE_NINE = 9;
	public static final byte TYPE_TEN = 10;
	public static final byte TYPE_ELEVEN = 11;
	public static final byte TYPE_TWELVE = 12;
	public static final byte TYPE_THIRTEEN = 13;
	public static final byte TYPE_FOURTEEN = 14;
	public static final byte TYPE_FIFTEEN = 15;
	public static final byte TYPE_SIXTEEN = 16;
	public static final byte TYPE_SEVENTEEN = 17;
	public static final byte TYPE_EIGHTEEN = 18;
	public static final byte TYPE_NINETEEN = 19;
	public static final byte TYPE_TWENTY = 20;
	/**
	 * Shares the value 20 with TYPE_TWENTY, so a switch cannot use both as case labels.
	 */
	public static final byte TYPE_TWENTY_ALT = 20;
	public static final byte TYPE_TWENTY_ONE = 21;
	public static final byte TYPE_TWENTY_TWO = 22;
	public static final byte TYPE_TWENTY_THREE = 23;
	public static final byte TYPE_TWENTY_FOUR = 24;
	public static final byte TYPE_TWENTY_FIVE = 25;
	public static final byte TYPE_TWENTY_SIX = 26;
	public static final byte TYPE_TWENTY_SEVEN = 27;
	public static final byte TYPE_TWENTY_EIGHT = 28;
	public static final byte TYPE_TWENTY_NINE = 29;
	public byte kind;
	public int x;
	/**
	 * SpriteManager.collides takes x as the left edge and y as the bottom edge, with the top at y
	 * minus height, and counts touching edges as overlap.
	 */
	public int y;
	public int width;
	public int height;
	byte flagsA;
	byte flagsB;
	public short speedX;
	public short speedY;
	public short offsetX;
	public short offsetY;
	public boolean active;
	public static final byte STATE_NONE = -1;
	public static final byte STATE_IDLE = 0;
	public static final byte STATE_ACTIVE = 1;
	public byte state;
	public int timer;
	public byte[] data;
	public short frame;
	public short frameCount;
	public static final byte DIR_NONE = 0;
	public static final byte DIR_ONE = 1;
	public static final byte DIR_TWO = 2;
	public static final byte DIR_THREE = 3;
	public byte direction;

	public abstract void update();

	public abstract void render();
}
