/*
 * Each clip reads its entry's bytes once, in the constructor, and joins a shared list of all
 * clips. restart plays those bytes as MIDI through a Player that is created on first use. stopAll
 * walks the shared list to silence every clip at once. A failure while reading or playing is
 * swallowed, so a clip whose entry could not be read keeps midi null and restart does nothing for
 * it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * A sound clip, read from the next entry of a ResourceReader and played through the phone's media
 * API. volume is the sound switch: clips play only while it is not 0. Where the media system fails
 * the game goes on silently.
 */
public class Animation {
   public static int volume = 255;
   /**
    * Holds every Animation ever built, and nothing removes them; stopAll depends on this list.
    */
   private static Vector clips = new Vector();

   private byte[] midi;
   private Player player;

   public Animation(ResourceReader reader) {
      try {
         DataInputStream in = reader.openStream();
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         // Reads until read() returns -1, so the whole rest of the entry becomes the clip.
         for (int b = in.read(); b >= 0; b = in.read()) {
            bytes.write(b);
         }
         midi = bytes.toByteArray();
      }
      catch (Exception e) {
      }
      // Registered even when reading failed; stopAll then skips it because its player stays null.
      clips.addElement(this);
   }

   /** Plays the clip from its start; a player that has closed at the end of its clip is made anew. */
   public void restart() {
      if (volume == 0 || midi == null) return;
      try {
         if (player == null || player.getState() == Player.CLOSED) {
            player = Manager.createPlayer(new ByteArrayInputStream(midi), "audio/midi");
            player.realize();
         }
         // Calling stop and then setMediaTime(0) rewinds a clip that is still playing, so a repeat
         // starts over instead of being ignored.
         player.stop();
         player.setMediaTime(0);
         player.start();
      }
      catch (Exception e) {
      }
   }

   public static void stopAll() {
      for (int i = 0; i < clips.size(); i++) {
         Player p = ((Animation) clips.elementAt(i)).player;
         try {
            if (p != null) p.stop();
         }
         catch (Exception e) {
         }
      }
   }
}
