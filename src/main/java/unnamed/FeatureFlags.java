/*
 * Keeps per-feature switches, where each feature holds a row of slots, and each slot has an int
 * threshold, an unlocked bit and a flag bit. load must run first: it builds the rows from a
 * definition stream, then restores the unlocked bits from the "func" record or its first present
 * backup. Unlocks are written back to the record store at once by saveToStore. The flag bits
 * travel separately through save and loadChecked on a caller-supplied stream, and findUnlockable
 * picks the next slot that a value qualifies for.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class FeatureFlags {
   private static int count;
   private static boolean[] enabled;
   private static boolean[][] unlocked;
   /**
    * Number of backup records, named func_b0 and func_b1.
    */
   private static int backupCount = 2;
   private static int[][] values;
   private static boolean[][] flags;

   public static void load(DataInputStream input) throws IOException {
      count = input.readUnsignedByte();
      enabled = new boolean[count];
      // Rows for ids that the definition stream never lists stay null, and every serializing loop
      // skips them.
      unlocked = new boolean[count][];
      values = new int[count][];
      flags = new boolean[count][];

      int i;
      for(i = 0; i < count; ++i) {
         enabled[i] = false;
      }

      i = input.readUnsignedByte();

      int j;
      int t;
      for(j = 0; j < i; ++j) {
         // Each entry gives its id, its enabled bit and an initial lock value for all its slots,
         // then the slot count and that many int thresholds; an id of count or more throws.
         int id  = input.readUnsignedByte();
         enabled[id] = input.readBoolean();
         boolean lock = input.readBoolean();
         t = input.readUnsignedByte();
         values[id] = new int[t];
         unlocked[id] = new boolean[t];
         flags[id] = new boolean[t];

         for(int n = 0; n < t; ++n) {
            values[id][n] = input.readInt();
            unlocked[id][n] = lock;
            flags[id][n] = enabled[id];
         }
      }

      int p = 0;
      // The primary record is preferred; if it is missing, the first backup found is used, and if
      // none exists the defaults from the stream are kept.
      byte[] data = SaveManager.readRecordBytes("func");
      if (data == null) {
         p = 1;

         for (j = 0; j < backupCount; ++j) {
            data = SaveManager.readRecordBytes("func_b" + j);
            if (data != null) {
               break;
            }
         }

         if (data == null) {
            return;
         }
      }

      if (data != null) {
         try {
            ByteArrayInputStream bias = new ByteArrayInputStream(data);
            DataInputStream localdis = new DataInputStream(bias);

            // Booleans are read in row-then-slot order, matching saveToStore; a short or corrupt
            // record throws here, and the rows keep whatever was read before that.
            for(t = 0; t < count; ++t) {
               if(unlocked[t] != null) {
                  for(int i2 = 0; i2 < unlocked[t].length; ++i2) {
                     unlocked[t][i2] = localdis.readBoolean();
                     System.out.println("" + t + " is " + unlocked[t][i2]);
                  }
               }
            }
         } catch (Exception e) {
         }
      }

      // The bits came from a backup, so the primary and the backups are rewritten.
      if (data != null && p != 0) {
         saveToStore();
      }
   }

   public static boolean isEnabled(byte index) {
      return enabled[index];
   }

   public static void setEnabled(byte index, boolean val, boolean val2) {
      enabled[index] = val;

      for(int i = 0; i < unlocked[index].length; ++i) {
         unlocked[index][i] = val2;
      }

   }

   public static boolean isUnlocked(byte index, int i2) {
      return enabled[index] && unlocked[index][i2];
   }

   /**
    * Returns 1 when the unlock was persisted and 3 when persisting failed (the in-memory bit stays
    * set); returns 2 when index is outside 0..count-1.
    */
   public static byte unlock(byte index, int i2) {
      System.out.println("开启功能位置 " + index + "," + i2);
      if(index < count && index >= 0) {
         unlocked[index][i2] = true;
         return saveToStore()?(byte)1:(byte)3;
      } else {
         return 2;
      }
   }

   public static boolean isFlagged(byte index, int index2) {
      return flags[index][0];
   }

   public static void setFlagged(byte index, int index2, boolean val) {
      flags[index][0] = val;
   }

   /**
    * Writes count, then every non-null flag row; loadChecked reads the same layout back.
    */
   public static void save(DataOutputStream dos) throws IOException {
      dos.writeByte(count);

      for(int i = 0; i < count; ++i) {
         if(flags[i] != null) {
            for(int j = 0; j < flags[i].length; ++j) {
               dos.writeBoolean(flags[i][j]);
            }
         }
      }

   }

   public static void loadChecked(DataInputStream dis) throws IOException {
      // A different count means the stream layout cannot line up with the loaded rows, so it
      // throws.
      if(dis.readUnsignedByte() == count) {
         for(int i = 0; i < count; ++i) {
            if(flags[i] != null) {
               for(int j = 0; j < flags[i].length; ++j) {
                  flags[i][j] = dis.readBoolean();
               }
            }
         }

      } else {
         throw new RuntimeException();
      }
   }

   public static int getValue(int index, int i2) {
      return values[index][i2];
   }

   /**
    * Scans slots in order and returns the first one whose threshold is at most val, that is still
    * locked and that is flagged. Returns -1 if the feature is disabled or no slot qualifies.
    * Example: thresholds {10,20,30}, slot 0 unlocked, all slots flagged, val 25 gives 1.
    */
   public static int findUnlockable(int i1, int i2, int val, int i4) {
      if(!enabled[i1]) {
         return -1;
      } else {
         int i3 = -1;

         for(int i = 0; i < values[i1].length && i3 == -1; ++i) {
            if(val >= values[i1][i] && !unlocked[i1][i] && flags[i1][i]) {
               i3 = i;
            }
         }

         return i3;
      }
   }

   private static boolean saveToStore() {
      ByteArrayOutputStream baos = new ByteArrayOutputStream(count);
      DataOutputStream dos = new DataOutputStream(baos);

      try {
         boolean result;
         label67: {
            for(int i = 0; i < count; ++i) {
               if(unlocked[i] != null) {
                  for(int i2 = 0; i2 < unlocked[i].length; ++i2) {
                     dos.writeBoolean(unlocked[i][i2]);
                  }
               }
            }

            byte[] b = baos.toByteArray();
            boolean v = SaveManager.saveRecordBytes(b, "func", true);
            boolean s = false;

            // Each backup write overwrites v, so the primary write does not decide the result;
            // with two backups the returned value equals whether func_b1 was written.
            for(int k = 0; k < backupCount; ++k) {
               v = SaveManager.saveRecordBytes(b, "func_b" + k, true);
               if(v && !s) {
                  s = true;
               } else if(v) {
                  result = v;
                  break label67;
               }
            }

            result = v;
         }

         return result;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Replaces a feature's rows; count must be at least 1, and values2 must hold count entries.
    */
   public static void setValues(byte index, int count, int[] values2) {
      values[index] = new int[count];
      unlocked[index] = new boolean[count];
      flags[index] = new boolean[count];
      // The fresh unlocked array is all false, so val is false and every slot starts locked, with
      // its flag copied from the enabled bit.
      boolean val = unlocked[index][0];

      for(int i = 0; i < count; ++i) {
         values[index][i] = values2[i];
         unlocked[index][i] = val;
         flags[index][i] = enabled[index];
      }

   }
}
