/*
 * Holds the canvas lock so the game thread cannot change anything meanwhile. It checks that the
 * tables, sprites, help text and pages read at start-up are in place, and that a page dropped by
 * release is loaded again by setPage.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** What GameMenu.init reads from the r pack. */
public class DataTest {

   @Test
   public void initReadsTheWholePackAndAReleasedPageIsReadAgain() {
      GameMenu menu = Play.menu();
      synchronized (Play.canvas) {
         byte[] radii = (byte[]) Play.battle("radii");
         assertTrue(radii[6] > 0 && radii[10] > 0 && radii[17] == 0 && radii[82] < 0);
         assertEquals(2, ((byte[]) Play.battle("hitPoints"))[17]);
         assertNotEquals(0, ((byte[]) Play.battle("polyOffsets"))[47]);
         assertNotNull(menu.battle.digitSheet);
         assertTrue(Play.canvas.textBox.count > 0 && Play.canvas.textBox.getLine(0).length() > 0);
         for (int i = 1; i <= 7; i++) {
            menu.resources.selectSprite(i);
            assertNotNull("sprite " + i, menu.resources.image);
         }
         menu.resources.setPage(0);
         assertEquals(128, menu.resources.titleImage.getWidth());
         // release clears titleImage, so the next setPage must load the page again even though the
         // page number has not changed.
         menu.resources.release();
         assertNull(menu.resources.titleImage);
         menu.resources.setPage(0);
         assertNotNull(menu.resources.titleImage);
      }
   }
}
