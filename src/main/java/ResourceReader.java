/*
 * One cursor walks the pack's entries in order, so callers must take entries in the order the pack
 * was written. readImage and openStream each use up one entry. load uses up the sprite entries and
 * reserves the page entries after them. Pages are then loaded one at a time by setPage and dropped
 * again by release.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A pack of numbered jar entries: entry k of pack c is the resource "/" + c + k. A cursor starts
 * at entry 0; load() takes the next entries as sprites and the ones after them as pages.
 */
public class ResourceReader {
   public Image titleImage;
   public Image image;

   private char pack;
   private int next;
   private int spriteCount;
   private int pageCount;
   private int firstPage;
   private int page = -1;
   private Image[] sprites;
   private DataInputStream stream;

   public ResourceReader(char pack, int sprites, int pages) {
      this.pack = pack;
      spriteCount = sprites;
      pageCount = pages;
   }

   private Image loadImage(int k) {
      try {
         // A missing or unreadable entry gives null instead of throwing.
         return Image.createImage("/" + pack + k);
      }
      catch (Exception e) {
         return null;
      }
   }

   public Image readImage() {
      return loadImage(next++);
   }

   public DataInputStream openStream() {
      return openStream(next++);
   }

   public DataInputStream openStream(int k) {
      InputStream in = getClass().getResourceAsStream("/" + pack + k);
      // Keeps the last stream opened so that release can close it; a missing entry gives null.
      stream = (in == null) ? null : new DataInputStream(in);
      return stream;
   }

   public void load() {
      sprites = new Image[spriteCount];
      for (int i = 0; i < spriteCount; i++) {
         sprites[i] = readImage();
      }
      firstPage = next;
      // Page entries are skipped here, not read. For example, 8 sprites starting at entry 2 use
      // entries 2..9, and pages then start at 10.
      next += pageCount;
   }

   public void selectSprite(int i) {
      image = sprites[i];
   }

   public void setPage(int p) {
      // Reloads after release has cleared titleImage, even for the same page; otherwise it reloads
      // only when the page changes.
      if (titleImage == null || page != p) {
         titleImage = loadImage(firstPage + p);
         page = p;
      }
   }

   public void release() {
      titleImage = null;
      try {
         stream.close();
      }
      catch (Exception e) {
      }
      stream = null;
   }
}
