/*
 * Exercises DatabaseUtil's create, fetch, update and delete calls on an opened database, using
 * Version rows whose first constructor argument is the id.
 */
package cn.brivalio.middleware.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.brivalio.middleware.model.Version;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUtilTest {

    @Test
    public void storesReplacesUpdatesAndDeletesLibraries() {
        DatabaseUtil db = new DatabaseUtil(RuntimeEnvironment.getApplication()).open();
        db.create(new Version(1, "/a.apk", "1.0", "a").getContentValues());
        // A second create for id 1 replaces that row instead of adding one. Three creates leave
        // two rows, and id 1 reads back version 1.1.
        db.create(new Version(1, "/a.apk", "1.1", "a").getContentValues());
        db.create(new Version(2, "/b.apk", "2.0", "b").getContentValues());
        assertEquals(2, db.fetchAll().size());
        assertEquals("1.1", db.fetchById(1).getVersionnum());
        assertTrue(db.updateResourceById(2, new Version(2, "/b.apk", "2.5", "b").getContentValues()));
        // fetchAll returns a map keyed by the id as a string, so row 2 is looked up with "2".
        assertEquals("2.5", db.fetchAll().get("2").getVersionnum());
        assertTrue(db.deleteById(1));
        assertNull(db.fetchById(1));
        // deleteAll returns true while rows remain and false once the table is already empty.
        assertTrue(db.deleteAll());
        assertFalse(db.deleteAll());
        db.close();
    }
}
