/*
 * Loads and caches the game's PNG images and queues draw commands in fixed slots. Images come from
 * /images/ by index into IMAGE_NAMES, with mirrored, flipped and rotated copies made on demand;
 * map tiles load in pages from /images/map/ with all four variants built at once. Each add method
 * except addText culls through isOnScreen, fills one slot of the parallel arrays and appends it to
 * ringBuffer via recordEntry; drawEntry later renders a slot by its kind, sending sprites through
 * drawSprite.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteManager {
	/**
	 * Slot the next add method writes; slots are reused after QUEUE_SIZE entries, so an entry's
	 * data lasts until 200 later entries are queued.
	 */
	static int writeIndex = 0;
	/**
	 * Number of map tile ids on each page of mapImages.
	 */
	public static final int PAGE_SIZE = 300;
	public static final String[] IMAGE_NAMES = new String[]{"monternet", "sp", "logo", "cp", "hud", "numbers", "twinkle",
			"arrow_d", "arrow_l", "arrow_r", "arrow_u", "bobbyRole", "tile", "ice", "tileFinish", "deathAndFade",
			"bobby_idle", "menuBG", "menu"};
	public static final byte KIND_NONE = 0;
	public static final byte KIND_ONE = 1;
	public static final byte KIND_TWO = 2;
	public static final byte KIND_THREE = 3;
	public static final byte KIND_FOUR = 4;
	public static final byte KIND_FIVE = 5;
	public static final byte KIND_SIX = 6;
	public static final byte KIND_SEVEN = 7;
	public static final byte KIND_EIGHT = 8;
	public static final byte KIND_NINE = 9;
	public static final byte KIND_TEN = 10;
	public static final byte KIND_ELEVEN = 11;
	public static final byte KIND_TWELVE = 12;
	public static final byte KIND_THIRTEEN = 13;
	public static final byte KIND_FOURTEEN = 14;
	public static final byte KIND_FIFTEEN = 15;
	public static final byte KIND_SIXTEEN = 16;
	public static final byte KIND_SEVENTEEN = 17;
	public static final byte KIND_EIGHTEEN = 18;
	public static final int SHAPE_LIMIT = 20;
	public static final int VIEW_HEIGHT = 36;
	/**
	 * One row per IMAGE_NAMES entry; the column is the transform 0 to 3, filled lazily by
	 * getImageVariant.
	 */
	private static Image[][] imageCache = new Image[IMAGE_NAMES.length][4];
	/**
	 * Images for draw ids of 1000 and above, indexed by id % 1000 and loaded on first draw.
	 */
	private static Image[] extraImages = new Image[IMAGE_NAMES.length];
	/**
	 * Five pages of map tiles, each a row per tile name with four transform columns, null until
	 * loadMapImages fills it.
	 */
	private static Image[][][] mapImages = new Image[5][][];
	public static final byte LAYER_BACK = 0;
	public static final byte LAYER_MID = 1;
	public static final byte LAYER_FRONT = 2;
	public static final byte LAYER_TOP = 3;
	public static final byte ANCHOR_NONE = 0;
	public static final byte ANCHOR_TOP = 1;
	public static final byte ANCHOR_TOP_RIGHT = 2;
	public static final byte ANCHOR_LEFT = 3;
	public static final byte ANCHOR_CENTER = 4;
	public static final byte ANCHOR_RIGHT = 5;
	public static final int QUEUE_SIZE = 200;
	/**
	 * Slot indices in the order they were queued; ringHead is the next free position and advances
	 * only in recordEntry.
	 */
	public static int[] ringBuffer = new int[200];
	public static short ringHead;
	/**
	 * The parallel arrays below describe one queued entry per slot index. Each add method writes
	 * only the fields its kind reads, so the other fields keep what an earlier entry left in that
	 * slot.
	 */
	static short[] offsetX = new short[200];
	static short[] offsetY = new short[200];
	static short[] spriteWidth = new short[200];
	static short[] spriteHeight = new short[200];
	static short[] spriteX = new short[200];
	static short[] spriteY = new short[200];
	static short[] shapeWidth = new short[200];
	static short[] shapeHeight = new short[200];
	static short[] arcWidth = new short[200];
	static short[] arcHeight = new short[200];
	static short[] zOrder = new short[200];
	static short[] imageIndex = new short[200];
	static int[] anchor = new int[200];
	static byte[] spriteLayer = new byte[200];
	static boolean[] filled = new boolean[200];
	static int[] color = new int[200];
	static String[] textValue = new String[200];
	static byte[] kind = new byte[200];
	public static final byte KIND_TEXT_MAX = 15;
	public static final byte KIND_RECT_MAX = 14;
	public static final byte KIND_RECT_BASE = 13;
	public static final byte KIND_FILL_BASE = 12;
	public static final byte KIND_LINE_BASE = 11;
	public static final byte KIND_ARC_BASE = 10;
	public static final byte KIND_SPRITE_BASE = 9;
	public static final byte KIND_TEXT_BASE = 8;
	public static final byte KIND_SPRITE_BYTES = 7;
	public static final byte KIND_SPRITE_SHORTS = 6;
	public static final byte KIND_SPRITE_INTS = 5;
	public static final byte FLAG_FOUR = 4;
	public static final byte FLAG_THREE = 3;
	public static final byte FLAG_TWO = 2;
	public static final byte FLAG_ONE = 1;
	public static final byte FLAG_ZERO = 0;

	/**
	 * A failed load returns null, which is stored as null, so each later call tries the file
	 * again.
	 */
	public static Image getImage(int index) {
		Image cached = imageCache[index][0];
		if (cached == null) {
			imageCache[index][0] = loadImage(IMAGE_NAMES[index]);
			cached = imageCache[index][0];
		}

		return cached;
	}

	/**
	 * TRANS_MIRROR reverses columns; flipImage's TRANS_MIRROR_ROT180 reverses rows; rotateImage's
	 * TRANS_ROT180 reverses both.
	 */
	public static Image mirrorImage(Image source) {
		return Image.createImage(source, 0, 0, source.getWidth(), source.getHeight(), Sprite.TRANS_MIRROR);
	}

	public static Image flipImage(Image source) {
		return Image.createImage(source, 0, 0, source.getWidth(), source.getHeight(), Sprite.TRANS_MIRROR_ROT180);
	}

	public static Image rotateImage(Image source) {
		return Image.createImage(source, 0, 0, source.getWidth(), source.getHeight(), Sprite.TRANS_ROT180);
	}

	/**
	 * Slot 0 holds the original image, 1 the mirrored, 2 the flipped and 3 the rotated one.
	 */
	public static Image getImageVariant(int index, int transform) {
		// transform must be 0 to 3, the row width. If the original failed to load, building a
		// variant throws NullPointerException from getWidth.
		Image original = getImage(index);
		if (imageCache[index][transform] == null) {
			switch (transform) {
			case 0:
				// Reached only when the load failed, since getImage has already filled column 0,
				// so this returns null.
				return original;
			case 1:
				imageCache[index][transform] = mirrorImage(original);
				break;
			case 2:
				imageCache[index][transform] = flipImage(original);
				break;
			case 3:
				imageCache[index][transform] = rotateImage(original);
			}
		}

		return imageCache[index][transform];
	}

	public static Image getMapImage(int imageIndex, int transform) {
		// Example: id 650 gives page 2, tile 50. The page must be loaded by loadMapImages and not
		// dropped by unloadMapsExcept, or the lookup throws NullPointerException.
		int pageIndex = imageIndex / PAGE_SIZE;
		int local = imageIndex % PAGE_SIZE;
		return mapImages[pageIndex][local][transform];
	}

	public static Image[] loadMapImages(String[] names, int pageIndex) {
		mapImages[pageIndex] = null;
		mapImages[pageIndex] = new Image[names.length][4];

		for (int i = 0; i < names.length; i++) {
			try {
				// A file that fails to load leaves that tile's four entries null and the loop
				// moves on; the method returns null, and images are reached through getMapImage.
				mapImages[pageIndex][i][0] = Image
						.createImage("/images/map/" + names[i] + ".png");
				mapImages[pageIndex][i][1] = mirrorImage(mapImages[pageIndex][i][0]);
				mapImages[pageIndex][i][2] = flipImage(mapImages[pageIndex][i][0]);
				mapImages[pageIndex][i][3] = rotateImage(
						mapImages[pageIndex][i][0]);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	public static Image createBlankImage(int w, int h) {
		return Image.createImage(w, h);
	}

	public static Image loadImage(String name) {
		try {
			Image image = Image.createImage("/images/" + name + ".png");
			return image;
		} catch (Exception e) {
			System.out.println("imgName:" + name);
			e.printStackTrace();
			return null;
		}
	}

	public static void clearImageSlot(int index) {
		// Replaces the row with four empty columns, so the original and its variants load again on
		// next use.
		imageCache[index] = null;
		imageCache[index] = new Image[4];
	}

	/**
	 * Clears each cached row whose index is absent from keep; an empty keep clears all of them.
	 * extraImages and map pages stay as they are.
	 */
	public static void unloadImagesExcept(int[] keep) {
		for (int i = 0; i < imageCache.length; i++) {
			boolean discard = true;

			for (int k = 0; k < keep.length; k++) {
				if (keep[k] == i) {
					discard = false;
					break;
				}
			}

			if (discard) {
				clearImageSlot(i);
			}
		}

	}

	/**
	 * Nulls each page absent from keep; getMapImage on a dropped page fails until loadMapImages
	 * refills it.
	 */
	public static void unloadMapsExcept(int[] keep) {
		for (int i = 0; i < mapImages.length; i++) {
			boolean discard = true;

			for (int k = 0; k < keep.length; k++) {
				if (keep[k] == i) {
					discard = false;
					break;
				}
			}

			if (discard) {
				mapImages[i] = null;
			}
		}

	}

	/**
	 * Text skips the on-screen check, so it is recorded whatever its position.
	 */
	public static void addText(byte kind, String text, int x, int y, int anchorValue, int colorValue, int zOrderValue) {
		textValue[writeIndex] = text;
		SpriteManager.kind[writeIndex] = kind;
		spriteX[writeIndex] = (short) x;
		spriteY[writeIndex] = (short) y;
		anchor[writeIndex] = anchorValue;
		color[writeIndex] = colorValue;
		zOrder[writeIndex] = (short) zOrderValue;
		recordEntry();
	}

	/**
	 * Stored only when isOnScreen accepts the box; int values are narrowed to short, so
	 * coordinates beyond -32768..32767 wrap.
	 */
	public static void addArcShape(byte kind, int x, int y, int w, int h, boolean isFilled, int anchorValue,
			int colorValue, int zOrderValue) {
		if (isOnScreen(x, y, w, h, anchorValue)) {
			SpriteManager.kind[writeIndex] = kind;
			spriteX[writeIndex] = (short) x;
			spriteY[writeIndex] = (short) y;
			shapeWidth[writeIndex] = (short) w;
			shapeHeight[writeIndex] = (short) h;
			filled[writeIndex] = isFilled;
			anchor[writeIndex] = anchorValue;
			color[writeIndex] = colorValue;
			zOrder[writeIndex] = (short) zOrderValue;
			recordEntry();
		}
	}

	/**
	 * arcW and arcH feed drawEntry as the corner arc sizes of a round rectangle (kind 0) or the
	 * start and sweep angles of an arc (kind 2).
	 */
	public static void addFilledShape(byte kind, int x, int y, int w, int h, int arcW, int arcH, boolean fillMode,
			int anchorValue, int colorValue, int zOrderValue) {
		if (isOnScreen(x, y, w, h, anchorValue)) {
			SpriteManager.kind[writeIndex] = kind;
			spriteX[writeIndex] = (short) x;
			spriteY[writeIndex] = (short) y;
			shapeWidth[writeIndex] = (short) w;
			shapeHeight[writeIndex] = (short) h;
			arcWidth[writeIndex] = (short) arcW;
			arcHeight[writeIndex] = (short) arcH;
			filled[writeIndex] = fillMode;
			anchor[writeIndex] = anchorValue;
			color[writeIndex] = colorValue;
			zOrder[writeIndex] = (short) zOrderValue;
			recordEntry();
		}
	}

	/**
	 * Fits kind 3, where drawEntry draws a line from x, y to the point held in w and h.
	 */
	public static void addShape(byte kind, int x, int y, int w, int h, int anchorValue, int colorValue,
			int zOrderValue) {
		if (isOnScreen(x, y, w, h, anchorValue)) {
			SpriteManager.kind[writeIndex] = kind;
			spriteX[writeIndex] = (short) x;
			spriteY[writeIndex] = (short) y;
			shapeWidth[writeIndex] = (short) w;
			shapeHeight[writeIndex] = (short) h;
			anchor[writeIndex] = anchorValue;
			color[writeIndex] = colorValue;
			zOrder[writeIndex] = (short) zOrderValue;
			recordEntry();
		}
	}

	public static void addSprite(int imageId, int x, int y, int anchorValue, byte layer, int zOrderValue) {
		// Size comes from the whole cached image and the source offset is 0, 0, so the entry draws
		// all of it; a failed load makes getWidth throw NullPointerException.
		Image img = getImage(imageId);
		int w = img.getWidth();
		int h = img.getHeight();
		if (isOnScreen(x, y, w, h, anchorValue)) {
			imageIndex[writeIndex] = (short) imageId;
			spriteX[writeIndex] = (short) x;
			spriteY[writeIndex] = (short) y;
			offsetX[writeIndex] = 0;
			offsetY[writeIndex] = 0;
			spriteWidth[writeIndex] = (short) w;
			spriteHeight[writeIndex] = (short) h;
			anchor[writeIndex] = anchorValue;
			spriteLayer[writeIndex] = layer;
			zOrder[writeIndex] = (short) zOrderValue;
			kind[writeIndex] = KIND_SPRITE_INTS;
			recordEntry();
		}
	}

	public static void addSpriteFull(int imageId, int x, int y, int offX, int offY, int w, int h, int anchorValue,
			byte layer, int zOrderValue) {
		if (isOnScreen(x, y, w, h, anchorValue)) {
			imageIndex[writeIndex] = (short) imageId;
			spriteX[writeIndex] = (short) x;
			spriteY[writeIndex] = (short) y;
			offsetX[writeIndex] = (short) offX;
			offsetY[writeIndex] = (short) offY;
			spriteWidth[writeIndex] = (short) w;
			spriteHeight[writeIndex] = (short) h;
			anchor[writeIndex] = anchorValue;
			spriteLayer[writeIndex] = layer;
			zOrder[writeIndex] = (short) zOrderValue;
			kind[writeIndex] = KIND_SPRITE_INTS;
			recordEntry();
		}
	}

	public static void addSpriteBytes(int imageId, int x, int y, byte[] frame, int anchorValue, byte layer,
			int zOrderValue) {
		// frame holds source x, source y, width and height in that order; bytes are signed, so
		// each value lies in -128..127.
		int w = frame[2];
		int h = frame[3];
		if (isOnScreen(x, y, w, h, anchorValue)) {
			imageIndex[writeIndex] = (short) imageId;
			spriteX[writeIndex] = (short) x;
			spriteY[writeIndex] = (short) y;
			offsetX[writeIndex] = frame[0];
			offsetY[writeIndex] = frame[1];
			spriteWidth[writeIndex] = (short) w;
			spriteHeight[writeIndex] = (short) h;
			anchor[writeIndex] = anchorValue;
			spriteLayer[writeIndex] = layer;
			zOrder[writeIndex] = (short) zOrderValue;
			kind[writeIndex] = KIND_SPRITE_INTS;
			recordEntry();
		}
	}

	public static void addSpriteShorts(int imageId, int x, int y, short[] frame, int anchorValue, byte layer,
			int zOrderValue) {
		int w = frame[2];
		int h = frame[3];
		if (isOnScreen(x, y, w, h, anchorValue)) {
			imageIndex[writeIndex] = (short) imageId;
			spriteX[writeIndex] = (short) x;
			spriteY[writeIndex] = (short) y;
			offsetX[writeIndex] = frame[0];
			offsetY[writeIndex] = frame[1];
			spriteWidth[writeIndex] = (short) w;
			spriteHeight[writeIndex] = (short) h;
			anchor[writeIndex] = anchorValue;
			spriteLayer[writeIndex] = layer;
			zOrder[writeIndex] = (short) zOrderValue;
			kind[writeIndex] = KIND_SPRITE_INTS;
			recordEntry();
		}
	}

	public static void addSpriteInts(int imageId, int x, int y, int[] frame, int anchorValue, byte layer,
			int zOrderValue) {
		int w = frame[2];
		int h = frame[3];
		if (isOnScreen(x, y, w, h, anchorValue)) {
			imageIndex[writeIndex] = (short) imageId;
			spriteX[writeIndex] = (short) x;
			spriteY[writeIndex] = (short) y;
			offsetX[writeIndex] = (short) frame[0];
			offsetY[writeIndex] = (short) frame[1];
			spriteWidth[writeIndex] = (short) w;
			spriteHeight[writeIndex] = (short) h;
			anchor[writeIndex] = anchorValue;
			spriteLayer[writeIndex] = layer;
			zOrder[writeIndex] = (short) zOrderValue;
			kind[writeIndex] = KIND_SPRITE_INTS;
			recordEntry();
		}
	}

	/**
	 * Draws the w by h region at srcX, srcY so that drawX, drawY is the point named by
	 * anchorValue; transform 0 to 3 picks the original, mirrored, flipped or rotated image.
	 */
	public static void drawSprite(Graphics g, int imageId, int drawX, int drawY, int srcX, int srcY, int w, int h,
			int anchorValue, int transform) {
		// Ids below 300 are cached images, below 1000 map tiles, the rest extra images.
		Image img;
		// getMapImage receives the full id, so 300..599 read page 1, 600..899 page 2 and 900..999
		// page 3. Extra images use id % 1000, so 1005 reads extraImages[5], loaded on first use
		// from IMAGE_NAMES[5].
		if (imageId >= 300) {
			if (imageId < 1000) {
				img = getMapImage(imageId, transform);
			} else {
				if (extraImages[imageId % 1000] == null) {
					extraImages[imageId % 1000] = loadImage(IMAGE_NAMES[imageId % 1000]);
				}
				img = extraImages[imageId % 1000];
			}
		} else {
			img = getImageVariant(imageId, transform);
		}

		// Map the source region onto the transformed image.
		switch (transform) {
		// Example: image width 64, srcX 16, w 16 gives srcX 64 - 32 = 32, the same columns once
		// the image is reversed.
		case 1:
			srcX = img.getWidth() - (srcX + w);
			break;
		case 2:
			srcY = img.getHeight() - (srcY + h);
			break;
		case 3:
			srcX = img.getWidth() - (srcX + w);
			srcY = img.getHeight() - (srcY + h);
		}

		// The clip is the destination box and the whole image is shifted by the source position,
		// so only the region shows. Anchors are Graphics sums: 3 HCENTER|VCENTER, 17 TOP|HCENTER,
		// 20 TOP|LEFT, 24 TOP|RIGHT, 33 BOTTOM|HCENTER, 36 BOTTOM|LEFT; other values draw nothing.
		switch (anchorValue) {
		case 3:
			g.setClip(drawX - (w >>> 1), drawY - (h >>> 1), w, h);
			g.drawImage(img, drawX - srcX - (w >>> 1), drawY - srcY - (h >>> 1), 4 | Graphics.TOP);
			break;
		case 17:
			g.setClip(drawX - (w >>> 1), drawY, w, h);
			g.drawImage(img, drawX - srcX - (w >>> 1), drawY - srcY, 4 | Graphics.TOP);
			break;
		case 20:
			g.setClip(drawX, drawY, w, h);
			// Example: drawX 40, srcX 16 puts the image's left edge at 24, so clip columns 40 to
			// 40+w show source columns 16 to 16+w.
			g.drawImage(img, drawX - srcX, drawY - srcY, 4 | Graphics.TOP);
			break;
		case 24:
			g.setClip(drawX - w, drawY, w, h);
			g.drawImage(img, drawX - srcX - w, drawY - srcY, 4 | Graphics.TOP);
			break;
		case 33:
			g.setClip(drawX - (w >>> 1), drawY - h, w, h);
			g.drawImage(img, drawX - srcX - (w >>> 1), drawY - srcY - h, 4 | Graphics.TOP);
			break;
		case 36:
			g.setClip(drawX, drawY - h, w, h);
			g.drawImage(img, drawX - srcX, drawY - srcY - h, 4 | Graphics.TOP);
		}

		// Restores the clip to the 176 by 208 view at the camera origin for later drawing.
		g.setClip(TileMap.cameraX, TileMap.cameraY, 176, 208);
	}

	/**
	 * Only TOP|LEFT (20) and BOTTOM|LEFT (36) are tested; other anchors return false and the add
	 * methods drop the entry. Example for 20 with the camera at 0, 0: x -10 with w 16 passes
	 * because -10 > -16.
	 */
	public static final boolean isOnScreen(int x, int y, int w, int h, int anchorValue) {
		switch (anchorValue) {
		case 20:
			if (x - TileMap.cameraX > -w && x - TileMap.cameraX < 176 && y - TileMap.cameraY > -h
					&& y - TileMap.cameraY < 208) {
				return true;
			}
			break;
		case 36:
			// With a bottom anchor y is the lower edge, so the box shows while y lies above 0 and
			// below 208 + h relative to the camera.
			if (x - TileMap.cameraX > -w && x - TileMap.cameraX < 176 && y - TileMap.cameraY > 0
					&& y - TileMap.cameraY < 208 + h) {
				return true;
			}
		}

		return false;
	}

	public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// y is each box's bottom edge and edges are inclusive, so boxes at x 0 with width 10 and
		// at x 10 overlap.
		int top1 = y1 - h1;
		int top2 = y2 - h2;
		return x1 <= x2 + w2 && x2 <= x1 + w1 && top1 <= top2 + h2 && top2 <= top1 + h1;
	}

	public static boolean collides(GameObject a, GameObject b) {
		return overlaps(a.x, a.y, a.width, a.height, b.x, b.y, b.width, b.height);
	}

	public static void drawText(Graphics g, String text, int x, int y, int anchorValue, int colorValue) {
		g.setColor(colorValue);
		g.drawString(text, x, y, anchorValue);
	}

	/**
	 * Queues the slot just filled and advances the write index, wrapping at QUEUE_SIZE.
	 */
	private static void recordEntry() {
		ringBuffer[ringHead++] = writeIndex;
		if (++writeIndex == QUEUE_SIZE) {
			writeIndex = 0;
		}
	}

	public static void drawEntry(Graphics g, int index) {
		int drawY;
		// Kinds 0, 1 and 2 treat any anchor other than TOP|LEFT (20) as bottom-anchored and move
		// the top up by the height: y 100, height 20 draws from 80.
		switch (kind[index]) {
		case KIND_NONE:
			drawY = spriteY[index];
			if (anchor[index] != (4 | Graphics.TOP)) {
				drawY = spriteY[index] - shapeHeight[index];
			}

			g.setColor(color[index]);
			if (filled[index]) {
				g.fillRoundRect(spriteX[index], drawY, shapeWidth[index], shapeHeight[index], arcWidth[index],
						arcHeight[index]);
			} else {
				g.drawRoundRect(spriteX[index], drawY, shapeWidth[index], shapeHeight[index], arcWidth[index],
						arcHeight[index]);
			}
			break;
		case 1:
			drawY = spriteY[index];
			if (anchor[index] != (4 | Graphics.TOP)) {
				drawY = spriteY[index] - shapeHeight[index];
			}

			g.setColor(color[index]);
			if (filled[index]) {
				g.fillRect(spriteX[index], drawY, shapeWidth[index], shapeHeight[index]);
			} else {
				g.drawRect(spriteX[index], drawY, shapeWidth[index], shapeHeight[index]);
			}
			break;
		case 2:
			drawY = spriteY[index];
			if (anchor[index] != 20) {
				drawY = spriteY[index] - shapeHeight[index];
			}

			g.setColor(color[index]);
			if (filled[index]) {
				g.fillArc(spriteX[index], drawY, shapeWidth[index], shapeHeight[index], arcWidth[index],
						arcHeight[index]);
			} else {
				g.drawArc(spriteX[index], drawY, shapeWidth[index], shapeHeight[index], arcWidth[index],
						arcHeight[index]);
			}
			break;
		case 3:
			g.setColor(color[index]);
			// Draws from x, y to the end point stored in shapeWidth and shapeHeight.
			g.drawLine(spriteX[index], spriteY[index], shapeWidth[index], shapeHeight[index]);
			break;
		case 4:
			drawText(g, textValue[index], spriteX[index], spriteY[index], anchor[index], color[index]);
			break;
		case 5:
			// The stored layer is passed as drawSprite's transform, so it picks the image variant
			// and must be 0 to 3.
			drawSprite(g, imageIndex[index], spriteX[index], spriteY[index], offsetX[index], offsetY[index],
					spriteWidth[index], spriteHeight[index], anchor[index], spriteLayer[index]);
		}

	}

	public static boolean getBit(short bits, byte index) {
		// Example: bits 5 (binary 101) gives true for index 0 and 2, false for 1.
		return (bits >> index & 1) == 1;
	}
}
