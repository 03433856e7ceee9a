/*
 * NAME_ASCENDING turns the a_ to z_ prefixes into the run order. a_ must come first because the
 * title shows only at start-up. z_ must come last because exiting ends the MIDlet for every later
 * test in this JVM. The tests between them return to the main menu and leave it showing.
 */
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** The MIDlet's start, its menus and its end; in order, since the title shows once and exit ends it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

   @Test
   public void a_titlePlaysItsMusicAndAnyKeyOpensTheMainMenu() {
      GameMenu menu = Play.menu();
      assertEquals(0, Play.state());
      // The title music must already be playing; '#' then leaves the title and stops it.
      assertEquals(Player.STARTED, ((Player) Play.read(menu.titleSound, "player")).getState());
      Play.tap('#');
      Play.waitState(1);
      assertNotEquals(Player.STARTED, ((Player) Play.read(menu.titleSound, "player")).getState());
   }

   @Test
   public void b_mainMenuWrapsAround() {
      Play.mainMenu();
      Play.tap(Play.UP);
      // Up from the first entry wraps to the last entry, 4, and '8' from there wraps back to 0.
      assertEquals(4, Play.read(Play.menu(), "selected"));
      Play.tap('8');
      assertEquals(0, Play.read(Play.menu(), "selected"));
      Play.tap(Play.DOWN);
      Play.tap('2');
      Play.tap('8');
      assertEquals(1, Play.read(Play.menu(), "selected"));
      // The left soft key opens the selected entry, here 1, the task choice (state 2).
      Play.tap(Play.LEFT_SOFT);
      Play.waitState(2);
   }

   @Test
   public void c_helpScrollsWithinItsTextAndGoesBack() {
      Play.mainMenu();
      Play.tap('8', 2);
      Play.tap('5');
      Play.waitState(4);
      GameCanvas game = Play.canvas;
      // More than nine lines, so the help cannot fit on one screen and must scroll.
      assertTrue(game.textBox.count > 9);
      Play.tap(Play.UP);
      // Up at the top stays at 0 instead of wrapping.
      assertEquals(0, game.helpTop);
      Play.tap('8');
      Play.tap(Play.DOWN);
      assertEquals(2, game.helpTop);
      // More down presses than there are lines must still stop at a top line short of the end.
      Play.tap('8', game.textBox.count);
      int last = game.helpTop;
      assertTrue(last > 2 && last < game.textBox.count);
      Play.tap('2');
      assertEquals(last - 1, game.helpTop);
      Play.tap(Play.RIGHT_SOFT);
      Play.waitState(1);
   }

   @Test
   public void d_aboutShowsTheNameAndVersionAndGoesBack() {
      Play.mainMenu();
      Play.tap(Play.DOWN, 3);
      Play.tap('5');
      Play.waitState(3);
      assertTrue(Play.canvas.title.trim().length() > 0);
      assertArrayEquals(new int[] {7, 1}, Play.canvas.version);
      Play.tap(Play.RIGHT_SOFT);
      Play.waitState(1);
   }

   @Test
   public void z_exitEndsTheMidlet() {
      Play.mainMenu();
      Play.tap(Play.UP);
      // Up from the first entry wraps to the exit entry.
      Play.tap('5');
      long end = System.currentTimeMillis() + 10000;
      // Polls for up to 10 seconds until the emulator no longer has this MIDlet as current after
      // notifyDestroyed.
      while (MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet && System.currentTimeMillis() < end) {
         Thread.yield();
      }
      assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
   }
}
