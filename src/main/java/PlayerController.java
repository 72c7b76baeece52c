import java.util.Vector;

/**
 * Moves the player across a 16-pixel tile grid in four-frame steps and rewrites tiles as objects
 * are stepped on. Each row of game.level.mapObjects holds x, y, type in [2], an armed flag in [3],
 * a counter in [4] and a switch mark in [5]. The last four rows are reserved: the start is at
 * length - 3, the spawn marker at length - 2 and the exit at length - 1, so object loops stop at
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

    public static final byte TILE_TO_FORM_UP = 7;
    public static final byte TILE_TO_FORM_DOWN = 8;
    public static final byte TILE_TO_FORM_LEFT = 9;
    public static final byte TILE_TO_FORM_RIGHT = 10;

    public static final byte TILE_SWAP_AB = 11;
    public static final byte TILE_SWAP_CD = 13;
    public static final byte TILE_BREAK = 14;
    public static final byte TILE_CARRY = 15;
    public static final byte TILE_GATEWAY_OPEN = 16;
    public static final byte TILE_DOOR_LOCKED = 17;
    public static final byte TILE_DOOR_UNLOCKED = 18;
    public static final byte TILE_RIGHT_DOOR = 25;
    public static final byte TILE_DOOR_AB = 27;
    public static final byte TILE_EXIT = 26;
    public static final byte TILE_PLAYER_DROWN = 28;
    public static final byte TILE_RESPAWN = 29;
    public static final byte TILE_LTR_3D = 30;
    public static final byte TILE_TO_FORM_RIGHT_2 = 31;

    public static final byte TILE_TO_FORM_UP_2 = 32;
    public static final byte TILE_TO_FORM_DOWN_2 = 33;
    public static final byte TILE_TO_FORM_LEFT_2 = 35;

    public static final byte TILE_SWITCH_ON = 40;

    public static final byte TILE_SWAP_AB_SWITCH = 42;
    public static final byte TILE_SWAP_AB_SWITCH_2 = 43;
    public static final byte TILE_SWAP_AB_SWITCH_3 = 44;

    // marks stored in mapObjects[i][5] for switch tiles
    public static final byte MARK_SWITCH_2 = 10;
    public static final byte MARK_SWITCH = 11;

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
     * switch grab and the respawn flag cleared.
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
     * frees activeCharIndex and all four directions. Type [2] is left as it is, so a swap object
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
     * Turns an armed object to a TO_FORM tile by [4] % 4: 0 up, 1 down, 2 left, 3 right, so [4] =
     * 5 gives TILE_TO_FORM_DOWN. It acts only when [3] is 1 and the player is off the object;
     * otherwise the object stays armed and unchanged. It also rewrites type [2], keeping the
     * object in the TO_FORM group.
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
                        newType = TILE_TO_FORM_UP;
                        break;
                    case 1:
                        newType = TILE_TO_FORM_DOWN;
                        break;
                    case 2:
                        newType = TILE_TO_FORM_LEFT;
                        break;
                    case 3:
                        newType = TILE_TO_FORM_RIGHT;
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
     * Advances every rotating and swap object one step and applies it at once. An object the
     * player stands on stays armed and keeps its tile.
     */
    public void advanceCharacters() {
        for (int i = 0; i < game.level.mapObjects.length - 4; i++) {
            if (game.level.mapObjects[i][2] == TILE_TO_FORM_UP
                    || game.level.mapObjects[i][2] == TILE_TO_FORM_DOWN
                    || game.level.mapObjects[i][2] == TILE_TO_FORM_LEFT
                    || game.level.mapObjects[i][2] == TILE_TO_FORM_RIGHT) {
                game.level.mapObjects[i][4]++;
                game.level.mapObjects[i][3] = 1;
                rotateStone(i);
            } else if (game.level.mapObjects[i][2] == TILE_SWAP_AB) {
                game.level.mapObjects[i][4]++;
                game.level.mapObjects[i][3] = 1;
                // An AB object shows AB on even [4] and CD on odd; [4] going from 2 to 3 shows
                // TILE_SWAP_CD.
                convertCharacter(i, game.level.mapObjects[i][4] % 2 == 0 ? TILE_SWAP_AB : TILE_SWAP_CD);
            } else if (game.level.mapObjects[i][2] == TILE_SWAP_CD) {
                game.level.mapObjects[i][4]++;
                game.level.mapObjects[i][3] = 1;
                convertCharacter(i, game.level.mapObjects[i][4] % 2 == 0 ? TILE_SWAP_CD : TILE_SWAP_AB);
            }
        }
    }


    /**
     * Same rotation as rotateStone over the second TO_FORM set, so [4] % 4 = 2 gives
     * TILE_TO_FORM_LEFT_2.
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
                        newType = TILE_TO_FORM_UP_2;
                        break;
                    case 1:
                        newType = TILE_TO_FORM_DOWN_2;
                        break;
                    case 2:
                        newType = TILE_TO_FORM_LEFT_2;
                        break;
                    case 3:
                        newType = TILE_TO_FORM_RIGHT_2;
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
     * Returns the first non-reserved object typed TILE_EXIT, or -1 when there is none.
     */
    public int findExitCharacter() {
        int cIdx = -1;
        for (int i = 0; i < game.level.mapObjects.length - 4; i++) {
            if (game.level.mapObjects[i][2] == TILE_EXIT) {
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
        // movedLeft goes with state 0, so its probes sit just left of the player. On a
        // DOOR_UNLOCKED tile the player is pushed on that way with all keys locked while the next
        // cell is clear, and keys are unlocked once it is blocked. The blocker set for each direction must match
        // the one moveAndCollide tests for the same direction.
        if (movedLeft) {
            tileType = game.level.tileIndexAt(px + 3, py - 7);

            if (tileType == TILE_DOOR_UNLOCKED
                    && !game.level.isSolidAt(px - 7, py - 7)
                    && !game.level.isDoorAt(px - 7, py - 7)
                    && !game.level.isPickupAt(px - 7, py - 7)
                    && !game.level.isGoalAt(px - 7, py - 7)
            ) {
                setNextState((byte) 0);
                disableAllMoves();
            }
            if (tileType == TILE_DOOR_UNLOCKED
                    && (game.level.isSolidAt(px - 7, py - 7)
                    || game.level.isDoorAt(px - 7, py - 7)
                    || game.level.isPickupAt(px - 7, py - 7)
                    || game.level.isGoalAt(px - 7, py - 7))
            ) {
                enableAllMoves();
            }

        } else if (movedRight) {
            tileType = game.level.tileIndexAt(px + 13, py - 7);
            if (tileType == TILE_DOOR_UNLOCKED
                    && !game.level.isSolidAt(px + 7 + 16, py - 7)
                    && !game.level.isDoorAt(px + 7 + 16, py - 7)
                    && !game.level.isCoinAt(px + 7 + 16, py - 7)
                    && !game.level.isBonusAt(px + 7 + 16, py - 7)
            ) {
                disableAllMoves();
                setNextState((byte) 1);
            }
            if (tileType == TILE_DOOR_UNLOCKED
                    && (game.level.isSolidAt(px + 7 + 16, py - 7)
                    || game.level.isDoorAt(px + 7 + 16, py - 7)
                    || game.level.isCoinAt(px + 7 + 16, py - 7)
                    || game.level.isBonusAt(px + 7 + 16, py - 7))
            ) {
                enableAllMoves();
            }
        } else if (movedUp) {
            tileType = game.level.tileIndexAt(px + 7, py - 13);

            if (tileType == TILE_DOOR_UNLOCKED
                    && !game.level.isSolidAt(px + 7, py - 16 - 7)
                    && !game.level.isPlatformAt(px + 7, py - 16 - 7)
                    && !game.level.isGoalAt(px + 7, py - 16 - 7)
                    && !game.level.isBonusAt(px + 7, py - 16 - 7)
            ) {
                disableAllMoves();
                setNextState((byte) 2);
            }
            if (tileType == TILE_DOOR_UNLOCKED
                    && (game.level.isSolidAt(px + 7, py - 16 - 7)
                    || game.level.isPlatformAt(px + 7, py - 16 - 7)
                    || game.level.isGoalAt(px + 7, py - 16 - 7)
                    || game.level.isBonusAt(px + 7, py - 16 - 7))
            ) {
                enableAllMoves();
            }


        } else if (movedDown) {
            tileType = game.level.tileIndexAt(px + 7, py - 3);

            if (tileType == TILE_DOOR_UNLOCKED
                    && !game.level.isSolidAt(px + 7, py + 7)
                    && !game.level.isPlatformAt(px + 7, py + 7)
                    && !game.level.isCoinAt(px + 7, py + 7)
                    && !game.level.isPickupAt(px + 7, py + 7)
            ) {
                disableAllMoves();
                setNextState((byte) 3);
            }
            if (tileType == TILE_DOOR_UNLOCKED
                    && (game.level.isSolidAt(px + 7, py + 7)
                    || game.level.isPlatformAt(px + 7, py + 7)
                    || game.level.isCoinAt(px + 7, py + 7)
                    || game.level.isPickupAt(px + 7, py + 7))
            ) {
                enableAllMoves();
            }
        }
    }

    /**
     * Reads the tile under the player's centre (x + 7, y - 7). Rotating and swap tiles allow only
     * two keys. Other tiles free all four, except DOOR_UNLOCKED, whose locks are set by
     * slideOnIce.
     */
    public void applyTileEffect(int px, int py) {
        int tileType = game.level.tileIndexAt(px + 7, py - 7);
        game.level.variantAt(px + 7, py - 7);

        if (tileType != TILE_TO_FORM_RIGHT
                && tileType != TILE_TO_FORM_DOWN
                && tileType != TILE_TO_FORM_LEFT
                && tileType != TILE_TO_FORM_UP
                && tileType != TILE_SWAP_AB
                && tileType != TILE_SWAP_CD
                && tileType != TILE_DOOR_UNLOCKED) {
            enableAllMoves();
        }

        switch (tileType) {
            // Also clears the held flags for the two closed directions, so a walk already
            // repeating that way stops at the end of its step.
            case TILE_TO_FORM_UP:
                canLeft = false;
                canUp = false;

                heldLeft = false;
                heldUp = false;

                canRight = true;
                canDown = true;
                break;

            case TILE_TO_FORM_DOWN:
                canRight = false;
                canUp = false;

                heldRight = false;
                heldUp = false;

                canLeft = true;
                canDown = true;
                break;

            case TILE_TO_FORM_LEFT:
                canRight = false;
                canDown = false;

                heldRight = false;
                heldDown = false;

                canLeft = true;
                canUp = true;
                break;

            case TILE_TO_FORM_RIGHT:
                canLeft = false;
                canDown = false;
                heldLeft = false;
                heldDown = false;

                canRight = true;
                canUp = true;
                break;

            case TILE_SWAP_AB:
                canUp = false;
                canDown = false;

                heldUp = false;
                heldDown = false;

                canRight = true;
                canLeft = true;
                break;


            case TILE_SWAP_CD:
                canLeft = false;
                canRight = false;

                heldLeft = false;
                heldRight = false;

                canUp = true;
                canDown = true;
                break;

            // Grants the single-use key and replaces the tile with 40, the same value as
            // TILE_SWITCH_ON, so it is collected once.
            case TILE_BREAK:
                game.level.placeTile(px + 7, py - 7, 40);
                hasKey = true;
                break;

            // The tile becomes TILE_PLAYER_DROWN, so levelTheme drops once per tile. The spawn
            // marker only catches the player once levelTheme reaches 0.
            case TILE_DOOR_AB:
                game.level.placeTile(px + 7, py - 7, TILE_PLAYER_DROWN);
                TileMap.levelTheme--;
                break;


            case TILE_SWAP_AB_SWITCH:
                int cIdx = findCharacterAt(px, py);

                // Runs only after an earlier call stepped on a switch object and the player still
                // overlaps an object.
                if (switchPressed && cIdx != -1) {
                    advanceCharacters();
                    // Swaps the marked switches: those marked 10 return to SWITCH and those marked
                    // 11 become SWITCH_2. Setting [5] to 0 in the first branch stops the second
                    // test from flipping the same object back in this pass.
                    for (int i = 0; i < game.level.mapObjects.length - 4; i++) {
                        if (game.level.mapObjects[i][2] == TILE_SWAP_AB_SWITCH_2 && game.level.mapObjects[i][5] == 10) {
                            game.level.mapObjects[i][2] = TILE_SWAP_AB_SWITCH;
                            game.level.mapObjects[i][5] = 0;
                            restoreTile(i, TILE_SWAP_AB_SWITCH);
                        }

                        if (game.level.mapObjects[i][2] == TILE_SWAP_AB_SWITCH && game.level.mapObjects[i][5] == 11) {
                            game.level.mapObjects[i][2] = TILE_SWAP_AB_SWITCH_2;
                            game.level.mapObjects[i][5] = 0;
                            restoreTile(i, TILE_SWAP_AB_SWITCH_2);
                        }
                    }

                    game.level.mapObjects[cIdx][2] = TILE_SWAP_AB_SWITCH_2;
                    game.level.mapObjects[cIdx][5] = 0;
                    game.level.placeTile(px + 7, py - 7, TILE_SWAP_AB_SWITCH_2);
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
            // across the box. Solid cells and doors stop the step, as do pickups and goals for
            // this direction. If either probe is empty, the player still moves and state 7 starts.
            // A hazard is passed only by spending hasKey.
            case 0:
                if (!game.level.isSolidAt(x + 1 + halfPixelStep, y - 1)
                        && !game.level.isSolidAt(x + 1 + halfPixelStep, y - playerHeight - 1)) {

                    if (!game.level.isPickupAt(x + 1 + halfPixelStep, y - 1)
                            && !game.level.isPickupAt(x + 1 + halfPixelStep, y - playerHeight - 1)) {

                        if (!game.level.isGoalAt(x + 1 + halfPixelStep, y - 1)
                                && !game.level.isGoalAt(x + 1 + halfPixelStep, y - playerHeight - 1)) {

                            if (!game.level.isEmptyAt(x + 1 + halfPixelStep, y - 1)
                                    && !game.level.isEmptyAt(x + 1 + halfPixelStep, y - playerHeight - 1)) {

                                if (!game.level.isDoorAt(x + 1 + halfPixelStep, y - 1)
                                        && !game.level.isDoorAt(x + 1 + halfPixelStep, y - playerHeight - 1)) {

                                    if (!game.level.isHazardAt(x + 1 + halfPixelStep, y - 1)
                                            && !game.level.isHazardAt(x + 1 + halfPixelStep, y - playerHeight - 1)) {

                                        x += mx;

                                    } else {
                                        // hasKey is single use: one hazard is passed, the tile at
                                        // the probe becomes 40, and the key is gone.
                                        if (hasKey) {
                                            x += mx;
                                            game.level.placeTile(x + 1 + halfPixelStep, y - 1, 40);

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

            // The leading edge is x + playerHeight + 1 = x + 15 plus the half step. Coins and
            // bonuses block here instead of pickups and goals.
            case 1:
                if (!game.level.isSolidAt(x + playerHeight + 1 + halfPixelStep, y - 1)
                        && !game.level.isSolidAt(x + playerHeight + 1 + halfPixelStep, y - playerHeight - 1)) {

                    if (!game.level.isCoinAt(x + playerHeight + 1 + halfPixelStep, y - 1)
                            && !game.level.isCoinAt(x + playerHeight + 1 + halfPixelStep, y - playerHeight - 1)) {

                        if (!game.level.isBonusAt(x + playerHeight + 1 + halfPixelStep, y - 1)
                                && !game.level.isBonusAt(x + playerHeight + 1 + halfPixelStep, y - playerHeight - 1)) {

                            if (!game.level.isEmptyAt(x + playerHeight + 1 + halfPixelStep, y - 1)
                                    && !game.level.isEmptyAt(x + playerHeight + 1 + halfPixelStep, y - playerHeight - 1)) {

                                if (!game.level.isDoorAt(x + playerHeight + 1 + halfPixelStep, y - 1)
                                        && !game.level.isDoorAt(x + playerHeight + 1 + halfPixelStep, y - playerHeight - 1)) {

                                    if (!game.level.isHazardAt(x + playerHeight + 1 + halfPixelStep, y - 1)
                                            && !game.level.isHazardAt(x + playerHeight + 1 + halfPixelStep, y - playerHeight - 1)) {

                                        x += mx;
                                    } else {
                                        if (hasKey) {
                                            x += mx;
                                            game.level.placeTile(x + playerHeight + 1 + halfPixelStep, y - 1, 40);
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


            // Vertical steps are stopped by platforms where horizontal ones are stopped by doors.
            // Goals and bonuses also block this direction.
            case 2:
                if (!game.level.isSolidAt(x + 1, y - playerHeight - 1 + halfJumpHeight)
                        && !game.level.isSolidAt(x + playerHeight + 1, y - playerHeight - 1 + halfJumpHeight)) {

                    if (!game.level.isGoalAt(x + 1, y - playerHeight - 1 + halfJumpHeight)
                            && !game.level.isGoalAt(x + playerHeight + 1, y - playerHeight - 1 + halfJumpHeight)) {

                        if (!game.level.isBonusAt(x + 1, y - playerHeight - 1 + halfJumpHeight)
                                && !game.level.isBonusAt(x + playerHeight + 1, y - playerHeight - 1 + halfJumpHeight)) {

                            if (!game.level.isEmptyAt(x + 1, y - playerHeight - 1 + halfJumpHeight)
                                    && !game.level.isEmptyAt(x + playerHeight + 1, y - playerHeight - 1 + halfJumpHeight)) {

                                if (!game.level.isPlatformAt(x + 1, y - playerHeight - 1 + halfJumpHeight)
                                        && !game.level.isPlatformAt(x + playerHeight + 1, y - playerHeight - 1 + halfJumpHeight)) {

                                    if (!game.level.isHazardAt(x + 1, y - playerHeight - 1 + halfJumpHeight)
                                            && !game.level.isHazardAt(x + playerHeight + 1, y - playerHeight - 1 + halfJumpHeight)) {

                                        y += my;
                                    } else {
                                        if (hasKey) {
                                            y += my;
                                            game.level.placeTile(x + 1, y - playerHeight - 1 + halfJumpHeight, 40);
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

            // Probes sit at y - 1, the bottom edge. Coins and pickups block downward steps.
            case 3:
                if (!game.level.isSolidAt(x + 1, y - 1 + halfJumpHeight)
                        && !game.level.isSolidAt(x + playerHeight + 1, y - 1 + halfJumpHeight)) {

                    if (!game.level.isCoinAt(x + 1, y - 1 + halfJumpHeight)
                            && !game.level.isCoinAt(x + playerHeight + 1, y - 1 + halfJumpHeight)) {

                        if (!game.level.isPickupAt(x + 1, y - 1 + halfJumpHeight)
                                && !game.level.isPickupAt(x + playerHeight + 1, y - 1 + halfJumpHeight)) {

                            if (!game.level.isEmptyAt(x + 1, y - 1 + halfJumpHeight)
                                    && !game.level.isEmptyAt(x + playerHeight + 1, y - 1 + halfJumpHeight)) {

                                if (!game.level.isPlatformAt(x + 1, y - 1 + halfJumpHeight)
                                        && !game.level.isPlatformAt(x + playerHeight + 1, y - 1 + halfJumpHeight)) {

                                    if (!game.level.isHazardAt(x + 1, y - 1 + halfJumpHeight)
                                            && !game.level.isHazardAt(x + playerHeight + 1, y - 1 + halfJumpHeight)) {

                                        y += my;
                                    } else {
                                        if (hasKey) {
                                            y += my;
                                            game.level.placeTile(x + 1, y - 1 + halfJumpHeight, 40);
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
                case TILE_TO_FORM_UP:
                case TILE_TO_FORM_DOWN:
                case TILE_TO_FORM_LEFT:
                case TILE_TO_FORM_RIGHT:
                    rotateStone(activeCharIndex);
                    break;

                case TILE_SWAP_AB:
                    convertCharacter(activeCharIndex, game.level.mapObjects[activeCharIndex][4] % 2 == 0 ? TILE_SWAP_AB : TILE_SWAP_CD);
                    break;
                case TILE_SWAP_CD:
                    convertCharacter(activeCharIndex, game.level.mapObjects[activeCharIndex][4] % 2 == 0 ? TILE_SWAP_CD : TILE_SWAP_AB);
                    break;

                case TILE_RIGHT_DOOR:
                    convertCharacter(activeCharIndex, TILE_RIGHT_DOOR);
                    break;

                // The tile becomes TILE_LTR_3D while the object's type stays TILE_RESPAWN.
                case TILE_RESPAWN:
                    convertCharacter(activeCharIndex, TILE_LTR_3D);
                    break;

                case TILE_TO_FORM_RIGHT_2:
                case TILE_TO_FORM_UP_2:
                case TILE_TO_FORM_DOWN_2:
                case TILE_TO_FORM_LEFT_2:
                    rotateMirror(activeCharIndex);
                    break;
                case TILE_SWAP_AB_SWITCH:
                    // Marks every switch object with its current state, 10 for SWITCH_2 and 11 for
                    // SWITCH, so the next applyTileEffect swaps exactly these. The values equal
                    // MARK_SWITCH_2 and MARK_SWITCH.
                    for (int i = 0; i < game.level.mapObjects.length - 4; i++) {
                        if (game.level.mapObjects[i][2] == TILE_SWAP_AB_SWITCH_2)
                            game.level.mapObjects[i][5] = 10;
                        if (game.level.mapObjects[i][2] == TILE_SWAP_AB_SWITCH)
                            game.level.mapObjects[i][5] = 11;
                    }
                    switchPressed = true;
                    break;

                // restoreTile frees activeCharIndex at once, so standing on this object re-latches
                // it and advances [4] again on the next call.
                case TILE_SWAP_AB_SWITCH_2:
                    restoreTile(activeCharIndex, TILE_SWAP_AB_SWITCH_2);
                    break;
            }

        }

        int exitCharX = game.level.mapObjects[game.level.mapObjects.length - 1][0];
        int exitCharY = game.level.mapObjects[game.level.mapObjects.length - 1][1];
        int exitCharType = game.level.mapObjects[game.level.mapObjects.length - 1][2];

        if (SpriteManager.overlaps(x + 5, y - 5, 6, 6, exitCharX + 5, exitCharY - 5, 6, 6)) {

            // Marks of -1 match neither switch mark, so no switch swaps once the exit is reached.
            laserOn = true;

            for (int i = 0; i < game.level.mapObjects.length - 4; i++) {
                game.level.mapObjects[i][5] = -1;
            }
            game.path.removeAllElements();
            game.pullBox(exitCharX, exitCharY, exitCharType);
        } else {
            laserOn = false;
        }

        int spawnX = game.level.mapObjects[game.level.mapObjects.length - 2][0];
        int spawnY = game.level.mapObjects[game.level.mapObjects.length - 2][1];

        // The spawn marker catches the player only when levelTheme is 0, moving it there in the
        // respawn state.
        if (SpriteManager.overlaps(x + 5, y - 5, 6, 6, spawnX + 5, spawnY - 5, 6, 6)) {
            if (TileMap.levelTheme == 0) {
                x = spawnX;
                y = spawnY;
                setNextState(TILE_RESPAWN);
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
                    } else if (lastKind == 3 || lastKind == TILE_PLAYER_DROWN) {
                        SpriteManager.addSpriteShorts(11, x + offset, y, walkRects[1], 36, (byte) 0, 200);
                    }
                } else {
                    SpriteManager.addSpriteShorts(16, x + offset, y, idleRects[frameIndex], 36, (byte) 0, 200);
                }

                tick++;
                break;

            case 15:
                // appearRects[8] is empty, so state 15 starts from a blank frame and the respawn
                // state ends on one.
                SpriteManager.addSpriteShorts(15, x + offset, y, appearRects[frameIndex], 36, (byte) 0, 200);
                break;
            case TILE_RESPAWN:
                SpriteManager.addSpriteShorts(15, x + offset, y, appearRects[frameIndex], 36, (byte) 0, 200);
                break;
            case TILE_PLAYER_DROWN:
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

                // Key '5' in idle sets lookMode, which moves to the TILE_PLAYER_DROWN state. The
                // next '5' there clears it, and update returns to idle.
                if (lookMode) {
                    setNextState(TILE_PLAYER_DROWN);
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
            case TILE_PLAYER_DROWN:
                if (!lookMode) {
                    setNextState((byte) 9);
                }
                break;

            case TILE_RESPAWN:
                data = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
                frameIndex = data[this.timer];

                shadowX += x;
                shadowY += y;
                byte p23[] = {0, 0, 0, 0, 0, 0, 0, 0, 0};
                shadowX += p23[timer];

                this.timer++;
                // The respawn state plays 0 to 8, sets levelComplete and loops until something else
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
                if (kind == TILE_PLAYER_DROWN) {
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

                if (kind == TILE_PLAYER_DROWN) {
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

                if (kind == TILE_PLAYER_DROWN) {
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

                if (kind == TILE_PLAYER_DROWN) {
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

                if (kind == TILE_PLAYER_DROWN) {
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
     * the player goes to the TILE_PLAYER_DROWN state.
     */
    public void resetDirectionFlags() {
        heldUp = false;
        heldDown = false;
        heldLeft = false;
        heldRight = false;
        if (lookMode) {
            setNextState(TILE_PLAYER_DROWN);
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
