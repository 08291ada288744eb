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
             * Filled only by load and set to null by clear3.
             */
            public String[] strings;
            public String[][] stringTables;
            public int[][] intTables;
            public short[][] shortTables;

            private String resourceName;
            private int memorySize;

            public final boolean equals(Object o) { // eq
                return this.resourceName.equals(o);
            }

            /**
             * Is Expired
             *
             * @return boolean
             */
            public final boolean isEvicted() {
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
            public final void clear3() {
                this.strings = null;
                this.stringTables = null;
                this.intTables = null;
                this.shortTables = null;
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
                    int length = stream.readInt();
                    // The payload is XORed with the bytes of the decimal text of its length, for
                    // example "1234" for length 1234.
                    byte[] key = String.valueOf(length).getBytes();
                    // Headroom of twice length is requested before the buffer is allocated and
                    // given back once parsing ends.
                    MemoryManager.ensureFree(length << 1);
                    byte[] byteBuf = new byte[length];
                    stream.readFully(byteBuf);
                    stream.close();
                    Utils.xorBytes(byteBuf, key);
                    stream = new DataInputStream(new ByteArrayInputStream(byteBuf));
                    // An estimated footprint: each string costs two bytes per char plus 40, so
                    // "abc" counts 46.
                    int sz = 0;
                    // Counts are read as signed shorts, so a section holds at most 32767 entries.
                    String[] uniqueStrings = new String[stream.readShort()];
                    int k = 0;

                    while (k < uniqueStrings.length) { // string
                        uniqueStrings[k] = stream.readUTF();
                        int delta = (uniqueStrings[k].length() << 1) + 40;
                        sz += delta;
                        MemoryManager.ensureFree(delta);
                        k++;
                    }

                    // The pool must be read before the string tables, whose rows hold indexes into
                    // it.
                    String[] pool = new String[stream.readShort()];
                    k = 0;

                    while (k < pool.length) {
                        pool[k] = stream.readUTF();
                        int delta = (pool[k].length() << 1) + 40;
                        sz += delta;
                        MemoryManager.ensureFree(delta);
                        k++;
                    }

                    String[][] stringTables = new String[stream.readShort()][]; // StringTable
                    k = 0;

                    while (k < stringTables.length) {
                        short count = stream.readShort();
                        // Rows are charged two bytes per entry, since the strings are already
                        // counted in the pool.
                        sz += count << 1;
                        MemoryManager.ensureFree(count << 1);
                        String[] row = new String[count];
                        int i = 0;

                        while (i < row.length) {
                            row[i] = pool[stream.readShort()];
                            i++;
                        }

                        stringTables[k] = row;
                        k++;
                    }

                    int[][] intTables = new int[stream.readShort()][];

                    // IntTable
                    k = 0;
                    while (k < intTables.length) {
                        short count = stream.readShort();
                        // Int rows cost four bytes per entry.
                        sz += count << 2;
                        MemoryManager.ensureFree(count << 2);
                        int[] row = new int[count];
                        int i = 0;

                        while (i < row.length) {
                            row[i] = stream.readInt();
                            i++;
                        }

                        intTables[k] = row;
                        k++;
                    }

                    // ShortTable
                    short[][] shortTables = new short[stream.readShort()][];
                    k = 0;

                    while (k < shortTables.length) {
                        short count = stream.readShort();
                        sz += count << 1;
                        MemoryManager.ensureFree(count << 1);
                        short[] row = new short[count];

                        int i = 0;
                        while (i < count) {
                            row[i] = stream.readShort();
                            i++;
                        }

                        shortTables[k] = row;
                        k++;
                    }

                    stream.close();
                    MemoryManager.addFreeMemory(length << 1);
                    table.strings = uniqueStrings;
                    table.stringTables = stringTables;
                    table.intTables = intTables;
                    table.shortTables = shortTables;
                    table.resourceName = resourceName;
                    table.memorySize = sz;
                    return table;
                } catch (Exception e) {
                    throw new AnimationException(1, "Don't load " + resourceName);
                }
            }
        }
