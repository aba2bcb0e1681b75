package app.slots;

import app.game.GameState;
import app.util.GameUtils;
import app.util.IntArrayList;

/**
 * Pools the integer slots 0..159. Slots are kept in two index sets, the
 * released ones and the available ones, and every change to the sets goes
 * through a shared lock.
 */
public final class SlotAllocator {

  /** Lock guarding all mutable state in this allocator. */
  private final Object lock = new Object();
  /** Released slots awaiting the next commit. */
  private final IndexSet released = new IndexSet();
  /** Slots that can be taken. */
  private final IndexSet available = new IndexSet();
  /** Optional observer notified when the available set changes. */
  private SlotListener listener;
  /** Generation counter bumped on each commit. */
  private int generation;

  /**
   * Merges the released and the available slots, shuffles them and rebuilds
   * the available set from the result. The released set is cleared.
   *
   * @throws SlotExhaustedException if neither set yields any slots
   */
  public final void commit() throws SlotExhaustedException {
    synchronized (this.lock) {
      // The generation is bumped before anything can throw, so a failed commit still counts as
      // one.
      ++this.generation;
      int[] releasedIndices = this.released.toArray();
      int[] recycledIndices = this.available.toArray();
      int[] combined;
      // Released ids come first, then available ones; with 3 released and 5 available, combined
      // holds 8 ids before the shuffle.
      if (releasedIndices != null && recycledIndices != null) {
        combined = new int[releasedIndices.length
            + recycledIndices.length];
        System.arraycopy(releasedIndices, 0, combined, 0,
            releasedIndices.length);
        System.arraycopy(recycledIndices, 0, combined,
            releasedIndices.length, recycledIndices.length);
      } else if (recycledIndices != null) {
        combined = new int[recycledIndices.length];
        System.arraycopy(recycledIndices, 0, combined, 0,
            recycledIndices.length);
      } else {
        // Reached only with recycledIndices null, so a commit throws only when both arrays are
        // null.
        if (releasedIndices == null) {
          throw new SlotExhaustedException();
        }
        combined = new int[releasedIndices.length];
        System.arraycopy(releasedIndices, 0, combined, 0,
            releasedIndices.length);
      }
      GameUtils.shuffleInts(combined);
      this.available.clear();
      this.released.clear();
      if (this.listener != null) {
        this.listener.onBegin();
        for (int i = 0; i < combined.length; ++i) {
          int v = combined[i];
          this.available.add(v);
          this.listener.onRemove(v);
        }
      } else {
        for (int i = 0; i < combined.length; ++i) {
          int v = combined[i];
          this.available.add(v);
        }
      }
    }
  }

  /**
   * Removes a slot from the released set.
   *
   * @param slot slot id to remove
   */
  public final void cancelRelease(int slot) {
    synchronized (this.lock) {
      // Ids outside 0..159 are ignored rather than rejected.
      if (slot >= 0 && slot < 160) {
        this.released.remove(slot);
      }
    }
  }

  /**
   * Adds a batch of slots back to the available pool.
   *
   * @param slots slots that should be recycled
   */
  public final void makeAvailable(int[] slots) {
    if (slots != null) {
      synchronized (this.lock) {
        if (this.listener != null) {
          // Walks the batch backwards, so the listener sees inserts in reverse array order;
          // out-of-range ids are skipped silently.
          for (int i = slots.length - 1; i >= 0; --i) {
            int v = slots[i];
            if (v >= 0 && v < 160) {
              this.available.insert(v);
              this.listener.onInsert(v);
            }
          }
        } else {
          for (int i = slots.length - 1; i >= 0; --i) {
            int v = slots[i];
            if (v >= 0 && v < 160) {
              this.available.insert(v);
            }
          }
        }
      }
    }
  }

  /**
   * Rebuilds the allocator pool given a filter mask and optional exclusions.
   *
   * @param mask enablement mask, indexed by the card's package
   * @param excluded optional list of excluded indices
   * @param listener observer notified of changes to the available set
   */
  public final void initialize(boolean[] mask, IntArrayList excluded, SlotListener listener) {
    // The listener and generation are set before the lock is taken, and the shuffle also runs
    // outside it.
    this.listener = listener;
    this.generation = 0;
    IntArrayList eligible = new IntArrayList(160);
    int i;
    if (excluded != null && excluded.size > 0) {
      for (i = 0; i < 160; ++i) {
        // mask is indexed by the card's package (Card.cost: 0 standard, 1 EX, 2 军争), not by i.
        // Each excluded check scans the whole list.
        if (mask[GameState.cards[i].cost] && excluded.indexOf(i) < 0) {
          eligible.add(i);
        }
      }
    } else {
      for (i = 0; i < 160; ++i) {
        if (mask[GameState.cards[i].cost]) {
          eligible.add(i);
        }
      }
    }
    int[] slots = eligible.toArray();
    GameUtils.shuffleInts(slots);
    synchronized (this.lock) {
      this.released.clear();
      this.available.clear();
      if (this.listener != null) {
        this.listener.onBegin();
        for (i = 0; i < slots.length; ++i) {
          int v = slots[i];
          this.available.add(v);
          this.listener.onRemove(v);
        }
      } else {
        for (i = 0; i < slots.length; ++i) {
          int v = slots[i];
          this.available.add(v);
        }
      }
    }
  }

  /**
   * Takes the next available slot from the pool.
   *
   * @return next available slot identifier
   */
  public final int takeNext() {
    int v;
    synchronized (this.lock) {
      // Nothing here checks that the available set is non-empty first.
      v = this.available.takeFirst();
      if (this.listener != null) {
        this.listener.onTake(v);
      }
    }
    return v;
  }

  /**
   * Marks a slot as released for the current generation.
   *
   * @param slot slot identifier to return to the released set
   */
  public final void markReleased(int slot) {
    // Only negative ids are dropped; unlike the range-checked methods there is no upper bound of
    // 159 here.
    if (slot >= 0) {
      synchronized (this.lock) {
        this.released.add(slot);
      }
    }
  }

  /** markReleased under the name the vm.ops handlers use for a card put on the discard pile. */
  public final void mark(int slot) {
    this.markReleased(slot);
  }

  /** markReleased under the name the vm.ops handlers use for a judgement or compared card. */
  public final void record(int slot) {
    this.markReleased(slot);
  }

  /** markReleased under the name the vm.ops rules use for a card that joins the discard pile. */
  public final void add(int slot) {
    this.markReleased(slot);
  }

  /**
   * Removes all of the provided slots from the available pool.
   *
   * @param slots slots to reserve
   */
  public final void reserveAll(int[] slots) {
    if (slots != null) {
      synchronized (this.lock) {
        if (this.listener != null) {
          for (int i = slots.length - 1; i >= 0; --i) {
            int v = slots[i];
            if (v >= 0 && v < 160) {
              this.available.remove(v);
              this.listener.onRemove(v);
            }
          }
        } else {
          for (int i = slots.length - 1; i >= 0; --i) {
            int v = slots[i];
            if (v >= 0 && v < 160) {
              this.available.remove(v);
            }
          }
        }
      }
    }
  }

  /**
   * Returns the current allocation generation.
   *
   * @return allocator generation
   */
  public final int getGeneration() {
    return this.generation;
  }

  /**
   * Allocates the requested number of slots from the available pool.
   *
   * @param count the number of slots required
   * @return the allocated slots
   */
  public final int[] allocate(int count) {
    // A negative count throws NegativeArraySizeException before the lock is taken; zero returns an
    // empty array. The whole batch is taken under one lock hold, so no other take can interleave
    // with it.
    int[] result = new int[count];
    synchronized (this.lock) {
      int v;
      if (this.listener != null) {
        for (int i = 0; i < count; ++i) {
          v = this.available.takeFirst();
          result[i] = v;
          this.listener.onTake(v);
        }
      } else {
        for (int i = 0; i < count; ++i) {
          result[i] = this.available.takeFirst();
        }
      }
    }
    return result;
  }

  /**
   * Removes multiple slots from the released set.
   *
   * @param slots slots to cancel releasing
   */
  public final void cancelReleaseAll(int[] slots) {
    if (slots != null) {
      synchronized (this.lock) {
        for (int i = 0; i < slots.length; ++i) {
          int v = slots[i];
          if (v >= 0 && v < 160) {
            this.released.remove(v);
          }
        }
      }
    }
  }

  /**
   * Returns the number of slots immediately available.
   *
   * @return available slot count
   */
  public final int availableCount() {
    return this.available.size;
  }

  /**
   * Bulk releases the provided slots.
   *
   * @param slots slots to release
   */
  public final void releaseAll(int[] slots) {
    if (slots != null) {
      synchronized (this.lock) {
        for (int i = 0; i < slots.length; ++i) {
          int v = slots[i];
          // Ids are added without a range check, negatives included.
          this.released.add(v);
        }
      }
    }
  }

  /**
   * Checks the available pool against the requested number of slots.
   *
   * @param needed number of slots required
   * @return {@code true} if fewer than {@code needed} slots are available
   *     right now
   * @throws SlotExhaustedException when the available and released slots
   *     together are fewer than {@code needed}
   */
  public final boolean hasAvailable(int needed) throws SlotExhaustedException {
    boolean producedEnough;
    // Example: with available 2 and released 3, needed 6 throws, needed 4 returns true and needed
    // 2 returns false.
    if (this.available.size + this.released.size < needed) {
      throw new SlotExhaustedException();
    }
    synchronized (this.lock) {
      producedEnough = this.available.size < needed;
    }
    return producedEnough;
  }

  /**
   * Returns how many released slots are waiting for the next commit.
   *
   * @return released slot count
   */
  public final int releasedCount() {
    return this.released.size;
  }
}
