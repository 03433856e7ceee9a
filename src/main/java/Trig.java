/**
 * Fixed-point trigonometry on whole degrees: results are scaled by 1024.
 */
public class Trig {
   /**
    * One entry per whole degree, holding sin rounded to the nearest value at scale 1024:
    * sinTable[30] is 512 and sinTable[90] is 1024.
    */
   private static int[] sinTable = new int[360];

   static {
      for (int a = 0; a < 360; a++) {
         sinTable[a] = (int) Math.floor(Math.sin(Math.toRadians(a)) * 1024 + 0.5);
      }
   }

   public static int wrapAngle(int angle) {
      angle %= 360;
      // Java's % keeps the sign of the dividend, so -15 % 360 is -15, which is then shifted to
      // 345.
      return angle < 0 ? angle + 360 : angle;
   }

   public static int sin(int angle) {
      return sinTable[wrapAngle(angle)];
   }

   public static int cos(int angle) {
      // Uses cos a = sin(a + 90), so no second table is needed.
      return sinTable[wrapAngle(angle + 90)];
   }

   // tan and sec come from the same table, so that tan * cos gives back sin in projectScreen.
   public static int tan(int angle) {
      return (sin(angle) << 10) / cos(angle);
   }

   public static int sec(int angle) {
      // Dividing 1 << 20 by a cos at scale 1024 leaves sec at scale 1024: cos 60 is 512, which
      // gives 2048.
      return (1 << 20) / cos(angle);
   }

   /** The angle, 0..359, whose cos and sin point along (dx, dy): facing the same way, least across. */
   public static int angleTo(int dx, int dy) {
      int best = 0;
      long bestCross = Long.MAX_VALUE;
      for (int a = 0; a < 360; a++) {
         long c = cos(a), s = sin(a);
         // An int times a long is computed in long, so large coordinates cannot overflow the
         // products.
         long dot = dx * c + dy * s;
         long cross = Math.abs(dx * s - dy * c);
         // dot >= 0 rejects the opposite direction, which has the same cross. The strict < keeps
         // the first, lowest angle when two angles tie.
         if (dot >= 0 && cross < bestCross) {
            bestCross = cross;
            best = a;
         }
      }
      return best;
   }
}
