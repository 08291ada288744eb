/*
 * Maps keys to values in a power-of-two array of singly linked buckets. Each key's hashCode is
 * mixed by spreadHash and masked with table.length - 1 to pick a bucket, and entries are compared
 * by stored hash before equals. put adds new entries at the head of a chain and doubles the table
 * once count passes threshold, relinking every entry into the new array. get, containsKey and
 * remove walk the same bucket chain, while HashEnumerator walks buckets in index order and yields
 * either keys or values. All state lives in table, count and threshold.
 */
package util;

import java.util.Enumeration;

public final class ChainedHashTable
{
    /**
     * Length is always a power of two, so hash & (length - 1) selects a bucket.
     */
    private Entry[] table;
    private int count;

    /**
     * Entry count above which put doubles the table; kept at 75% of table.length.
     */
    private int threshold;
    private int loadFactor = 75;

    public ChainedHashTable() {
        this(16, 75);
    }

    public ChainedHashTable(int numBuckets) {
        this(numBuckets, 75);
    }

    private ChainedHashTable(int numBuckets, int maxLoadPercent) {
        int power = 1;
        // Rounds numBuckets up to a power of two, e.g. 10 becomes 16; zero or a negative value
        // gives 1.
        for (; power < numBuckets; power <<= 1);

        // Uses the loadFactor field, so 16 buckets give a threshold of 12.
        threshold = (power * loadFactor) / 100;
        table = new Entry[power];
    }

    private static int spreadHash(int rawHash) {
        int hash = rawHash;

        // Folds high bits into the low bits so the bucket mask, which keeps only low bits, still
        // depends on the whole hash.
        hash ^= (hash >>> 20) ^ (hash >>> 12);

        return hash ^ (hash >>> 7) ^ (hash >>> 4);
    }

    public final int size() {
        return count;
    }

    public final Object get(Object key) {
        // A null key throws NullPointerException here.
        int hash = spreadHash(key.hashCode());
        Entry e = table[(table.length - 1) & hash];

        while (e != null) {
            // Comparing the cached hash first skips most equals calls on colliding entries.
            if (e.hash == hash) {
                Object eKey = e.key;

                if (eKey == key || key.equals(eKey)) {
                    return e.value;
                }
            }

            e = e.next;
        }

        // Also null when the key maps to a null value; containsKey tells the two cases apart.
        return null;
    }

    public final Object put(Object key, Object val) {
        int hash = spreadHash(key.hashCode());
        int index = hash & (table.length - 1);
        Entry e = table[index];

        while (e != null) {
            if (e.hash == hash) {
                Object eKey = e.key;

                if (eKey == key || key.equals(eKey)) {
                    Object old = e.value;

                    e.value = val;
                    // Replacing a value leaves count unchanged and returns the previous value.
                    return old;
                }
            }

            e = e.next;
        }

        Entry first = table[index];

        // New entries go to the head of the chain.
        table[index] = new Entry(hash, key, val, first);

        // count is compared before it is incremented: with 16 buckets and threshold 12, the insert
        // that makes count 13 doubles the table to 32 with threshold 24.
        if (count++ >= threshold) {
            int newCapacity = table.length * 2;
            Entry[] newTable = new Entry[newCapacity];

            Entry[] old = table;
            int mask = newTable.length;

            for (int i = 0; i < old.length; i++) {
                Entry next = old[i];

                if (next == null) {
                    continue;
                }

                // Clears the old slot while its chain is moved.
                old[i] = null;

                do {
                    Entry entry = next;

                    next = entry.next;
                    // mask holds the new length, so mask - 1 is the new bucket mask; each entry
                    // lands at its old index or at old index plus the old length, and relinking at
                    // the head reverses chain order.
                    index = entry.hash & (mask - 1);
                    entry.next = newTable[index];
                    newTable[index] = entry;
                } while (next != null);
            }

            table = newTable;
            // loadFactor is a percentage
            threshold = newCapacity * loadFactor / 100;
        }

        // Null tells the caller the key was newly added.
        return null;
    }

    public final void clear() {
        Entry[] map = table;

        for (int i = 0; i < map.length; i++) {
            map[i] = null;
        }

        count = 0;
    }

    public final boolean containsKey(Object key) {
        // A null key uses hash 0 and matches only a stored key that is also null.
        int hash = key == null ? 0 : spreadHash(key.hashCode());
        Entry e = table[(table.length - 1) & hash];

        while (e != null) {
            if (e.hash == hash) {
                Object eKey = e.key;

                if (eKey == key || (key != null && key.equals(eKey))) {
                    break;
                }
            }

            e = e.next;
        }

        // e is non-null only when the loop broke on a match.
        return e != null;
    }

    public final Object remove(Object key) {
        int hash = key == null ? 0 : spreadHash(key.hashCode());
        int index = (table.length - 1) & hash;
        // previous equals e while at the chain head, so a head match rewrites the table slot
        // instead of a predecessor's next.
        Entry previous = table[index];

        Entry e = previous;

        while (e != null) {
            Entry next = e.next;

            if (e.hash == hash) {
                Object eKey = e.key;

                if (eKey == key || (key != null && key.equals(eKey))) {
                    if (previous != e) {
                        previous.next = next;
                    } else {
                        table[index] = next;
                    }

                    --count;
                    break;
                }
            }

            previous = e;
            e = next;
        }

        // Null when the key is absent; otherwise the removed entry's value.
        return e == null ? null : e.value;
    }

    //--- ENUMERATOR

    public final Enumeration keys() {
        // keys and elements each return an independent enumerator over the current buckets.
        return new HashEnumerator(true);
    }
    
	public final Enumeration elements() 
    {
        return new HashEnumerator(false);
    }

    //--- ENTRY

    private final class Entry
    {
        /**
         * Spread hash cached so lookups and resizing never call hashCode again.
         */
        public final int hash;
        public final Object key;
        public Object value;
        public Entry next;

        Entry(int hash, Object key, Object value, Entry nextEntry) {
            this.hash = hash;
            this.key = key;
            this.value = value;
            this.next = nextEntry;
        }

        @Override
        public final boolean equals(Object o) {
            Entry e = (Entry)o;
            Object eKey = e.key;

            if (key == eKey || (key != null && key.equals(eKey))) {
                Object eVal = e.value;

                if (value == eVal || (value != null && value.equals(eVal))) {
                    return true;
                }
            }

            return false;
        }
    }

    //--- HASH TABLE ENUMERATOR

    private final class HashEnumerator
        implements Enumeration
    {
        private ChainedHashTable owner;

        private boolean yieldKeys;
        private Entry current;
        /**
         * Index of the next bucket to scan; current is the entry the next call returns.
         */
        private int index;

		public HashEnumerator(boolean yieldKeys)
        {
            this.owner = ChainedHashTable.this;
            this.yieldKeys = yieldKeys;

            // With no entries, current stays null and hasMoreElements is false at once.
            if (ChainedHashTable.this.count > 0) {
                Entry[] table = ChainedHashTable.this.table;

                while (index < table.length) {
                    if ((current = table[index++]) != null) {
                        break;
                    }
                }
            }
        }

        @Override
        public final boolean hasMoreElements() {
            return current != null;
        }

        @Override
        public final Object nextElement() {
            // Follows the current chain first, then scans forward for the next non-empty bucket;
            // current becomes null when none remains.
            Object result = yieldKeys ? current.key : current.value;

            if ((current = current.next) == null) {
                Entry[] table = owner.table;

                while (index < table.length) {
                    if ((current = table[index++]) != null) {
                        break;
                    }
                }
            }

            return result;
        }
    }
}
