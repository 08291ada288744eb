/*
 * Keeps named records of key/value pairs in memory and stores each record as one file through
 * AdaResource. selectRecord chooses the record, and every other public call acts on that choice;
 * all of them except clearRecord throw when none is chosen. exists fills a fresh in-memory table
 * from the file, saveValue, loadValue and removeValue edit that table, and saveAll writes it back.
 * Each value is serialized as a tag byte followed by its payload, with lists nested recursively.
 */
package app.sprite;

import adapter.AdaResource;
import engine.AnimationException;
import engine.value.Value;
import util.ChainedHashTable;
import util.ObjectList;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

public final class SaveData {
  /**
   * Name of the selected record; it stays null until selectRecord is called with a name.
   */
  private static String recordName;
  /**
   * Cache of in-memory tables, keyed by record name.
   */
  private static ChainedHashTable records;

  /**
   * Drops the in-memory table and deletes the file; any error, including having no record
   * selected, is swallowed.
   */
  public static void clearRecord() {
    try {
      checkSelected();
      records.remove(recordName);
      AdaResource.deleteFile(recordName);
    }
    catch (Exception err) {
    }
  }

  /**
   * Reads one tag byte and then its payload: 1 is a boolean, 2 an int, 3 a UTF string, and 5 a
   * short count followed by that many nested values. Any other tag resets the value and reads
   * nothing more, including the 0 that writeValue emits for other kinds.
   */
  private static void readValue(Value value, DataInputStream input) throws IOException {
    switch (input.readByte()) {
      case 1:
        value.setBoolean(input.readBoolean());
        break;
      case 2:
        value.setNumber(input.readInt());
        break;
      case 3:
        value.setString(input.readUTF());
        break;
      case 5: {
        short count = input.readShort();
        ObjectList list = new ObjectList();
        for (int i = 0; i < count; i++) {
          Value item = new Value();
          readValue(item, input);
          list.add(item);
        }
        value.setList(list);
        break;
      }
      default:
        value.reset();
        break;
    }
  }

  /**
   * Mirrors readValue: kinds 1, 2, 3 and 5 get their own tag and payload, and a list writes its
   * size as a short before its items. Every other kind becomes a lone 0 byte, which reads back as
   * a reset value.
   */
  private static void writeValue(Value value, DataOutputStream output) throws IOException {
    switch (value.getKind()) {
      case 1:
        output.writeByte(1);
        output.writeBoolean(value.isTruthy());
        break;
      case 2:
        output.writeByte(2);
        output.writeInt(value.getScalar());
        break;
      case 3:
        output.writeByte(3);
        output.writeUTF(value.getString());
        break;
      case 5: {
        output.writeByte(5);
        ObjectList list = value.getArray();
        output.writeShort(list.size());
        for (int i = 0; i < list.size(); i++) {
          writeValue((Value) list.get(i), output);
        }
        break;
      }
      default:
        output.writeByte(0);
        break;
    }
  }

  /**
   * Creates the record's table on first use; nothing reaches the file until saveAll.
   */
  public static void saveValue(String key, Value value) {
    checkSelected();
    ChainedHashTable table = (ChainedHashTable) records.get(recordName);
    if (table == null) {
      table = new ChainedHashTable();
      records.put(recordName, table);
    }
    table.put(key, new Value(value));
  }

  /**
   * Only chooses the record and reports whether its file exists. It loads nothing, so exists has
   * to run before the stored values can be read.
   */
  public static boolean selectRecord(String name) {
    if (name == null) {
      throw new AnimationException(2, "Data name isn't null");
    }
    recordName = name;
    return AdaResource.fileIsExist(recordName);
  }

  /**
   * Reads only the in-memory table filled by exists or saveValue; the file itself is not
   * consulted.
   */
  public static Value loadValue(String key) {
    checkSelected();
    return (Value) ((ChainedHashTable) records.get(recordName)).get(key);
  }

  /**
   * Replaces the record's in-memory table with a fresh one filled from the file, so unsaved edits
   * are lost. Returns true only when the file existed and was read completely.
   */
  public static boolean exists() {
    checkSelected();
    return loadAll(recordName);
  }

  public static void removeValue(String key) {
    checkSelected();
    ((ChainedHashTable) records.get(recordName)).remove(key);
  }

  public static boolean saveAll() {
    checkSelected();
    return writeFile(recordName);
  }

  private static void checkSelected() {
    if (recordName == null) {
      throw new AnimationException(2, "Haven't select data");
    }
  }

  /**
   * The empty table is installed before reading, so a missing or unreadable file still leaves an
   * empty record. A failure partway through keeps the entries read so far and returns false.
   */
  private static boolean loadAll(String name) {
    ChainedHashTable table = new ChainedHashTable();
    records.put(name, table);
    if (AdaResource.fileIsExist(name)) {
      try (DataInputStream input = new DataInputStream(AdaResource.getFileContent(name))) {
        // File layout: an int entry count, then for each entry a UTF key followed by a tagged
        // value.
        int count = input.readInt();
        for (int i = 0; i < count; i++) {
          String key = input.readUTF();
          Value value = new Value();
          readValue(value, input);
          table.put(key, value);
        }
        return true;
      }
      catch (Exception err) {
        return false;
      }
    }
    return false;
  }

  private static boolean writeFile(String name) {
    ChainedHashTable table = (ChainedHashTable) records.get(name);
    boolean success = false;
    try {
      // The whole record is serialized in memory first and handed to setFileContent in one call.
      // Any failure before that call, such as a record with no table, writes nothing and returns
      // false.
      ByteArrayOutputStream buffer = new ByteArrayOutputStream(7168);
      DataOutputStream output = new DataOutputStream(buffer);
      Enumeration keys = table.keys();
      output.writeInt(table.size());
      while (keys.hasMoreElements()) {
        String key = (String) keys.nextElement();
        output.writeUTF(key);
        writeValue((Value) table.get(key), output);
      }
      AdaResource.setFileContent(name, buffer.toByteArray(), false);
      success = true;
    }
    catch (Exception err) {
    }
    return success;
  }

  static {
    records = new ChainedHashTable();
  }
}
