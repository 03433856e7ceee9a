/*
 * Plays task 1 through the real MIDlet via Play, pressing keys as a player would. It reads the
 * battle's private fields to check positions, ammunition, health, object types and sounds. Every
 * test first returns to the main menu, so the tests share one running MIDlet without depending on
 * each other's order. Positions are compared in fixed point, shifted by 10 like Trig's scale.
 */
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.*;

/** Task 1's battle, started from the main menu as a player starts it. */
public class BattleTest {

   /**
    * From the main menu, '5' on the first entry opens the briefing (state 17), and the left soft
    * key then starts the battle (state 16).
    */
   static void startGame() {
      Play.mainMenu();
      Play.tap('5');
      Play.waitState(17);
      Play.tap(Play.LEFT_SOFT);
      Play.waitState(16);
   }

   static int playerState(Animation clip) {
      Player player = (Player) Play.read(clip, "player");
      // A clip that has never played has no player yet. That case is reported as UNREALIZED, so it
      // never equals STARTED.
      return player == null ? Player.UNREALIZED : player.getState();
   }

   @Test
   public void startGameOpensTaskOnesBriefingThenTheBattle() {
      Play.mainMenu();
      Play.tap('5');
      Play.waitState(17);
      GameMenu menu = Play.menu();
      assertEquals(1, menu.battle.levelNo);
      assertTrue(menu.briefing.count > 1 && menu.briefing.getLine(0).length() > 0);
      Play.tap('5');
      Play.waitState(16);
   }

   @Test
   public void keysMoveAndTurnAndTheBuildingStopsThePlayer() {
      startGame();
      int x = Play.battleInt("playerX"), y = Play.battleInt("playerY");
      Play.tap('2');
      // Along viewAngle 5, one tap of '2' moves forward by cos(5) << 4: 1020 * 16 = 16320.
      assertEquals(x + (Trig.cos(5) << 4), Play.battleInt("playerX"));
      Play.tap(Play.DOWN);
      assertEquals(x, Play.battleInt("playerX"));
      Play.tap('3');
      // '3' sidesteps, with y falling by cos(5) << 3, half a forward step; '1' undoes it.
      assertEquals(y - (Trig.cos(5) << 3), Play.battleInt("playerY"));
      Play.tap('1');
      assertEquals(y, Play.battleInt("playerY"));
      Play.tap('4');
      // '4' turns from 5 to 20 degrees, and -4 turns back to 5.
      assertEquals(20, Play.battleInt("viewAngle"));
      Play.tap(-4);
      assertEquals(5, Play.battleInt("viewAngle"));
      // the building (object 1) stands ahead; its box reaches 16 + 8 units towards the player
      int front = ((int[]) Play.battle("posX"))[1] - (24 << 10);
      // Eight taps, about 127 units, would carry the player past the front. The asserts show the
      // player went beyond 48 units but stopped short of the box.
      Play.tap('2', 8);
      assertTrue(Play.battleInt("playerX") < front);
      assertTrue(Play.battleInt("playerX") > x + (48 << 10));
   }

   @Test
   public void theRifleBringsTheGuardDownAndSetsOffTheBarrel() {
      startGame();
      Play.tap('3', 4);
      Play.walk('2', 7);
      byte[] ammo = (byte[]) Play.battle("ammo");
      // ammo[0] counts the rifle rounds: 20 at the start, and 18 after the two shots.
      assertEquals(20, ammo[0]);
      Play.tap('5');
      Play.tap('5');
      // The guard is object 4, and the test waits for its type to become 16; for the barrel,
      // object 3, it waits for type 5.
      Play.waitFor("the guard to fall", () -> ((byte[]) Play.battle("types"))[4] == 16);
      assertEquals(18, ammo[0]);
      // two sidesteps right put the barrel beside the guard in the line of fire
      Play.tap('3', 2);
      Play.tap('5');
      Play.waitFor("the barrel to blow up", () -> ((byte[]) Play.battle("types"))[3] == 5);
      // The battle goes on after the blast, so the state is still 16.
      assertEquals(16, Play.state());
   }

   @Test
   public void theGuardShootsAndTheMedicalKitRestoresHealth() {
      startGame();
      Play.tap('3', 4);
      Play.tap('2', 3);
      // Three steps forward pick up rifle rounds; message() reads the box and confirms it.
      assertEquals("得到10发步枪子弹", Play.message());
      Play.walk('2', 6);
      Play.waitFor("a hit from the guard", () -> Play.battleInt("playerHealth") < 10);
      int health;
      // Steps forward one tap at a time, noting health before each tap, until a message box
      // interrupts the battle; that box must be the kit's.
      do {
         health = Play.battleInt("playerHealth");
         Play.tap('2');
      } while (Play.state() == 16);
      assertEquals("恢复5点生命", Play.message());
      assertTrue(Play.battleInt("playerHealth") > health);
   }

   @Test
   public void optionsContinueSwitchSoundAndQuit() {
      startGame();
      GameMenu menu = Play.menu();
      Play.tap(Play.LEFT_SOFT);
      Play.waitState(20);
      Play.tap(Play.RIGHT_SOFT);
      Play.waitState(16);
      Play.tap(Play.LEFT_SOFT);
      Play.waitState(20);
      Play.tap(Play.DOWN);
      Play.tap('5');
      // Down and then '5' on the options screen switch the sound off.
      assertEquals(0, Animation.volume);
      Play.tap('2');
      Play.tap('5');
      Play.waitState(16);
      Play.tap('5');
      // With volume 0, restart returns before making or starting a player, so the shot stays
      // silent.
      assertNotEquals(Player.STARTED, playerState(menu.shotSound));
      Play.tap(Play.LEFT_SOFT);
      Play.waitState(20);
      Play.tap('8');
      Play.tap(Play.LEFT_SOFT);
      // The sound is back on, at 255.
      assertEquals(255, Animation.volume);
      Play.tap(Play.UP);
      Play.tap(Play.LEFT_SOFT);
      Play.waitState(16);
      Play.tap('5');
      assertEquals(Player.STARTED, playerState(menu.shotSound));
      Play.tap(Play.LEFT_SOFT);
      Play.waitState(20);
      // Three presses of '8' reach the entry that leaves the battle for the main menu.
      Play.tap('8', 3);
      Play.tap('5');
      Play.waitState(1);
   }

   @Test
   public void givingUpFailsTheTaskAndRetryRestartsItInBattle() {
      startGame();
      int x = Play.battleInt("playerX");
      Play.tap('2', 2);
      Play.tap('*');
      Play.waitState(19);
      assertEquals(Player.STARTED, playerState(Play.menu().failSound));
      Play.tap('5');
      Play.waitState(16);
      // Retry puts the player back where task 1 began, undoing the two steps.
      assertEquals(x, Play.battleInt("playerX"));
      assertEquals(1, Play.menu().battle.levelNo);
      Play.tap('*');
      Play.waitState(19);
      Play.tap(Play.RIGHT_SOFT);
      Play.waitState(1);
   }

   @Test
   public void theExitCompletesTaskOneSavesTaskTwoAndContinueOpensIt() {
      Play.mainMenu();
      // Sets the progress back to 1, so the completion below must raise it to 2.
      Play.menu().saveData.write((byte) 1, Play.UNLOCKED);
      startGame();
      Play.tap('3', 4);
      Play.walk('2', 40);
      assertEquals(18, Play.state());
      assertEquals(Player.STARTED, playerState(Play.menu().completeSound));
      // A fresh SaveData reads the record store, which shows the progress was saved and not just
      // held in memory.
      assertEquals(2, new SaveData().readInt(Play.UNLOCKED));
      Play.tap('5');
      Play.waitState(17);
      assertEquals(2, Play.menu().battle.levelNo);
      Play.tap(Play.LEFT_SOFT);
      Play.waitState(16);
   }
}
