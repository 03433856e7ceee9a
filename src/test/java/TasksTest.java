/*
 * Starts each task through Play.startTask, which unlocks all tasks. It checks items picked up by
 * the text of their message boxes, objects by their entries in the battle's types and states
 * arrays, and the player by position and health. The arrays are read live from the battle, so
 * waitFor polls them until a timed effect, such as a blast, has happened.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** The task choice and the battles of tasks 2 to 4. */
public class TasksTest {

   /**
    * Read afresh on every call, because the game thread keeps changing these arrays.
    */
   static byte type(int i) {
      return ((byte[]) Play.battle("types"))[i];
   }

   static byte state(int i) {
      return ((byte[]) Play.battle("states"))[i];
   }

   @Test
   public void theTaskChoiceRefusesALockedTaskAndStartsAnUnlockedOne() {
      Play.mainMenu();
      // With progress 2, only tasks 1 and 2 are open.
      Play.menu().saveData.write((byte) 2, Play.UNLOCKED);
      Play.tap(Play.DOWN);
      Play.tap('5');
      Play.waitState(2);
      Play.tap('4');
      assertEquals(4, Play.read(Play.menu(), "selected"));
      Play.tap(-4);
      Play.tap('6', 2);
      assertEquals(3, Play.read(Play.menu(), "selected"));
      // Confirming a locked task leaves the task choice showing, so the state stays 2.
      Play.tap('5');
      Play.tap(Play.LEFT_SOFT);
      assertEquals(2, Play.state());
      Play.tap(-3);
      Play.tap('5');
      Play.waitState(17);
      // Task 2, the highest task unlocked, is the one that starts.
      assertEquals(2, Play.menu().battle.levelNo);
   }

   @Test
   public void thePliersCutTheWireAndAGrenadeSetsOffTheBarrels() {
      Play.startTask(2);
      Play.tap('2', 3);
      assertEquals("得到一把钳子", Play.message());
      assertEquals("可以剪断铁丝网", Play.message());
      Play.tap('0', 3);
      Play.walk('2', 5);
      int wireX = ((int[]) Play.battle("posX"))[2];
      assertTrue(Play.battleInt("playerX") < wireX);
      Play.tap('5');
      // The wire, object 2, has its state cleared, and mode returns to 1 before the player can
      // walk through.
      Play.waitFor("the wire to be cut", () -> state(2) == 0);
      Play.waitFor("the pliers put away", () -> Play.battleInt("mode") == 1);
      Play.tap('2', 3);
      assertTrue(Play.battleInt("playerX") > wireX);
      Play.tap('2');
      assertEquals("得到3个手雷", Play.message());
      Play.tap('0', 2);
      Play.walk('2', 2);
      Play.tap('5');
      // One grenade sets off both barrels, objects 15 and 16, leaving 2 of the 3 grenades.
      Play.waitFor("the barrels to blow up", () -> type(15) == 5 && type(16) == 5);
      assertEquals(2, ((byte[]) Play.battle("ammo"))[1]);
      assertEquals(32, type(17));
   }

   @Test
   public void thePlateHidesWhatItsDataNamesWhileThePlayerStandsInTheDoorway() {
      Play.startTask(3);
      Play.tap('2', 3);
      assertEquals("得到2个C4炸药", Play.message());
      assertEquals("可以炸毁高大建筑物", Play.message());
      Play.walk('2', 6);
      // inside the passable building 2, on the plate 3 that hides 4 and 5
      assertEquals(3, Play.battleInt("pendingIndex"));
      assertEquals(0, state(4));
      assertEquals(0, state(5));
      assertTrue(state(6) != 0);
      Play.walk('2', 2);
      // Two more steps leave the doorway: nothing is pending, and objects 4 and 5 come back with
      // state 1.
      assertEquals(-1, Play.battleInt("pendingIndex"));
      assertEquals(1, state(4));
      assertEquals(1, state(5));
   }

   @Test
   public void theAttackersRunInAndTakeHealthUntilTheTaskFails() {
      Play.startTask(3);
      int attackerX = ((int[]) Play.battle("posX"))[12];
      Play.walk('2', 11);
      Play.waitFor("the first hit", () -> Play.battleInt("playerHealth") < 10);
      // By the first hit, the attacker, object 12, has run more than 64 units towards the player.
      assertTrue(((int[]) Play.battle("posX"))[12] < attackerX - (64 << 10));
      Play.waitState(19);
      // Health runs down to 0 and the task fails with state 19.
      assertEquals(0, Play.battleInt("playerHealth"));
   }

   /**
    * Walks up to a tower, places C4 with '5' and then taps '2' three times; the blast's message
    * box must follow.
    */
   static void blowUpTowerAhead(int steps, String message) {
      Play.walk('2', steps);
      Play.tap('5');
      Play.tap('2', 3);
      assertEquals(message, Play.message());
   }

   @Test
   public void c4OnTheThreeTowersBringsTheExitAndTheEnd() {
      Play.startTask(4);
      Play.tap('0', 2);
      blowUpTowerAhead(7, "还剩2个电磁发射塔");
      blowUpTowerAhead(5, "还剩1个电磁发射塔");
      assertEquals(1, type(1));
      blowUpTowerAhead(5, "炸毁全部电磁发射塔");
      assertEquals("接应部队已经到达", Play.message());
      assertEquals("请速与之会合", Play.message());
      Play.waitState(16);
      // After the last tower, object 1 becomes type 82 and object 2 becomes type 11.
      Play.waitFor("the exit", () -> type(1) == 82 && type(2) == 11);
      Play.walk('2', 10);
      // Walking into the exit ends the game in state 22, and the right soft key returns to the
      // main menu.
      assertEquals(22, Play.state());
      Play.tap(Play.RIGHT_SOFT);
      Play.waitState(1);
   }
}
