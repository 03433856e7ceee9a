/*
 * The game thread builds the GameMenu and loads the first stage. Then, on every frame, it lets the
 * menu change state and paint into a 128x128 image under the canvas lock, and shows that image
 * centred on a black screen. Key events arrive on the UI thread and only record codes under the
 * same lock. The frame reads those codes and then clears keyCode, so a press is seen only by the
 * next frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The full-screen canvas: runs the game's frame loop on its own thread, keeps the keys, and paints
 * the 128x128 game screen, an off-screen image, on the display.
 */
public class GameCanvas extends Canvas implements Runnable {
   /**
    * Read here only by paintAbout.
    */
   public String title = "";
   public int[] version = new int[2];
   public TextBox textBox;
   public int mapWidth, rowBytes;
   public int helpTop;
   public int inputEnabled;
   // 268435455 means no key
   public int keyCode = 268435455, heldKey = 268435455;
   public GameMenu menu;

   private MIDlet midlet;
   /**
    * All game drawing goes into this fixed 128x128 image, whatever the display size.
    */
   private Image screen;
   private boolean running = true;
   private boolean released;

   public GameCanvas(MIDlet midlet) {
      this.midlet = midlet;
      setFullScreenMode(true);
      screen = Image.createImage(128, 128);
   }

   public void run() {
      menu = new GameMenu(this);
      menu.init();
      menu.loadStage();
      // Requests state 0, the title screen that the tests wait for first.
      menu.setNextState(0);
      Graphics g = screen.getGraphics();
      while (running) {
         long start = System.currentTimeMillis();
         // The lock is the canvas itself, the same one that paint and the key handlers take, so
         // keys cannot change in the middle of a frame and paint never copies a half-drawn image.
         synchronized (this) {
            menu.changeState();
            menu.paint(g);
            // The pressed key is used up; a released key stops only after it has moved once.
            keyCode = 268435455;
            if (released) heldKey = 268435455;
         }
         repaint();
         // serviceRepaints waits until paint has run, so the image is copied before the next frame
         // draws over it.
         serviceRepaints();
         // Paces frames to 100 ms: a frame that took 30 ms sleeps 70 ms, and one that overran
         // still sleeps 1 ms so other threads get to run.
         long wait = 100 - (System.currentTimeMillis() - start);
         try {
            Thread.sleep(wait > 0 ? wait : 1);
         }
         catch (InterruptedException e) {
         }
      }
      // Reached once exitApp clears running; the current frame is finished first.
      midlet.notifyDestroyed();
   }

   protected synchronized void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, getWidth(), getHeight());
      // Centres the image: on a 240x320 display it lands at (56, 96), and a display smaller than
      // 128 crops it equally on both sides.
      g.drawImage(screen, (getWidth() - 128) >> 1, (getHeight() - 128) >> 1, Graphics.TOP | Graphics.LEFT);
   }

   protected synchronized void keyPressed(int code) {
      keyCode = code;
      heldKey = code;
      // heldKey keeps the key for repeated movement until a frame sees the release.
      released = false;
   }

   protected synchronized void keyReleased(int code) {
      released = true;
   }

   public void resetKeys() {
      keyCode = 268435455;
      heldKey = 268435455;
   }

   public void exitApp() {
      running = false;
   }

   public void drawLeftKey(Graphics g, String text, int color) {
      g.setColor(color);
      // Both soft-key labels are centred 18 pixels in from their edge, with the baseline at the
      // bottom row of the 128-pixel screen.
      g.drawString(text, 18, 128, Graphics.BOTTOM | Graphics.HCENTER);
   }

   public void drawRightKey(Graphics g, String text, int color) {
      g.setColor(color);
      g.drawString(text, 128 - 18, 128, Graphics.BOTTOM | Graphics.HCENTER);
   }

   private void paintBackBar(Graphics g) {
      g.setColor(0xEEEEEE);
      g.fillRect(0, 128 - 16, 128, 16);
      drawRightKey(g, "返回", 0);
   }

   /** The about screen: the game's name and version. */
   public void paintAbout(Graphics g) {
      // -7 is the right soft key, as the tests name it; it asks for state 1, the main menu.
      if (keyCode == -7) menu.setNextState(1);
      menu.fillScreen(g, 0);
      g.setColor(0xFFFFFF);
      g.drawString(title, 128 >> 1, 40, Graphics.TOP | Graphics.HCENTER);
      g.drawString("版本 " + version[0] + "." + version[1], 128 >> 1, 60, Graphics.TOP | Graphics.HCENTER);
      paintBackBar(g);
   }

   /** The help screen: the lines of textBox from helpTop on, scrolled with 2/8 and up/down. */
   public void paintHelp(Graphics g) {
      int lineHeight = GameMenu.fontSmall.getHeight();
      // Counts the rows that fit above the 16-pixel back bar: with a 13-pixel font, (128-16)/13 =
      // 8.
      int rows = (128 - 16) / lineHeight;
      switch (keyCode) {
      case -7:
         menu.setNextState(1);
         break;
      case -2:
      case KEY_NUM8:
         // The bound passed is count - rows + 1, so the last page stays full: 20 lines at 8 rows
         // give 13. Math.max keeps the bound at least 1 when all the text fits on one page.
         helpTop = GameMenu.wrapIncrement(helpTop, Math.max(1, textBox.count - rows + 1), false);
         break;
      case -1:
      case KEY_NUM2:
         helpTop = GameMenu.wrapDecrement(helpTop, 1, false);
      }
      menu.fillScreen(g, 0);
      g.setColor(0xFFFFFF);
      // Stops at whichever comes first, the end of the text or the last row on screen.
      for (int i = helpTop; i < textBox.count && i < helpTop + rows; i++) {
         g.drawString(textBox.getLine(i), 2, (i - helpTop) * lineHeight, Graphics.TOP | Graphics.LEFT);
      }
      paintBackBar(g);
   }
}
