/*
 * Every test class goes through these static helpers, which share one emulated device and one
 * GameCanvas for the whole JVM. Keys are injected by calling the canvas's key handlers directly.
 * Every check runs under the canvas lock, the one the frame loop holds while it changes state and
 * paints, so a test never sees a half-finished frame. The helpers return only once a frame has
 * consumed the key or the menu has settled.
 */
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Starts the real MIDlet in MicroEmulator's headless device once a JVM and drives its canvas. */
class Play {
   /**
    * Key codes as the canvas receives them; UNLOCKED is the SaveData key that the tests write task
    * progress under.
    */
   static final int NONE = 268435455, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, UNLOCKED = 268500992;
   static GameCanvas canvas;

   static synchronized GameMenu menu() {
      if (canvas == null) {
         // Uses an in-memory record store, so saves last only for this JVM, and the system class
         // loader, so tests see the same static fields the game uses, such as Animation.volume.
         Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
         canvas = ((GameMIDlet) MIDletBridge.getCurrentMIDlet()).canvas;
         // The canvas builds its menu on its own thread, so this waits until the menu exists and
         // the title is showing.
         waitFor("the title screen", () -> canvas.menu != null && canvas.menu.state == 0);
      }
      return canvas.menu;
   }

   static void waitFor(String what, BooleanSupplier condition) {
      // Each wait gets 30 seconds; the test fails only once that runs out.
      long end = System.currentTimeMillis() + 30000;
      while (true) {
         synchronized (canvas) {
            if (condition.getAsBoolean()) return;
         }
         assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
         try {
            Thread.sleep(5);
         } catch (InterruptedException e) {
            throw new RuntimeException(e);
         }
      }
   }

   /** Presses and releases a key, and returns once a frame has used it. */
   static void tap(int key) {
      canvas.keyPressed(key);
      canvas.keyReleased(key);
      // The frame loop sets keyCode back to NONE after every frame, so this returns once one frame
      // has handled the press.
      waitFor("a frame to use key " + key, () -> canvas.keyCode == NONE);
   }

   static void tap(int key, int times) {
      for (int i = 0; i < times; i++) tap(key);
   }

   static void waitState(int state) {
      // Also requires nextState < 0, so a state that has only been requested does not count yet.
      waitFor("state " + state, () -> canvas.menu.state == state && canvas.menu.nextState < 0);
   }

   static int state() {
      waitFor("a settled state", () -> canvas.menu.nextState < 0);
      return canvas.menu.state;
   }

   /** A private field, read as the program holds it. */
   static Object read(Object owner, String name) {
      try {
         // getDeclaredField looks only at the owner's own class, so inherited fields cannot be
         // read this way.
         Field f = owner.getClass().getDeclaredField(name);
         f.setAccessible(true);
         synchronized (canvas) {
            return f.get(owner);
         }
      } catch (ReflectiveOperationException e) {
         throw new RuntimeException(e);
      }
   }

   static Object battle(String name) {
      return read(menu().battle, name);
   }

   static int battleInt(String name) {
      return ((Number) battle(name)).intValue();
   }

   /** Taps a key n times in battle; a message box on the way is confirmed; stops when the battle ends. */
   static void walk(int key, int n) {
      for (int i = 0; i < n; i++) {
         while (state() == 21) tap(LEFT_SOFT);
         // Any state other than 16 ends the walk early, for example when the task completes or
         // fails.
         if (state() != 16) return;
         tap(key);
      }
      state();
   }

   /** The message box now shown: its text; the left soft key then confirms it. */
   static String message() {
      waitState(21);
      String text = (String) read(menu(), "dialogTitle");
      tap(LEFT_SOFT);
      state();
      return text;
   }

   /** Back to the main menu with the keys each screen offers. */
   static void mainMenu() {
      menu();
      while (true) {
         // Each screen's way out: '5' past the title and the briefing, '*' to give up a battle,
         // the left soft key for a message box, and the right soft key for everything else.
         switch (state()) {
         case 1:
            return;
         case 0:
         case 17:
            tap('5');
            break;
         case 16:
            tap('*');
            break;
         case 21:
            tap(LEFT_SOFT);
            break;
         default:
            tap(RIGHT_SOFT);
         }
      }
   }

   /** Unlocks every task, picks the task in the task choice and starts its battle. */
   static void startTask(int task) {
      mainMenu();
      synchronized (canvas) {
         // Kept in memory only, because save is not called; the write is done under the lock
         // because the game thread reads saveData.
         menu().saveData.write((byte) 4, UNLOCKED);
      }
      tap(DOWN);
      tap('5');
      waitState(2);
      // task - 1 presses of '6' move the selection from the first task to the one wanted.
      tap('6', task - 1);
      tap('5');
      waitState(17);
      tap('5');
      waitState(16);
   }
}
