/*
 * Runs one level screen on a grid of 16-pixel cells. step updates the player controller, moves the
 * camera after the player, checks the time limit and completion, shakes the camera, then queues
 * the laser line: drawLaserPath draws the chain of turning objects that traceLaser stored in path,
 * and drawLaser draws the straight run from the last map object. render draws the map and, while
 * playing, advances the static ticks counter and queues the HUD sprites. The finished flag, set
 * when a line run reaches type 26, starts drawBlink's animation. reset reloads the level for
 * levelIndex and clears the timer, flags and per-object counters.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScreen {
    GameCanvas canvas;
    /**
     * Map, camera and the mapObjects rows. For ordinary rows field 0 is x, 1 is y and 2 is the
     * type; field 3 is a counter that reset zeroes, and traceLaser writes an outgoing direction
     * into field 5. The last rows are read in other ways: see step, drawBlink, animateMarker and
     * reset.
     */
    TileMap level;
    /**
     * Player controller. Besides movement it answers findCharacterAt (a mapObjects index, or -1
     * for an empty cell) and holds the laserOn, lookMode, hasKey, kind and levelComplete values
     * this class reads.
     */
    PlayerController state;
    /**
     * Set to 16 in the constructor, the same cell size that the scan loops and sprite offsets
     * write as the literal 16.
     */
    final byte cellSize;
    /**
     * Set by any laser run that reaches a type 26 object; drawBlink plays its animation only while
     * it is set, and reset clears it.
     */
    boolean finished;
    /**
     * render advances ticks only while this is true; checkGameOver clears it when the level is
     * complete, so ticks stops advancing from then on.
     */
    public boolean running;
    /**
     * Bubble animation index, cycled 0 to 4 by drawBubble; reset does not touch it.
     */
    int animFrame;
    int[][] spawnTable;
    Vector extras;
    int tryCounter;
    /**
     * Level number handed to loadLevel and resetToStart by reset, so it has to hold the wanted
     * level before reset runs.
     */
    byte levelIndex;
    /**
     * Static frame count shared by every GameScreen. render adds one per playing frame while
     * running is true; drawTimer derives the clock from it and checkGameOver compares it with the
     * time limit. reset sets it back to 0.
     */
    public static int ticks = 0;
    /**
     * Four timer digits. drawTimer steps them from ticks and wraps them: clockSeconds at 10,
     * clockTens at 6, clockMinutes at 10, clockMinuteTens at 6.
     */
    int clockSeconds;
    int clockTens;
    int clockMinutes;
    int clockMinuteTens;
    static Random random = new Random();
    byte mode;
    
    /**
     * Source rectangles for line sprites: entry 0 for horizontal pieces, entry 1 for vertical
     * pieces, entry 2 for the corner drawn on each turning tile in drawLaserPath.
     */
    short[][] pushSprites = {
        { 32, 32, 16, 16 },
        { 48, 32, 16, 16 },
        { 64, 32, 16, 16 }
    };
    /**
     * Holds the rows collected by traceLaser in the order reached; drawLaserPath reads it every
     * step.
     */
    Vector path;
    
    /**
     * Index into drawBlink's ten-frame list. It is 0 after reset, counts up while the animation
     * plays, and is set to 100 when it ends so no frame is drawn again.
     */
    int blinkFrame;
    
    /**
     * Five 8 by 8 rectangles side by side, stepped through in order by drawBubble.
     */
    short[][] bubbleFrames = {
        { 0, 0, 8, 8 },
        { 8, 0, 8, 8 },
        { 16, 0, 8, 8 },
        { 24, 0, 8, 8 },
        { 32, 0, 8, 8 }
    };
    
    /**
     * Source rectangles for digits 0 to 9, each 5 pixels wide; entry 10 is 4 pixels wide, and
     * drawTimer draws it between the minutes and the seconds.
     */
    int[][] digitRects = {
        { 0, 0, 5, 8 },
        { 5, 0, 5, 8 },
        { 10, 0, 5, 8 },
        { 15, 0, 5, 8 },
        { 20, 0, 5, 8 },
        { 25, 0, 5, 8 },
        { 30, 0, 5, 8 },
        { 35, 0, 5, 8 },
        { 40, 0, 5, 8 },
        { 45, 0, 5, 8 },
        { 50, 0, 4, 8 }
    };
    
    byte[] digits;
    /**
     * Static count of remaining shake frames; shake lowers it by one per call and moves cameraY
     * while it is above 0.
     */
    static byte shakeTicks = 0;

    /**
     * level is built before the controller, so when PlayerController's constructor receives this
     * screen, canvas and level are already assigned. The 176 and 208 passed to TileMap are the
     * same width and height that render fills each frame.
     */
    public GameScreen() {
        this.cellSize = 16;
        this.finished = false;
        this.running = true;
        this.spawnTable = null;
        this.path = new Vector();
        this.blinkFrame = 0;
        this.canvas = GameCanvas.instance;
        this.level = new TileMap(176, 208);
        this.state = new PlayerController(this);
    }
    
    /**
     * Only clears the controller's direction flags; movement, camera and laser updates happen in
     * step.
     */
    public void update() {
        this.state.resetDirectionFlags();
    }
    
    /**
     * Passes the key code to the controller unchanged.
     */
    public void handleInput(int key) {
        this.state.handleKeyInput(key);
    }
    
    /**
     * Draws a line from the cell next to (xPos, yPos) in the given direction (0 left, 1 right, 2
     * up, 3 down), one 16-pixel cell at a time. Empty cells, and cells holding any other object,
     * get a sprite. A turning object (31, 32, 33, 35) stops the line; reaching type 26 sets
     * finished and also stops it. Does nothing unless laserOn is set.
     */
    public void drawLaser(int xPos, int yPos, int direction) {
        int charIndex;
        
        if (!this.state.laserOn) return;
        
        switch (direction) {
            case 0:  // Left
                // Starts one cell left of the source. The loop runs while checkX > 0, so a cell at
                // x 0 is never tested; the up scan below uses >= 0 and does test y 0.
                int checkX = xPos - 16;
                while (checkX > 0) {
                    charIndex = this.state.findCharacterAt(checkX, yPos);
                    // The test reduces to: an object is in the cell and its type is 31, 32, 33, 35
                    // or 26, since charIndex == -1 cannot hold once charIndex != -1 has passed.
                    // Any other cell, empty or holding another type, goes to the else branch, gets
                    // a piece, and the scan moves on one cell.
                    if (charIndex != -1 && (charIndex == -1 || this.level.mapObjects[charIndex][2] == 32 || 
                            this.level.mapObjects[charIndex][2] == 33 || this.level.mapObjects[charIndex][2] == 35 || 
                            this.level.mapObjects[charIndex][2] == 31 || this.level.mapObjects[charIndex][2] == 26)) {
                        // At this point the type is one of the five. A non-turning one can only be
                        // 26, so the inner test always holds; it sets finished and leaves the
                        // while loop. A turning type also leaves the loop. In both cases no piece
                        // is drawn on the blocking cell.
                        if (this.level.mapObjects[charIndex][2] != 32 && this.level.mapObjects[charIndex][2] != 33 && 
                                this.level.mapObjects[charIndex][2] != 35 && this.level.mapObjects[charIndex][2] != 31) {
                            if (this.level.mapObjects[charIndex][2] == 26) {
                                this.finished = true;
                                break;
                            }
                        } else break;
                    } else {
                        SpriteManager.addSpriteShorts(12, checkX, yPos, this.pushSprites[0], 36, (byte) 0, 200);
                        checkX -= 16;
                    }
                }
            break;
            case 1:  // Right
                checkX = xPos + 16;
                // The right bound is inclusive: with mapSize[0] of 10 the scan tests up to checkX
                // 160.
                while (checkX <= this.level.mapSize[0] * 16) {
                    charIndex = this.state.findCharacterAt(checkX, yPos);
                    if (charIndex != -1 && (charIndex == -1 || this.level.mapObjects[charIndex][2] == 32 || 
                            this.level.mapObjects[charIndex][2] == 33 || this.level.mapObjects[charIndex][2] == 35 || 
                            this.level.mapObjects[charIndex][2] == 31 || this.level.mapObjects[charIndex][2] == 26)) {
                        if (this.level.mapObjects[charIndex][2] != 32 && this.level.mapObjects[charIndex][2] != 33 && 
                                this.level.mapObjects[charIndex][2] != 35 && this.level.mapObjects[charIndex][2] != 31) {
                            if (this.level.mapObjects[charIndex][2] == 26) {
                                this.finished = true;
                                break;
                            }
                        } else break;
                    } else {
                        SpriteManager.addSpriteShorts(12, checkX, yPos, this.pushSprites[0], 36, (byte) 0, 200);
                        checkX += 16;
                    }
                }
            break;
            case 2:  // Up
                int checkY = yPos - 16;
                while (checkY >= 0) {
                    charIndex = this.state.findCharacterAt(xPos, checkY);
                    if (charIndex != -1 && (charIndex == -1 || this.level.mapObjects[charIndex][2] == 32 || 
                            this.level.mapObjects[charIndex][2] == 33 || this.level.mapObjects[charIndex][2] == 35 || 
                            this.level.mapObjects[charIndex][2] == 31 || this.level.mapObjects[charIndex][2] == 26)) {
                        if (this.level.mapObjects[charIndex][2] != 32 && this.level.mapObjects[charIndex][2] != 33 && 
                                this.level.mapObjects[charIndex][2] != 35 && this.level.mapObjects[charIndex][2] != 31) {
                            if (this.level.mapObjects[charIndex][2] == 26) {
                                this.finished = true;
                                break;
                            }
                        } else break;
                    } else {
                        // Vertical runs use pushSprites[1]; horizontal runs use pushSprites[0].
                        SpriteManager.addSpriteShorts(12, xPos, checkY, this.pushSprites[1], 36, (byte) 0, 200);
                        checkY -= 16;
                    }
                }
            break;
            case 3:  // Down
                checkY = yPos + 16;
                // Same inclusive bound as the right scan, using mapSize[1] for the height.
                while (checkY <= this.level.mapSize[1] * 16) {
                    charIndex = this.state.findCharacterAt(xPos, checkY);
                    if (charIndex != -1 && (charIndex == -1 || this.level.mapObjects[charIndex][2] == 32 || 
                            this.level.mapObjects[charIndex][2] == 33 || this.level.mapObjects[charIndex][2] == 35 || 
                            this.level.mapObjects[charIndex][2] == 31 || this.level.mapObjects[charIndex][2] == 26)) {
                        if (this.level.mapObjects[charIndex][2] != 32 && this.level.mapObjects[charIndex][2] != 33 && 
                                this.level.mapObjects[charIndex][2] != 35 && this.level.mapObjects[charIndex][2] != 31) {
                            if (this.level.mapObjects[charIndex][2] == 26) {
                                this.finished = true;
                                break;
                            }
                        } else break;
                    } else {
                        SpriteManager.addSpriteShorts(12, xPos, checkY, this.pushSprites[1], 36, (byte) 0, 200);
                        checkY += 16;
                    }
                }
            break;
        }
    }
    
    /**
     * Draws the line along the recorded path in three parts: a corner sprite on each path tile,
     * straight pieces between consecutive tiles, and a free run out of the last tile in the
     * direction it turns to. An empty path draws nothing. Nothing runs unless laserOn is set.
     */
    public void drawLaserPath() {
        // Direction from tile i to tile i + 1, numbered as in drawLaser: 0 left, 1 right, 2 up, 3
        // down.
        int retval = -1;
        if (!this.state.laserOn) return;
        
        // path holds the map object arrays themselves, so this copy, taken on each call, reflects
        // their current x, y and type; only the first three fields are copied.
        int pathLen = this.path.size();
        int[][] pathTiles = new int[pathLen][3];
        
        for (int i = 0; i < pathLen; i++) {
            int[] tile = (int[])this.path.elementAt(i);
            for (int j = 0; j < 3; j++) {
                pathTiles[i][j] = tile[j];
            }
        }
        
        for (int i = 0; i < pathLen; i++) {
            int tileType = pathTiles[i][2];
            int dirPath = -1;
            
            // The corner's byte argument comes from the tile type: 31 gives 1, 32 gives 3, 33
            // gives 2, 35 gives 0. Any other type leaves dirPath at -1, and no corner is drawn.
            switch (tileType) {
                case 31:
                    dirPath = 1;
                    break;
                case 32:
                    dirPath = 3;
                    break;
                case 33:
                    dirPath = 2;
                    break;
                case 35:
                    dirPath = 0;
            }
            
            if (dirPath != -1) {
                SpriteManager.addSpriteShorts(12, pathTiles[i][0], pathTiles[i][1], this.pushSprites[2], 36, (byte) dirPath, 200);
            }
            
            // Fill the cells between this path tile and the next one
            if (i + 1 != pathLen) {
                int x1 = pathTiles[i][0];
                int x2 = pathTiles[i+1][0];
                int y1 = pathTiles[i][1];
                int y2 = pathTiles[i+1][1];
                
                // Example: tile (32, 64) followed by (32, 16) shares x with y1 > y2, so retval is
                // 2 and case 2 draws vertical pieces at y 48 and 32, stopping before 16. Tiles 16
                // apart draw nothing, since the first k already equals the next tile's coordinate.
                if (x1 == x2) {
                    if (y1 > y2) {
                        retval = 2;
                    } else {
                        retval = 3;
                    }
                } else if (y1 == y2) {
                    if (x1 > x2) {
                        retval = 0;
                    } else {
                        retval = 1;
                    }
                }
                
                // Pieces go only on the cells strictly between the two tiles; the tiles themselves
                // get corners from the step above.
                switch (retval) {
                    case 0:
                        for (int k = x1 - 16; k > x2; k -= 16) {
                            SpriteManager.addSpriteShorts(12, k, y1, this.pushSprites[0], 36, (byte) 0, 200);
                        }
                        break;
                    case 1:
                        for (int k = x1 + 16; k < x2; k += 16) {
                            SpriteManager.addSpriteShorts(12, k, y1, this.pushSprites[0], 36, (byte) 0, 200);
                        }
                        break;
                    case 2:
                        for (int k = y1 - 16; k > y2; k -= 16) {
                            SpriteManager.addSpriteShorts(12, x1, k, this.pushSprites[1], 36, (byte) 0, 200);
                        }
                        break;
                    case 3:
                        for (int k = y1 + 16; k < y2; k += 16) {
                            SpriteManager.addSpriteShorts(12, x1, k, this.pushSprites[1], 36, (byte) 0, 200);
                        }
                }
            }
            
            // With a single path tile there is no previous tile to give the incoming direction.
            // Field 2 of the last map object is used instead; step passes the same field to
            // drawLaser as its direction.
            if (pathLen == 1) {
                int x1 = pathTiles[0][0];
                int y1 = pathTiles[0][1];
                int tileType2 = this.level.mapObjects[this.level.mapObjects.length - 1][2];
                int dirLast = tileType;
                int dirPathLast = -1;
                
                // This is the same turn table as in traceLaser: incoming direction plus tile type
                // give the outgoing direction. Any combination not listed leaves -1, and no run is
                // drawn.
                switch (tileType2) {
                    case 0:
                        if (dirLast == 32) {
                            dirPathLast = 3;
                        } else if (dirLast == 31) {
                            dirPathLast = 2;
                        }
                        break;
                    case 1:
                        if (dirLast == 33) {
                            dirPathLast = 3;
                        } else if (dirLast == 35) {
                            dirPathLast = 2;
                        }
                        break;
                    case 2:
                        if (dirLast == 32) {
                            dirPathLast = 1;
                        } else if (dirLast == 33) {
                            dirPathLast = 0;
                        }
                        break;
                    case 3:
                        if (dirLast == 35) {
                            dirPathLast = 0;
                        } else if (dirLast == 31) {
                            dirPathLast = 1;
                        }
                }
                
                // The free run obeys the same stop rules as drawLaser: a turning object ends it,
                // and type 26 sets finished.
                switch (dirPathLast) {
                    case 0:
                        // Each free run walks cells as drawLaser does, stepping k; a break inside
                        // the if leaves the for loop, and the case's own break then leaves the
                        // switch.
                        for (int k = x1 - 16; k > 0; k -= 16) {
                            int charIndex = this.state.findCharacterAt(k, y1);
                            if (charIndex != -1 && (charIndex == -1 || this.level.mapObjects[charIndex][2] == 32 || 
                                    this.level.mapObjects[charIndex][2] == 33 || this.level.mapObjects[charIndex][2] == 35 || 
                                    this.level.mapObjects[charIndex][2] == 31 || this.level.mapObjects[charIndex][2] == 26)) {
                                if (this.level.mapObjects[charIndex][2] != 32 && this.level.mapObjects[charIndex][2] != 33 && 
                                        this.level.mapObjects[charIndex][2] != 35 && this.level.mapObjects[charIndex][2] != 31) {
                                    if (this.level.mapObjects[charIndex][2] == 26) {
                                        this.finished = true;
                                        break;
                                    }
                                } else break;
                            } else {
                                SpriteManager.addSpriteShorts(12, k, y1, this.pushSprites[0], 36, (byte) 0, 200);
                            }
                        }
                        break;
                    case 1:
                        // Bounds match drawLaser: the left run stops before 0, the right and down
                        // runs may reach mapSize times 16, and the up run may reach 0.
                        for (int k = x1 + 16; k <= this.level.mapSize[0] * 16; k += 16) {
                            int charIndex = this.state.findCharacterAt(k, y1);
                            if (charIndex != -1 && (charIndex == -1 || this.level.mapObjects[charIndex][2] == 32 || 
                                    this.level.mapObjects[charIndex][2] == 33 || this.level.mapObjects[charIndex][2] == 35 || 
                                    this.level.mapObjects[charIndex][2] == 31 || this.level.mapObjects[charIndex][2] == 26)) {
                                if (this.level.mapObjects[charIndex][2] != 32 && this.level.mapObjects[charIndex][2] != 33 && 
                                        this.level.mapObjects[charIndex][2] != 35 && this.level.mapObjects[charIndex][2] != 31) {
                                    if (this.level.mapObjects[charIndex][2] == 26) {
                                        this.finished = true;
                                        break;
                                    }
                                } else break;
                            } else {
                                SpriteManager.addSpriteShorts(12, k, y1, this.pushSprites[0], 36, (byte) 0, 200);
                            }
                        }
                        break;
                    case 2:
                        for (int k = y1 - 16; k >= 0; k -= 16) {
                            int charIndex = this.state.findCharacterAt(x1, k);
                            if (charIndex != -1 && (charIndex == -1 || this.level.mapObjects[charIndex][2] == 32 || 
                                    this.level.mapObjects[charIndex][2] == 33 || this.level.mapObjects[charIndex][2] == 35 || 
                                    this.level.mapObjects[charIndex][2] == 31 || this.level.mapObjects[charIndex][2] == 26)) {
                                if (this.level.mapObjects[charIndex][2] != 32 && this.level.mapObjects[charIndex][2] != 33 && 
                                        this.level.mapObjects[charIndex][2] != 35 && this.level.mapObjects[charIndex][2] != 31) {
                                    if (this.level.mapObjects[charIndex][2] == 26) {
                                        this.finished = true;
                                        break;
                                    }
                                } else break;
                            } else {
                                SpriteManager.addSpriteShorts(12, x1, k, this.pushSprites[1], 36, (byte) 0, 200);
                            }
                        }
                        break;
                    case 3:
                        for (int k = y1 + 16; k <= this.level.mapSize[1] * 16; k += 16) {
                            int charIndex = this.state.findCharacterAt(x1, k);
                            if (charIndex != -1 && (charIndex == -1 || this.level.mapObjects[charIndex][2] == 32 || 
                                    this.level.mapObjects[charIndex][2] == 33 || this.level.mapObjects[charIndex][2] == 35 || 
                                    this.level.mapObjects[charIndex][2] == 31 || this.level.mapObjects[charIndex][2] == 26)) {
                                if (this.level.mapObjects[charIndex][2] != 32 && this.level.mapObjects[charIndex][2] != 33 && 
                                        this.level.mapObjects[charIndex][2] != 35 && this.level.mapObjects[charIndex][2] != 31) {
                                    if (this.level.mapObjects[charIndex][2] == 26) {
                                        this.finished = true;
                                        break;
                                    }
                                } else break;
                            } else {
                                SpriteManager.addSpriteShorts(12, x1, k, this.pushSprites[1], 36, (byte) 0, 200);
                            }
                        }
                }
            }
            
            // Continue from the last path tile in the direction it turns to
            if (i + 1 == pathLen && pathLen >= 2) {
                // The test above holds only on the last iteration, so this run is drawn once per
                // call, after the final tile's corner.
                int x1 = pathTiles[pathLen-1][0];
                int x2 = pathTiles[pathLen-2][0];
                int tileType2 = pathTiles[pathLen-1][2];
                int y1 = pathTiles[pathLen-1][1];
                int y2 = pathTiles[pathLen-2][1];
                int segmentDir = -1;
                int dirPathLast = -1;
                
                // segmentDir is the direction of travel into the last tile, read from where the
                // previous tile lies: a previous tile to the right (x2 > x1) means the line moved
                // left, 0; a previous tile below (y2 > y1) means it moved up, 2.
                if (x1 == x2) {
                    if (y2 > y1) {
                        segmentDir = 2;
                    } else {
                        segmentDir = 3;
                    }
                } else if (y1 == y2) {
                    if (x2 > x1) {
                        segmentDir = 0;
                    } else {
                        segmentDir = 1;
                    }
                }
                
                // Same turn table as traceLaser. Example: previous tile (64, 32) and last tile
                // (32, 32) of type 32 give segmentDir 0, so dirPathLast is 3 and the run goes down
                // from y 48. A type not listed for that side leaves -1, and no run is drawn.
                switch (segmentDir) {
                    case 0:
                        if (tileType2 == 32) {
                            dirPathLast = 3;
                        } else if (tileType2 == 31) {
                            dirPathLast = 2;
                        }
                        break;
                    case 1:
                        if (tileType2 == 33) {
                            dirPathLast = 3;
                        } else if (tileType2 == 35) {
                            dirPathLast = 2;
                        }
                        break;
                    case 2:
                        if (tileType2 == 32) {
                            dirPathLast = 1;
                        } else if (tileType2 == 33) {
                            dirPathLast = 0;
                        }
                        break;
                    case 3:
                        if (tileType2 == 35) {
                            dirPathLast = 0;
                        } else if (tileType2 == 31) {
                            dirPathLast = 1;
                        }
                }
                
                switch (dirPathLast) {
                    case 0:
                        for (int k = x1 - 16; k > 0; k -= 16) {
                            int charIndex = this.state.findCharacterAt(k, y1);
                            if (charIndex != -1 && (charIndex == -1 || this.level.mapObjects[charIndex][2] == 32 || 
                                    this.level.mapObjects[charIndex][2] == 33 || this.level.mapObjects[charIndex][2] == 35 || 
                                    this.level.mapObjects[charIndex][2] == 31 || this.level.mapObjects[charIndex][2] == 26)) {
                                if (this.level.mapObjects[charIndex][2] != 32 && this.level.mapObjects[charIndex][2] != 33 && 
                                        this.level.mapObjects[charIndex][2] != 35 && this.level.mapObjects[charIndex][2] != 31) {
                                    if (this.level.mapObjects[charIndex][2] == 26) {
                                        this.finished = true;
                                        break;
                                    }
                                } else break;
                            } else {
                                SpriteManager.addSpriteShorts(12, k, y1, this.pushSprites[0], 36, (byte) 0, 200);
                            }
                        }
                        break;
                    case 1:
                        for (int k = x1 + 16; k <= this.level.mapSize[0] * 16; k += 16) {
                            int charIndex = this.state.findCharacterAt(k, y1);
                            if (charIndex != -1 && (charIndex == -1 || this.level.mapObjects[charIndex][2] == 32 || 
                                    this.level.mapObjects[charIndex][2] == 33 || this.level.mapObjects[charIndex][2] == 35 || 
                                    this.level.mapObjects[charIndex][2] == 31 || this.level.mapObjects[charIndex][2] == 26)) {
                                if (this.level.mapObjects[charIndex][2] != 32 && this.level.mapObjects[charIndex][2] != 33 && 
                                        this.level.mapObjects[charIndex][2] != 35 && this.level.mapObjects[charIndex][2] != 31) {
                                    if (this.level.mapObjects[charIndex][2] == 26) {
                                        this.finished = true;
                                        break;
                                    }
                                } else break;
                            } else {
                                SpriteManager.addSpriteShorts(12, k, y1, this.pushSprites[0], 36, (byte) 0, 200);
                            }
                        }
                        break;
                    case 2:
                        for (int k = y1 - 16; k >= 0; k -= 16) {
                            int charIndex = this.state.findCharacterAt(x1, k);
                            if (charIndex != -1 && (charIndex == -1 || this.level.mapObjects[charIndex][2] == 32 || 
                                    this.level.mapObjects[charIndex][2] == 33 || this.level.mapObjects[charIndex][2] == 35 || 
                                    this.level.mapObjects[charIndex][2] == 31 || this.level.mapObjects[charIndex][2] == 26)) {
                                if (this.level.mapObjects[charIndex][2] != 32 && this.level.mapObjects[charIndex][2] != 33 && 
                                        this.level.mapObjects[charIndex][2] != 35 && this.level.mapObjects[charIndex][2] != 31) {
                                    if (this.level.mapObjects[charIndex][2] == 26) {
                                        this.finished = true;
                                        break;
                                    }
                                } else break;
                            } else {
                                SpriteManager.addSpriteShorts(12, x1, k, this.pushSprites[1], 36, (byte) 0, 200);
                            }
                        }
                        break;
                    case 3:
                        for (int k = y1 + 16; k <= this.level.mapSize[1] * 16; k += 16) {
                            int charIndex = this.state.findCharacterAt(x1, k);
                            if (charIndex != -1 && (charIndex == -1 || this.level.mapObjects[charIndex][2] == 32 || 
                                    this.level.mapObjects[charIndex][2] == 33 || this.level.mapObjects[charIndex][2] == 35 || 
                                    this.level.mapObjects[charIndex][2] == 31 || this.level.mapObjects[charIndex][2] == 26)) {
                                if (this.level.mapObjects[charIndex][2] != 32 && this.level.mapObjects[charIndex][2] != 33 && 
                                        this.level.mapObjects[charIndex][2] != 35 && this.level.mapObjects[charIndex][2] != 31) {
                                    if (this.level.mapObjects[charIndex][2] == 26) {
                                        this.finished = true;
                                        break;
                                    }
                                } else break;
                            } else {
                                SpriteManager.addSpriteShorts(12, x1, k, this.pushSprites[1], 36, (byte) 0, 200);
                            }
                        }
                }
            }
        }
    }
    
    /**
     * Stores the array reference, not a copy, so later writes to that map object, such as field 5
     * in traceLaser, are seen through path.
     */
    public void addPathTile(int[] tile) {
        this.path.addElement(tile);
    }
    
    /**
     * Follows a chain of turning objects (types 31, 32, 33, 35), starting from the cell next to
     * (xPos, yPos) and moving in the given direction (0 left, 1 right, 2 up, 3 down). Each turning
     * object reached is appended to path and has its field 5 set to its outgoing direction. The
     * search then recurses from that cell. The chain ends when no turning object lies ahead, or
     * when the first one met cannot be entered from this side. Nothing runs unless laserOn is
     * set.
     */
    public void traceLaser(int xPos, int yPos, int direction) {
        int foundX = -1;
        int foundY = -1;
        int foundDir = -1;
        int charIndex;
        
        if (!this.state.laserOn) return;
        
        switch (direction) {
            case 0:  // Left
                // This left scan uses >= 0, unlike the one in drawLaser, so a cell at x 0 is
                // tested.
                int checkX = xPos - 16;
                while (checkX >= 0) {
                    charIndex = this.state.findCharacterAt(checkX, yPos);
                    // Only the four turning types match here. Type 26 and other objects are passed
                    // over, so the scan looks past cells where drawLaser's run would stop.
                    if (charIndex != -1 && (charIndex == -1 || this.level.mapObjects[charIndex][2] == 32 || 
                            this.level.mapObjects[charIndex][2] == 33 || this.level.mapObjects[charIndex][2] == 35 || 
                            this.level.mapObjects[charIndex][2] == 31)) {
                        // Turn table for travel to the left: 32 turns down, 31 turns up, and 33 or
                        // 35 end the chain. drawLaserPath uses the same table, so the two must be
                        // changed together.
                        if (this.level.mapObjects[charIndex][2] == 32) {
                            this.level.mapObjects[charIndex][5] = 3;
                            foundDir = 3;
                        } else if (this.level.mapObjects[charIndex][2] == 31) {
                            this.level.mapObjects[charIndex][5] = 2;
                            foundDir = 2;
                        } else if (this.level.mapObjects[charIndex][2] == 33 || this.level.mapObjects[charIndex][2] == 35) {
                            break;
                        }
                        
                        // Reached only for a type that continues the chain. The stop types left
                        // the loop above with foundX still -1, so no recursion follows them.
                        this.addPathTile(this.level.mapObjects[charIndex]);
                        foundX = checkX;
                        break;
                    }
                    checkX -= 16;
                }
                
                // Recurses from the found cell on the same row with the new direction. Each level
                // adds one path tile, so the recursion depth equals the length of the chain.
                if (foundX != -1) {
                    traceLaser(foundX, yPos, foundDir);
                    break;
                }
            break;
            case 1:  // Right
                checkX = xPos + 16;
                while (checkX <= this.level.mapSize[0] * 16) {
                    charIndex = this.state.findCharacterAt(checkX, yPos);
                    if (charIndex != -1 && (charIndex == -1 || this.level.mapObjects[charIndex][2] == 32 || 
                            this.level.mapObjects[charIndex][2] == 33 || this.level.mapObjects[charIndex][2] == 35 || 
                            this.level.mapObjects[charIndex][2] == 31)) {
                        // Travel to the right: 35 turns up, 33 turns down, and 32 or 31 end the
                        // chain.
                        if (this.level.mapObjects[charIndex][2] == 35) {
                            this.level.mapObjects[charIndex][5] = 2;
                            foundDir = 2;
                        } else if (this.level.mapObjects[charIndex][2] == 33) {
                            this.level.mapObjects[charIndex][5] = 3;
                            foundDir = 3;
                        } else if (this.level.mapObjects[charIndex][2] == 32 || this.level.mapObjects[charIndex][2] == 31) {
                            break;
                        }
                        
                        this.addPathTile(this.level.mapObjects[charIndex]);
                        foundX = checkX;
                        break;
                    }
                    checkX += 16;
                }
                
                // Example: from (0, 32) moving right with a type 35 at (48, 32): cells 16 and 32
                // hold no turning object, 48 matches, field 5 becomes 2, and the call recurses as
                // traceLaser(48, 32, 2), scanning up from y 16.
                if (foundX != -1) {
                    traceLaser(foundX, yPos, foundDir);
                    break;
                }
            break;
            case 2:  // Up
                int checkY = yPos - 16;
                while (checkY >= 0) {
                    charIndex = this.state.findCharacterAt(xPos, checkY);
                    if (charIndex != -1 && (charIndex == -1 || this.level.mapObjects[charIndex][2] == 32 || 
                            this.level.mapObjects[charIndex][2] == 33 || this.level.mapObjects[charIndex][2] == 35 || 
                            this.level.mapObjects[charIndex][2] == 31)) {
                        // Travel up: 32 turns right, 33 turns left, and 35 or 31 end the chain.
                        if (this.level.mapObjects[charIndex][2] == 32) {
                            this.level.mapObjects[charIndex][5] = 1;
                            foundDir = 1;
                        } else if (this.level.mapObjects[charIndex][2] == 33) {
                            this.level.mapObjects[charIndex][5] = 0;
                            foundDir = 0;
                        } else if (this.level.mapObjects[charIndex][2] == 35 || this.level.mapObjects[charIndex][2] == 31) {
                            break;
                        }
                        
                        this.addPathTile(this.level.mapObjects[charIndex]);
                        foundY = checkY;
                        break;
                    }
                    checkY -= 16;
                }
                
                // Vertical moves keep xPos and recurse from the found row.
                if (foundY != -1) {
                    traceLaser(xPos, foundY, foundDir);
                    break;
                }
            break;
            case 3:  // Down
                checkY = yPos + 16;
                while (checkY <= this.level.mapSize[1] * 16) {
                    charIndex = this.state.findCharacterAt(xPos, checkY);
                    if (charIndex != -1 && (charIndex == -1 || this.level.mapObjects[charIndex][2] == 32 || 
                            this.level.mapObjects[charIndex][2] == 33 || this.level.mapObjects[charIndex][2] == 35 || 
                            this.level.mapObjects[charIndex][2] == 31)) {
                        // Travel down: 35 turns left, 31 turns right, and 32 or 33 end the chain.
                        if (this.level.mapObjects[charIndex][2] == 35) {
                            this.level.mapObjects[charIndex][5] = 0;
                            foundDir = 0;
                        } else if (this.level.mapObjects[charIndex][2] == 31) {
                            this.level.mapObjects[charIndex][5] = 1;
                            foundDir = 1;
                        } else if (this.level.mapObjects[charIndex][2] == 32 || this.level.mapObjects[charIndex][2] == 33) {
                            break;
                        }
                        
                        this.addPathTile(this.level.mapObjects[charIndex]);
                        foundY = checkY;
                        break;
                    }
                    checkY += 16;
                }
                
                if (foundY != -1) {
                    traceLaser(xPos, foundY, foundDir);
                    break;
                }
        }
    }
    
    /**
     * Icon 0 is always drawn at the top right. Icon 1 is drawn centred while lookMode is set, and
     * icon 3 at the right while hasKey is set.
     */
    public void drawIcons() {
        byte[][] iconRects = {
            { 0, 0, 13, 13 },
            { 13, 0, 15, 13 },
            { 28, 0, 8, 13 },
            { 37, 0, 8, 13 }
        };
        
        // Every position is the camera offset plus a constant, so the icons move with the view;
        // icon 0 is placed at viewWidth - 15 relative to the camera.
        SpriteManager.addSpriteBytes(4, this.level.cameraX + TileMap.viewWidth - 15, 
                this.level.cameraY + 15, iconRects[0], 36, (byte) 0, 200);
        
        if (this.state.lookMode) {
            SpriteManager.addSpriteBytes(4, this.level.cameraX + TileMap.viewWidth / 2, 
                    this.level.cameraY + 20, iconRects[1], 36, (byte) 0, 200);
        }
        
        if (this.state.hasKey) {
            SpriteManager.addSpriteBytes(4, this.level.cameraX + TileMap.viewWidth - 14, 
                    this.level.cameraY + 50, iconRects[3], 36, (byte) 0, 200);
        }
    }
    
    /**
     * Runs only once no cone is left. The frame counter lives in field 3 of the second-to-last map
     * object and cycles 0 to 3; it is incremented before drawing.
     */
    public void animateMarker() {
        if (TileMap.conesLeft == 0) {
            byte[][] frames = {
                { 0, 0, 16, 16 },
                { 16, 0, 16, 16 },
                { 32, 0, 16, 16 },
                { 48, 0, 16, 16 }
            };
            byte[] frameOrder = { 0, 1, 2, 3 };
            
            // The counter lives in the map object, so it survives between calls. reset zeroes
            // field 3 only for rows before the last four, so this row keeps its count across
            // resets.
            if (++this.level.mapObjects[this.level.mapObjects.length - 2][3] >= frameOrder.length) {
                this.level.mapObjects[this.level.mapObjects.length - 2][3] = 0;
            }
            
            // frameOrder is 0 to 3 in order, so the frame drawn is simply the counter's value.
            SpriteManager.addSpriteBytes(14, 
                    this.level.mapObjects[this.level.mapObjects.length - 2][0], 
                    this.level.mapObjects[this.level.mapObjects.length - 2][1],
                    frames[frameOrder[this.level.mapObjects[this.level.mapObjects.length - 2][3]]], 
                    36, (byte) 0, 100);
        }
    }
    
    public void drawNumber(int value) {
        byte[] digitIndex = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
        // Example: 37 gives tens 3 and ones 7, drawn at viewWidth - 30 and viewWidth - 22. Only 0
        // to 99 fit: 100 gives tens 10, past the ten entries of digitIndex, and a negative value
        // gives a negative index; both throw.
        int ones = value % 10;
        int tens = value / 10;
        
        SpriteManager.addSpriteInts(5, this.level.cameraX + TileMap.viewWidth - 30, 
                this.level.cameraY + 5, this.digitRects[digitIndex[tens]], 20, (byte) 0, 200);
        
        SpriteManager.addSpriteInts(5, this.level.cameraX + TileMap.viewWidth - 22, 
                this.level.cameraY + 5, this.digitRects[digitIndex[ones]], 20, (byte) 0, 200);
    }
    
    public void drawBlink() {
        if (this.finished) {
            // Each image is listed twice, so each of the five shows for two calls.
            byte[][] blinkFrames = {
                { 0, 0, 16, 16 },
                { 0, 0, 16, 16 },
                { 16, 0, 16, 16 },
                { 16, 0, 16, 16 },
                { 32, 0, 16, 16 },
                { 32, 0, 16, 16 },
                { 48, 0, 16, 16 },
                { 48, 0, 16, 16 },
                { 64, 0, 16, 16 },
                { 64, 0, 16, 16 }
            };
            byte[] frameOrder = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
            // Both tests below need an ice block. With none, blinkFrame still advances on each
            // call, because the increment is on the left of && and always runs, but nothing is
            // drawn.
            int iceBlockIndex = this.state.findIceBlock();
            
            // Past the end, blinkFrame jumps to 100 so later calls never draw again, and the ice
            // block's type becomes 25. Only reset sets blinkFrame back to 0.
            if (++this.blinkFrame >= frameOrder.length && iceBlockIndex != -1) {
                this.blinkFrame = 100;
                this.level.mapObjects[this.state.findIceBlock()][2] = 25;
            }
            
            // After reset the first draw uses index 1, since the increment comes first; indices 1
            // to 9 are shown, nine calls in all, before the jump to 100.
            if (this.blinkFrame < frameOrder.length && iceBlockIndex != -1) {
                // While the animation plays, the camera is held at fields 2 and 3 of the
                // fourth-from-last map object, and tile 25 is placed one cell above the ice block.
                TileMap.setCamera(this.level.mapObjects[this.level.mapObjects.length - 4][2], 
                        this.level.mapObjects[this.level.mapObjects.length - 4][3]);
                
                this.level.placeTile(this.level.mapObjects[iceBlockIndex][0], 
                        this.level.mapObjects[iceBlockIndex][1] - 16, 25);
                
                SpriteManager.addSpriteBytes(13, 
                        this.level.mapObjects[iceBlockIndex][0], 
                        this.level.mapObjects[iceBlockIndex][1],
                        blinkFrames[frameOrder[this.blinkFrame]], 
                        36, (byte) 0, 200);
            }
        }
    }
    
    public void drawBubble(int xPos, int yPos) {
        byte[] frameOrder = { 0, 1, 2, 3, 4 };
        
        // The increment comes before drawing, so from 0 the frames shown run 1, 2, 3, 4, 0 and
        // then repeat.
        if (++this.animFrame >= frameOrder.length) {
            this.animFrame = 0;
        }
        
        SpriteManager.addSpriteShorts(6, xPos, yPos, 
                this.bubbleFrames[frameOrder[this.animFrame]], 36, (byte) 0, 100);
    }
    
    public void drawTimer() {
        this.digits = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
        
        // Each counter steps when ticks hits a multiple of its period: 10 ticks per second, 100
        // per ten seconds, 600 per minute, 6000 per ten minutes. Example: at ticks 100 the seconds
        // go from 9 to 10 and wrap to 0 while the tens become 1, showing 00:10; at 600 the tens
        // wrap and the minutes become 1, showing 01:00.
        if (ticks % 10 == 0) this.clockSeconds++;
        if (ticks % 100 == 0) this.clockTens++;
        if (ticks % 600 == 0) this.clockMinutes++;
        if (ticks % 6000 == 0) this.clockMinuteTens++;
        
        if (this.clockSeconds >= this.digits.length) this.clockSeconds = 0;
        if (this.clockTens >= 6) this.clockTens = 0;
        if (this.clockMinutes >= this.digits.length) this.clockMinutes = 0;
        if (this.clockMinuteTens >= 6) this.clockMinuteTens = 0;
        
        // Digits go left to right at camera x + 5, 12, 19, 26 and 33: minute tens, minutes, the
        // separator from digitRects[10], second tens and seconds.
        SpriteManager.addSpriteInts(5, this.level.cameraX + 5, 
                this.level.cameraY + 5, this.digitRects[this.digits[this.clockMinuteTens]], 20, (byte) 0, 200);
        
        SpriteManager.addSpriteInts(5, this.level.cameraX + 12, 
                this.level.cameraY + 5, this.digitRects[this.digits[this.clockMinutes]], 20, (byte) 0, 200);
        
        SpriteManager.addSpriteInts(5, this.level.cameraX + 19, 
                this.level.cameraY + 5, this.digitRects[10], 20, (byte) 0, 200);
        
        SpriteManager.addSpriteInts(5, this.level.cameraX + 33, 
                this.level.cameraY + 5, this.digitRects[this.digits[this.clockSeconds]], 20, (byte) 0, 200);
        
        SpriteManager.addSpriteInts(5, this.level.cameraX + 26, 
                this.level.cameraY + 5, this.digitRects[this.digits[this.clockTens]], 20, (byte) 0, 200);
    }
    
    /**
     * translate makes all later drawing use world coordinates, so the 176 by 208 fill is placed at
     * the camera position to cover the screen. When playing is false, only the map is drawn and
     * ticks does not advance.
     */
    public void render(Graphics g, boolean playing) {
        g.translate(-this.level.cameraX, -this.level.cameraY);
        g.setColor(0xFF);
        g.fillRect(this.level.cameraX, this.level.cameraY, 176, 208);
        
        this.level.draw(g);
        
        // In the playing branch ticks is advanced before drawTimer reads it, and the controller
        // renders before the HUD sprites are queued.
        if (playing) {
            if (this.running) ticks++;
            this.state.render();
            // The bubble sits at the last map object's x and y, the same row that step uses as the
            // source of drawLaser.
            this.drawBubble(
                    this.level.mapObjects[this.level.mapObjects.length - 1][0], 
                    this.level.mapObjects[this.level.mapObjects.length - 1][1]);
            this.drawTimer();
            this.drawIcons();
            this.drawBlink();
            this.animateMarker();
            // conesLeft is a static TileMap field, so this is the same count that animateMarker
            // tests; drawNumber shows it as two digits.
            this.drawNumber(this.level.conesLeft);
        }
    }
    
    public void checkGameOver() {
        // 59400 ticks is 99 minutes at the timer's 600 ticks per minute. The controller is sent to
        // state 7 only when its kind is one of 0, 1, 2, 3, 9, 28 or 29; other kinds are left alone
        // past the limit.
        if (ticks >= 59400 && (this.state.kind == 2 || this.state.kind == 3 || 
                this.state.kind == 0 || this.state.kind == 1 || this.state.kind == 9 || 
                this.state.kind == 28 || this.state.kind == 29)) {
            this.state.setNextState((byte) 7);
        }
        
        // Clearing running stops render from advancing ticks once the level is complete.
        if (this.state.levelComplete) {
            this.running = false;
            this.ticks = this.ticks;
            GameCanvas.setState((byte) 15);
        }
    }
    
    /**
     * Order matters here. The camera follows the player first, then shake moves and clamps
     * cameraY, so the follow step cannot undo the shake. drawLaser is fed the last map object's x,
     * y and field 2 as its direction.
     */
    public void step() {
        // The camera follows the player's horizontal centre (x + width / 2) and its y as left by
        // state.update, so the update has to come first.
        this.state.update();
        this.level.updateCamera(this.state, this.state.x + this.state.width / 2, this.state.y);
        this.checkGameOver();
        this.shake();
        // Both laser calls return at once unless laserOn is set; the path is queued before the
        // straight run from the source.
        this.drawLaserPath();
        this.drawLaser(this.level.mapObjects[this.level.mapObjects.length - 1][0], 
                this.level.mapObjects[this.level.mapObjects.length - 1][1], 
                this.level.mapObjects[this.level.mapObjects.length - 1][2]);
    }
    
    public void shake() {
        // Example: shakeTicks 4 moves cameraY by -2, +2, -2, +2 over four calls, since parity is
        // tested after the decrement (3, 2, 1, 0), ending where it began; a start of 3 gives +2,
        // -2, +2 and ends with cameraY 2 higher.
        if (shakeTicks > 0) {
            shakeTicks--;
            this.level.cameraY = (short) (shakeTicks % 2 == 0 ? 
                    this.level.cameraY + 2 : this.level.cameraY - 2);
        }
        
        // The clamp runs on every call, shaking or not. max is applied first and min last, so if
        // the map is shorter than the view the result is the negative upper bound.
        this.level.cameraY = (short) Math.max(this.level.cameraY, 0);
        this.level.cameraY = (short) Math.min(this.level.cameraY, 
                this.level.mapSize[1] * this.level.tileHeight - this.level.viewHeight);
    }
    
    public void drawTiles(Graphics g) {
        g.setColor(0xFF0000);
        
        // Queues one 16 by 16 shape per map object, one cell above its stored y, for every row
        // including the last four.
        for (int i = 0; i < this.level.mapObjects.length; i++) {
            SpriteManager.addArcShape((byte) 1, 
                    this.level.mapObjects[i][0], 
                    this.level.mapObjects[i][1] - 16, 
                    16, 16, false, 0x10 | 4, 0, 220);
            
            if (i == this.level.mapObjects.length - 4);
        }
    }
    
    public void reset() {
        this.clockSeconds = 0;
        this.clockTens = 0;
        this.clockMinutes = 0;
        this.clockMinuteTens = 0;
        ticks = 0;
        this.state.stepCount = 0;
        this.state.enableAllMoves();
        this.blinkFrame = 0;
        this.finished = false;
        // loadLevel runs before setCamera, which reads the camera start from fields 0 and 1 of the
        // fourth-from-last row of the loaded level; drawBlink later holds the camera at fields 2
        // and 3 of that same row.
        this.level.loadLevel(this.levelIndex);
        this.state.resetToStart(this.levelIndex);
        this.level.setCamera(
                this.level.mapObjects[this.level.mapObjects.length - 4][0], 
                this.level.mapObjects[this.level.mapObjects.length - 4][1]);
        
        // Zeroes field 3 for all but the last four rows, which are left as loaded; this keeps the
        // marker counter in the second-to-last row.
        for (int i = 0; i < this.level.mapObjects.length - 4; i++) {
            this.level.mapObjects[i][3] = 0;
        }
        
        // -1 is the same value findCharacterAt returns for an empty cell.
        this.state.activeCharIndex = -1;
    }
}
