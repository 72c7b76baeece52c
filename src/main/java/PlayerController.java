import java.util.Vector;

/**
 * Moves the player across a 16-pixel tile grid in four-frame steps and rewrites tiles as objects
 * are stepped on. Each row of game.level.mapObjects holds x, y, type in [2], an armed flag in [3],
 * a counter in [4] and a switch mark in [5]. The last four rows are reserved: the start is at
 * length - 3, the exit at length - 2 and the laser crystal at length - 1, so object loops stop at
 * length - 4.
 */
public final class PlayerController extends GameObject {

    final byte playerHeight;
    final byte jumpHeight;
    final byte standHeight;
    final int probeOffset;
    final int pixelStep;
    final int minPixelStep;
    final int maxSpeed;
    int halfPixelStep;
    int halfJumpHeight;

    // counts finished walking steps
    public static int stepCount = 0;

    public static int activeCharIndex = -1;
    int newForm;

    public static final byte JUMP_LEFT = 4;

    int tick = 0;
    int ci;

    public static final byte TILE_STONE_RIGHT_DOWN = 7;
    public static final byte TILE_STONE_DOWN_LEFT = 8;
    public static final byte TILE_STONE_LEFT_UP = 9;
    public static final byte TILE_STONE_UP_RIGHT = 10;

    public static final byte TILE_STONE_LEFT_RIGHT = 11;
    public static final byte TILE_STONE_UP_DOWN = 13;
    public static final byte TILE_KEY = 14;
    public static final byte TILE_CARRY = 15;
    public static final byte TILE_GATEWAY_OPEN = 16;
    public static final byte TILE_DOOR_LOCKED = 17;
    public static final byte TILE_ICE = 18;
    public static final byte TILE_MELTED = 25;
    public static final byte TILE_CONE = 27;
    public static final byte TILE_ICE_BLOCK = 26;
    public static final byte TILE_EATEN = 28;
    public static final byte TILE_TRAP = 29;
    // player kinds that share the values of TILE_EATEN and TILE_TRAP
    public static final byte KIND_LOOK = 28;
    public static final byte KIND_FINISH = 29;
    public static final byte TILE_TRAP_SPRUNG = 30;
    public static final byte TILE_MIRROR_UP_RIGHT = 31;

    public static final byte TILE_MIRROR_RIGHT_DOWN = 32;
    public static final byte TILE_MIRROR_DOWN_LEFT = 33;
    public static final byte TILE_MIRROR_LEFT_UP = 35;

    public static final byte TILE_CLEARED = 40;

    public static final byte TILE_SWITCH_UP = 42;
    public static final byte TILE_SWITCH_DOWN = 43;
    public static final byte TILE_EXIT = 44;

    // marks stored in mapObjects[i][5] for switch tiles
    public static final byte MARK_SWITCH_DOWN = 10;
    public static final byte MARK_SWITCH_UP = 11;

    public static final byte FRAME_INIT = 0;

    short walkRects[][];
    short altRect[][];
    short deathRects[][];
    public static short idleRects[][];
    short appearRects[][];

    short playerSpeed = 4;
    short jumpSpeed = 12;
    Vector posMemory = new Vector();

    public static boolean switchPressed = false;
    public static boolean hasKey = false;
    public static boolean laserOn = false;
    public static boolean lookMode = false;
    public static byte lastKind;
    public static byte nextState;
    static boolean pause = false;

    byte frameIndex;
    int shadowX;
    int shadowY;
    boolean heldUp;
    boolean heldDown;
    boolean heldLeft;
    boolean heldRight;

    boolean canUp = true;
    boolean canDown = true;
    boolean canLeft = true;
    boolean canRight = true;
    boolean movedLeft;
    boolean movedRight;
    boolean movedUp;
    boolean movedDown;

    public static GameScreen game;
    public static boolean animating = false;
    public static boolean levelComplete = false;


    public PlayerController(GameScreen gameInstance) {

        playerHeight = 14;
        jumpHeight = 16;
        standHeight = 12;

        probeOffset = 7;
        pixelStep = 1;
        minPixelStep = 6;
        maxSpeed = 5;
        newForm = -1;

        game = gameInstance;
    }

    public void initRects() {
        // walking frames
        walkRects = new short[][]{
                {1, 0, 17, 24},
                {19, 2, 19, 22},
                {59, 0, 17, 24},
                {39, 2, 19, 22},
                {0, 24, 15, 24},
                {17, 26, 19, 22},
                {39, 24, 15, 24},
                {55, 26, 19, 22},
                {0, 48, 21, 22},
                {21, 48, 16, 22},
                {39, 48, 19, 22},
                {60, 48, 16, 22}
        };
        deathRects = new short[][]{
                {0, 26, 19, 25},
                {19, 25, 17, 26},
                {37, 26, 19, 25},
                {56, 25, 23, 26},
                {79, 27, 16, 24},
                {96, 33, 20, 17},
                {117, 33, 21, 15},
                {139, 35, 21, 13}
        };
        appearRects = new short[][]{
                {0, 1, 18, 23},
                {18, 1, 18, 23},
                {38, 2, 19, 22},
                {60, 2, 19, 22},
                {79, 0, 19, 21},
                {100, 0, 19, 20},
                {123, 0, 14, 17},
                {147, 0, 9, 14},
                {0, 0, 0, 0}
        };
        idleRects = new short[][]{
                {0, 3, 19, 22},
                {20, 3, 17, 22},
                {37, 3, 17, 22}

        };
        // The player starts in state 15.
        kind = 15;
    }

    /**
     * Places the player on the start marker, row length - 3, and plays state 15 with the key, the
     * switch flag and levelComplete cleared.
     */
    public void resetToStart(int idxStart) {

        levelComplete = false;
        hasKey = false;
        switchPressed = false;
        setNextState((byte) 15);
        x = game.level.mapObjects[game.level.mapObjects.length - 3][0];
        y = game.level.mapObjects[game.level.mapObjects.length - 3][1];
    }

    /**
     * Puts newType on the object's tile, one row above its stored y, and frees activeCharIndex
     * without checking where the player is.
     */
    public void restoreTile(int cIdx, int newType) {
        int cx = game.level.mapObjects[cIdx][0];
        int cy = game.level.mapObjects[cIdx][1];
        game.level.placeTile(cx, cy - 16, newType);
        activeCharIndex = -1;
    }

    /**
     * Places newType on an armed object's tile once the player has left it, then disarms it and
     * frees activeCharIndex and all four directions. Type [2] is left as it is, so a two-way stone
     * keeps alternating by the parity of [4].
     */
    public void convertCharacter(int cIdx, int newType) {
        int cx = game.level.mapObjects[cIdx][0];
        int cy = game.level.mapObjects[cIdx][1];

        if (!SpriteManager.overlaps(x + 5, y - 5, 6, 6, cx + 5, cy - 5, 6, 6)) {

            if (game.level.mapObjects[cIdx][3] == 1) {
                game.level.placeTile(cx, cy - 16, newType);
                game.level.mapObjects[cIdx][3] = 0;
                activeCharIndex = -1;
                canLeft = true;
                canUp = true;
                canDown = true;
                canRight = true;
            }
        }
    }

    /**
     * Turns an armed stone to a stone tile by [4] % 4, a quarter turn a step, so [4] = 5 gives
     * TILE_STONE_DOWN_LEFT. It acts only when [3] is 1 and the player is off the object;
     * otherwise the object stays armed and unchanged. It also rewrites type [2], keeping the
     * object in the stone group.
     */
    public void rotateStone(int cIdx) {
        int newType = -1;
        int cx = game.level.mapObjects[cIdx][0];
        int cy = game.level.mapObjects[cIdx][1];
        int phase = game.level.mapObjects[cIdx][4] % 4;

        if (!SpriteManager.overlaps(x + 5, y - 5, 6, 6, cx + 5, cy - 5, 6, 6)) {
            if (game.level.mapObjects[cIdx][3] == 1) {
                switch (phase) {
                    case 0:
                        newType = TILE_STONE_RIGHT_DOWN;
                        break;
                    case 1:
                        newType = TILE_STONE_DOWN_LEFT;
                        break;
                    case 2:
                        newType = TILE_STONE_LEFT_UP;
                        break;
                    case 3:
                        newType = TILE_STONE_UP_RIGHT;
                        break;
                }
                game.level.placeTile(cx, cy - 16, newType);
                game.level.mapObjects[cIdx][3] = 0;
                game.level.mapObjects[cIdx][2] = newType;
                activeCharIndex = -1;
                canLeft = true;
                canUp = true;
                canDown = true;
                canRight = true;
            }

        }
    }

    /**
     * Advances every rotating and two-way stone one step and applies it at once. An object the
     * player stands on stays armed and keeps its tile.
     */
    public void advanceCharacters() {
        for (int i = 0; i < game.level.mapObjects.length - 4; i++) {
            if (game.level.mapObjects[i][2] == TILE_STONE_RIGHT_DOWN
                    || game.level.mapObjects[i][2] == TILE_STONE_DOWN_LEFT
                    || game.level.mapObjects[i][2] == TILE_STONE_LEFT_UP
                    || game.level.mapObjects[i][2] == TILE_STONE_UP_RIGHT) {
                game.level.mapObjects[i][4]++;
                game.level.mapObjects[i][3] = 1;
                rotateStone(i);
            } else if (game.level.mapObjects[i][2] == TILE_STONE_LEFT_RIGHT) {
                game.level.mapObjects[i][4]++;
                game.level.mapObjects[i][3] = 1;
                // A left-right stone shows left-right on even [4] and up-down on odd; [4] going
                // from 2 to 3 shows TILE_STONE_UP_DOWN.
                convertCharacter(i, game.level.mapObjects[i][4] % 2 == 0 ? TILE_STONE_LEFT_RIGHT : TILE_STONE_UP_DOWN);
            } else if (game.level.mapObjects[i][2] == TILE_STONE_UP_DOWN) {
                game.level.mapObjects[i][4]++;
                game.level.mapObjects[i][3] = 1;
                convertCharacter(i, game.level.mapObjects[i][4] % 2 == 0 ? TILE_STONE_UP_DOWN : TILE_STONE_LEFT_RIGHT);
            }
        }
    }


    /**
     * Same rotation as rotateStone over the mirrors, so [4] % 4 = 2 gives
     * TILE_MIRROR_LEFT_UP.
     */
    public void rotateMirror(int cIdx) {
        int newType = -1;
        int cx = game.level.mapObjects[cIdx][0];
        int cy = game.level.mapObjects[cIdx][1];
        int phase = game.level.mapObjects[cIdx][4] % 4;

        if (!SpriteManager.overlaps(x + 5, y - 5, 6, 6, cx + 5, cy - 5, 6, 6)) {
            if (game.level.mapObjects[cIdx][3] == 1) {
                switch (phase) {
                    case 0:
                        newType = TILE_MIRROR_RIGHT_DOWN;
                        break;
                    case 1:
                        newType = TILE_MIRROR_DOWN_LEFT;
                        break;
                    case 2:
                        newType = TILE_MIRROR_LEFT_UP;
                        break;
                    case 3:
                        newType = TILE_MIRROR_UP_RIGHT;
                        break;
                }
                game.level.placeTile(cx, cy - 16, newType);
                game.level.mapObjects[cIdx][3] = 0;
                game.level.mapObjects[cIdx][2] = newType;
                activeCharIndex = -1;
                canLeft = true;
                canUp = true;
                canDown = true;
                canRight = true;
            }

        }
    }

    /**
     * Returns the first non-reserved object overlapping (px, py), or -1. With several overlaps the
     * lowest index wins.
     */
    public int findCharacterAt(int px, int py) {
        int cIdx = -1;
        for (int i = 0; i < game.level.mapObjects.length - 4; i++) {
            if (SpriteManager.overlaps(px + 5, py - 5, 6, 6, game.level.mapObjects[i][0] + 5, game.level.mapObjects[i][1] - 5, 6, 6)) {
                cIdx = i;
                return cIdx;
            }
        }
        return -1;
    }

    /**
     * Returns the first non-reserved object typed TILE_ICE_BLOCK, or -1 when there is none.
     */
    public int findIceBlock() {
        int cIdx = -1;
        for (int i = 0; i < game.level.mapObjects.length - 4; i++) {
            if (game.level.mapObjects[i][2] == TILE_ICE_BLOCK) {
                cIdx = i;
                return cIdx;
            }
        }
        return -1;
    }


    public void disableAllMoves() {
        canUp = false;
        canDown = false;
        canLeft = false;
        canRight = false;
    }

    public void clearMoveFlags() {
        movedLeft = false;
        movedRight = false;
        movedUp = false;
        movedDown = false;
    }

    public void enableAllMoves() {
        canUp = true;
        canDown = true;
        canLeft = true;
        canRight = true;
    }

    int tileType;

    public void slideOnIce(int px, int py) {
        // movedLeft goes with state 0, so its probes sit just left of the player. On an ice tile
        // the player is pushed on that way with all keys locked while the next cell is clear, and
        // keys are unlocked once it is blocked. The blocker set for each direction must match
        // the one moveAndCollide tests for the same direction.
        if (movedLeft) {
            tileType = game.level.tileIndexAt(px + 3, py - 7);

            if (tileType == TILE_ICE
                    && !game.level.isSolidAt(px - 7, py - 7)
                    && !game.level.isClosedLeftRightAt(px - 7, py - 7)
                    && !game.level.isClosedUpRightAt(px - 7, py - 7)
                    && !game.level.isClosedRightDownAt(px - 7, py - 7)
            ) {
                setNextState((byte) 0);
                disableAllMoves();
            }
            if (tileType == TILE_ICE
                    && (game.level.isSolidAt(px - 7, py - 7)
                    || game.level.isClosedLeftRightAt(px - 7, py - 7)
                    || game.level.isClosedUpRightAt(px - 7, py - 7)
                    || game.level.isClosedRightDownAt(px - 7, py - 7))
            ) {
                enableAllMoves();
            }

        } else if (movedRight) {
            tileType = game.level.tileIndexAt(px + 13, py - 7);
            if (tileType == TILE_ICE
                    && !game.level.isSolidAt(px + 7 + 16, py - 7)
                    && !game.level.isClosedLeftRightAt(px + 7 + 16, py - 7)
                    && !game.level.isClosedLeftUpAt(px + 7 + 16, py - 7)
                    && !game.level.isClosedDownLeftAt(px + 7 + 16, py - 7)
            ) {
                disableAllMoves();
                setNextState((byte) 1);
            }
            if (tileType == TILE_ICE
                    && (game.level.isSolidAt(px + 7 + 16, py - 7)
                    || game.level.isClosedLeftRightAt(px + 7 + 16, py - 7)
                    || game.level.isClosedLeftUpAt(px + 7 + 16, py - 7)
                    || game.level.isClosedDownLeftAt(px + 7 + 16, py - 7))
            ) {
                enableAllMoves();
            }
        } else if (movedUp) {
            tileType = game.level.tileIndexAt(px + 7, py - 13);

            if (tileType == TILE_ICE
                    && !game.level.isSolidAt(px + 7, py - 16 - 7)
                    && !game.level.isClosedUpDownAt(px + 7, py - 16 - 7)
                    && !game.level.isClosedRightDownAt(px + 7, py - 16 - 7)
                    && !game.level.isClosedDownLeftAt(px + 7, py - 16 - 7)
            ) {
                disableAllMoves();
                setNextState((byte) 2);
            }
            if (tileType == TILE_ICE
                    && (game.level.isSolidAt(px + 7, py - 16 - 7)
                    || game.level.isClosedUpDownAt(px + 7, py - 16 - 7)
                    || game.level.isClosedRightDownAt(px + 7, py - 16 - 7)
                    || game.level.isClosedDownLeftAt(px + 7, py - 16 - 7))
            ) {
                enableAllMoves();
            }


        } else if (movedDown) {
            tileType = game.level.tileIndexAt(px + 7, py - 3);

            if (tileType == TILE_ICE
                    && !game.level.isSolidAt(px + 7, py + 7)
                    && !game.level.isClosedUpDownAt(px + 7, py + 7)
                    && !game.level.isClosedLeftUpAt(px + 7, py + 7)
                    && !game.level.isClosedUpRightAt(px + 7, py + 7)
            ) {
                disableAllMoves();
                setNextState((byte) 3);
            }
            if (tileType == TILE_ICE
                    && (game.level.isSolidAt(px + 7, py + 7)
                    || game.level.isClosedUpDownAt(px + 7, py + 7)
                    || game.level.isClosedLeftUpAt(px + 7, py + 7)
                    || game.level.isClosedUpRightAt(px + 7, py + 7))
            ) {
                enableAllMoves();
            }
        }
    }

    /**
     * Reads the tile under the player's centre (x + 7, y - 7). Rotating and swap tiles allow only
     * two keys. Other tiles free all four, except TILE_ICE, whose locks are set by
     * slideOnIce.
     */
    public void applyTileEffect(int px, int py) {
        int tileType = game.level.tileIndexAt(px + 7, py - 7);
        game.level.variantAt(px + 7, py - 7);

        if (tileType != TILE_STONE_UP_RIGHT
                && tileType != TILE_STONE_DOWN_LEFT
                && tileType != TILE_STONE_LEFT_UP
                && tileType != TILE_STONE_RIGHT_DOWN
                && tileType != TILE_STONE_LEFT_RIGHT
                && tileType != TILE_STONE_UP_DOWN
                && tileType != TILE_ICE) {
            enableAllMoves();
        }

        switch (tileType) {
            // Also clears the held flags for the two closed directions, so a walk already
            // repeating that way stops at the end of its step.
            case TILE_STONE_RIGHT_DOWN:
                canLeft = false;
                canUp = false;

                heldLeft = false;
                heldUp = false;

                canRight = true;
                canDown = true;
                break;

            case TILE_STONE_DOWN_LEFT:
                canRight = false;
                canUp = false;

                heldRight = false;
                heldUp = false;

                canLeft = true;
                canDown = true;
                break;

            case TILE_STONE_LEFT_UP:
                canRight = false;
                canDown = false;

                heldRight = false;
                heldDown = false;

                canLeft = true;
                canUp = true;
                break;

            case TILE_STONE_UP_RIGHT:
                canLeft = false;
                canDown = false;
                heldLeft = false;
                heldDown = false;

                canRight = true;
                canUp = true;
                break;

            case TILE_STONE_LEFT_RIGHT:
                canUp = false;
                canDown = false;

                heldUp = false;
                heldDown = false;

                canRight = true;
                canLeft = true;
                break;


            case TILE_STONE_UP_DOWN:
                canLeft = false;
                canRight = false;

                heldLeft = false;
                heldRight = false;

                canUp = true;
                canDown = true;
                break;

            // Grants the single-use key and replaces the tile with TILE_CLEARED, so it is
            // collected once.
            case TILE_KEY:
                game.level.placeTile(px + 7, py - 7, TILE_CLEARED);
                hasKey = true;
                break;

            // The tile becomes TILE_EATEN, so conesLeft drops once per cone. The exit only
            // catches the player once conesLeft reaches 0.
            case TILE_CONE:
                game.level.placeTile(px + 7, py - 7, TILE_EATEN);
                TileMap.conesLeft--;
                break;


            case TILE_SWITCH_UP:
                int cIdx = findCharacterAt(px, py);

                // Runs only after an earlier call stepped on a switch object and the player still
                // overlaps an object.
                if (switchPressed && cIdx != -1) {
                    advanceCharacters();
                    // Swaps the marked switches: those marked down come up and those marked up go
                    // down. Setting [5] to 0 in the first branch stops the second
                    // test from flipping the same object back in this pass.
                    for (int i = 0; i < game.level.mapObjects.length - 4; i++) {
                        if (game.level.mapObjects[i][2] == TILE_SWITCH_DOWN && game.level.mapObjects[i][5] == MARK_SWITCH_DOWN) {
                            game.level.mapObjects[i][2] = TILE_SWITCH_UP;
                            game.level.mapObjects[i][5] = 0;
                            restoreTile(i, TILE_SWITCH_UP);
                        }

                        if (game.level.mapObjects[i][2] == TILE_SWITCH_UP && game.level.mapObjects[i][5] == MARK_SWITCH_UP) {
                            game.level.mapObjects[i][2] = TILE_SWITCH_DOWN;
                            game.level.mapObjects[i][5] = 0;
                            restoreTile(i, TILE_SWITCH_DOWN);
                        }
                    }

                    game.level.mapObjects[cIdx][2] = TILE_SWITCH_DOWN;
                    game.level.mapObjects[cIdx][5] = 0;
                    game.level.placeTile(px + 7, py - 7, TILE_SWITCH_DOWN);
                }
                break;
        }
    }


    public void updateSwitchState(int px, int py) {
        for (int i = 0; i < game.level.mapObjects.length - 4; i++) {

            if (!SpriteManager.overlaps(px + 5, py - 5, 6, 6, game.level.mapObjects[i][0] + 5, game.level.mapObjects[i][1] - 5, 6, 6)) {
                switchPressed = false;
            }
        }
    }

    public void moveAndCollide(int mx, int my, int dir) {
        // Half the step keeps its sign: mx = -4 gives -2, so the leading probe sits 2 px ahead of
        // the edge. Integer division truncates toward zero, so a step of 5 gives 2.
        halfPixelStep = mx / 2;
        halfJumpHeight = my / 2;

        applyTileEffect(x, y);
        slideOnIce(x, y);
        // applyTileEffect reads switchPressed before updateSwitchState can clear it, so a switch
        // flagged at the end of the previous call still takes effect here. Swapping these calls
        // would drop it.
        updateSwitchState(x, y);

        //Move and collide
        switch (dir) {
            // Each direction probes two points on the leading edge, 1 and playerHeight + 1 = 15 px
            // across the box. Solid cells stop the step, as do cells closed on the side it enters.
            // If either probe is deadly, the player still moves and state 7 starts. A lock is
            // passed only by spending hasKey.
            case 0:
                if (!game.level.isSolidAt(x + 1 + halfPixelStep, y - 1)
                        && !game.level.isSolidAt(x + 1 + halfPixelStep, y - playerHeight - 1)) {

                    if (!game.level.isClosedUpRightAt(x + 1 + halfPixelStep, y - 1)
                            && !game.level.isClosedUpRightAt(x + 1 + halfPixelStep, y - playerHeight - 1)) {

                        if (!game.level.isClosedRightDownAt(x + 1 + halfPixelStep, y - 1)
                                && !game.level.isClosedRightDownAt(x + 1 + halfPixelStep, y - playerHeight - 1)) {

                            if (!game.level.isDeadlyAt(x + 1 + halfPixelStep, y - 1)
                                    && !game.level.isDeadlyAt(x + 1 + halfPixelStep, y - playerHeight - 1)) {

                                if (!game.level.isClosedLeftRightAt(x + 1 + halfPixelStep, y - 1)
                                        && !game.level.isClosedLeftRightAt(x + 1 + halfPixelStep, y - playerHeight - 1)) {

                                    if (!game.level.isLockAt(x + 1 + halfPixelStep, y - 1)
                                            && !game.level.isLockAt(x + 1 + halfPixelStep, y - playerHeight - 1)) {

                                        x += mx;

                                    } else {
                                        // hasKey is single use: one lock is passed, the tile at
                                        // the probe becomes TILE_CLEARED, and the key is gone.
                                        if (hasKey) {
                                            x += mx;
                                            game.level.placeTile(x + 1 + halfPixelStep, y - 1, TILE_CLEARED);

                                            hasKey = false;
                                        } else {
                                            x = x;
                                        }
                                    }
                                } else {
                                    x = x;
                                }
                            } else {
                                // State 7 plays its eight frames and then hands over to GameCanvas
                                // state 15.
                                x += (mx);
                                setNextState((byte) 7);
                            }
                        } else {
                            x = x;
                        }
                    } else {
                        x = x;
                    }
                } else {
                    x = x;
                }
                break;

            // The leading edge is x + playerHeight + 1 = x + 15 plus the half step, and cells
            // closed on their left side block.
            case 1:
                if (!game.level.isSolidAt(x + playerHeight + 1 + halfPixelStep, y - 1)
                        && !game.level.isSolidAt(x + playerHeight + 1 + halfPixelStep, y - playerHeight - 1)) {

                    if (!game.level.isClosedLeftUpAt(x + playerHeight + 1 + halfPixelStep, y - 1)
                            && !game.level.isClosedLeftUpAt(x + playerHeight + 1 + halfPixelStep, y - playerHeight - 1)) {

                        if (!game.level.isClosedDownLeftAt(x + playerHeight + 1 + halfPixelStep, y - 1)
                                && !game.level.isClosedDownLeftAt(x + playerHeight + 1 + halfPixelStep, y - playerHeight - 1)) {

                            if (!game.level.isDeadlyAt(x + playerHeight + 1 + halfPixelStep, y - 1)
                                    && !game.level.isDeadlyAt(x + playerHeight + 1 + halfPixelStep, y - playerHeight - 1)) {

                                if (!game.level.isClosedLeftRightAt(x + playerHeight + 1 + halfPixelStep, y - 1)
                                        && !game.level.isClosedLeftRightAt(x + playerHeight + 1 + halfPixelStep, y - playerHeight - 1)) {

                                    if (!game.level.isLockAt(x + playerHeight + 1 + halfPixelStep, y - 1)
                                            && !game.level.isLockAt(x + playerHeight + 1 + halfPixelStep, y - playerHeight - 1)) {

                                        x += mx;
                                    } else {
                                        if (hasKey) {
                                            x += mx;
                                            game.level.placeTile(x + playerHeight + 1 + halfPixelStep, y - 1, TILE_CLEARED);
                                            hasKey = false;
                                        } else {
                                            x = x;
                                        }
                                    }
                                } else {
                                    x = x;
                                }
                            } else {
                                x += (mx);
                                setNextState((byte) 7);
                            }
                        } else {
                            x = x;
                        }
                    } else {
                        x = x;
                    }
                } else {
                    x = x;
                }
                break;


            // Cells closed on their bottom side block upward steps.
            case 2:
                if (!game.level.isSolidAt(x + 1, y - playerHeight - 1 + halfJumpHeight)
                        && !game.level.isSolidAt(x + playerHeight + 1, y - playerHeight - 1 + halfJumpHeight)) {

                    if (!game.level.isClosedRightDownAt(x + 1, y - playerHeight - 1 + halfJumpHeight)
                            && !game.level.isClosedRightDownAt(x + playerHeight + 1, y - playerHeight - 1 + halfJumpHeight)) {

                        if (!game.level.isClosedDownLeftAt(x + 1, y - playerHeight - 1 + halfJumpHeight)
                                && !game.level.isClosedDownLeftAt(x + playerHeight + 1, y - playerHeight - 1 + halfJumpHeight)) {

                            if (!game.level.isDeadlyAt(x + 1, y - playerHeight - 1 + halfJumpHeight)
                                    && !game.level.isDeadlyAt(x + playerHeight + 1, y - playerHeight - 1 + halfJumpHeight)) {

                                if (!game.level.isClosedUpDownAt(x + 1, y - playerHeight - 1 + halfJumpHeight)
                                        && !game.level.isClosedUpDownAt(x + playerHeight + 1, y - playerHeight - 1 + halfJumpHeight)) {

                                    if (!game.level.isLockAt(x + 1, y - playerHeight - 1 + halfJumpHeight)
                                            && !game.level.isLockAt(x + playerHeight + 1, y - playerHeight - 1 + halfJumpHeight)) {

                                        y += my;
                                    } else {
                                        if (hasKey) {
                                            y += my;
                                            game.level.placeTile(x + 1, y - playerHeight - 1 + halfJumpHeight, TILE_CLEARED);
                                            hasKey = false;
                                        } else {
                                            y = y;
                                        }
                                    }
                                } else {
                                    y = y;
                                }
                            } else {
                                y += (my);
                                setNextState((byte) 7);
                            }
                        } else {
                            y = y;
                        }
                    } else {
                        y = y;
                    }
                } else {
                    y = y;
                }
                break;

            // Probes sit at y - 1, the bottom edge. Cells closed on their top side block downward
            // steps.
            case 3:
                if (!game.level.isSolidAt(x + 1, y - 1 + halfJumpHeight)
                        && !game.level.isSolidAt(x + playerHeight + 1, y - 1 + halfJumpHeight)) {

                    if (!game.level.isClosedLeftUpAt(x + 1, y - 1 + halfJumpHeight)
                            && !game.level.isClosedLeftUpAt(x + playerHeight + 1, y - 1 + halfJumpHeight)) {

                        if (!game.level.isClosedUpRightAt(x + 1, y - 1 + halfJumpHeight)
                                && !game.level.isClosedUpRightAt(x + playerHeight + 1, y - 1 + halfJumpHeight)) {

                            if (!game.level.isDeadlyAt(x + 1, y - 1 + halfJumpHeight)
                                    && !game.level.isDeadlyAt(x + playerHeight + 1, y - 1 + halfJumpHeight)) {

                                if (!game.level.isClosedUpDownAt(x + 1, y - 1 + halfJumpHeight)
                                        && !game.level.isClosedUpDownAt(x + playerHeight + 1, y - 1 + halfJumpHeight)) {

                                    if (!game.level.isLockAt(x + 1, y - 1 + halfJumpHeight)
                                            && !game.level.isLockAt(x + playerHeight + 1, y - 1 + halfJumpHeight)) {

                                        y += my;
                                    } else {
                                        if (hasKey) {
                                            y += my;
                                            game.level.placeTile(x + 1, y - 1 + halfJumpHeight, TILE_CLEARED);
                                            hasKey = false;
                                        } else {
                                            y = y;
                                        }
                                    }
                                } else {
                                    y = y;
                                }
                            } else {
                                y += (my);
                                setNextState((byte) 7);
                            }
                        } else {
                            y = y;
                        }
                    } else {
                        y = y;
                    }
                } else {
                    y = y;
                }
                break;
        }

        int cIdx = findCharacterAt(x, y);
        // Latches the first object the player touches and advances its counter [4] once. The
        // pending change is applied by the calls below only after the player has left the object,
        // and those calls reset activeCharIndex to -1 so the next object can latch.
        if (cIdx != -1 && activeCharIndex == -1) {
            activeCharIndex = cIdx;
            game.level.mapObjects[activeCharIndex][3] = 1;
            game.level.mapObjects[activeCharIndex][4]++;
        }
        if (activeCharIndex != -1) {
            switch (game.level.mapObjects[activeCharIndex][2]) {
                case TILE_STONE_RIGHT_DOWN:
                case TILE_STONE_DOWN_LEFT:
                case TILE_STONE_LEFT_UP:
                case TILE_STONE_UP_RIGHT:
                    rotateStone(activeCharIndex);
                    break;

                case TILE_STONE_LEFT_RIGHT:
                    convertCharacter(activeCharIndex, game.level.mapObjects[activeCharIndex][4] % 2 == 0 ? TILE_STONE_LEFT_RIGHT : TILE_STONE_UP_DOWN);
                    break;
                case TILE_STONE_UP_DOWN:
                    convertCharacter(activeCharIndex, game.level.mapObjects[activeCharIndex][4] % 2 == 0 ? TILE_STONE_UP_DOWN : TILE_STONE_LEFT_RIGHT);
                    break;

                case TILE_MELTED:
                    convertCharacter(activeCharIndex, TILE_MELTED);
                    break;

                // The tile becomes TILE_TRAP_SPRUNG while the object's type stays TILE_TRAP.
                case TILE_TRAP:
                    convertCharacter(activeCharIndex, TILE_TRAP_SPRUNG);
                    break;

                case TILE_MIRROR_UP_RIGHT:
                case TILE_MIRROR_RIGHT_DOWN:
                case TILE_MIRROR_DOWN_LEFT:
                case TILE_MIRROR_LEFT_UP:
                    rotateMirror(activeCharIndex);
                    break;
                case TILE_SWITCH_UP:
                    // Marks every switch object with its current state, so the next
                    // applyTileEffect swaps exactly these.
                    for (int i = 0; i < game.level.mapObjects.length - 4; i++) {
                        if (game.level.mapObjects[i][2] == TILE_SWITCH_DOWN)
                            game.level.mapObjects[i][5] = MARK_SWITCH_DOWN;
                        if (game.level.mapObjects[i][2] == TILE_SWITCH_UP)
                            game.level.mapObjects[i][5] = MARK_SWITCH_UP;
                    }
                    switchPressed = true;
                    break;

                // restoreTile frees activeCharIndex at once, so standing on this object re-latches
                // it and advances [4] again on the next call.
                case TILE_SWITCH_DOWN:
                    restoreTile(activeCharIndex, TILE_SWITCH_DOWN);
                    break;
            }

        }

        int crystalX = game.level.mapObjects[game.level.mapObjects.length - 1][0];
        int crystalY = game.level.mapObjects[game.level.mapObjects.length - 1][1];
        int crystalDir = game.level.mapObjects[game.level.mapObjects.length - 1][2];

        if (SpriteManager.overlaps(x + 5, y - 5, 6, 6, crystalX + 5, crystalY - 5, 6, 6)) {

            // Marks of -1 match neither switch mark, so no switch swaps while the laser is on.
            laserOn = true;

            for (int i = 0; i < game.level.mapObjects.length - 4; i++) {
                game.level.mapObjects[i][5] = -1;
            }
            game.path.removeAllElements();
            game.traceLaser(crystalX, crystalY, crystalDir);
        } else {
            laserOn = false;
        }

        int exitX = game.level.mapObjects[game.level.mapObjects.length - 2][0];
        int exitY = game.level.mapObjects[game.level.mapObjects.length - 2][1];

        // The exit catches the player only when conesLeft is 0, moving it there in the finish
        // state.
        if (SpriteManager.overlaps(x + 5, y - 5, 6, 6, exitX + 5, exitY - 5, 6, 6)) {
            if (TileMap.conesLeft == 0) {
                x = exitX;
                y = exitY;
                setNextState(KIND_FINISH);
            }
        }
    }

    /**
     * Draws the frame picked by update. Walking states use walkRects: state 3 uses 0-3, state 2
     * uses 4-7, and states 0 and 1 use 8-11. States 2 and 3 are drawn 2 px left. The byte argument
     * follows active, which key '4' sets and key '6' clears.
     */
    public void render() {
        int offset = -2;
        switch (kind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 10:
                int offx = kind == 2 || kind == 3 ? offset : 0;
                SpriteManager.addSpriteShorts(11, x + offx, y, walkRects[frameIndex], 36, active ? (byte) 0 : (byte) 1, 200);
                break;

            case 7:
                SpriteManager.addSpriteShorts(15, x, y, deathRects[frameIndex], 36, active ? (byte) 0 : (byte) 1, 200);
                break;
            // idles

            case 9:
                // For the first 30 renders of idle, a still frame chosen from lastKind is drawn.
                // After that the three idleRects frames loop. tick is reset when the state
                // changes.
                if (tick < 30) {
                    if (lastKind == 15) {
                        SpriteManager.addSpriteShorts(11, x + offset, y, walkRects[1], 36, (byte) 0, 200);
                    } else if (lastKind == 1) {
                        SpriteManager.addSpriteShorts(11, x, y, walkRects[11], 36, active ? (byte) 0 : (byte) 1, 200);
                    } else if (lastKind == 0) {
                        SpriteManager.addSpriteShorts(11, x, y, walkRects[11], 36, active ? (byte) 0 : (byte) 1, 200);
                    } else if (lastKind == 2) {
                        SpriteManager.addSpriteShorts(11, x + offset, y, walkRects[5], 36, (byte) 0, 200);
                    } else if (lastKind == 3 || lastKind == KIND_LOOK) {
                        SpriteManager.addSpriteShorts(11, x + offset, y, walkRects[1], 36, (byte) 0, 200);
                    }
                } else {
                    SpriteManager.addSpriteShorts(16, x + offset, y, idleRects[frameIndex], 36, (byte) 0, 200);
                }

                tick++;
                break;

            case 15:
                // appearRects[8] is empty, so state 15 starts from a blank frame and the finish
                // state ends on one.
                SpriteManager.addSpriteShorts(15, x + offset, y, appearRects[frameIndex], 36, (byte) 0, 200);
                break;
            case KIND_FINISH:
                SpriteManager.addSpriteShorts(15, x + offset, y, appearRects[frameIndex], 36, (byte) 0, 200);
                break;
            case KIND_LOOK:
                SpriteManager.addSpriteShorts(11, x + offset, y, walkRects[1], 36, (byte) 0, 200);
                break;
        }

    }

    /**
     * Applies a pending state change, resetting timer and tick, then advances the frame of the
     * current state. timer indexes data, so it restarts at 0 on every change.
     */
    public void update() {
        if (nextState != kind) {
            timer = 0;
            tick = 0;
            kind = nextState;
        }

        shadowX = 0;
        shadowY = 0;
        switch (kind) {

            case 0:
                data = new byte[]{8, 9, 10, 11};
                frameIndex = this.data[this.timer];

                moveAndCollide(-4, 0, 0);

                shadowX += x;
                shadowY += y;
                animating = true;
                byte p22[] = {0, 0, 0, 0,};
                shadowX += p22[timer];

                this.timer++;
                // A walking cycle is 4 frames of 4 px, so it moves 16 px, one tile. At its end the
                // walk repeats while the key is held and otherwise returns to idle.
                if (this.timer >= this.data.length) {
                    if (heldLeft) {
                        this.timer = 0;
                    } else {
                        setNextState((byte) 9);
                    }
                    stepCount++;
                }
                break;

            case 1:
                data = new byte[]{8, 9, 10, 11};
                frameIndex = this.data[this.timer];

                moveAndCollide(4, 0, 1);

                shadowX += x;
                shadowY += y;
                animating = true;
                byte p2[] = {0, 0, 0, 0,};
                shadowX += p2[timer];

                this.timer++;
                if (this.timer >= this.data.length) {
                    if (heldRight) {
                        this.timer = 0;
                    } else {
                        setNextState((byte) 9);
                    }
                    stepCount++;
                }
                break;

            case 2:
                data = new byte[]{4, 5, 6, 7};
                frameIndex = this.data[this.timer];

                moveAndCollide(0, -4, 2);

                shadowX += x;
                shadowY += y;
                byte p1[] = {0, 0, 0, 0};
                shadowX += p1[timer];

                this.timer++;
                if (this.timer >= this.data.length) {
                    if (heldUp) {
                        this.timer = 0;
                    } else {
                        setNextState((byte) 9);
                    }
                    stepCount++;
                }
                break;

            case 3:
                data = new byte[]{0, 1, 2, 3};
                frameIndex = this.data[this.timer];

                moveAndCollide(0, 4, 3);

                shadowX += x;
                shadowY += y;
                byte p[] = {0, 0, 0, 0, 0, 0, 0, 0};
                shadowX += p[timer];

                this.timer++;
                if (this.timer >= this.data.length) {
                    if (heldDown) {
                        this.timer = 0;
                    } else {
                        setNextState((byte) 9);
                    }
                    stepCount++;
                }
                break;

            case 7:
                data = new byte[]{0, 1, 2, 3, 4, 5, 6, 7};
                frameIndex = data[this.timer];

                this.timer++;
                if (timer >= data.length) {
                    GameCanvas.setState((byte) 15);
                }
                shadowX += x;
                shadowY += y;
                break;

            case 9:
                data = new byte[]{0, 1, 2};
                frameIndex = this.data[this.timer];

                shadowX += x;
                shadowY += y;
                byte p21[] = {0, 0, 0};
                shadowX += p21[timer];

                this.timer++;
                if (this.timer >= this.data.length) {
                    this.timer = 0;
                }

                // Key '5' in idle sets lookMode, which moves to the KIND_LOOK state. The
                // next '5' there clears it, and update returns to idle.
                if (lookMode) {
                    setNextState(KIND_LOOK);
                }
                break;

            case 15:
                data = new byte[]{8, 7, 6, 5, 4, 3, 2, 1, 0};
                frameIndex = data[timer];

                shadowX += x;
                shadowY += y;
                byte p5[] = {0, 0, 0, 0, 0, 0, 0, 0, 0};
                shadowX += p5[timer];

                this.timer++;
                // State 15 plays appearRects 8 down to 0 once, then goes idle.
                if (this.timer >= this.data.length) {
                    setNextState((byte) 9);
                    this.timer = 0;
                }
                break;

            // While in this state, direction keys pan the camera by 8 px instead of moving the
            // player.
            case KIND_LOOK:
                if (!lookMode) {
                    setNextState((byte) 9);
                }
                break;

            case KIND_FINISH:
                data = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
                frameIndex = data[this.timer];

                shadowX += x;
                shadowY += y;
                byte p23[] = {0, 0, 0, 0, 0, 0, 0, 0, 0};
                shadowX += p23[timer];

                this.timer++;
                // The finish state plays 0 to 8, sets levelComplete and loops until something else
                // changes the state.
                if (this.timer >= this.data.length) {
                    levelComplete = true;
                    this.timer = 0;
                }
                break;
        }
    }

    public void handleKeyInput(int keyCode) {
        TileMap level = game.level;
        if (pause) {
            return;
        }
        // Key '4' sets movedLeft and starts state 0 (x decreasing), '6' sets movedRight for state
        // 1, '2' sets movedUp for state 2 (y decreasing) and '8' sets movedDown for state 3.
        // slideOnIce relies on this pairing.
        switch (keyCode) {
            // -20 and 53 both act as key '5'; 53 is the character code of '5'.
            case -20:
            case 53:
                if (kind == 9) {
                    lookMode = true;
                }
                if (kind == KIND_LOOK) {
                    lookMode = false;
                }
                break;

            case -6:
            case 56:
                if (canDown) {
                    heldDown = true;
                    // A walk starts only from idle state 9. A press during a walk only sets
                    // heldDown, so the walk repeats at the end of its step.
                    if (kind == 9
                            && kind != 1
                            && kind != 2
                            && kind != 0) {
                        setNextState((byte) 3);
                    }
                    movedLeft = false;
                    movedRight = false;
                    movedUp = false;
                    movedDown = true;
                }

                if (kind == KIND_LOOK) {
                    // Clamped to mapSize[1] * 16; 30 rows give 480.
                    if (TileMap.cameraY < level.mapSize[1] * 16) {
                        TileMap.cameraY += 8;
                    } else {
                        TileMap.cameraY = level.mapSize[1] * 16;
                    }
                }
                break;

            case -5:
            case 54:
                if (canRight) {
                    heldRight = true;
                    if (kind == 9
                            && kind != 0
                            && kind != 2
                            && kind != 3) {
                        active = false;
                        setNextState((byte) 1);
                    }
                    movedLeft = false;
                    movedRight = true;
                    movedUp = false;
                    movedDown = false;
                }

                if (kind == KIND_LOOK) {
                    // Steps by 8 until within 16 px of the limit, then snaps to mapSize[0] *
                    // 16 - screenWidth. With 40 columns and a 240-px screen it snaps to 400
                    // once cameraX reaches 384.
                    if (TileMap.cameraX < level.mapSize[0] * 16 - level.screenWidth - 16) {
                        TileMap.cameraX += 8;
                    } else {
                        TileMap.cameraX = level.mapSize[0] * 16 - level.screenWidth;
                    }
                }
                break;

            case -2:
            case 52:
                if (canLeft) {
                    heldLeft = true;
                    if (kind == 9
                            && kind != 1
                            && kind != 2
                            && kind != 3) {
                        active = true;
                        setNextState((byte) 0);
                    }
                    movedLeft = true;
                    movedRight = false;
                    movedUp = false;
                    movedDown = false;
                }

                if (kind == KIND_LOOK) {
                    // Steps back by 8 while above 8, otherwise snaps to 0, so it ends at 0 rather
                    // than below.
                    if (TileMap.cameraX > 8) {
                        TileMap.cameraX -= 8;
                    } else {
                        TileMap.cameraX = 0;
                    }
                }
                break;

            case -1:
            case 50:
                if (canUp) {
                    heldUp = true;
                    if (kind == 9
                            && kind != 1
                            && kind != 0
                            && kind != 3) {
                        setNextState((byte) 2);
                    }

                    movedLeft = false;
                    movedRight = false;
                    movedUp = true;
                    movedDown = false;
                }

                if (kind == KIND_LOOK) {
                    if (TileMap.cameraY > 0) {
                        TileMap.cameraY -= 8;
                    } else {
                        TileMap.cameraY = 0;
                    }
                }

                break;
        }
    }

    /**
     * Releases every held direction so walks stop at the end of their step. With lookMode set,
     * the player goes to the KIND_LOOK state.
     */
    public void resetDirectionFlags() {
        heldUp = false;
        heldDown = false;
        heldLeft = false;
        heldRight = false;
        if (lookMode) {
            setNextState(KIND_LOOK);
        }
    }

    /**
     * Records the next state and keeps the current one in lastKind; update makes the switch. The
     * idle render uses lastKind to pick its still frame.
     */
    public void setNextState(byte next) {
        this.timer = 0;
        lastKind = this.kind;
        nextState = next;
    }
}
