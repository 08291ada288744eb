/*
 * Tests reading a binary data table from a script. setUp writes items.tbl with a string pool, row
 * type descriptors, an id-to-offset index and a data block. The test reads rows and keys back
 * through natives and checks the globals the script stored.
 */
package engine;

import static engine.ScriptRun.global;
import static org.junit.Assert.assertEquals;

import adapter.AdaResource;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataTableTest {

    /**
     * items.tbl: row 0 holds (string, int) pairs, row 1 a short, row 2 bytes. Items 5 and 9; item
     * 9 is "sword",300,"axe",7 / -2 / 1,2.
     */
    @Before
    public void setUp() throws Exception {
        ScriptRun.setUp();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(data);
        d.writeShort(6); d.writeShort(2); d.writeShort(1); d.writeShort(0); d.writeInt(11); d.writeShort(5); d.writeByte(4);
        // Byte offset where item 9's record starts inside the data block; the index below pairs
        // item 9 with it, as it pairs item 5 with 0.
        int second = data.size();
        d.writeShort(12); d.writeShort(2); d.writeShort(2);
        d.writeShort(1); d.writeInt(300); d.writeShort(2); d.writeInt(7); d.writeShort(-2); d.writeByte(1); d.writeByte(2);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeInt(100);
        out.writeInt(3);
        // String pool indices 0, 1 and 2 are "none", "sword" and "axe", so the 1 and 2 in item 9's
        // first row stand for sword and axe.
        for (String s : new String[] {"none", "sword", "axe"}) out.writeUTF(s);
        out.writeInt(3);
        out.writeShort(2); out.writeShort(0); out.writeShort(1);
        out.writeShort(1); out.writeShort(2);
        out.writeShort(1); out.writeShort(3);
        // Four ints follow, the two id/offset pairs 5 to 0 and 9 to second.
        out.writeInt(4);
        out.writeInt(5); out.writeInt(0); out.writeInt(9); out.writeInt(second);
        // Length prefix of the data block written right after it.
        out.writeInt(data.size());
        data.writeTo(out);
        AdaResource.setFileContent(AdaResource.UpdateDirectory + "/items.tbl", file.toByteArray(), false);
    }

    @Test
    public void tableRowsFilteredRowsAndKeys() throws Exception {
        ScriptRun.start(new CommandRunner(null), "function Main_0;int 2;str items.tbl;native -2065682373 2;pop;"
            + "int 2;int 9;ref 0;bool 1;native 517353726 4;pop;str Name;int 1;int 0;int 2;int 2;get 0;put -2;"
            + "str Count;int 1;local 0;native 2001045816 1;put -2;"
            + "int 2;append 1;int 2;int 9;ref 2;local 1;bool 1;native 517353727 5;pop;str Bytes;int 1;int 0;int 1;int 2;get 2;put -2;"
            + "str Keys;int 1;int 2;native 593506246 1;native 2001045816 1;put -2;null;ret");
        ScriptRun.steps(1);
        // "axe" is the third value of item 9's first row ("sword",300,"axe",7), read at index 2.
        assertEquals("axe", global("Name").getString());
        assertEquals(3, global("Count").getScalar());
        // Index 1 of row 2's bytes 1,2.
        assertEquals(2, global("Bytes").getScalar());
        // Two keys, matching the two item ids 5 and 9 in the index.
        assertEquals(2, global("Keys").getScalar());
    }
}
