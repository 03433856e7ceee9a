/*
 * Checks Trig against values worked out by hand: wrapping, the table's exact quadrant values, tan
 * and sec built from the table, and angleTo in all four quadrants.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class TrigTest {

   @Test
   public void anglesWrapIntoOneTurn() {
      assertEquals(345, Trig.wrapAngle(-15));
      assertEquals(5, Trig.wrapAngle(725));
      assertEquals(0, Trig.wrapAngle(360));
   }

   @Test
   public void sinAndCosAtTheQuadrantEdges() {
      // -90 and 450 check that sin and cos wrap the angle before the table lookup.
      int[] angles = {0, 90, 180, 270, 360, -90, 450};
      int[] sin = {0, 1024, 0, -1024, 0, -1024, 1024};
      int[] cos = {1024, 0, -1024, 0, 1024, 0, 0};
      for (int i = 0; i < angles.length; i++) {
         assertEquals("sin " + angles[i], sin[i], Trig.sin(angles[i]));
         assertEquals("cos " + angles[i], cos[i], Trig.cos(angles[i]));
      }
   }

   @Test
   public void tanAndSecAtTheViewAngles() {
      // tan 45 is (724 << 10) / 724 = 1024 exactly, because sin and cos share the same rounded
      // table entry.
      assertEquals(1024, Trig.tan(45));
      assertEquals(-1024, Trig.tan(135));
      assertEquals(1024, Trig.sec(0));
      // cos 60 is 512, so sec 60 is 1048576 / 512 = 2048.
      assertEquals(2048, Trig.sec(60));
      assertEquals(-2048, Trig.sec(120));
   }

   @Test
   public void angleToPointsAlongTheVectorInEachQuadrant() {
      int far = 300 << 10;
      assertEquals(0, Trig.angleTo(far, 0));
      assertEquals(45, Trig.angleTo(far, far));
      assertEquals(90, Trig.angleTo(0, far));
      assertEquals(135, Trig.angleTo(-far, far));
      assertEquals(180, Trig.angleTo(-far, 0));
      assertEquals(225, Trig.angleTo(-far, -far));
      // Even a very short vector, (0, -3), gives the exact angle 270.
      assertEquals(270, Trig.angleTo(0, -3));
      // dy/dx = -531900/307200, about -1.7314, which is nearest to tan(-60), so the result is 300.
      assertEquals(300, Trig.angleTo(far, -1773 * 300));
   }
}
