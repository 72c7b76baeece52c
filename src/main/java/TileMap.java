/*
 * Holds one level's tile grid, loads it from a resource file, and answers per-pixel questions
 * about tile flags. loadLevel sets a cone count and an object table, calls loadMap to read the
 * grid and tile type table, then has SpriteManager load tile images by the names it read.
 * Rendering uses a wrap-around off-screen image: drawScrolling redraws only the tile columns and
 * rows that came into view since the last call, then copies the buffer to the screen in up to four
 * pieces, and placeTile patches a single cell of it in place. The camera position and view size
 * are static, so every instance and the static helpers share them. updateCamera moves the camera
 * toward a target by 4 pixels per call.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap{
	/**
	 * Per-level object table filled by loadLevel; rows hold two, three, four or six values
	 * depending on level and position, and this class only stores them.
	 */
	public int[][] mapObjects;
	/**
	 * Static and set by the constructor, so the most recently built TileMap decides the view size
	 * seen by drawTiles, drawBackground and updateCamera.
	 */
	static int viewWidth;
	static int viewHeight;
	/**
	 * Set to 16 by createBuffer, then overwritten by each loadMap from the map file; the buffer
	 * size stays based on 16.
	 */
	static byte tileWidth, tileHeight;
	/**
	 * Map size in tiles: index 0 is the column count, index 1 the row count, each read as an
	 * unsigned byte, so each can be up to 255.
	 */
	int mapSize[] = new int[2];
	/**
	 * One flag word per tile type, indexed by the low 6 bits of a tile byte; the is...At queries
	 * each test one bit of it (bits 0, 1 and 9 to 15).
	 */
	short tileTypes[];
	String tileNames[];
	/**
	 * Camera origin in map pixels, static so setCamera and drawBackground can use it without an
	 * instance.
	 */
	static int cameraX, cameraY;
	byte currentLevel;
	int unusedCounter;
	byte unusedFlag;
	public static short conesLeft;
	/**
	 * Column-major grid with one byte per cell: the low 6 bits are the tile type index, bits 6 and
	 * 7 a variant, and -1 marks an empty cell.
	 */
	byte tiles[];
	short tileSpawns[][];
	/**
	 * Wrap-around cache of drawn tiles; map pixel (x, y) is kept at (x mod bufferWidth, y mod
	 * bufferHeight).
	 */
	Image mapImage;
	int bufferWidth;
	int bufferHeight;
	/**
	 * Buffer sizing and copying use these fixed 176 by 208 values, not viewWidth and viewHeight.
	 */
	int screenWidth = 176;
	int screenHeight = 208;
	Graphics drawContext;
	/**
	 * When true, the next drawScrolling redraws the whole needed tile range instead of only the
	 * newly exposed edges.
	 */
	boolean dirty;
	/**
	 * Inclusive tile range held in the buffer after the last drawScrolling, compared with the new
	 * range to find which columns and rows to draw.
	 */
	int lastTileX;
	int lastTileY;
	int lastEndX;
	int lastEndY;
	Image overlayImage;
	public static final byte scale = 4;
	/**
	 * Pixel offset of the follow target from the camera origin, set back to 80 and 100 on every
	 * updateCamera call.
	 */
	int focusOffsetX, focusOffsetY;

	/**
	 * Drops the tile grid and asks for garbage collection; tileAt and all drawing need a loadMap
	 * before they can be used again.
	 */
	public void release(){
		tiles = null;
		System.gc();
	}

	/**
	 * Stores the view size in the statics and resets the camera before building the buffer;
	 * createBuffer returns early once mapImage exists, so the buffer is built once per instance.
	 */
	public TileMap(int viewW, int viewH){
		viewWidth = viewW;
		viewHeight = viewH;
		setCamera(0, 0);
		createBuffer();
	}

	public static void setCamera(int x, int y){
		cameraX = x;
		cameraY = y;
	}

	/**
	 * Each case sets conesLeft, reads map_N.dat with loadMap, loads the images named in that map's
	 * tile table and stores the level's mapObjects. Some cases store mapObjects before loadMap and
	 * some after; neither step reads the other's result.
	 */
	public void loadLevel(int level){
		currentLevel = (byte)level;
		// tiles is null from here until loadMap runs. A level number outside 0 to 19 leaves it
		// null, with mapObjects and conesLeft unchanged.
		release();
		// The cached buffer still holds the previous map, so the next drawScrolling must redraw it
		// completely.
		dirty = true;
		switch (currentLevel){
		case 0:
			conesLeft = 4;
			loadMap("map_0.dat");
			// Has to come after loadMap, which fills tileNames; called earlier it would receive
			// the previous level's names, or null on the first load.
			SpriteManager.loadMapImages(tileNames, 1);
			mapObjects = (new int[][] {
				new int[] {
					0, 48
				}, new int[] {
					48, 208
				}, new int[] {
					96, 80, 44, 0
				}, new int[] {
					-16, -16, -1, 0
				}
			}
			);
			break;
		case 1:
			conesLeft = 10;
			loadMap("map_1.dat");
			SpriteManager.loadMapImages(tileNames, 1);
			mapObjects = (new int[][] {
				new int[] {
					64, 112, 29, 0, 0, 0
				}, new int[] {
					80, 192, 29, 0, 0, 0
				}, new int[] {
					80, 48
				}, new int[] {
					160, 208
				}, new int[] {
					144, 128, 44, 0
				}, new int[] {
					-16, -16, -1, 0
				}
			}
			);
			break;
		case 2:
			conesLeft = 10;
			loadMap("map_2.dat");
			SpriteManager.loadMapImages(tileNames, 1);
			mapObjects = (new int[][] {
				new int[] {
					96, 208, 29, 0, 0, 0
				}, new int[] {
					112, 208, 29, 0, 0, 0
				}, new int[] {
					128, 208, 29, 0, 0, 0
				}, new int[] {
					144, 208, 29, 0, 0, 0
				}, new int[] {
					80, 208, 29, 0, 0, 0
				}, new int[] {
					64, 208, 29, 0, 0, 0
				}, new int[] {
					0, 0
				}, new int[] {
					48, 80
				}, new int[] {
					160, 80, 44, 0
				}, new int[] {
					-16, -16, -1
				}
			}
			);
			break;
		case 3:
			conesLeft = 20;
			loadMap("map_3.dat");
			SpriteManager.loadMapImages(tileNames, 1);
			mapObjects = (new int[][] {
				new int[] {
					48, 112, 29, 0, 0, 0
				}, new int[] {
					48, 176, 29, 0, 0, 0
				}, new int[] {
					112, 208, 29, 0, 0, 0
				}, new int[] {
					128, 208, 29, 0, 0, 0
				}, new int[] {
					192, 144, 29, 0, 0, 0
				}, new int[] {
					128, 80, 29, 0, 0, 0
				}, new int[] {
					112, 80, 29, 0, 0, 0
				}, new int[] {
					0, 44
				}, new int[] {
					16, 144
				}, new int[] {
					64, 224, 44, 0
				}, new int[] {
					-16, -16, -1
				}
			}
			);
			break;
		case 4:
			mapObjects = (new int[][] {
				new int[] {
					160, 48, 29, 0, 0, 0
				}, new int[] {
					160, 144, 29, 0, 0, 0
				}, new int[] {
					112, 144, 29, 0, 0, 0
				}, new int[] {
					112, 256, 29, 0, 0, 0
				}, new int[] {
					160, 256, 29, 0, 0, 0
				}, new int[] {
					224, 192, 29, 0, 0, 0
				}, new int[] {
					16, 48, 26, 0, 0, 0
				}, new int[] {
					0, 64, 0, 0
				}, new int[] {
					16, 240
				}, new int[] {
					64, 256, 44, 0
				}, new int[] {
					16, 256, 2
				}
			}
			);
			conesLeft = 27;
			loadMap("map_4.dat");
			SpriteManager.loadMapImages(tileNames, 1);
			break;
		case 5:
			mapObjects = (new int[][] {
				new int[] {
					112, 176, 29, 0, 0, 0
				}, new int[] {
					144, 160, 29, 0, 0, 0
				}, new int[] {
					176, 176, 29, 0, 0, 0
				}, new int[] {
					176, 144, 29, 0, 0, 0
				}, new int[] {
					112, 144, 29, 0, 0, 0
				}, new int[] {
					64, 112, 29, 0, 0, 0
				}, new int[] {
					64, 176, 29, 0, 0, 0
				}, new int[] {
					192, 112, 29, 0, 0, 0
				}, new int[] {
					0, 48
				}, new int[] {
					16, 240
				}, new int[] {
					32, 64, 44, 0
				}, new int[] {
					-16, -16, -1
				}
			}
			);
			conesLeft = 20;
			loadMap("map_5.dat");
			SpriteManager.loadMapImages(tileNames, 1);
			break;
		case 6:
			mapObjects = (new int[][] {
				new int[] {
					80, 224, 29, 0, 0, 0
				}, new int[] {
					144, 224, 29, 0, 0, 0
				}, new int[] {
					112, 192, 29, 0, 0, 0
				}, new int[] {
					80, 144, 29, 0, 0, 0
				}, new int[] {
					144, 144, 29, 0, 0, 0
				}, new int[] {
					48, 176, 29, 0, 0, 0
				}, new int[] {
					48, 192, 29, 0, 0, 0
				}, new int[] {
					176, 176, 29, 0, 0, 0
				}, new int[] {
					176, 192, 29, 0, 0, 0
				}, new int[] {
					112, 96, 29, 0, 0, 0
				}, new int[] {
					80, 64, 29, 0, 0, 0
				}, new int[] {
					144, 64, 29, 0, 0, 0
				}, new int[] {
					48, 96, 29, 0, 0, 0
				}, new int[] {
					48, 112, 29, 0, 0, 0
				}, new int[] {
					176, 96, 29, 0, 0, 0
				}, new int[] {
					176, 112, 29, 0, 0, 0
				}, new int[] {
					192, 160, 32, 0, 0, 0
				}, new int[] {
					32, 128, 32, 0, 0, 0
				}, new int[] {
					32, 160, 31, 0, 3, 0
				}, new int[] {
					176, 128, 26, 0, 0, 0
				}, new int[] {
					0, 48, 80, 28
				}, new int[] {
					32, 240
				}, new int[] {
					112, 144, 44, 0
				}, new int[] {
					192, 128, 3
				}
			}
			);
			conesLeft = 29;
			loadMap("map_6.dat");
			SpriteManager.loadMapImages(tileNames, 1);
			break;
		case 7:
			mapObjects = (new int[][] {
				new int[] {
					160, 64, 29, 0, 0, 0
				}, new int[] {
					192, 64, 29, 0, 0, 0
				}, new int[] {
					224, 64, 29, 0, 0, 0
				}, new int[] {
					176, 80, 29, 0, 0, 0
				}, new int[] {
					192, 96, 29, 0, 0, 0
				}, new int[] {
					224, 96, 29, 0, 0, 0
				}, new int[] {
					160, 112, 29, 0, 0, 0
				}, new int[] {
					176, 112, 29, 0, 0, 0
				}, new int[] {
					208, 112, 29, 0, 0, 0
				}, new int[] {
					192, 128, 29, 0, 0, 0
				}, new int[] {
					128, 208, 26, 0, 0, 0
				}, new int[] {
					0, 48, 48, 48
				}, new int[] {
					32, 176
				}, new int[] {
					32, 80, 44, 0
				}, new int[] {
					128, 64, 3
				}
			}
			);
			conesLeft = 11;
			loadMap("map_7.dat");
			SpriteManager.loadMapImages(tileNames, 1);
			break;
		case 8:
			mapObjects = (new int[][] {
				new int[] {
					144, 128, 29, 0, 0, 0
				}, new int[] {
					48, 64, 33, 0, 1, 0
				}, new int[] {
					144, 64, 32, 0, 0, 0
				}, new int[] {
					48, 192, 26, 0, 0, 0
				}, new int[] {
					0, 0, 0, 48
				}, new int[] {
					32, 64
				}, new int[] {
					176, 160, 44, 0
				}, new int[] {
					144, 192, 2
				}
			}
			);
			conesLeft = 11;
			loadMap("map_8.dat");
			SpriteManager.loadMapImages(tileNames, 1);
			break;
		case 9:
			mapObjects = (new int[][] {
				new int[] {
					160, 144, 29, 0, 0, 0
				}, new int[] {
					192, 144, 29, 0, 1, 0
				}, new int[] {
					192, 96, 29, 0, 0, 0
				}, new int[] {
					160, 96, 29, 0, 0, 0
				}, new int[] {
					128, 96, 29, 0, 0, 0
				}, new int[] {
					128, 64, 26, 0, 0, 0
				}, new int[] {
					176, 176, 32, 0, 0, 0
				}, new int[] {
					128, 176, 31, 0, 3, 0
				}, new int[] {
					0, 48, 48, 0
				}, new int[] {
					16, 176
				}, new int[] {
					16, 64, 44, 0
				}, new int[] {
					176, 64, 3
				}
			}
			);
			conesLeft = 12;
			loadMap("map_9.dat");
			SpriteManager.loadMapImages(tileNames, 1);
			break;
		case 10:
			mapObjects = (new int[][] {
				new int[] {
					64, 80, 29, 0, 0, 0
				}, new int[] {
					128, 80, 29, 0, 0, 0
				}, new int[] {
					176, 80, 29, 0, 0, 0
				}, new int[] {
					224, 80, 29, 0, 0, 0
				}, new int[] {
					176, 112, 29, 0, 0, 0
				}, new int[] {
					160, 112, 29, 0, 0, 0
				}, new int[] {
					48, 112, 29, 0, 0, 0
				}, new int[] {
					16, 144, 29, 0, 0, 0
				}, new int[] {
					96, 112, 29, 0, 0, 0
				}, new int[] {
					48, 64, 26, 0, 0, 0
				}, new int[] {
					224, 160, 32, 0, 0, 0
				}, new int[] {
					48, 160, 33, 0, 1, 0
				}, new int[] {
					80, 48, 0, 0
				}, new int[] {
					160, 160
				}, new int[] {
					16, 64, 44, 0
				}, new int[] {
					224, 64, 3
				}
			}
			);
			conesLeft = 7;
			loadMap("map_10.dat");
			SpriteManager.loadMapImages(tileNames, 1);
			break;
		case 11:
			mapObjects = (new int[][] {
				new int[] {
					48, 144, 29, 0, 0, 0
				}, new int[] {
					64, 112, 29, 0, 0, 0
				}, new int[] {
					64, 192, 29, 0, 0, 0
				}, new int[] {
					96, 144, 29, 0, 0, 0
				}, new int[] {
					96, 176, 29, 0, 0, 0
				}, new int[] {
					96, 224, 29, 0, 0, 0
				}, new int[] {
					208, 160, 29, 0, 0, 0
				}, new int[] {
					208, 144, 26, 0, 1, 0
				}, new int[] {
					0, 48, 80, 44
				}, new int[] {
					16, 160
				}, new int[] {
					192, 160, 44, 0
				}, new int[] {
					128, 144, 1
				}
			}
			);
			conesLeft = 18;
			loadMap("map_11.dat");
			SpriteManager.loadMapImages(tileNames, 1);
			break;
		case 12:
			mapObjects = (new int[][] {
				new int[] {
					80, 128, 29, 0, 0, 0
				}, new int[] {
					144, 128, 29, 0, 0, 0
				}, new int[] {
					16, 208, 32, 0, 0, 0
				}, new int[] {
					160, 176, 32, 0, 0, 0
				}, new int[] {
					16, 144, 33, 0, 1, 0
				}, new int[] {
					176, 176, 35, 0, 2, 0
				}, new int[] {
					160, 208, 35, 0, 2, 0
				}, new int[] {
					112, 128, 13, 0, 0, 0
				}, new int[] {
					176, 160, 26, 0, 0, 0
				}, new int[] {
					0, 0, 80, 60
				}, new int[] {
					32, 96
				}, new int[] {
					176, 192, 44, 0
				}, new int[] {
					176, 144, 0
				}
			}
			);
			conesLeft = 10;
			loadMap("map_12.dat");
			SpriteManager.loadMapImages(tileNames, 1);
			break;
		case 13:
			mapObjects = (new int[][] {
				new int[] {
					112, 160, 29, 0, 0, 0
				}, new int[] {
					16, 80, 29, 0, 0, 0
				}, new int[] {
					16, 128, 29, 0, 0, 0
				}, new int[] {
					112, 96, 29, 0, 0, 0
				}, new int[] {
					112, 128, 11, 0, 0, 0
				}, new int[] {
					112, 192, 35, 0, 2, 0
				}, new int[] {
					48, 192, 32, 0, 0, 0
				}, new int[] {
					64, 128, 7, 0, 0, 0
				}, new int[] {
					32, 192, 10, 0, 3, 0
				}, new int[] {
					48, 208, 9, 0, 2, 0
				}, new int[] {
					176, 128, 9, 0, 2, 0
				}, new int[] {
					112, 80, 26, 0, 0, 0
				}, new int[] {
					32, 48, 32, 0
				}, new int[] {
					112, 208
				}, new int[] {
					112, 64, 44, 0
				}, new int[] {
					48, 224, 2
				}
			}
			);
			conesLeft = 16;
			loadMap("map_13.dat");
			SpriteManager.loadMapImages(tileNames, 1);
			break;
		case 14:
			mapObjects = (new int[][] {
				new int[] {
					64, 176, 7, 0, 0, 0
				}, new int[] {
					80, 64, 8, 0, 1, 0
				}, new int[] {
					144, 64, 8, 0, 1, 0
				}, new int[] {
					80, 144, 9, 0, 2, 0
				}, new int[] {
					128, 192, 9, 0, 2, 0
				}, new int[] {
					80, 176, 9, 0, 2, 0
				}, new int[] {
					64, 160, 10, 0, 3, 0
				}, new int[] {
					128, 160, 10, 0, 3, 0
				}, new int[] {
					96, 128, 11, 0, 0, 0
				}, new int[] {
					112, 128, 11, 0, 0, 0
				}, new int[] {
					112, 192, 11, 0, 0, 0
				}, new int[] {
					96, 192, 11, 0, 0, 0
				}, new int[] {
					80, 192, 11, 0, 0, 0
				}, new int[] {
					64, 192, 11, 0, 0, 0
				}, new int[] {
					64, 128, 13, 0, 0, 0
				}, new int[] {
					64, 144, 13, 0, 0, 0
				}, new int[] {
					80, 128, 13, 0, 0, 0
				}, new int[] {
					128, 128, 13, 0, 0, 0
				}, new int[] {
					128, 144, 13, 0, 0, 0
				}, new int[] {
					128, 176, 13, 0, 0, 0
				}, new int[] {
					0, 0
				}, new int[] {
					32, 64
				}, new int[] {
					224, 208, 44, 0
				}, new int[] {
					-16, -16, 0
				}
			}
			);
			conesLeft = 21;
			loadMap("map_14.dat");
			SpriteManager.loadMapImages(tileNames, 1);
			break;
		case 15:
			mapObjects = (new int[][] {
				new int[] {
					64, 96, 42, 0, 0, 0
				}, new int[] {
					160, 192, 43, 0, 0, 0
				}, new int[] {
					160, 128, 42, 0, 0, 0
				}, new int[] {
					160, 208, 29, 0, 0, 0
				}, new int[] {
					176, 192, 29, 0, 0, 0
				}, new int[] {
					32, 96, 7, 0, 0, 0
				}, new int[] {
					80, 64, 13, 0, 0, 0
				}, new int[] {
					160, 64, 13, 0, 0, 0
				}, new int[] {
					192, 160, 11, 0, 0, 0
				}, new int[] {
					192, 176, 11, 0, 0, 0
				}, new int[] {
					0, 48
				}, new int[] {
					64, 224
				}, new int[] {
					192, 64, 44, 0, 0, 0
				}, new int[] {
					-16, -16, 0
				}
			}
			);
			conesLeft = 23;
			loadMap("map_15.dat");
			SpriteManager.loadMapImages(tileNames, 1);
			break;
		case 16:
			mapObjects = (new int[][] {
				new int[] {
					80, 80, 29, 0, 0, 0
				}, new int[] {
					80, 96, 13, 0, 0, 0
				}, new int[] {
					80, 128, 11, 0, 0, 0
				}, new int[] {
					112, 224, 11, 0, 0, 0
				}, new int[] {
					176, 144, 11, 0, 0, 0
				}, new int[] {
					80, 176, 32, 0, 0, 0
				}, new int[] {
					176, 48, 33, 0, 1, 0
				}, new int[] {
					32, 176, 33, 0, 1, 0
				}, new int[] {
					80, 48, 35, 0, 2, 0
				}, new int[] {
					80, 160, 42, 0, 0, 0
				}, new int[] {
					192, 144, 42, 0, 0, 0
				}, new int[] {
					96, 240, 43, 0, 0, 0
				}, new int[] {
					32, 160, 26, 0, 0, 0
				}, new int[] {
					80, 64, 0, 60
				}, new int[] {
					176, 240
				}, new int[] {
					16, 160, 44, 0, 0, 0
				}, new int[] {
					176, 256, 2
				}
			}
			);
			conesLeft = 21;
			loadMap("map_16.dat");
			SpriteManager.loadMapImages(tileNames, 1);
			break;
		case 17:
			mapObjects = (new int[][] {
				new int[] {
					80, 176, 29, 0, 0, 0
				}, new int[] {
					80, 208, 29, 0, 0, 0
				}, new int[] {
					80, 240, 29, 0, 0, 0
				}, new int[] {
					112, 176, 29, 0, 0, 0
				}, new int[] {
					112, 208, 29, 0, 0, 0
				}, new int[] {
					144, 160, 29, 0, 0, 0
				}, new int[] {
					144, 208, 29, 0, 0, 0
				}, new int[] {
					144, 240, 29, 0, 0, 0
				}, new int[] {
					112, 64, 13, 0, 0, 0
				}, new int[] {
					112, 80, 13, 0, 0, 0
				}, new int[] {
					160, 176, 13, 0, 0, 0
				}, new int[] {
					160, 224, 13, 0, 0, 0
				}, new int[] {
					80, 48, 11, 0, 0, 0
				}, new int[] {
					96, 48, 11, 0, 0, 0
				}, new int[] {
					80, 64, 11, 0, 0, 0
				}, new int[] {
					96, 144, 11, 0, 0, 0
				}, new int[] {
					112, 144, 11, 0, 0, 0
				}, new int[] {
					128, 144, 11, 0, 0, 0
				}, new int[] {
					96, 240, 11, 0, 0, 0
				}, new int[] {
					128, 240, 11, 0, 0, 0
				}, new int[] {
					64, 48, 7, 0, 0, 0
				}, new int[] {
					80, 144, 7, 0, 0, 0
				}, new int[] {
					112, 48, 8, 0, 1, 0
				}, new int[] {
					96, 64, 8, 0, 1, 0
				}, new int[] {
					144, 144, 8, 0, 1, 0
				}, new int[] {
					160, 160, 8, 0, 1, 0
				}, new int[] {
					96, 80, 9, 0, 2, 0
				}, new int[] {
					160, 240, 9, 0, 2, 0
				}, new int[] {
					64, 64, 10, 0, 3, 0
				}, new int[] {
					208, 192, 33, 0, 1, 0
				}, new int[] {
					16, 192, 31, 0, 3, 0
				}, new int[] {
					64, 96, 42, 0, 0, 0
				}, new int[] {
					80, 96, 43, 0, 0, 0
				}, new int[] {
					16, 64, 26, 0, 0, 0
				}, new int[] {
					64, 64, 0, 0
				}, new int[] {
					112, 256
				}, new int[] {
					208, 128, 44, 0, 0, 0
				}, new int[] {
					208, 48, 3
				}
			}
			);
			conesLeft = 18;
			loadMap("map_17.dat");
			SpriteManager.loadMapImages(tileNames, 1);
			break;
		case 18:
			mapObjects = (new int[][] {
				new int[] {
					32, 240, 29, 0, 0, 0
				}, new int[] {
					192, 192, 29, 0, 0, 0
				}, new int[] {
					192, 64, 29, 0, 0, 0
				}, new int[] {
					16, 128, 32, 0, 0, 0
				}, new int[] {
					32, 128, 35, 0, 2, 0
				}, new int[] {
					224, 192, 33, 0, 1, 0
				}, new int[] {
					224, 240, 33, 0, 1, 0
				}, new int[] {
					224, 256, 33, 0, 1, 0
				}, new int[] {
					80, 192, 33, 0, 1, 0
				}, new int[] {
					80, 240, 33, 0, 1, 0
				}, new int[] {
					16, 144, 31, 0, 3, 0
				}, new int[] {
					224, 144, 31, 0, 3, 0
				}, new int[] {
					32, 144, 7, 0, 0, 0
				}, new int[] {
					112, 240, 7, 0, 0, 0
				}, new int[] {
					192, 144, 10, 0, 3, 0
				}, new int[] {
					16, 240, 42, 0, 0, 0
				}, new int[] {
					32, 256, 42, 0, 0, 0
				}, new int[] {
					192, 48, 42, 0, 0, 0
				}, new int[] {
					208, 64, 42, 0, 0, 0
				}, new int[] {
					48, 256, 43, 0, 0, 0
				}, new int[] {
					176, 48, 43, 0, 0, 0
				}, new int[] {
					32, 112, 26, 0, 0, 0
				}, new int[] {
					0, 0, 0, 0
				}, new int[] {
					48, 80
				}, new int[] {
					32, 64, 44, 0, 0, 0
				}, new int[] {
					16, 256, 1
				}
			}
			);
			conesLeft = 14;
			loadMap("map_18.dat");
			SpriteManager.loadMapImages(tileNames, 1);
			break;
		case 19:
			mapObjects = (new int[][] {
				new int[] {
					32, 144, 29, 0, 0, 0
				}, new int[] {
					48, 176, 29, 0, 0, 0
				}, new int[] {
					80, 176, 29, 0, 0, 0
				}, new int[] {
					96, 128, 29, 0, 0, 0
				}, new int[] {
					96, 112, 29, 0, 0, 0
				}, new int[] {
					112, 96, 29, 0, 0, 0
				}, new int[] {
					16, 48, 32, 0, 0, 0
				}, new int[] {
					208, 64, 32, 0, 0, 0
				}, new int[] {
					176, 64, 33, 0, 1, 0
				}, new int[] {
					208, 224, 35, 0, 2, 0
				}, new int[] {
					16, 224, 31, 0, 3, 0
				}, new int[] {
					32, 160, 7, 0, 0, 0
				}, new int[] {
					96, 64, 7, 0, 0, 0
				}, new int[] {
					112, 64, 8, 0, 1, 0
				}, new int[] {
					80, 160, 10, 0, 3, 0
				}, new int[] {
					176, 144, 11, 0, 0, 0
				}, new int[] {
					176, 176, 11, 0, 0, 0
				}, new int[] {
					96, 80, 13, 0, 0, 0
				}, new int[] {
					96, 96, 13, 0, 0, 0
				}, new int[] {
					48, 160, 13, 0, 0, 0
				}, new int[] {
					64, 160, 13, 0, 0, 0
				}, new int[] {
					112, 192, 13, 0, 0, 0
				}, new int[] {
					144, 192, 13, 0, 0, 0
				}, new int[] {
					112, 224, 42, 0, 0, 0
				}, new int[] {
					208, 144, 42, 0, 0, 0
				}, new int[] {
					144, 224, 43, 0, 0, 0
				}, new int[] {
					208, 176, 43, 0, 0, 0
				}, new int[] {
					64, 48, 26, 0, 0, 0
				}, new int[] {
					48, 32, 0, 0
				}, new int[] {
					128, 160
				}, new int[] {
					32, 64, 44, 0, 0, 0
				}, new int[] {
					176, 96, 2
				}
			}
			);
			conesLeft = 9;
			loadMap("map_19.dat");
			SpriteManager.loadMapImages(tileNames, 1);
			break;
		}
	}






	/**
	 * Queues every non-empty tile in view as a sprite through SpriteManager and does not use the
	 * buffer. startIndex is the grid index of the cell under the camera: with 16 px tiles, 20 rows
	 * and the camera at (40, 70) it is 2 * 20 + 4 = 44. Each of the viewWidth / tileWidth + 2
	 * columns then walks a run of consecutive indices, one per visible row, skipping indices
	 * outside the array and empty cells.
	 */
	public void drawTiles(){
		int startIndex = ((cameraX / (int)tileWidth) * mapSize[1]) + (cameraY / (int)tileHeight);
		int columns = (viewWidth / tileWidth) + 2;
		int rows = (viewHeight / tileHeight) + 2;
		for (int j = 0; j < columns; j++){
			int columnStart = startIndex + (j * mapSize[1]);
			int columnEnd = columnStart + rows;
			for (int index = columnStart; index < columnEnd; index++){
				if (index >= tiles.length || index < 0 || tiles[index] == -1){
					continue;
				}
				int spriteIndex = tileIndex(tiles[index]);
				// The sprite id is 300 plus the type index, and the variant is passed as the
				// frame; tiles whose type has bit 1 set go on layer 30 instead of 20.
				SpriteManager.addSpriteFull(300 + spriteIndex, (index / mapSize[1]) * tileHeight, (index % mapSize[1]) * tileWidth, 0, 0, (int)tileWidth, (int)tileHeight, 20, (byte)tileVariant(tiles[index]), SpriteManager.getBit(tileTypes[spriteIndex], (byte)1) ? 30 : 20);
			}

		}

	}

	/**
	 * Passes the camera position as the scroll position, so the buffered view always follows
	 * cameraX and cameraY.
	 */
	public void draw(Graphics g){
		drawScrolling(g, cameraX, cameraY);
	}





	void createBuffer(){
		if (mapImage != null){
			return;
		}
		dirty = true;
		// Tile size is fixed at 16 here so the buffer can be sized before any map file has been
		// read.
		tileWidth = 16;
		tileHeight = 16;
		// screen size plus a two-tile margin, rounded down to a whole tile
		bufferWidth = (screenWidth + (tileWidth * 2)) & ~(tileWidth - 1);
		// Worked: width (176 + 32) & ~15 = 208 and height (208 + 32) & ~15 = 240; masking rounds
		// down correctly only because the tile size is a power of two.
		bufferHeight = (screenHeight + (tileHeight * 2)) & ~(tileHeight - 1);
		mapImage = Image.createImage(bufferWidth, bufferHeight);
	}

	/**
	 * Copies the width by height rectangle at (srcX, srcY) of the buffer to view offset (posX,
	 * posY). The clip limits output to the target rectangle, and the whole image is shifted so
	 * that the source corner lands on it. Destinations add cameraX and cameraY, so g draws in map
	 * coordinates. Afterwards the clip is reset to the full view rectangle, not to the clip g had
	 * before; anchor 20 is TOP|LEFT.
	 */
	void drawBufferRegion(Graphics g, int srcX, int srcY, int width, int height, int posX, int posY){
		g.setClip(cameraX + posX, cameraY + posY, width, height);
		g.drawImage(mapImage, (cameraX + posX) - srcX, (cameraY + posY) - srcY, 20);
		g.setClip(cameraX, cameraY, viewWidth, viewHeight);
	}

	/**
	 * Brings the wrap-around buffer up to date for scroll position (posX, posY), then copies the
	 * visible 176 by 208 window from the buffer to g.
	 */
	void drawScrolling(Graphics g, int posX, int posY){

		Graphics bufferGraphics = mapImage.getGraphics();





		// The end is 12 columns and 14 rows past the start, inclusive, giving 13 by 15 tiles. That
		// is exactly the 208 by 240 buffer, so every tile in range has its own buffer cell.
		int startTileX = posX / (int)tileWidth;
		int endTileX = startTileX + (screenWidth / (int)tileWidth) + 1;
		int startTileY = posY / (int)tileHeight;
		int endTileY = startTileY + (screenHeight / (int)tileHeight) + 1;

		// A full redraw also records the new range, so the edge checks below find nothing to do on
		// this call.
		if (dirty){
			dirty = false;
			drawTileRange(bufferGraphics, startTileX, startTileY, endTileX, endTileY);
			lastTileX = startTileX;
			lastTileY = startTileY;
			lastEndX = endTileX;
			lastEndY = endTileY;
		}

		// redraw only the newly exposed columns of the wrap-around buffer
		if (lastTileX != startTileX){
			int scanStart;
			int scanEnd;
			// Moving right draws from one past the old last column to the new last column; moving
			// left draws from the new first column to one before the old first. Example: moving
			// from start column 3 (end 15) to 5 (end 17) draws columns 16 and 17 into the buffer
			// slots that columns 3 and 4 held.
			if (lastTileX < startTileX){
				scanStart = lastEndX + 1;
				scanEnd = endTileX;
			}
			else{
				scanStart = startTileX;
				scanEnd = lastTileX - 1;
			}

			// New columns span the current row range; the row step below then runs with the column
			// range already updated.
			drawTileRange(bufferGraphics, scanStart, startTileY, scanEnd, endTileY);

			lastTileX = startTileX;
			lastEndX = endTileX;
		}

		// redraw only the newly exposed rows of the wrap-around buffer
		if (lastTileY != startTileY){
			int rowStart;
			int rowEnd;
			// Same rule as for columns: moving down draws past the old last row, and moving up
			// draws rows before the old first row.
			if (lastTileY < startTileY){
				rowStart = lastEndY + 1;
				rowEnd = endTileY;
			}
			else{
				rowStart = startTileY;
				rowEnd = lastTileY - 1;
			}

			drawTileRange(bufferGraphics, startTileX, rowStart, endTileX, rowEnd);

			lastTileY = startTileY;
			lastEndY = endTileY;
		}

		// Where the view's top-left and bottom-right corners fall inside the buffer; when an edge
		// value is not greater than its start value, the view wraps past the buffer edge on that
		// axis. Example: posX 100 gives offsetX 100 and edgeX (100 + 176) % 208 = 68, so 108 px
		// are copied from buffer x 100, then 68 px from buffer x 0 to view x 108. When the view
		// ends exactly on the buffer edge, edgeX is 0 and the second piece has zero width.
		int offsetX = posX % bufferWidth;
		int offsetY = posY % bufferHeight;
		int edgeX = (posX + screenWidth) % bufferWidth;
		int edgeY = (posY + screenHeight) % bufferHeight;

		// blit the buffer in up to four pieces where the view wraps around its edges
		if (edgeX > offsetX){
			if (edgeY > offsetY){
				drawBufferRegion(g, offsetX, offsetY, screenWidth, screenHeight, 0, 0);


			}
			else{
				drawBufferRegion(g, offsetX, offsetY, screenWidth, screenHeight - edgeY, 0, 0);

				drawBufferRegion(g, offsetX, 0, screenWidth, edgeY, 0, screenHeight - edgeY);


			}
		}
		else if (edgeY > offsetY){
			drawBufferRegion(g, offsetX, offsetY, screenWidth - edgeX, screenHeight, 0, 0);

			drawBufferRegion(g, 0, offsetY, edgeX, screenHeight, screenWidth - edgeX, 0);


		}
		else{
			// Both axes wrap, so each quarter of the view comes from the opposite corner of the
			// buffer; for example, the buffer's top-left corner fills the view's bottom-right.
			drawBufferRegion(g, offsetX, offsetY, screenWidth - edgeX, screenHeight - edgeY, 0, 0);

			drawBufferRegion(g, offsetX, 0, screenWidth - edgeX, edgeY, 0, screenHeight - edgeY);

			drawBufferRegion(g, 0, offsetY, edgeX, screenHeight - edgeY, screenWidth - edgeX, 0);

			drawBufferRegion(g, 0, 0, edgeX, edgeY, screenWidth - edgeX, screenHeight - edgeY);


		}

	}

	/**
	 * Draws an inclusive tile range, placing each tile at its map pixel position modulo the buffer
	 * size. drawX and drawY advance one tile at a time and wrap by subtracting the buffer size,
	 * which avoids a modulo for every tile.
	 */
	void drawTileRange(Graphics g, int startTileX, int startTileY, int endTileX, int endTileY){
		int drawY = (startTileY * tileHeight) % bufferHeight;
		for (int tileY = startTileY; tileY <= endTileY; tileY++){
			int drawX = (startTileX * tileWidth) % bufferWidth;
			for (int tileX = startTileX; tileX <= endTileX; tileX++){
				// tileAt takes pixels, so the tile coordinates are scaled back up; cells outside
				// the map return -1, the same as empty cells.
				byte tileData = tileAt(tileX * tileWidth, tileY * tileHeight);
				int spriteIndex = tileIndex(tileData);
				int frameIndex = tileVariant(tileData);

				if (tileData != (byte)-1){
					SpriteManager.drawSprite(g, 300 + spriteIndex, drawX, drawY, 0, 0, (int)tileWidth, (int)tileHeight, 20, frameIndex);
				}
				else{
					// Empty and off-map cells are filled with type 0 so that stale pixels in a
					// reused buffer slot are painted over; the frame here is tileVariant(-1),
					// which is 3.
					SpriteManager.drawSprite(g, 300 + 0, drawX, drawY, 0, 0, (int)tileWidth, (int)tileHeight, 20, frameIndex);
				}

				drawX += tileWidth;
				if (drawX >= bufferWidth){
					drawX -= bufferWidth;
				}
			}

			drawY += tileHeight;
			if (drawY >= bufferHeight){
				drawY -= bufferHeight;
			}
		}
	}

	/**
	 * Queues a horizontally repeating strip of one image at posY, scrolled at parallaxFactor
	 * percent of the camera's speed. posX starts at cameraX * factor / 100 and is moved right by
	 * whole image widths until it lies less than one width left of cameraX, then viewWidth / width
	 * + 2 copies are queued. Example: factor 50, cameraX 400, width 64: posX goes 200, 264, 328,
	 * 392, and four copies cover 392 to 648.
	 */
	public static void drawBackground(int imageIndex, int posY, int parallaxFactor, int zOrder){
		int imageWidth = SpriteManager.getImage(imageIndex).getWidth();
		int imageHeight = SpriteManager.getImage(imageIndex).getHeight();
		int tileCount = (viewWidth / imageWidth) + 2;
		int posX = cameraX * parallaxFactor * 10 / 1000;
		while ((cameraX - posX) >= imageWidth){
			posX = posX + imageWidth;
		}

		for (int i = 0; i < tileCount; i++){
			SpriteManager.addSpriteFull(imageIndex, posX + (i * imageWidth), posY, 0, 0, imageWidth, imageHeight, 20, (byte)0, zOrder);
		}

	}

	/**
	 * Queues one sprite per entry at (x * scale, y * scale), culling on the scaled x. The loop
	 * stops at the first entry whose scaled x is past the view's right edge, so only data sorted
	 * by ascending x gets every visible entry drawn. Entries whose image ends left of the camera
	 * are skipped. The scale parameter hides the static field of the same name.
	 */
	public void drawScaledSprites(int imageIndex, short spriteData[][], boolean isTransparent, int zOrder, int scale){
		short imageWidth = (short)SpriteManager.getImage(imageIndex).getWidth();
		short imageHeight = (short)SpriteManager.getImage(imageIndex).getHeight();
		for (int i = 0; i < spriteData.length; i++){
			int scaledX = spriteData[i][0] * scale;
			int scaledY = spriteData[i][1] * scale;
			if (scaledX > cameraX + viewWidth){
				return;
			}

			if (scaledX + imageWidth >= cameraX){
				SpriteManager.addSpriteFull(imageIndex, scaledX, scaledY, 0, 0, imageWidth, imageHeight, 20, (byte)0, zOrder);
			}
		}
	}

	/**
	 * Queues runs of one image. Each entry is x, y and, when rows hold more than two values, a
	 * count of copies drawn side by side, one image width apart. Whether counts are present is
	 * decided from row 0's length, so all rows must share that layout. Anchor 36 is BOTTOM|LEFT,
	 * so y is the bottom edge. As in drawScaledSprites, the first entry past the right edge ends
	 * the loop.
	 */
	public void drawSpriteList(int imageIndex, short spriteData[][], boolean isTransparent, int zOrder){
		byte spriteCount = 0;
		short imageWidth = (short)SpriteManager.getImage(imageIndex).getWidth();
		short imageHeight = (short)SpriteManager.getImage(imageIndex).getHeight();
		for (int i = 0; i < spriteData.length; i++){
			if (spriteData[0].length == 2){
				spriteCount = 1;
			}
			else{
				spriteCount = (byte)spriteData[i][2];
			}
			if (spriteData[i][0] > cameraX + viewWidth){
				return;
			}

			if (spriteData[i][0] + (imageWidth * spriteCount) >= cameraX){
				for (int j = 0; j < spriteCount; j++){
					SpriteManager.addSpriteFull(imageIndex, spriteData[i][0] + (j * imageWidth), spriteData[i][1], 0, 0, imageWidth, imageHeight, 36, (byte)0, zOrder);
				}

			}
		}
	}


	/**
	 * Reads, in order: unsigned byte columns, unsigned byte rows, tile width and height as signed
	 * bytes, columns times rows tile bytes in column-major order, a short type count, then for
	 * each type a length byte, that many name bytes and a short flag word. Names are decoded with
	 * the platform default charset. A negative length byte throws NegativeArraySizeException,
	 * which is not caught here. On an IOException the trace is printed and whatever was read stays
	 * in the fields; the stream is closed in every case.
	 */
	public void loadMap(String mapPath){
		// Cleared first, so if reading fails before the grid is allocated, tiles is null instead
		// of still holding the previous map.
		tiles = null;
		tileTypes = null;
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(mapPath));
		try{
			mapSize[0] = toUnsigned(dis.readByte());
			mapSize[1] = toUnsigned(dis.readByte());
			tileWidth = dis.readByte();
			tileHeight = dis.readByte();
			tiles = new byte[mapSize[0] * mapSize[1]];
			dis.readFully(tiles);
			short tileCount = dis.readShort();
			byte nameBuffer[];
			tileNames = new String[tileCount];
			tileTypes = new short[tileCount];
			for (int i = 0; i < tileCount; i++){
				nameBuffer = new byte[dis.readByte()];
				dis.readFully(nameBuffer);
				tileNames[i] = new String(nameBuffer);
				tileTypes[i] = dis.readShort();
			}

		}
		catch (IOException ex){
			ex.printStackTrace();
			return;
		}
		finally{
			try{
				dis.close();
			}
			catch (IOException ex){
				ex.printStackTrace();
			}
		}
	}


	/**
	 * Moves the camera toward (targetX - 80, targetY - 100) by 4 px per call, snaps to it once
	 * within 4 px, and clamps it between 0 and the map's pixel size minus the view size. Example:
	 * targetY 300, cameraY 150: the gap is 300 - 150 - 100 = 50, so cameraY becomes 154; at
	 * cameraY 197 the gap is 3 and it snaps to 200.
	 */
	public void updateCamera(PlayerController player, int targetX, int targetY){
		focusOffsetX = 80;
		focusOffsetY = 100;
		// In KIND_LOOK mode the camera does not follow; cameraY is only kept from passing the
		// bottom of the map, and cameraX is left alone.
		if (player.kind == PlayerController.KIND_LOOK){
			cameraY = (short)Math.min(cameraY, (mapSize[1] * tileHeight) - viewHeight);
			return;
		}
		// The horizontal axis follows only while PlayerController.animating is set; otherwise
		// cameraX keeps its value and is not clamped.
		if (PlayerController.animating){
			if (Math.abs((targetX - cameraX) - focusOffsetX) > 4){
				if (targetX - cameraX - focusOffsetX >= 4){
					cameraX += 4;
				}
				else{
					cameraX -= 4;
				}
			}
			else{
				cameraX = (short)(targetX - focusOffsetX);
			}
			// The max is applied before the min, so on a map narrower than the view the negative
			// upper bound wins and cameraX ends up negative.
			cameraX = (short)Math.max(cameraX, 0);
			cameraX = (short)Math.min(cameraX, (mapSize[0] * tileWidth) - viewWidth);
		}

		if (Math.abs((targetY - cameraY) - focusOffsetY) > 4){
			if (targetY - cameraY - focusOffsetY >= 4){
				cameraY += 4;
			}
			else{
				cameraY -= 4;
			}
		}
		else{
			cameraY = (short)(targetY - focusOffsetY);
		}
		cameraY = (short)Math.max(cameraY, 0);
		cameraY = (short)Math.min(cameraY, (mapSize[1] * tileHeight) - viewHeight);
	}

	/**
	 * x is a pixel coordinate, passed to tileAt. -1 cells give false.
	 */
	public boolean isLockAt(int x, int y){
		if (tileAt(x, y) != (byte)-1){

			if (SpriteManager.getBit(tileTypes[tileIndex(tileAt(x, y))], (byte)10)){
				return true;
			}

		}
		return false;
	}

	/**
	 * Tests bit 1 of the cell's type flags, the same bit drawTiles uses to move a tile to layer
	 * 30; empty and off-map cells give false.
	 */
	public boolean isSolidAt(int x, int y){

		if (tileAt(x, y) != (byte)-1){

			if (SpriteManager.getBit(tileTypes[tileIndex(tileAt(x, y))], (byte)1)){
				return true;
			}

		}
		return false;
	}

	/**
	 * Tests bit 12 of the cell's type flags; empty and off-map cells give false.
	 */
	public boolean isClosedUpDownAt(int x, int y){
		if (tileAt(x, y) != (byte)-1){

			if (SpriteManager.getBit(tileTypes[tileIndex(tileAt(x, y))], (byte)12)){
				return true;
			}

		}
		return false;
	}

	/**
	 * Tests bit 11 of the cell's type flags; empty and off-map cells give false.
	 */
	public boolean isClosedLeftRightAt(int x, int y){
		if (tileAt(x, y) != (byte)-1){

			if (SpriteManager.getBit(tileTypes[tileIndex(tileAt(x, y))], (byte)11)){
				return true;
			}

		}
		return false;
	}

	/**
	 * Tests bit 0 of the cell's type flags; empty and off-map cells give false.
	 */
	public boolean isDeadlyAt(int x, int y){
		if (tileAt(x, y) != (byte)-1){

			if (SpriteManager.getBit(tileTypes[tileIndex(tileAt(x, y))], (byte)0)){
				return true;
			}

		}
		return false;
	}

	/**
	 * Tests bit 15 of the cell's type flags; empty and off-map cells give false.
	 */
	public boolean isClosedLeftUpAt(int x, int y){
		if (tileAt(x, y) != (byte)-1){

			if (SpriteManager.getBit(tileTypes[tileIndex(tileAt(x, y))], (byte)15)){
				return true;
			}

		}
		return false;
	}







	/**
	 * Tests bit 14 of the cell's type flags; empty and off-map cells give false.
	 */
	public boolean isClosedUpRightAt(int x, int y){
		if (tileAt(x, y) != (byte)-1){
			if (SpriteManager.getBit(tileTypes[tileIndex(tileAt(x, y))], (byte)14)){
				return true;
			}
		}

		return false;
	}







	/**
	 * Tests bit 13 of the cell's type flags; empty and off-map cells give false.
	 */
	public boolean isClosedRightDownAt(int x, int y){
		if (tileAt(x, y) != (byte)-1){

			if (SpriteManager.getBit(tileTypes[tileIndex(tileAt(x, y))], (byte)13)){
				return true;
			}

		}
		return false;
	}

	/**
	 * Tests bit 9 of the cell's type flags; empty and off-map cells give false.
	 */
	public boolean isClosedDownLeftAt(int x, int y){
		if (tileAt(x, y) != (byte)-1){

			if (SpriteManager.getBit(tileTypes[tileIndex(tileAt(x, y))], (byte)9)){
				return true;
			}

		}
		return false;
	}

	public byte tileAt(int px, int py){
		// Outside the map this returns -1. It is the same value an empty cell holds, so callers
		// cannot tell the two apart.
		int col = px / (int)tileWidth;
		int row = py / (int)tileHeight;

		if (col < 0 || col >= mapSize[0] ||
			row < 0 || row >= mapSize[1]){
			return -1;
		}

		// tiles are stored column by column
		int index = (col * mapSize[1]) + row;
		// Example with 16 px tiles and 20 rows: pixel (40, 70) is column 2, row 4, index 2 * 20 +
		// 4 = 44.
		return tiles[index];
	}

	/**
	 * Stores the low 8 bits of tileId in the cell. The buffer is not touched here; placeTile
	 * redraws the cell after its own writes.
	 */
	public void setTile(int px, int py, int tileId){
		int col = px / (int)tileWidth;
		int row = py / (int)tileHeight;

		if (col < 0 || col >= mapSize[0] ||
			row < 0 || row >= mapSize[1]){
			return;
		}

		// Coordinates outside the map are ignored without any signal.
		int index = (col * mapSize[1]) + row;
		tiles[index] = (byte)tileId;
	}

	/**
	 * Keeps the cell's current variant bits and replaces the low 6 bits with animFrame, then
	 * redraws only that cell in the buffer, so no full redraw is needed. Example: variant 2 and
	 * frame 5 store (2 << 6) + 5 = 133, which is -123 as a byte. Frames above 63 spill into the
	 * variant bits, and an empty cell reads as variant 3, so it becomes 192 plus the frame.
	 */
	public void placeTile(int px, int py, int animFrame){
		int animState = (variantAt(px, py) << 6) + animFrame;
		int oldIndex = tileIndex(tileAt(px, py));
		setTile(px, py, animState);
		int newIndex = tileIndex(tileAt(px, py));
		// Snaps to the cell's top-left pixel, then wraps into the buffer the same way
		// drawTileRange places tiles: px 250 gives 240 and then 32, the slot used by tile column
		// 15.
		int gridX = px - (px % (int)tileWidth);
		int gridY = py - (py % (int)tileHeight);
		while (gridX >= bufferWidth){
			gridX -= bufferWidth;
		}
		while (gridY >= bufferHeight){
			gridY -= bufferHeight;
		}
		SpriteManager.drawSprite(mapImage.getGraphics(), 300 + newIndex, gridX, gridY, 0, 0, (int)tileWidth, (int)tileHeight, 20, 0);
	}

	// bits 6-7 of a tile byte hold its variant
	public static int tileVariant(int tileData){
		// The shift keeps the sign, so -1 gives 3; that is why empty cells get frame 3 in
		// drawTileRange.
		return (tileData >> 6) & 3;
	}

	public int variantAt(int px, int py){
		return tileVariant(tileAt(px, py));
	}

	// low 6 bits of a tile byte hold its tile index
	public static int tileIndex(int tileData){
		// Example: the byte -123 (stored from 133) gives -123 & 63 = 5.
		return tileData & 63;
	}

	public int tileIndexAt(int px, int py){
		return tileIndex(tileAt(px, py));
	}

	/**
	 * Maps -128..-1 to 128..255, so -56 becomes 200; this lets map sizes up to 255 tiles be read
	 * from single bytes.
	 */
	static int toUnsigned(byte b){
		int val = b;
		if (b < 0){
			val += 256;
		}
		return val;
	}
}
