/*
 * The constructor loads every stored pair into a table. Reads and writes then go to that table
 * only, and the whole table is written back as one record only when save is called. The record
 * store is opened and closed around each load and each save, so nothing stays open between calls.
 * A new SaveData therefore sees what an earlier one saved, but not its unsaved writes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * Values kept by key in the phone's record store: one record of count, then key and value ints.
 */
public class SaveData {
   private Hashtable values = new Hashtable();

   public SaveData() {
      try {
         RecordStore store = RecordStore.openRecordStore("save", true);
         // Only record 1 is ever read or written. An empty store leaves the table empty, so every
         // key reads 0.
         if (store.getNumRecords() > 0) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            // A count larger than the pairs present ends in an exception, and the pairs read
            // before it are kept.
            for (int n = in.readInt(); n > 0; n--) {
               Integer key = new Integer(in.readInt());
               values.put(key, new Integer(in.readInt()));
            }
         }
         store.closeRecordStore();
      }
      catch (Exception e) {
      }
   }

   public int readInt(int key) {
      Integer value = (Integer) values.get(new Integer(key));
      return value == null ? 0 : value.intValue();
   }

   /**
    * Values are limited to a byte, -128..127, although they are stored and read back as int.
    */
   public void write(byte value, int key) {
      values.put(new Integer(key), new Integer(value));
   }

   public void save() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(values.size());
         for (Enumeration keys = values.keys(); keys.hasMoreElements();) {
            Integer key = (Integer) keys.nextElement();
            out.writeInt(key.intValue());
            out.writeInt(((Integer) values.get(key)).intValue());
         }
         byte[] record = bytes.toByteArray();
         RecordStore store = RecordStore.openRecordStore("save", true);
         if (store.getNumRecords() > 0) {
            // Record ids start at 1, so the first addRecord creates the very record that later
            // saves overwrite.
            store.setRecord(1, record, 0, record.length);
         } else {
            store.addRecord(record, 0, record.length);
         }
         store.closeRecordStore();
      }
      catch (Exception e) {
      }
   }
}
