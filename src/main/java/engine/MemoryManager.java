package engine;

import engine.value.MemoryCache;
import util.ObjectList;

/**
 * Memory manager for cache keep control
 */
public final class MemoryManager {
  private static ObjectList pool = new ObjectList();
  /**
   * Starts at -1 until initMemory runs. While it is negative, ensureFree only subtracts and never
   * evicts.
   */
  private static int        freeMemory = -1;

  public static void initMemory() {
    // The config values are in KB: 2048 - 512 gives 1536 KB, which is 1572864 bytes.
    freeMemory = (
        GsConfig.getNumber("TotalMemory") -
        GsConfig.getNumber("KeepMemory")) << 10;
  }

  /**
   * Repeatedly frees from the cache with the most releasable bytes until free memory exceeds the
   * request. Throws code 4 when no cache offers more than 64 KB.
   */
  public static void ensureFree(int bytes) {
    if (freeMemory <= bytes && freeMemory >= 0) {
      MemoryCache largest;
      do {
        // only caches that can release more than 64 KB are considered
        int largestBytes = 65536;
        largest = null;
        for (int i = 0; i < pool.size(); ++i) {
          MemoryCache cache = (MemoryCache) pool.get(i);
          int releasable = cache.releasableBytes();
          if (releasable > largestBytes) {
            largestBytes = releasable;
            largest = cache;
          }
        }
        if (largest == null) {
          throw new AnimationException(
              4,
              "Out of memory need:" + bytes + " free:" + freeMemory);
        }
        else {
          largest.freeBytes(Math.min(bytes, largestBytes));
        }
      }
      while (freeMemory <= bytes);
      freeMemory -= bytes;
    }
    else {
      freeMemory -= bytes;
    }
  }

  public static void register(MemoryCache cache) {
    // Registering the same cache twice has no effect.
    if (pool.indexOf(cache) < 0) {
      pool.add(cache);
    }
  }

  public static int getFreeMemory() {
    return freeMemory;
  }

  public static void addFreeMemory(int size) {
    MemoryManager.freeMemory += size;
  }

}
