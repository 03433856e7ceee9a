/*
 * Runs the front end of a game on a 128 by 128 canvas: title, main menu, task selection, briefing,
 * pause options, dialogs, and the complete, failed and all-done screens, and it hands state 16 to
 * the battle scene. Each screen is an int state. paint reads the current keyCode, lets that
 * screen's handler request a new state through setNextState, then draws. changeState later applies
 * the request and runs that state's entry work, such as restarting a sound or resetting the
 * cursor. init must run before these screens are painted, since they draw images and read the save
 * record it prepares. One save record tracks task progress: advanceTask raises it and task
 * selection checks it.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMenu {
   /**
    * state is the screen shown now; nextState holds a requested screen, or -1 for none, until
    * changeState applies it; prevState keeps the screen that was left.
    */
   public int state, nextState;
   public int prevState;
   /**
    * Both counters are reset to 0 on every state change and drive per-screen animation;
    * paintTaskFailed overwrites frame from animTick on each pass.
    */
   public int frame, animTick;
   /**
    * Shared cursor for the main menu, options and task select; it is reset to 0 on entering states
    * 1 and 20 but not state 2, so task select starts with the main menu's value, 1.
    */
   private int selected;
   public BattleScene battle;
   public GameCanvas game;
   /**
    * Static so randomRange and randomInt need no instance, but it is only created in the
    * constructor, so a GameMenu must exist before they are called.
    */
   private static Random random;
   public ResourceReader resources;
   private String optionLabels;
   private String mainLabels;

   public DirectGraphics directGraphics;

   public static Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

   public Animation titleSound, shotSound, completeSound, failSound, blastSound;

   public SaveData saveData;
   public TextBox briefing;
   public ResourceReader mapResource;
   /**
    * Filled by showDialog and read by paintDialogButtons and handleDialogKey.
    */
   private String dialogTitle, leftButton, rightButton;
   private int dialogType;

   public GameMenu(GameCanvas context) {
      // 4-character menu labels, picked out with drawSubstring
      optionLabels = "继续游戏音效 开退出游戏音效 关";
      mainLabels = "开始游戏选择任务游戏说明关  于退出游戏";
      // With all three at -1, paint matches no screen and draws nothing until a state is requested
      // and changeState runs.
      state = nextState = prevState = -1;
      this.game = context;
      random = new Random(System.currentTimeMillis());
      random.setSeed(System.currentTimeMillis());
   }

   public static int randomRange(int low, int high) {
      // For example randomRange(32, 96) takes the absolute value modulo 65, giving 0..64, and adds
      // 32, giving 32..96.
      return Math.abs(random.nextInt()) % (high - low + 1) + low;
   }

   public static int randomInt() {
      return Math.abs(random.nextInt());
   }

   public void init() {
      saveData = new SaveData();

      // record 268500992 holds the highest unlocked task
      if (saveData.readInt(268500992) == 0) {
         // A zero record is treated as a fresh save, so task 1 is unlocked and written at once.
         saveData.write((byte)1, 268500992);
         saveData.save();
      }

      game.title = "3D盟军敢死队 " + game.title;
      game.version[0] = 7;
      game.version[1] = 1;
      
      battle = new BattleScene(this);
      resources = new ResourceReader('r', 8, 2);
      // These calls take no argument, so their order alone decides which resource each image field
      // receives.
      battle.arrowImage = resources.readImage();
      battle.iconSheet = resources.readImage();
      battle.shellImage = resources.readImage();
      battle.alertImage = resources.readImage();
      battle.panelImage = resources.readImage();
      battle.digitSheet = resources.readImage();
      battle.loadTables(resources.openStream());
      
      // The five sounds are built from the same reader, so their order also decides which sound
      // each field holds.
      blastSound = new Animation(resources);
      titleSound = new Animation(resources);
      failSound = new Animation(resources);
      shotSound = new Animation(resources);
      completeSound = new Animation(resources);
      game.textBox = new TextBox(resources.openStream());

      // rowBytes is the count divided by 8, rounded up: a count of 20 gives 2, then 3 because 20 %
      // 8 is 4.
      game.mapWidth = game.textBox.count;
      game.rowBytes = game.textBox.count / 8;
      if (game.mapWidth % 8 != 0) game.rowBytes++;
      resources.load();
   }

   public void loadStage() {
      // Each call replaces battle.spriteSet and mapResource with freshly loaded readers.
      battle.spriteSet = new ResourceReader('b', 66, 18);
      battle.spriteSet.load();
      mapResource = new ResourceReader('m', 0, 0);
      mapResource.load();
   }

   public static void drawClipped(Graphics g, Image img, int destX, int destY, int srcX, int srcY, int width, int height) {
      // Clip to the destination rectangle, then draw the whole image shifted by the source offset,
      // so only the source region shows: srcX 16, width 8, destX 40 draws the image at x 24,
      // placing its columns 16..23 at 40..47.
      g.setClip(destX, destY, width, height);
      g.drawImage(img, destX - srcX, destY - srcY, Graphics.LEFT | Graphics.TOP);
      // Resets the clip to the full screen, so any clip the caller set is lost.
      g.setClip(0, 0, 128, 128);
   }

   /**
    * With wrap true the value wraps from max - 1 to 0; with wrap false it stops at max - 1. For
    * example, (2, 3, true) gives 0 and (2, 3, false) gives 2.
    */
   public static int wrapIncrement(int value, int max, boolean wrap) {
      value++;
      if (value >= max) value = wrap ? 0 : max - 1;
      return value;
   }

   /**
    * Mirror of wrapIncrement: with wrap true it wraps from 0 to max - 1; with wrap false it
    * stays at 0.
    */
   public static int wrapDecrement(int value, int max, boolean wrap) {
      value--;
      if (value < 0) value = wrap ? max - 1 : 0;
      return value;
   }

   public void changeState() {
      // With no request pending nothing changes, so calling it without a request has no effect.
      if (nextState < 0) return;
      game.resetKeys();
      // prevState must be saved before state is overwritten, or the screen being left is lost.
      prevState = state;
      state = nextState;
      // Clearing the request stops the same entry work from running again on a later call.
      nextState = -1;
      // The counters restart so each screen's animation begins from its first frame.
      frame = 0;
      animTick = 0;

      switch (state) {
      case 4:
         game.helpTop = 0;
         break;
      case 0:
         titleSound.restart();
         game.inputEnabled = 1;
         break;
      case 1:
         selected = 0;
         Animation.stopAll();
         game.inputEnabled = 0;
         break;
      case 20:
         selected = 0;
         break;
      case 19:
         for (int i = 0; i < 4; i++) {
            // Four random centres in 32..96 for the circles drawn by paintTaskFailed.
            battle.polyX[i] = randomRange(128 >> 2, (128 >> 2) * 3);
            battle.polyY[i] = randomRange(128 >> 2, (128 >> 2) * 3);
         }
         failSound.restart();
         break;
      case 18:
         // Progress is saved on entering state 18, before the player chooses to continue or end.
         advanceTask();
         completeSound.restart();
         break;
      case 22:
         completeSound.restart();
         break;
      case 16:
         // Entering battle releases the reader opened in init.
         resources.release();
         break;
      }
   }

   public void setNextState(int next) {
      nextState = next;
   }

   public void fillScreen(Graphics g, int color) {
      g.setColor(color);
      g.fillRect(0, 0, 128, 128);
   }

   public void paint(Graphics g) {
      if (directGraphics == null) {
         // The wrapper is taken from the first Graphics passed in and then kept.
         directGraphics = DirectUtils.getDirectGraphics(g);
      }

      g.setFont(fontSmall);
      switch (state) {
      case 0:
         // any key press leaves the title screen
         if (game.keyCode != 268435455) setNextState(1);
         resources.setPage(0);
         g.drawImage(resources.titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
         
         frame++;
         // frame cycles 0..7 and the prompt shows while it is below 4, so it blinks four frames on
         // and four off.
         frame = frame & 7;
         if (frame < 4) {
            // Black copies shifted one pixel in four directions outline the white text drawn last,
            // on top.
            g.setColor(0);
            g.drawString("按任意键开始", (128 >> 1) - 1, 80, Graphics.TOP | Graphics.HCENTER);
            g.drawString("按任意键开始", (128 >> 1) + 1, 80, Graphics.TOP | Graphics.HCENTER);
            g.drawString("按任意键开始", 128 >> 1, 81, Graphics.TOP | Graphics.HCENTER);
            g.drawString("按任意键开始", 128 >> 1, 79, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xFFFFFF);
            g.drawString("按任意键开始", 128 >> 1, 80, Graphics.TOP | Graphics.HCENTER);
         }

         // One black copy shifted down-right sits under each white line as a shadow.
         g.setColor(0x00000000);
         g.drawString("星河游戏", (128 >> 1) + 1, 128 - 13, Graphics.BOTTOM | Graphics.HCENTER);
         g.drawString("www.xinghe.example", (128 >> 1) + 1, 128, Graphics.BOTTOM | Graphics.HCENTER);
         g.setColor(0xffffff);
         g.drawString("星河游戏", 128 >> 1, 128 - 14, Graphics.BOTTOM | Graphics.HCENTER);
         g.drawString("www.xinghe.example", 128 >> 1, 128 - 1, Graphics.BOTTOM | Graphics.HCENTER);
         break;
      case 1:
         paintMainMenu(g);
         break;
      case 19:
         paintTaskFailed(g);
         break;
      case 20:
         paintOptions(g);
         break;
      case 16:
         // The battle takes the pressed key, moves the player by the held key, updates, and
         // paints, all in one pass.
         battle.onKey(game.keyCode);
         battle.movePlayer(game.heldKey);
         battle.update();
         battle.paint(g);
         break;
      case 18:
         paintTaskComplete(g);
         break;
      case 17:
         // Handlers run before drawing, so the current screen is still drawn in the pass where a
         // key requests the next one.
         handleBriefingKey(game.keyCode);
         paintBriefing(g);
         break;
      case 2:
         handleTaskSelectKey(game.keyCode);
         paintTaskSelect(g);
         break;
      case 21:
         handleDialogKey(game.keyCode);
         paintDialogButtons(g);
         break;
      case 22:
         paintAllDone(g);
         break;
      case 3:
         game.paintAbout(g);
         break;
      case 4:
         game.paintHelp(g);
      }

   }

   public void drawSoftKeyLeft(Graphics g, String text, int color) {
      game.drawLeftKey(g, text, color);
   }

   public void drawSoftKeyRight(Graphics g, String text, int color) {
      game.drawRightKey(g, text, color);
   }

   private void paintOptions(Graphics g) {
      // -7 goes back to battle without acting; -6 or 5 acts on the selected row.
      switch (game.keyCode) {
      case -7:
         setNextState(16);
         break;
      case -6:
      case Canvas.KEY_NUM5:
         switch (selected) {
         case 0:
            setNextState(16);
            break;
         case 1:
            // Toggles between 0 and 255, so any nonzero volume becomes 0.
            Animation.volume = Animation.volume != 0 ? 0 : 255;
            break;
         case 2:
            setNextState(1);
         }
         break;
      case -2:
      case Canvas.KEY_NUM8:
         // wrap is false, so the cursor stops at rows 0 and 2 instead of wrapping.
         selected = wrapIncrement(selected, 3, false);
         break;
      case -1:
      case Canvas.KEY_NUM2:
         selected = wrapDecrement(selected, 3, false);
      }
      
      int y = 30;
      for (int i = 0; i < 3; i++) {
         // Each label is 4 characters, so row i starts at i * 4; when Animation.volume is 0, row 1
         // instead uses the alternate label at offset 12.
         int textOffset = i << 2;
         switch (i) {
         case 1:
            if (Animation.volume == 0) textOffset = 12;
            break;
         }
         
         // Each row is an 18-pixel bar with a dark line below; y grows by 20, giving rows at 30,
         // 50 and 70, and the selected row gets a lighter bar, side arrows and red text.
         g.setColor(0x444444);
         g.drawLine(0, y + 18, 128, y + 18);
         g.setColor(0x888888);
         if (selected == i) g.setColor(0xEEEEEE);
         g.fillRect(0, y, 128, 18);
         g.setColor(0xFFFFFF);
         if (selected == i) {
            g.drawImage(battle.arrowImage, 16, y + 9, Graphics.VCENTER | Graphics.HCENTER);
            g.drawImage(battle.arrowImage, 128 - 16, y + 9, Graphics.VCENTER | Graphics.HCENTER);
            g.setColor(0xFF0000);
         }
         
         g.drawSubstring(optionLabels, textOffset, 4, 128 >> 1, y + 2, Graphics.TOP | Graphics.HCENTER);
         y += 20;
      }
   }

   private void paintMainMenu(Graphics g) {
      switch (game.keyCode) {
      case -6:
      // -6 is the left soft key.
      case Canvas.KEY_NUM5:
         switch (selected) {
         case 0:
            // A new game always starts at level 1 and goes to the briefing, state 17.
            battle.startLevel(1);
            setNextState(17);
            break;
         case 1:
            setNextState(2);
            break;
         case 2:
            setNextState(4);
            break;
         case 3:
            setNextState(3);
            break;
         case 4:
            game.exitApp();
         }
         break;
      case -2:
      case Canvas.KEY_NUM8:
         // Wrapping is on, so moving down from row 4 returns to row 0.
         selected = wrapIncrement(selected, 5, true);
         break;
      case -1:
      case Canvas.KEY_NUM2:
         selected = wrapDecrement(selected, 5, true);
      }

      fillScreen(g, 0);
      // Five rows from y 14 in steps of 20; the last bar ends at 94 + 18 = 112.
      int y = 14;
      for (int i = 0; i < 5; i++) {
         g.setColor(0x444444);
         g.drawLine(0, y + 18, 128, y + 18);
         g.setColor(0x888888);
         if (selected == i) g.setColor(0xEEEEEE);
         g.fillRect(0, y, 128, 18);
         g.setColor(0xFFFFFF);
         if (selected == i) {
            g.drawImage(battle.arrowImage, 16, y + 9, Graphics.VCENTER | Graphics.HCENTER);
            g.drawImage(battle.arrowImage, 128 - 16, y + 9, Graphics.VCENTER | Graphics.HCENTER);
            g.setColor(0xFF0000);
         }
         g.drawSubstring(mainLabels, i * 4, 4, 128 >> 1, y + 2, Graphics.TOP | Graphics.HCENTER);
         y += 20;
      }
   }

   private void paintBriefing(Graphics g) {
      fillScreen(g, 0);
      g.setColor(0xEEEEEE);
      g.drawString(briefing.getLine(0), 3, 3, Graphics.TOP | Graphics.LEFT);
      g.setColor(0x444444);
      int y = 20;
      // A dark copy offset 2 pixels right and down shadows the light box; its height is 128 - 20 -
      // 16 - 4 = 88.
      g.fillRoundRect(5, y + 2, 128 - 8, 128 - 20 - 16 - 4, 10, 10);
      g.setColor(0xEEEEEE);
      g.fillRoundRect(3, y, 128 - 8, 128 - 20 - 16 - 4, 10, 10);
      y += 5;
      g.setColor(0x444444);
      for (int i = 1; i < briefing.count; i++) {
         g.drawString(briefing.getLine(i), 9, y, Graphics.TOP | Graphics.LEFT);
         y += 13;
      }

      drawSoftKeyLeft(g, "开始", 0xEEEEEE);
   }

   private void handleBriefingKey(int keyCode) {
      switch (keyCode) {
      case -6:
      case Canvas.KEY_NUM5:
         setNextState(16);
         break;
      }

   }

   private void paintTaskSelect(Graphics g) {
      fillScreen(g, 0);
      int y = 10;
      g.setColor(0x444444);
      g.drawLine(0, y + 18, 128, y + 18);
      g.setColor(0xEEEEEE);
      g.fillRect(0, y, 128, 18);
      g.drawImage(battle.arrowImage, 16, y + 9, Graphics.VCENTER | Graphics.HCENTER);
      g.drawImage(battle.arrowImage, 128 - 16, y + 9, Graphics.VCENTER | Graphics.HCENTER);
      g.setColor(0xFF0000);
      g.drawString("选  择  任  务", 64, y + 2, Graphics.TOP | Graphics.HCENTER);
      y += 80;
      // locked tasks are drawn greyed out
      if (saveData.readInt(268500992) >= selected) {
         g.setColor(0xEEEEEE);
      } else {
         g.setColor(0x444444);
      }

      // The number shown is selected itself, 1 to 4.
      g.drawString("" + selected, 64, y - 14, Graphics.TOP | Graphics.HCENTER);
      g.setColor(0xEEEEEE);
      g.drawString("任    务", 64, y - 30, Graphics.TOP | Graphics.HCENTER);
      frame++;
      frame = frame & 7;
      // As frame runs 0..7 the left arrow moves from x 41 to 48 and its mirror at 127 - 41 - frame
      // moves left, so both step toward the centre, then jump back.
      g.drawLine(41 + frame, y - 6, 41 + frame, y - 6 - 6);
      g.drawLine(40 + frame, y - 6, 37 + frame, y - 6 - 3);
      g.drawLine(37 + frame, y - 6 - 3, 40 + frame, y - 6 - 6);
      g.drawLine(128 - 1 - 41 - frame, y - 6, 128 - 1 - 41 - frame, y - 6 - 6);
      g.drawLine(128 - 1 - 40 - frame, y - 6, 128 - 1 - 37 - frame, y - 6 - 3);
      g.drawLine(128 - 1 - 37 - frame, y - 6 - 3, 128 - 1 - 40 - frame, y - 6 - 6);
      // Fills the bottom 16 pixels in the current light colour as the soft-key bar.
      g.fillRect(0, 128 - 16, 128, 16);
      drawSoftKeyLeft(g, "开始", 0);
      drawSoftKeyRight(g, "返回", 0);
   }

   private void handleTaskSelectKey(int keyCode) {
      switch (keyCode) {
      case -7:
         setNextState(1);
         break;
      case -6:
      case Canvas.KEY_NUM5:
         // A task starts only if the record is at least its number: a record of 2 allows tasks 1
         // and 2.
         if (saveData.readInt(268500992) >= selected) {
            battle.startLevel(selected);
            setNextState(17);
         }
         break;
      case -4:
      case Canvas.KEY_NUM6:
         // Shifting 1..4 to 0..3 keeps the wrap inside 1..4: 4 becomes wrapIncrement(3, 4, true) =
         // 0, then 1.
         selected = wrapIncrement(selected - 1, 4, true) + 1;
         break;
      case -3:
      case Canvas.KEY_NUM4:
         // Likewise 1 becomes wrapDecrement(0, 4, true) = 3, then 4.
         selected = wrapDecrement(selected - 1, 4, true) + 1;
      }

   }

   public void showDialog(int type, String title, String left, String right) {
      // Only stores the dialog and requests state 21; it appears once changeState runs.
      dialogType = type;
      dialogTitle = title;
      leftButton = left;
      rightButton = right;
      setNextState(21);
   }

   private void paintDialogButtons(Graphics g) {
      int y = 40;
      g.setColor(0x444444);
      g.drawLine(0, y + 18, 128, y + 18);
      g.setColor(0x888888);
      g.fillRect(0, y, 128, 18);
      g.setColor(0xFFFFFF);
      g.drawString(dialogTitle, 128 >> 1, y + 3, Graphics.TOP | Graphics.HCENTER);
      
      // An empty label draws no button; the follow-up dialogs in handleDialogKey pass "" for the
      // right one.
      if (leftButton.length() > 0) {
         g.setColor(0x888888);
         g.fillRoundRect(3, 128 - 17, 30, 17, 5, 5);
         drawSoftKeyLeft(g, leftButton, 0xFFFFFF);
      }

      if (rightButton.length() > 0) {
         g.setColor(0x888888);
         g.fillRoundRect(128 - 33, 128 - 17, 30, 17, 5, 5);
         drawSoftKeyRight(g, rightButton, 0xFFFFFF);
      }
   }

   private void handleDialogKey(int keyCode) {
      switch (keyCode) {
      // Only the left soft key responds; types 0, 4, 8 and 9 open a follow-up dialog instead of
      // closing, so from type 8 it takes three presses (8, 9, 10) to reach state 16.
      case -6:
         switch (dialogType) {
         case 0:
            showDialog(1, "可以剪断铁丝网", "确认", "");
            break;
         case 4:
            showDialog(5, "可以炸毁高大建筑物", "确认", "");
            break;
         case 8:
            showDialog(9, "接应部队已经到达", "确认", "");
            break;
         case 9:
            showDialog(10, "请速与之会合", "确认", "");
            break;
         default:
            setNextState(16);
         }
      }

   }

   private void advanceTask() {
      // The record rises only when the finished level is at or past it: record 1 after level 1
      // becomes 2, while replaying level 1 with record 3 leaves 3.
      if (saveData.readInt(268500992) <= battle.levelNo) {
         saveData.write((byte)(battle.levelNo + 1), 268500992);
         saveData.save();
      }

   }

   private void paintAllDone(Graphics g) {
      switch (game.keyCode) {
      case -7:
         setNextState(1);
      default:
         int y = 40;
         g.setColor(0x00FF00);
         g.fillRect(0, y, 128, 20);
         g.drawImage(battle.arrowImage, 16, y + 9, Graphics.VCENTER | Graphics.HCENTER);
         g.drawImage(battle.arrowImage, 128 - 16, y + 9, Graphics.VCENTER | Graphics.HCENTER);
         g.setColor(0);
         g.drawString("全部任务完成", 128 >> 1, y + 4, Graphics.TOP | Graphics.HCENTER);
         
         g.setColor(0xEEEEEE);
         g.fillRect(0, 128 - 16, 128, 16);
         g.setColor(0);
         g.drawLine(0, 128 - 16, 128, 128 - 16);
         drawSoftKeyRight(g, "结束", 0);
      }
   }

   private void paintTaskComplete(Graphics g) {
      switch (game.keyCode) {
      case -7:
         setNextState(1);
         break;
      case -6:
      case Canvas.KEY_NUM5:
         // Continue starts the next level with its briefing; -7 goes back to the main menu.
         battle.startLevel(battle.levelNo + 1);
         setNextState(17);
         break;
      }

      int y = 40;
      g.setColor(0x00FF00);
      g.fillRect(0, y, 128, 20);
      g.drawImage(battle.arrowImage, 16, y + 9, Graphics.VCENTER | Graphics.HCENTER);
      g.drawImage(battle.arrowImage, 128 - 16, y + 9, Graphics.VCENTER | Graphics.HCENTER);
      g.setColor(0);
      g.drawString("任  务  完  成", 128 >> 1, y + 4, Graphics.TOP | Graphics.HCENTER);
      
      g.setColor(0xEEEEEE);
      g.fillRect(0, 128 - 16, 128, 16);
      g.setColor(0);
      g.drawLine(0, 128 - 16, 128, 128 - 16);
      drawSoftKeyLeft(g, "继续", 0);
      drawSoftKeyRight(g, "结束", 0);
   }

   private void paintTaskFailed(Graphics g) {
      switch (game.keyCode) {
      case -7:
         setNextState(1);
         break;
      case -6:
      case Canvas.KEY_NUM5:
         // Retry restarts the same level and goes straight to battle, skipping the briefing.
         battle.startLevel(battle.levelNo);
         setNextState(16);
         break;
      }

      g.setColor(0xFF0000);
      animTick++;

      // expanding circles, each starting 3 frames after the previous one
      for (int i = 0; i < 4; i++) {
         // frame is reused as circle i's radius, animTick - 3i: at animTick 7 the radii are 7, 4
         // and 1, and circle 3 is not drawn yet; the width frame << 1 is the diameter.
         frame = animTick - i * 3;
         if (frame > 0) g.fillArc(battle.polyX[i] - frame, battle.polyY[i] - frame, frame << 1, frame << 1, 0, 360);
      }
      
      int y = 40;
      g.setColor(0);
      g.drawString("任  务  失  败", 128 >> 1, y + 4, Graphics.TOP | Graphics.HCENTER);
      
      g.setColor(0xEEEEEE);
      g.fillRect(0, 128 - 16, 128, 16);
      g.setColor(0);
      g.drawLine(0, 128 - 16, 128, 128 - 16);
      drawSoftKeyLeft(g, "重来", 0);
      drawSoftKeyRight(g, "结束", 0);
   }
}
