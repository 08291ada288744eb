package engine;

import adapter.AdaResource;
import engine.value.Value;
import util.ObjectList;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Data tables kit API
 * Fields can have next types:
 *   - string (index into the table's string list)
 *   - integer
 *   - short
 *   - byte
 * Items are accessed by item key
 */
public final class DataTable {
  /**
   * The first int of a table resource must equal this.
   */
  private static final int TABLE_VERSION = 100;
  private static final int   POOL_SIZE   = 128;
  /**
   * Pooled Values are handed out round-robin, so after 128 more requests the same object is
   * returned and overwritten. Results that must last need unmanagedMemory set to true.
   */
  private static Value[]     entryPool   = new Value[POOL_SIZE];
  private static int         poolIndex   = 0;
  private static DataTable[] tables;
  /**
   * Scratch byte counts for the rows of the item being read. It is shared by all tables and sized
   * 64, so a table may define at most 64 rows.
   */
  private static short[] rowCounts;
  static {
    for (int i = 0; i < POOL_SIZE; ++i) {
      entryPool[i] = new Value();
    }
    tables = new DataTable[64];
    rowCounts = new short[64];
  }
  /* table fields and flags */
  private String[] strings;
  /**
   * Each row lists field type codes: 0 string, 1 int, 2 short, 3 byte.
   */
  private short[][] rows;
  /**
   * Pairs of key and data offset, sorted by key, so the length is twice the item count.
   */
  private int[] index;
  private byte[] data;
  /* Service objects */
  private ByteArrayInputStream buffer;
  private DataInputStream reader;

  private static Value nextPooledEntry() {
    int idx = poolIndex++;
    if (poolIndex == POOL_SIZE) {
      poolIndex = 0;
    }
    return entryPool[idx];
  }

  /**
   * Keys sit in the even slots of index. Any failure, including an empty table slot, becomes code
   * 2.
   */
  public static ObjectList loadKeyList(int tableIndex) {
    try {
      DataTable table = tables[tableIndex];
      ObjectList listOfKeys = new ObjectList(table.index.length >> 1);
      for (int i = 0; i < table.index.length; i += 2) {
        listOfKeys.add(new Value(table.index[i]));
      }
      return listOfKeys;
    }
    catch (Exception e) {
      e.printStackTrace(System.out);
      throw new AnimationException(
          2,
          "Don't load table " + tableIndex);
    }
  }

  public static void clearTables() {
    for (int i = 0; i < tables.length; i++) {
      tables[i] = null;
    }
  }
  /**
   * Fill all fields from records with selected rows indexes
   * Table reader wait sorted filter list as parameter
   */
  public static void loadFilteredItems(int tableIndex, int key, ObjectList cache,
      ObjectList filter, boolean unmanagedMemory) {
    try {
      DataTable table = tables[tableIndex];
      // Skips from the reader's current position, which the reset at the end leaves at 0. An item
      // starts with one short byte count per row, followed by the rows' data in row order.
      table.reader.skip(table.findOffset(key));
      cache.clear();
      for (int i = 0; i < table.rows.length; i++) {
        rowCounts[i] = table.reader.readShort();
      }
      int filterIndex = 0;
      // The filter must be non-empty and sorted ascending by row number. Its last entry ends the
      // scan, and unlisted rows are skipped by their byte count.
      int last = ((Value) filter.get(filter.size() - 1)).getScalar();
      for (int i = 0; i <= last; i++) {
        if (((Value) filter.get(filterIndex)).getScalar() == i) {
          // Allocate Item
          Value value;
          if (unmanagedMemory) {
            value = new Value();
          }
          else {
            value = DataTable.nextPooledEntry();
          }
          ObjectList item = value.getArray();
          item.clear();
          // Read selected row
          short[] row = table.rows[i];
          int position = 0;
          // The row's field list repeats until its byte count is used up. For example, types {2,3}
          // with a count of 6 read short, byte, short, byte into one item.
          while (position < rowCounts[i]) {
            for (int k = 0; k < row.length; k++) {
              position += table.readField(
                  row[k], item, unmanagedMemory);
            }
          }
          cache.add(value);
          filterIndex++;
        }
        else {
          table.reader.skip(rowCounts[i]);
        }
      }
      // Returns to offset 0 so the next skip counts from the start of the data.
      table.reader.reset();
    }
    catch (Exception e) {
      e.printStackTrace(System.out);
      throw new AnimationException(
          2, "Don't load item " + tableIndex + ":" + key);
    }
  }

  /**
   * Fill all fields from all rows of the item
   */
  public static void loadAllItems(
      int tableIndex, int key, ObjectList cache, boolean unmanagedMemory) {
    try {
      DataTable table = tables[tableIndex];
      table.reader.skip(table.findOffset(key));
      cache.clear();
      for (int i = 0; i < table.rows.length; i++) {
        rowCounts[i] = table.reader.readShort();
      }
      for (int i = 0; i < table.rows.length; i++) {
        Value value;
        if (unmanagedMemory) {
          value = new Value();
        }
        else {
          value = DataTable.nextPooledEntry();
        }
        ObjectList item = value.getArray();
        item.clear();

        short[] row = table.rows[i];
        int position = 0;
        while (position < rowCounts[i]) {
          for (int k = 0; k < row.length; k++) {
            position += table.readField(
                row[k], item, unmanagedMemory);
          }
        }
        cache.add(value);
      }
      table.reader.reset();
    }
    catch (Exception e) {
      e.printStackTrace(System.out);
      throw new AnimationException(
          2,
          "Don't load item " + tableIndex + ":" + key);
    }
  }

  public static void loadTable(int index, String name) {
    tables[index] = new DataTable(name);
  }

  /**
   * Returns the bytes consumed so callers can track the row position. An unknown type consumes
   * nothing and adds a reset value.
   */
  private int readField(
      int type, ObjectList record, boolean unmanagedMemory) throws Exception {
    Value value;
    if (unmanagedMemory) {
      value = new Value();
    }
    else {
      value = DataTable.nextPooledEntry();
    }
    switch (type) {
      case 0: {
        value.setString(this.strings[this.reader.readShort()]);
        record.add(value);
        return 2;
      }
      case 1:
        value.setNumber(this.reader.readInt());
        record.add(value);
        return 4;
      case 2:
        value.setNumber(this.reader.readShort());
        record.add(value);
        return 2;
      case 3:
        value.setNumber(this.reader.readByte());
        record.add(value);
        return 1;
      default:
        value.reset();
        record.add(value);
        return 0;
    }
  }

  /**
   * Binary search over the key slots. m is always even: mn 0 and mx 10 give m 4. Throws code 4 if
   * the key is absent.
   */
  private int findOffset(int key) {
    int mn = 0;
    int mx = this.index.length;
    do {
      int m = ((mx - mn) >> 2 << 1) + mn;
      int kk = this.index[m];
      if (key == kk) {
        return this.index[m + 1];
      }
      else if (key > kk) {
        mn = m + 2;
      }
      else {
        mx = m - 2;
      }
    }
    while (mx >= mn);
    throw new AnimationException(
        4, "Don't find item: " + key);
  }

  /**
   * Layout: version int; string count and UTF strings; row count, then each row's length and type
   * shorts; index length and ints; data length and bytes.
   */
  private DataTable(String name) {
    try {
      /*****************************************************
       Parse compacted table and fill table's structures
       *****************************************************/
      DataInputStream dis =
          new DataInputStream(AdaResource.getResourceContent(name));
      // Reserves the resource size plus 2048 bytes, which may evict caches before parsing starts.
      MemoryManager.ensureFree(dis.available() + 2048);
      // Table version
      if (dis.readInt() != TABLE_VERSION) {
        throw new AnimationException(
            1,
            "Table version error " + name);
      }
      // Strings list of all string fields in table
      this.strings = new String[dis.readInt()];
      for (int i = 0; i < this.strings.length; i++) {
        this.strings[i] = dis.readUTF();
      }
      // Fields list (and its types) for each table row
      this.rows = new short[dis.readInt()][];
      for (int i = 0; i < this.rows.length; i++) {
        short rowLength = dis.readShort();
        short[] row = new short[rowLength];
        for (int k = 0; k < row.length; k++) {
          row[k] = dis.readShort();
        }
        this.rows[i] = row;
      }
      // Items index (item keys and offsets) in data block
      this.index = new int[dis.readInt()];
      for (int i = 0; i < this.index.length; i++) {
        this.index[i] = dis.readInt();
      }
      // Table data block
      this.data = new byte[dis.readInt()];
      dis.readFully(this.data);

      /*****************************************************
       Create data input stream
       *****************************************************/
      this.buffer = new ByteArrayInputStream(this.data);
      this.reader = new DataInputStream(this.buffer);

      dis.close();
    }
    catch (Exception e) {
      e.printStackTrace(System.out);
      throw new AnimationException(
          1,
          "Don't load table " + name);
    }
  }

}
