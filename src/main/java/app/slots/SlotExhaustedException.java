package app.slots;

/**
 * Thrown by the slot allocator when it cannot supply the requested slots.
 */
public final class SlotExhaustedException extends Exception {

  /** Error code. */
  public int errorCode = 1;
}
