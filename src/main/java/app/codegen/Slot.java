/*
 * Holds a mutable index and value pair; StateTracker caches one per target.
 */
package app.codegen;

public final class Slot {
   public int index;
   public int value;
   
   public Slot(int index, int value) {
      this.index = index;
      this.value = value;
   }
}
