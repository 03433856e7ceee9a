/*
 * The constructor reads the whole block. If the stream ends early, count keeps the byte already
 * read, but the lines not reached stay null, so getLine returns null for them.
 */
import java.io.DataInputStream;

/**
 * A block of text lines: count as one unsigned byte, then count strings as readUTF reads them.
 * The stream is left just after the block.
 */
public class TextBox {
   public int count;
   private String[] lines;

   public TextBox(DataInputStream in) {
      try {
         count = in.readUnsignedByte();
         lines = new String[count];
         for (int i = 0; i < count; i++) {
            lines[i] = in.readUTF();
         }
      }
      catch (Exception e) {
      }
   }

   public String getLine(int i) {
      return lines[i];
   }
}
