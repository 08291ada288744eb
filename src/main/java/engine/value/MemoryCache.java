package engine.value;

import engine.MemoryManager;
import util.CircularList;

/**
 * The front holds the most recently used entry. Eviction scans from the back and takes only
 * entries reporting isEvicted.
 */
public final class MemoryCache {
  private CircularList entries;
  private int usedBytes;
  private int capacity;
  private int lowWater;

  private void releaseEntry(Cacheable entry) {
    int size = entry.getMemorySize();
    this.usedBytes -= size;
    entry.dispose();
    MemoryManager.addFreeMemory(size);
  }

  public int releasableBytes() {
    int total = 0;
    for (int i = this.entries.size() - 1; i >= 0; --i) {
      Cacheable entry = (Cacheable) this.entries.get(i);
      if (entry.isEvicted()) {
        total += entry.getMemorySize();
      }
    }
    return total;
  }

  public int freeBytes(int needed) {
    // Below lowWater nothing is freed, whatever is requested.
    if (this.usedBytes < this.lowWater) {
      return 0;
    }
    int freed = 0;
    for (int i = this.entries.size() - 1; i >= 0; --i) {
      Cacheable entry = (Cacheable) this.entries.get(i);
      if (!entry.isEvicted()) {
        continue;
      }
      int size = entry.getMemorySize();
      // Zero-size entries stay in the list.
      if (size == 0) {
        continue;
      }
      this.entries.removeAt(i);
      releaseEntry(entry);
      if ((freed += size) >= needed) {
        break;
      }
    }
    // Freeing more than 1 MB triggers a collection.
    if (freed > (1 << 20)) {
      System.gc();
    }
    return freed;
  }

  public Cacheable get(Object key) {
    return (Cacheable) this.entries.moveToFront(key);
  }

  /**
   * When capacity is exceeded, only the overflow is freed.
   */
  public void add(Cacheable entry) {
    this.entries.addFirst(entry);
    this.usedBytes += entry.getMemorySize();
    if (this.usedBytes > this.capacity) {
      freeBytes(this.usedBytes - this.capacity);
    }
  }

  public void clear() {
    for (int i = 0; i < this.entries.size(); ++i) {
      releaseEntry((Cacheable) this.entries.get(i));
    }
    this.entries.clear();
  }

  public void remove(Object key) {
    Cacheable entry = (Cacheable) this.entries.removeFirstMatch(key);
    if (entry != null) {
      releaseEntry(entry);
    }
  }

  public MemoryCache(int lowWater, int capacity) {
    this.entries = new CircularList();
    this.lowWater = lowWater;
    this.capacity = capacity;
  }

  public MemoryCache() {
    this.entries = new CircularList();
    this.capacity = Integer.MAX_VALUE;
    this.lowWater = 0;
  }

}
