package engine.value;

/**
 * DataTable implements this and ties eviction to its resource name.
 */
public interface Cacheable {
    // - isEvicted() reports whether the item is no longer needed
    // - getMemorySize() returns the estimated memory the item uses
    // - dispose() drops the item's data

    boolean isEvicted();

    int getMemorySize();

    void dispose();
}
