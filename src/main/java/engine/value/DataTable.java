/*
 * Loads a table of function names, string constants, int constants and code arrays from a named
 * resource and tracks it as a cache entry. load reads a length-prefixed block, XORs it with a key
 * built from that length, then parses the sections in a fixed order while summing a memory
 * estimate. getMemorySize returns that estimate. isEvicted asks ScriptThread whether the resource
 * name is still known. dispose drops every array but keeps the name.
 */
package engine.value;

import adapter.AdaResource;

import engine.AnimationException;
import engine.MemoryManager;
import engine.ScriptThread;
import util.Utils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
         * DataTable
         */
        public final class DataTable implements Cacheable {

            /**
             * Filled only by load and set to null by dispose.
             */
            public String[] functionNames;
            /**
             * Each row holds strings looked up by index in the pool read during load, so repeated
             * entries share one String instance.
             */
            public String[][] stringConstants;
            public int[][] intConstants;
            public short[][] code;

            private String resourceName;
            private int memorySize;

            /**
             * Delegates to resourceName.equals(o), so it matches the name string itself; another
             * DataTable with the same name does not match.
             */
            public final boolean equals(Object o) {
                return this.resourceName.equals(o);
            }

            /**
             * Is Expired
             *
             * @return boolean
             */
            public final boolean isEvicted() {
                // A table counts as evicted once ScriptThread.hasFunction no longer reports its
                // resource name.
                return !ScriptThread.hasFunction(this.resourceName);
            }

            /**
             * Size of DataTable
             *
             * @return int
             */
            public final int getMemorySize() {
                return this.memorySize;
            }

            /**
             * Clean DataTable Saves
             */
            public final void dispose() {
                // The resource name is kept, so equals and isEvicted still work after the arrays
                // are dropped.
                this.functionNames = null;
                this.stringConstants = null;
                this.intConstants = null;
                this.code = null;
                this.memorySize = 0;
            }

            /**
             * Load DataTable
             *
             * @param resourceName String resourceName
             * @return DataTable
             */
            public static DataTable load(String resourceName) {
                DataTable table = new DataTable();

                try {
                    DataInputStream stream = new DataInputStream(AdaResource.getResourceContent(resourceName));
                    // The block starts with a four-byte big-endian length, which sizes the buffer
                    // and, as decimal text, supplies the XOR key; e.g. length 512 gives the bytes
                    // of "512".
                    int length = stream.readInt();
                    byte[] key = String.valueOf(length).getBytes();
                    // Twice the buffer length is requested before allocating; the same amount is
                    // passed to addFreeMemory once parsing succeeds.
                    MemoryManager.ensureFree(length << 1);
                    byte[] byteBuf = new byte[length];
                    stream.readFully(byteBuf);
                    stream.close();
                    Utils.xorBytes(byteBuf, key);
                    stream = new DataInputStream(new ByteArrayInputStream(byteBuf));
                    int size = 0;
                    // Counts are signed shorts, so a count above 32767 reads as negative, the
                    // allocation throws, and the catch reports a failed load.
                    String[] functionNames = new String[stream.readShort()];
                    int k = 0;

                    while (k < functionNames.length) {
                        functionNames[k] = stream.readUTF();
                        // Each string is estimated at two bytes per char plus 40; a 4-char name
                        // adds 48 to size and asks MemoryManager for the same 48.
                        int delta = (functionNames[k].length() << 1) + 40;
                        size += delta;
                        MemoryManager.ensureFree(delta);
                        k++;
                    }

                    String[] pool = new String[stream.readShort()];
                    k = 0;

                    while (k < pool.length) {
                        pool[k] = stream.readUTF();
                        int delta = (pool[k].length() << 1) + 40;
                        size += delta;
                        MemoryManager.ensureFree(delta);
                        k++;
                    }

                    String[][] stringConstants = new String[stream.readShort()][];
                    k = 0;

                    while (k < stringConstants.length) {
                        short count = stream.readShort();
                        // These rows cost two bytes per entry because they only reference pool
                        // strings, which were counted above.
                        size += count << 1;
                        MemoryManager.ensureFree(count << 1);
                        String[] row = new String[count];
                        int i = 0;

                        while (i < row.length) {
                            // Entries are pool indices, so the pool section must come first; an
                            // out-of-range index throws and fails the whole load.
                            row[i] = pool[stream.readShort()];
                            i++;
                        }

                        stringConstants[k] = row;
                        k++;
                    }

                    int[][] intConstants = new int[stream.readShort()][];

                    // IntTable
                    k = 0;
                    while (k < intConstants.length) {
                        short count = stream.readShort();
                        // Int rows are estimated at four bytes per entry, e.g. 10 ints add 40.
                        size += count << 2;
                        MemoryManager.ensureFree(count << 2);
                        int[] row = new int[count];
                        int i = 0;

                        while (i < row.length) {
                            row[i] = stream.readInt();
                            i++;
                        }

                        intConstants[k] = row;
                        k++;
                    }

                    // Code
                    short[][] code = new short[stream.readShort()][];
                    k = 0;

                    while (k < code.length) {
                        short count = stream.readShort();
                        size += count << 1;
                        MemoryManager.ensureFree(count << 1);
                        short[] row = new short[count];

                        int i = 0;
                        while (i < count) {
                            row[i] = stream.readShort();
                            i++;
                        }

                        code[k] = row;
                        k++;
                    }

                    stream.close();
                    MemoryManager.addFreeMemory(length << 1);
                    // Fields are filled only after every section parsed, so a failed load never
                    // returns a partly filled table.
                    table.functionNames = functionNames;
                    table.stringConstants = stringConstants;
                    table.intConstants = intConstants;
                    table.code = code;
                    table.resourceName = resourceName;
                    table.memorySize = size;
                    return table;
                } catch (Exception e) {
                    // Any failure, such as a missing resource, truncated data or a bad index,
                    // becomes AnimationException code 1 naming the resource, without the cause
                    // attached.
                    throw new AnimationException(1, "Don't load " + resourceName);
                }
            }
        }
