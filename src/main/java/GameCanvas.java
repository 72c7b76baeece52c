/*
 * A full-screen canvas that runs the whole game as one state machine keyed on currentState. Each
 * repaint calls paint, which dispatches to a per-state draw method that queues sprites and text in
 * SpriteManager; flushSprites then sorts the queue by zOrder and draws it. keyPressed turns keys
 * into state changes through setState, which also resets the shared cursor that menus use as a
 * selection or page and timed screens use as a frame counter. Progress is kept in the "Squirrel"
 * record store as one record: the level index and twenty best times, written by saveProgress and
 * read by loadProgress.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas {
   public static byte savedState = 0;
   /**
    * The literals 88 and 104 used throughout are half of these sizes, so they centre items on the
    * screen.
    */
   public static final int screenWidth = 176;
   public static final int screenHeight = 208;
   protected static final Font smallFont = Font.getFont(0, 0, Font.SIZE_SMALL);
   protected static final Font mediumFont = Font.getFont(0, 0, Font.SIZE_MEDIUM);
   protected static final Font largeFont = Font.getFont(0, 0, Font.SIZE_LARGE);
   /**
    * These are key codes after GameMIDlet.minisoyoKeyConvert; keyPressed matches on the same
    * literal values, for example -22 for keySoftRight and -6 for keyDown.
    */
   public static final int keyUp = -1;
   public static final int keyDown = -6;
   public static final int keyLeft = -2;
   public static final int keyRight = -5;
   public static final int keySoftRight = -22;
   public static final int keySoftLeft = -21;
   public static final int keyFire = -20;
   public static final int keyAction = -11;
   public static final byte key0 = 48;
   public static final byte key1 = 49;
   public static final byte key2 = 50;
   public static final byte key3 = 51;
   public static final byte key4 = 52;
   public static final byte key5 = 53;
   public static final byte key6 = 54;
   public static final byte key7 = 55;
   public static final byte key8 = 56;
   public static final byte key9 = 57;
   /**
    * paint and keyPressed switch on these values as plain numbers, so a changed constant does not
    * change behaviour unless the case labels change with it.
    */
   protected static final byte stateLogoA = -3;
   protected static final byte stateLogoB = -2;
   protected static final byte stateLogoC = -1;
   protected static final byte stateStart = 0;
   protected static final byte stateLoadLevel = 1;
   protected static final byte stateLevelPicker = 2;
   protected static final byte stateMainMenu = 3;
   protected static final byte stateOptions = 4;
   protected static final byte stateHelpMenu = 5;
   protected static final byte stateCreditsMenu = 6;
   protected static final byte statePlaying = 7;
   protected static final byte stateResume = 8;
   protected static final byte statePaused = 9;
   protected static final byte stateUnused10 = 10;
   protected static final byte stateUnused11 = 11;
   protected static final byte stateUnused13 = 13;
   protected static final byte stateLevelClearAnim = 14;
   protected static final byte stateTransition = 15;
   protected static final byte stateStartGame = 16;
   protected static final byte stateIntroAnim = 17;
   protected static final byte stateLevelUp = 18;
   protected static final byte stateExiting = 19;
   protected static final byte stateLoading = 20;
   protected static final byte stateReturning = 21;
   protected static final byte stateLevelHelp = 22;
   protected static final byte stateUnused23 = 23;
   protected static final byte stateRecords = 24;
   protected static final byte stateLevelCleared = 25;
   protected static final byte cellEmpty = 0;
   protected static final byte cellWall = 1;
   protected static final byte cellBox = 2;
   protected static final byte cellGoal = 3;
   protected static final byte cellIce = 4;
   protected static final byte cellGate = 5;
   protected static final byte cellSwitch = 6;
   protected static final byte cellSpike = 7;
   protected static final byte cellPlate = 8;
   protected static final byte cellRotor = 9;
   /**
    * Starting at -3 makes the first paint show the first splash; each later splash is reached
    * through keyPressed.
    */
   static byte currentState = -3;
   static byte previousState = -2;
   /**
    * Shared by every screen: the selected row in menus, the page in paged screens, and the frame
    * counter in timed screens. setState zeroes it on every change.
    */
   static int cursor = 0;
   /**
    * Static and never reset by setState, so the level help screen reopens on the page last viewed.
    */
   static int helpPage = 0;
   static int spareCounter = 0;
   public static boolean exitRequested = false;
   public static boolean pauseRequested = false;
   /**
    * Filled only by drawLevelPicker; the records, credits, help and game-menu screens index into
    * it. The start-up sequence always reaches the level picker before any of those screens.
    */
   public static short[][] spriteRects;
   GameScreen game;
   static GameCanvas instance;
   TileMap viewport;
   private static final String[] creditLines = new String[]{"示例发行商", "代理发行", "发行商网站：", "http://www.", "publisher.example", "客服电话：", "000-00000000", "客服邮箱：", "support@mail.", "publisher.example", "开发:", "示例工作室", "www.developer.", "example"};
   public static final String[] storyLines = new String[]{"邪恶的冰雪女王", "袭击了松鼠们的", "家园，抢走了松", "鼠们准备过冬的", "食物和他们的公", "主。", "小松鼠卡迪为了", "夺回他们的食物", "并且救出公主，", "毅然向冰雪女王", "挑战，但冰雪女", "王狡猾的设计了", "许多的机关来阻", "止卡迪。", "我们的松鼠卡迪", "能完成任务吗？", "操作：", "上键和2号键：", "向上移动", "下键和8号键：", "向下移动", "左键和4号键：", "向左移动", "右键和6号键：", "向右移动", "OK键和5号键：", "观察全局", "", "客服电话:", "000-00000000", "客服E-mail:", "support@mail.", "publisher.example"};
   /**
    * Set by whichever paged screen painted last and read by keyPressed to stop scrolling past the
    * last page.
    */
   private int pageCount;
   public static final String[][] helpPages = new String[][]{{"松果：", "卡迪最喜欢的东", "西之一，必须吃", "完每一层所有的", "松果，才能到达", "下一个关卡。"}, {"出口:", "卡迪站在上面的", "时候可以到达下", "一个关卡，前提", "是必须吃完每层", "的所有松果。"}, {"能量水晶:", "当卡迪站在上面", "的时候，能量水", "晶会发出一道灼", "热激光，能将阻", "挡在道路上的巨", "大冰块溶解。", "卡迪可以通过改", "变道路上的镜子", "来反射激光。"}, {"反光镜:", "用来反射能量水", "晶发出的激光，", "激改变光的路", "线。卡迪每次通", "过反光镜的时", "侯，镜子将旋转", "90度。"}, {"巨大冰块：", "阻挡卡迪前进，", "可以被能量水晶", "发出的灼热激光", "溶化。", "融化冰块是通过", "某些关卡必须要", "事做的情。"}, {"钥匙和锁：", "锁能阻挡卡迪获", "得某些道具，这", "时候需要找到一", "把钥匙来打开", "锁。钥匙在打开", "锁之后会消失。"}, {"坚刺陷阱:", "当卡迪通过坚刺", "陷阱的时侯，坚", "刺陷阱将被激活", "。当卡迪试图再", "次通过已经激活", "的坚刺陷阱时，", "陷阱将对卡迪造", "成致命的伤害。"}, {"冰层：", "是的，它非常的", "滑。每当卡迪踩", "在上面的时候，", "卡迪会一直向", "前。"}, {"旋转石头:", "旋转石头能阻挡", "卡迪通过两个方", "向，旋转石头的", "角度不一样，阻", "挡卡迪的不方向", "也一样。", "这些讨厌的石头", "经常能把卡迪困", "在某个角落中，", "处理好每个旋转", "石头的方向是非", "常必要的。", "注意，每当卡迪", "成功通过一块旋", "转石头时，它将", "会旋转90度。"}, {"开关：", "这些红色的开关", "被踩下的时候，", "该关卡的所有旋", "转石头都将会旋", "转90度。同时该", "关卡中所有的凸", "起开关都将凹", "下，所有凹下的", "开关都将凸起。", "但是卡迪踩到凹", "下的开关时，什", "么事情都不会发", "生。请慎重使用", "这些开关，它会", "使整个关卡的道", "路通行状态完全", "改变。"}};
   /**
    * Set per help page in drawLevelHelp and passed to addSpriteFull as the source offsets of the
    * preview.
    */
   int previewWidth;
   int previewHeight;
   static boolean keyHeld;
   /**
    * Set by showNotify so that, after the canvas is shown again, one frame of play is drawn before
    * the pause screen returns.
    */
   boolean resumePending = false;
   RecordStore recordStore;
   private Object spareObject;
   /**
    * One entry per level, indices 0 to 19, matching the clamp on levelIndex in drawLoadingLevel. A
    * 0 means no time is stored, and initBestTimes replaces it.
    */
   int[] bestTimes = new int[20];

   public GameCanvas() {
      this.setFullScreenMode(true);
      // instance is assigned before GameScreen is constructed, so it already points at this canvas
      // during that construction.
      instance = this;
      this.game = new GameScreen();
      this.setFullScreenMode(true);
   }

   /**
    * Only one step of history is kept: returning through setState(previousState) makes the screen
    * being left the new previousState.
    */
   public static void setState(byte newState) {
      cursor = 0;
      previousState = currentState;
      currentState = newState;
   }

   public void drawBackground() {
      SpriteManager.addSprite(17, this.viewport.cameraX, this.viewport.cameraY, 20, (byte)0, 10);
   }

   private void drawExiting(Graphics g) {
      g.setFont(smallFont);
      SpriteManager.addText((byte)4, "\u6b63\u5728\u9000\u51fa......", 88, 104, Graphics.HCENTER | Graphics.TOP, 16777215, 1);
      if(++cursor > 7) {
         GameMIDlet.exitGame();
      }

   }

   private void drawReturning(Graphics g) {
      g.setFont(smallFont);
      SpriteManager.addText((byte)4, "\u6b63\u5728\u8fd4\u56de\u4e3b\u754c\u9762", 88, 104, Graphics.HCENTER | Graphics.TOP, 16777215, 1);
      if(++cursor > 7) {
         setState((byte)2);
      }

   }

   /**
    * Draws the six-entry start menu. Row y is cameraY + 65 + 22 * (item - 1), so item 0 is at 43
    * and item 5 at 153. The selected row uses the odd rect that follows its normal one.
    */
   public void drawLevelPicker(Graphics g) {
      g.translate(-this.viewport.cameraX, -this.viewport.cameraY);
      this.drawBackground();
      // Entries 0 to 13 are pairs of normal and selected labels; the last entry is the small
      // marker drawn on both sides of the selected row.
      spriteRects = new short[][]{{0, 0, 49, 13}, {51, 0, 49, 13}, {0, 13, 49, 13}, {51, 13, 49, 13}, {0, 26, 49, 13}, {51, 26, 49, 13}, {0, 39, 49, 13}, {51, 39, 49, 13}, {0, 52, 49, 13}, {51, 52, 49, 13}, {0, 65, 49, 13}, {51, 65, 49, 13}, {0, 78, 49, 13}, {51, 78, 49, 13}, {0, 92, 10, 11}};
      byte[] normalRects = new byte[]{0, 2, 4, 6, 8, 10};
      byte[] selectedRects = new byte[]{1, 3, 5, 7, 9, 11};

      int item;
      for(item = 0; item < normalRects.length; ++item) {
         SpriteManager.addSpriteShorts(18, this.viewport.cameraX + 88 - 25, this.viewport.cameraY + 65 + 22 * (item - 1), item == cursor ? spriteRects[selectedRects[item]] : spriteRects[normalRects[item]], 20, (byte)0, 111);
      }

      // The markers share the selected row's y, 45 pixels left of centre and 35 pixels right of
      // it.
      SpriteManager.addSpriteShorts(18, this.viewport.cameraX + 88 - 45, this.viewport.cameraY + 65 + 22 * (cursor - 1), spriteRects[spriteRects.length - 1], 20, (byte)0, 111);
      SpriteManager.addSpriteShorts(18, this.viewport.cameraX + 88 + 35, this.viewport.cameraY + 65 + 22 * (cursor - 1), spriteRects[spriteRects.length - 1], 20, (byte)0, 111);
      SpriteManager.addSprite(7, this.viewport.cameraX + 176 - 12, this.viewport.cameraY + 208 - 15, 20, (byte)0, 111);
   }

   /**
    * The in-game menu has four rows, starting 20 pixels lower than the start menu, so row 0 is at
    * cameraY + 63. keyPressed keeps cursor in 0 to 3.
    */
   private void drawGameMenu(Graphics g) {
      g.translate(-this.viewport.cameraX, -this.viewport.cameraY);
      this.drawBackground();
      byte[] normalRects = new byte[]{0, 12, 6, 10};
      byte[] selectedRects = new byte[]{1, 13, 7, 11};
      g.setFont(smallFont);

      int item;
      for(item = 0; item < normalRects.length; ++item) {
         SpriteManager.addSpriteShorts(18, this.viewport.cameraX + 88 - 25, this.viewport.cameraY + 85 + 22 * (item - 1), item == cursor ? spriteRects[selectedRects[item]] : spriteRects[normalRects[item]], 20, (byte)0, 111);
      }

      SpriteManager.addSpriteShorts(18, this.viewport.cameraX + 88 - 45, this.viewport.cameraY + 85 + 22 * (cursor - 1), spriteRects[spriteRects.length - 1], 20, (byte)0, 111);
      SpriteManager.addSpriteShorts(18, this.viewport.cameraX + 88 + 35, this.viewport.cameraY + 85 + 22 * (cursor - 1), spriteRects[spriteRects.length - 1], 20, (byte)0, 111);
      SpriteManager.addSprite(7, this.viewport.cameraX + 176 - 12, this.viewport.cameraY + 208 - 15, 20, (byte)0, 111);
   }

   public void fillScreen(Graphics g, int color) {
      g.setColor(color);
      g.fillRect(0, 0, screenWidth, screenHeight);
   }

   /**
    * Lists one line per level, seven per page, for three pages in all because (20 - 1) / 7 + 1 =
    * 3. cursor is the page.
    */
   public void drawRecords(Graphics g) {
      this.fillScreen(g, 0);
      this.drawBackground();
      String[] lines = new String[20];

      for(int level = 0; level < lines.length; ++level) {
         // Each time is split into digits as d/6000, then d%6000/600, ":", then the next two
         // digits, ":", then the last digit. For example 1234 gives "02:03:4" and the default
         // 59400 gives "99:00:0".
         lines[level] = new StringBuffer().append("\u7b2c").append(level + 1).append("\u5173\uff1a").append(this.bestTimes[level] / 6000).append(this.bestTimes[level] % 6000 / 600).append(":").append(this.bestTimes[level] % 6000 % 600 / 100).append(this.bestTimes[level] % 6000 % 600 % 100 / 10).append(":").append(this.bestTimes[level] % 6000 % 600 % 100 % 10).toString();
      }

      byte linesPerPage = 7;
      g.translate(-this.viewport.cameraX, -this.viewport.cameraY);
      this.pageCount = (lines.length - 1) / linesPerPage + 1;
      // Wraps an out-of-range page back into range, for example -1 becomes 2 and 3 becomes 0 when
      // there are three pages.
      if(cursor >= this.pageCount || cursor < 0) {
         cursor = (cursor + this.pageCount) % this.pageCount;
      }

      int first = cursor * linesPerPage;
      g.setFont(smallFont);

      for(int row = 0; row < linesPerPage && first + row < lines.length; ++row) {
         SpriteManager.addText((byte)4, lines[first + row], this.viewport.cameraX + 88, 48 + row * 20 + this.viewport.cameraY, Graphics.TOP | Graphics.HCENTER, 15558467, 111);
      }

      SpriteManager.addText((byte)4, "\u8fd4\u56de", this.viewport.cameraX + 2, this.viewport.cameraY + 206, Graphics.LEFT | Graphics.BOTTOM, 3426287, 111);
      SpriteManager.addSpriteShorts(18, this.viewport.cameraX + 63, this.viewport.cameraY + 28, spriteRects[4], 20, (byte)0, 111);
      // The up arrow shows only when a page lies above, and the down arrow only when one lies
      // below.
      if(cursor != 0) {
         SpriteManager.addSprite(10, this.viewport.cameraX + 84, this.viewport.cameraY + 8, 20, (byte)0, 111);
      }

      if(cursor != this.pageCount - 1) {
         SpriteManager.addSprite(7, this.viewport.cameraX + 84, this.viewport.cameraY + 193, 20, (byte)0, 111);
      }

   }

   /**
    * Counts repaints in cursor. The text slides down 5 pixels a frame until it stops at y = 104,
    * which happens from frame 21 because min(21 * 5, 104) = 104. After 25 frames the screen
    * returns to the level picker.
    */
   private void drawCongratulation() {
      if(++cursor > 25) {
         setState((byte)2);
      } else {
         SpriteManager.addText((byte)4, "\u795d\u559c\u8fc7\u5173\uff01", 88, Math.min(cursor * 5, 104), Graphics.HCENTER | Graphics.TOP, 1193046, 0);
      }

   }

   /**
    * Reached from state 0 by way of startIntro, so the intro leads straight to the level picker on
    * the next paint.
    */
   private void enterMainMenu() {
      this.drawBackground();
      setState((byte)2);
   }

   public void startIntro(Graphics g) {
      setState((byte)0);
   }

   /**
    * Shows the image for the given state on white for seven repaints, then simulates a key press.
    * The states it handles in keyPressed ignore the key code, so a real key press skips the splash
    * early in the same way.
    */
   private void drawSplash(Graphics g, int splash) {
      Image image = null;
      switch(splash) {
      case -3:
         image = SpriteManager.getImage(0);
         break;
      case -2:
         image = SpriteManager.getImage(1);
         break;
      case -1:
         image = SpriteManager.getImage(3);
         break;
      case 20:
         image = SpriteManager.getImage(2);
         break;
      default:
      }

      if(++cursor < 8) {
         this.fillScreen(g, 16777215);
         g.drawImage(image, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
      } else {
         // Advances the chain -3 to -2 to -1 to 20. In state 20 it loads the saved progress and
         // moves to the intro.
         this.keyPressed(key0);
      }

   }

   protected void paint(Graphics g) {
      g.setFont(smallFont);
      // The cursor-driven screens advance one step per repaint, so every animation and timeout
      // below is measured in paints.
      switch(currentState) {
      case -3:
         this.drawSplash(g, -3);
         break;
      case -2:
         this.drawSplash(g, -2);
         break;
      case -1:
         this.drawSplash(g, -1);
         break;
      case 0:
         this.enterMainMenu();
         break;
      case 1:
         this.drawLoadingLevel(g);
         break;
      case 2:
         this.fillScreen(g, 0);
         this.drawLevelPicker(g);
         break;
      case 3:
         this.drawGameMenu(g);
         break;
      case 5:
         g.translate(0, 0);
         this.fillScreen(g, 0);
         this.drawHelpMenu(g);
         break;
      case 6:
         this.fillScreen(g, 0);
         this.drawCreditsMenu(g);
         break;
      case 7:
         // Each painted frame advances the game one step and adds one to GameScreen.ticks, and
         // that count is the level time compared with bestTimes.
         this.game.step();
         this.game.render(g, true);
         ++GameScreen.ticks;
         // After showNotify, exactly one frame of play is drawn, then the pause screen is
         // restored.
         if(this.resumePending) {
            setState((byte)9);
            this.resumePending = false;
         }
         break;
      case 9:
         g.setColor(16777215);
         g.drawString("\u6682 \u505c", 88, 104, Graphics.HCENTER | Graphics.TOP);
         this.resumePending = false;
         break;
      case 14:
         this.game.render(g, false);
         this.drawFadeOut(g);
         break;
      case 15:
         this.drawTransition(g);
         break;
      case 16:
         this.startGame(g);
         break;
      case 17:
         this.startIntro(g);
         break;
      case 18:
         this.fillScreen(g, 0);
         this.drawCongratulation();
         break;
      case 19:
         this.fillScreen(g, 0);
         this.drawExiting(g);
         break;
      case 20:
         this.drawSplash(g, 20);
         g.setColor(22015);
         g.drawString("加载中...", 60, 180, 20);
         break;
      case 21:
         this.fillScreen(g, 0);
         this.drawReturning(g);
         break;
      case 22:
         this.drawLevelHelp(g);
         break;
      case 24:
         this.drawRecords(g);
         break;
      case 25:
         // This screen recomputes and saves the best time on every repaint. recordLevelTime takes
         // a minimum, so repeated calls leave the same value.
         this.drawLevelResult(g, GameScreen.ticks, PlayerController.stepCount);
      }

      // Runs for every state, so whatever a state queued is drawn in the same paint.
      this.flushSprites(g);
   }

   /**
    * State 16 runs once: it prepares the game's own state object, switches this canvas to play and
    * draws the first play frame. It queues state 15 as the game's next state.
    */
   private void startGame(Graphics g) {
      this.game.state.update();
      this.game.state.active = false;
      setState((byte)7);
      PlayerController.pause = false;
      this.game.state.setNextState((byte)15);
      this.game.render(g, true);
   }

   private void drawLoadingLevel(Graphics g) {
      // Past the twentieth level the congratulation follows, and the last level stays the one to
      // continue.
      if(this.game.levelIndex > 19) {
         this.game.levelIndex = 19;

         try {
            this.saveProgress();
         } catch (Exception e) {
         }

         setState((byte)18);
         return;
      }

      // Frames 0 to 4 show the level number and the loading text, alternating between two colours
      // on even and odd frames, with the idle sprite cycling through three rects. Frame 5 resets
      // the game, and frame 6 starts the fade-out.
      if(cursor < 5) {
         TileMap.setCamera(0, 0);
         this.fillScreen(g, 0);
         String levelText = new StringBuffer().append("\u7b2c").append(this.game.levelIndex + 1).append("\u5173").toString();
         String loadingText = "\u52a0 \u8f7d \u4e2d";
         g.setFont(mediumFont);
         SpriteManager.addText((byte)4, levelText, this.viewport.cameraX + 88, this.viewport.cameraY + 104 - 10, Graphics.HCENTER | Graphics.TOP, cursor % 2 == 0?15558467:16777215, 200);
         g.setFont(largeFont);
         SpriteManager.addText((byte)4, loadingText, this.viewport.cameraX + 88, this.viewport.cameraY + 104 + 10, Graphics.HCENTER | Graphics.TOP, cursor % 2 == 0?15558467:16777215, 200);
         SpriteManager.addSpriteShorts(16, this.viewport.cameraX + 88 - 10, this.viewport.cameraY + 90, PlayerController.idleRects[cursor % 3], 36, (byte)0, 200);
      }

      if(cursor == 5) {
         this.game.reset();
      }

      if(cursor == 6) {
         setState((byte)14);
      }

      ++cursor;
   }

   /**
    * For 24 frames, two shapes grow inward from the left and right edges, cursor * 4 pixels wide;
    * at frame 22 each is 88 wide and they meet in the middle. After that it decides which level
    * loads next.
    */
   private void drawTransition(Graphics g) {
      TileMap level = this.game.level;
      TileMap.setCamera(0, 0);
      if(cursor < 24) {
         SpriteManager.addArcShape((byte)1, 0, 0, cursor * 4, 220, true, Graphics.TOP | Graphics.LEFT, 0, 200);
         SpriteManager.addArcShape((byte)1, 176 - cursor * 4, 0, cursor * 4, 220, true, Graphics.TOP | Graphics.LEFT, 0, 200);
      } else {
         // A new best time on a completed level shows the result screen first
         if(GameScreen.ticks < this.bestTimes[this.game.levelIndex] && TileMap.conesLeft == 0 && PlayerController.levelComplete) {
            setState((byte)25);
            // cursor is incremented after setState has zeroed it, so the next screen starts
            // counting at 1. For the loading screen this means four drawing frames instead of
            // five.
            ++cursor;
            return;
         }

         try {
            this.saveProgress();
         } catch (Exception ignored) {
         }

         // On a completed level the index advances. Otherwise state 1 reloads the same level. When
         // the result screen was chosen above, its key handler does the increment instead.
         if(TileMap.conesLeft == 0 && PlayerController.levelComplete) {
            ++this.game.levelIndex;

            try {
               this.saveProgress();
            } catch (Exception ignored) {
            }
         }

         setState((byte)1);
         this.game.running = true;
      }

      ++cursor;
   }

   /**
    * The reverse of drawTransition, drawn over the rendered level in its camera space. Using the
    * old cursor value c, each shape is 88 - 4c wide, the right one starting at 88 + 4c, so the
    * view opens from the centre until c = 22 leaves nothing.
    */
   private void drawFadeOut(Graphics g) {
      if(cursor++ < 24) {
         SpriteManager.addArcShape((byte)1, this.game.level.cameraX, this.game.level.cameraY, 88 - (cursor - 1) * 4, 240, true, Graphics.TOP | Graphics.LEFT, 0, 250);
         SpriteManager.addArcShape((byte)1, this.game.level.cameraX + 88 + (cursor - 1) * 4, this.game.level.cameraY, 88 - (cursor - 1) * 4, 240, true, Graphics.TOP | Graphics.LEFT, 0, 250);
      } else {
         try {
            this.saveProgress();
         } catch (Exception e) {
            e.printStackTrace();
         }

         setState((byte)16);
      }
   }

   /**
    * Uses the same paging as drawRecords: 14 lines at seven per page gives two pages.
    */
   private void drawCreditsMenu(Graphics g) {
      this.fillScreen(g, 0);
      this.drawBackground();
      byte linesPerPage = 7;
      g.translate(-this.viewport.cameraX, -this.viewport.cameraY);
      this.pageCount = (creditLines.length - 1) / linesPerPage + 1;
      if(cursor >= this.pageCount || cursor < 0) {
         cursor = (cursor + this.pageCount) % this.pageCount;
      }

      int first = cursor * linesPerPage;
      g.setFont(smallFont);

      for(int row = 0; row < linesPerPage && first + row < creditLines.length; ++row) {
         SpriteManager.addText((byte)4, creditLines[first + row], this.viewport.cameraX + 88, 48 + row * 20 + this.viewport.cameraY, Graphics.TOP | Graphics.HCENTER, 15558467, 111);
      }

      SpriteManager.addText((byte)4, "\u8fd4\u56de", this.viewport.cameraX + 2, this.viewport.cameraY + 206, Graphics.LEFT | Graphics.BOTTOM, 3426287, 111);
      SpriteManager.addSpriteShorts(18, this.viewport.cameraX + 63, this.viewport.cameraY + 28, spriteRects[8], 20, (byte)0, 111);
      if(cursor != 0) {
         SpriteManager.addSprite(10, this.viewport.cameraX + 84, this.viewport.cameraY + 8, 20, (byte)0, 111);
      }

      if(cursor != this.pageCount - 1) {
         SpriteManager.addSprite(7, this.viewport.cameraX + 84, this.viewport.cameraY + 193, 20, (byte)0, 111);
      }

   }

   /**
    * Shows storyLines left-aligned at x + 33. 33 lines at seven per page gives (33 - 1) / 7 + 1 =
    * 5 pages.
    */
   private void drawHelpMenu(Graphics g) {
      this.fillScreen(g, 0);
      this.drawBackground();
      byte linesPerPage = 7;
      g.translate(-this.viewport.cameraX, -this.viewport.cameraY);
      this.pageCount = (storyLines.length - 1) / linesPerPage + 1;
      if(cursor >= this.pageCount || cursor < 0) {
         cursor = (cursor + this.pageCount) % this.pageCount;
      }

      int first = cursor * linesPerPage;
      g.setFont(smallFont);

      for(int row = 0; row < linesPerPage && first + row < storyLines.length; ++row) {
         SpriteManager.addText((byte)4, storyLines[first + row], this.viewport.cameraX + 33, 48 + row * 20 + this.viewport.cameraY, Graphics.LEFT | Graphics.TOP, 15558467, 111);
      }

      SpriteManager.addText((byte)4, "\u8fd4\u56de", this.viewport.cameraX + 2, this.viewport.cameraY + 206, Graphics.LEFT | Graphics.BOTTOM, 3426287, 111);
      SpriteManager.addSpriteShorts(18, this.viewport.cameraX + 63, this.viewport.cameraY + 28, spriteRects[6], 20, (byte)0, 111);
      if(cursor != 0) {
         SpriteManager.addSprite(10, this.viewport.cameraX + 84, this.viewport.cameraY + 8, 20, (byte)0, 111);
      }

      if(cursor != this.pageCount - 1) {
         SpriteManager.addSprite(7, this.viewport.cameraX + 84, this.viewport.cameraY + 193, 20, (byte)0, 111);
      }

   }

   /**
    * Two axes of navigation: helpPage picks one of the ten entries, and cursor pages through that
    * entry six lines at a time. An 18-line entry has (18 - 1) / 6 + 1 = 3 pages.
    */
   private void drawLevelHelp(Graphics g) {
      this.fillScreen(g, 0);
      this.drawBackground();
      byte linesPerPage = 6;
      g.translate(-this.viewport.cameraX, -this.viewport.cameraY);
      this.pageCount = (helpPages[helpPage].length - 1) / linesPerPage + 1;
      if(cursor >= this.pageCount || cursor < 0) {
         cursor = (cursor + this.pageCount) % this.pageCount;
      }

      int first = cursor * linesPerPage;
      g.setFont(smallFont);

      int row;
      for(row = 0; row < linesPerPage && first + row < helpPages[helpPage].length; ++row) {
         SpriteManager.addText((byte)4, helpPages[helpPage][first + row], this.viewport.cameraX + 33, 68 + row * 20 + this.viewport.cameraY, Graphics.LEFT | Graphics.TOP, 15558467, 111);
      }

      SpriteManager.addSpriteShorts(18, this.viewport.cameraX + 88 - 25, this.viewport.cameraY + 28, spriteRects[6], 20, (byte)0, 111);
      SpriteManager.addText((byte)4, "\u8fd4\u56de", this.viewport.cameraX + 2, this.viewport.cameraY + 208 - 2, Graphics.LEFT | Graphics.BOTTOM, 3426287, 111);
      if(cursor != 0) {
         SpriteManager.addSprite(10, this.viewport.cameraX + 88 - 4, this.viewport.cameraY + 10, 20, (byte)0, 111);
      }

      if(cursor != this.pageCount - 1) {
         SpriteManager.addSprite(7, this.viewport.cameraX + 88 - 4, this.viewport.cameraY + 208 - 15, 20, (byte)0, 111);
      }

      // The left and right arrows appear only when another entry exists on that side, and
      // keyPressed keeps helpPage within 0 to 9.
      if(helpPage != 0) {
         SpriteManager.addSprite(8, this.viewport.cameraX + 35, this.viewport.cameraY + 50, 20, (byte)0, 111);
      }

      if(helpPage != helpPages.length - 1) {
         SpriteManager.addSprite(9, this.viewport.cameraX + 176 - 40, this.viewport.cameraY + 50, 20, (byte)0, 111);
      }

      // Source offsets of the preview image for each help page
      switch(helpPage) {
      case 0:
         this.previewWidth = 48;
         this.previewHeight = 96;
         break;
      case 1:
         this.previewWidth = 64;
         this.previewHeight = 144;
         break;
      case 2:
         this.previewWidth = 64;
         this.previewHeight = 64;
         break;
      case 3:
         this.previewWidth = 48;
         this.previewHeight = 112;
         break;
      case 4:
         this.previewWidth = 32;
         this.previewHeight = 96;
         break;
      case 5:
         this.previewWidth = 32;
         this.previewHeight = 64;
         break;
      case 6:
         this.previewWidth = 0;
         this.previewHeight = 112;
         break;
      case 7:
         this.previewWidth = 0;
         this.previewHeight = 80;
         break;
      case 8:
         this.previewWidth = 0;
         this.previewHeight = 48;
         break;
      case 9:
         this.previewWidth = 32;
         this.previewHeight = 144;
      }

      SpriteManager.addSpriteFull(12, this.viewport.cameraX + 88 - 8, this.viewport.cameraY + 48, this.previewWidth, this.previewHeight, this.viewport.tileWidth, this.viewport.tileWidth, 20, (byte)0, 111);
   }

   /**
    * Shown after a completed level beats its stored time. It formats time the same way drawRecords
    * does, stores the time and saves on every repaint until a key moves on.
    */
   public void drawLevelResult(Graphics g, int time, int steps) {
      this.fillScreen(g, 0);
      this.drawBackground();
      String timeText = new StringBuffer().append("\u7b2c").append(this.game.levelIndex + 1).append("\u5173\uff1a").append(time / 6000).append(time % 6000 / 600).append(":").append(time % 6000 % 600 / 100).append(time % 6000 % 600 % 100 / 10).append(":").append(time % 6000 % 600 % 100 % 10).toString();
      String stepsText = new StringBuffer().append("\u6b65\u6570\uff1a").append(steps).toString();
      SpriteManager.addText((byte)4, "\u606d\u559c\u60a8", this.viewport.cameraX + 88, this.viewport.cameraY + 30, Graphics.HCENTER | Graphics.TOP, 15681384, 111);
      SpriteManager.addText((byte)4, "\u521b\u9020\u4e86\u65b0\u7684\u8bb0\u5f55", this.viewport.cameraX + 88, this.viewport.cameraY + 50, Graphics.HCENTER | Graphics.TOP, 15681384, 111);
      SpriteManager.addText((byte)4, timeText, this.viewport.cameraX + 88, this.viewport.cameraY + 104 + 10, Graphics.HCENTER | Graphics.TOP, 15558467, 111);
      SpriteManager.addText((byte)4, stepsText, this.viewport.cameraX + 88, this.viewport.cameraY + 104 - 10, Graphics.HCENTER | Graphics.TOP, 15558467, 111);
      SpriteManager.addSprite(7, this.viewport.cameraX + 176 - 12, 193, 20, (byte)0, 111);
      this.recordLevelTime();

      try {
         this.saveProgress();
      } catch (Exception ignored) {
      }

   }

   /**
    * Keys are first passed through GameMIDlet.minisoyoKeyConvert, and every case below compares
    * against the converted code.
    */
   public void keyPressed(int keyCode) {
      keyCode = GameMIDlet.minisoyoKeyConvert(keyCode);
      keyHeld = true;
      switch(currentState) {
      case -3:
         setState((byte)-2);
         break;
      case -2:
         // Each splash frees the image slot it has finished with before the next one shows.
         SpriteManager.clearImageSlot(1);
         setState((byte)-1);
         this.game.state.initRects();
         break;
      case -1:
         SpriteManager.clearImageSlot(3);
         setState((byte)20);
         break;
      case 0:
         // cursor is read here as a counter, and at 40 or more an exit is flagged.
         if(cursor >= 40) {
            exitRequested = true;
            cursor = 0;
         }
         break;
      case 2:
         switch(keyCode) {
         case -22:
            switch(cursor) {
            // Continue starts the saved levelIndex that loadProgress set in state 20. New game
            // sets it to 0 and saves that first.
            case 0:
               SpriteManager.clearImageSlot(2);
               setState((byte)1);
               break;
            case 1:
               this.game.levelIndex = 0;

               try {
                  this.saveProgress();
               } catch (Exception e) {
               }

               SpriteManager.clearImageSlot(2);
               setState((byte)1);
               break;
            case 2:
               setState((byte)24);
               break;
            case 3:
               setState((byte)5);
               cursor = 0;
               break;
            case 4:
               setState((byte)6);
               break;
            case 5:
               setState((byte)19);
            }
            break;
         case -6:
            // Down stops at the sixth entry and up stops at the first; there is no wrap-around.
            if(cursor < 5) {
               ++cursor;
            } else {
               cursor = 5;
            }
            break;
         case -1:
            if(cursor > 0) {
               --cursor;
            } else {
               cursor = 0;
            }
         }
         break;
      case 3:
         switch(keyCode) {
         case -22:
         case -20:
            switch(cursor) {
            case 0:
               setState((byte)7);
               break;
            case 1:
               setState((byte)7);
               // Both rows 0 and 1 return to play; row 1 also sets the game's next state to 7.
               this.game.state.setNextState((byte)7);
               break;
            case 2:
               setState((byte)22);
               cursor = 0;
               break;
            case 3:
               setState((byte)21);
            }
            break;
         case -6:
            if(cursor < 3) {
               ++cursor;
            } else {
               cursor = 3;
            }
            break;
         case -1:
            if(cursor > 0) {
               --cursor;
            } else {
               cursor = 0;
            }
         }
         break;
      case 5:
         switch(keyCode) {
         case -21:
            cursor = 0;
            // For the story pages previousState is the level picker, since that is the only screen
            // in this class that enters state 5.
            setState(previousState);
            break;
         case -6:
            if(cursor < this.pageCount - 1) {
               ++cursor;
            }
            break;
         case -1:
            if(cursor > 0) {
               --cursor;
            }
         }
         break;
      case 6:
      case 24:
         switch(keyCode) {
         case -21:
            setState(previousState);
            break;
         case -6:
            if(cursor < this.pageCount - 1) {
               ++cursor;
            }
            break;
         case -1:
            if(cursor > 0) {
               --cursor;
            }
         }
         break;
      case 7:
         // The game sees every key first; only the two soft keys also change this canvas's state.
         this.game.handleInput(keyCode);
         switch(keyCode) {
         case -22:
            setState((byte)3);
            break;
         case -21:
            setState((byte)9);
         }
         break;
      case 9:
         switch(keyCode) {
         case -21:
            setState((byte)7);
         default:
         }
         break;
      case 20:
         // Loads before filling defaults, so stored times survive. On first run the load fails,
         // the return value is not checked, and the zeros left in bestTimes are replaced by
         // initBestTimes.
         this.loadProgress();
         this.initBestTimes();

         try {
            this.saveProgress();
         } catch (Exception e) {
         }

         SpriteManager.clearImageSlot(2);
         this.game.state.initRects();
         setState((byte)17);
         break;
      case 22:
         switch(keyCode) {
         case -21:
            cursor = 0;
            // Returns to the in-game menu, which is the only screen here that enters state 22.
            setState(previousState);
            break;
         case -6:
            if(cursor < this.pageCount - 1) {
               ++cursor;
            }
            break;
         case -5:
            if(helpPage < 9) {
               ++helpPage;
               cursor = 0;
            }
            break;
         case -2:
            if(helpPage > 0) {
               --helpPage;
               cursor = 0;
            }
            break;
         case -1:
            if(cursor > 0) {
               --cursor;
            }
         }
         break;
      case 25:
         switch(keyCode) {
         case -22:
         case -20:
            // The level advance that drawTransition skipped when it chose this screen happens
            // here.
            ++this.game.levelIndex;

            try {
               this.saveProgress();
            } catch (Exception e) {
            }

            this.game.running = true;
            setState((byte)1);
         default:
         }
      }

   }

   /**
    * Clears keyHeld, and during play lets the game update on release.
    */
   public void keyReleased(int keyCode) {
      keyCode = GameMIDlet.minisoyoKeyConvert(keyCode);
      keyHeld = false;
      if(currentState == 7) {
         this.game.update();
      }

   }

   /**
    * Draws the queued entries in sorted order, then zeroes ringHead so the next frame starts with
    * an empty queue.
    */
   private void flushSprites(Graphics g) {
      this.sortSprites();

      for(int entry = 0; entry < SpriteManager.ringHead; ++entry) {
         SpriteManager.drawEntry(g, SpriteManager.ringBuffer[entry]);
      }

      SpriteManager.ringHead = 0;
   }

   // Insertion sort of the queued draw entries, ascending by their sort value
   private void sortSprites() {
      int pos = 0;

      for(int index = 1; index < SpriteManager.ringHead; ++index) {
         // The strict comparison leaves entries with equal zOrder in the order they were queued,
         // so same-layer sprites draw in call order.
         if(SpriteManager.zOrder[SpriteManager.ringBuffer[index]] < SpriteManager.zOrder[SpriteManager.ringBuffer[index - 1]]) {
            int current = SpriteManager.ringBuffer[index];
            pos = index - 1;

            // Shifts entries with a larger zOrder one place right until the front is reached or an
            // entry no larger than the current one is found.
            do {
               SpriteManager.ringBuffer[pos + 1] = SpriteManager.ringBuffer[pos];
            } while(--pos >= 0 && SpriteManager.zOrder[current] < SpriteManager.zOrder[SpriteManager.ringBuffer[pos]]);

            SpriteManager.ringBuffer[pos + 1] = current;
         }
      }

   }

   /**
    * The platform calls this when the canvas becomes visible again. A paused game is switched back
    * to play only long enough for one frame, and then resumePending restores the pause screen.
    */
   public void showNotify() {
      if(currentState == 9) {
         setState((byte)7);
         this.resumePending = true;
         this.repaint();
      }

   }

   /**
    * The platform calls this when the canvas is hidden. Play is moved to the pause screen, so no
    * ticks are counted while hidden.
    */
   public void hideNotify() {
      if(currentState == 7) {
         setState((byte)9);
         this.repaint();
      }

   }

   /**
    * Errors, including a store that does not exist yet, are printed and ignored, so saveProgress
    * can always call this first.
    */
   public void deleteRecords() {
      try {
         RecordStore.deleteRecordStore("Squirrel");
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void openRecords() {
      try {
         this.recordStore = RecordStore.openRecordStore("Squirrel", true);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * 59400 formats as "99:00:0", so any finished run with fewer ticks counts as a new record.
    */
   public void initBestTimes() {
      for(int level = 0; level < this.bestTimes.length; ++level) {
         if(this.bestTimes[level] == 0) {
            this.bestTimes[level] = 59400;
         }
      }

   }

   public void recordLevelTime() {
      this.bestTimes[this.game.levelIndex] = Math.min(GameScreen.ticks, this.bestTimes[this.game.levelIndex]);
   }

   /**
    * Deleting and recreating the store leaves exactly one record. In a newly created store the
    * first record ID is 1, and that is the ID loadProgress reads. The layout is one byte of level
    * index followed by twenty ints, 81 bytes in all. Exceptions go to the caller; most callers
    * ignore them.
    */
   public void saveProgress() throws Exception {
      this.deleteRecords();
      this.openRecords();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // writeByte keeps only the low eight bits, which is enough for the level range 0 to 19.
      out.writeByte(this.game.levelIndex);

      for(int level = 0; level < this.bestTimes.length; ++level) {
         out.writeInt(this.bestTimes[level]);
      }

      byte[] data = bytes.toByteArray();
      bytes.close();
      out.close();
      this.recordStore.addRecord(data, 0, data.length);
      this.recordStore.closeRecordStore();
   }

   /**
    * Returns false if the record is missing or short. It leaves any fields read before the failure
    * as they are, and the store is closed in every case.
    */
   public boolean loadProgress() {
      this.openRecords();

      try {
         ByteArrayInputStream bytes = new ByteArrayInputStream(this.recordStore.getRecord(1));
         DataInputStream in = new DataInputStream(bytes);
         bytes.close();
         in.close();
         // readByte returns a signed value, read back as the index written by saveProgress.
         this.game.levelIndex = in.readByte();

         for(int level = 0; level < this.bestTimes.length; ++level) {
            this.bestTimes[level] = in.readInt();
         }

         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      } finally {
         try {
            this.recordStore.closeRecordStore();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }
}
