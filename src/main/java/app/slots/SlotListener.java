/*
 * Receives SlotAllocator's notifications, made under its lock, as available slots change.
 */
package app.slots;

public interface SlotListener {
  void onBegin();

  void onInsert(int slot);

  void onRemove(int slot);

  void onTake(int slot);
}
