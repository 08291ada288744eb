/*
 * Runs a script that downloads two files from a local FileServer. The first is a GBK text file,
 * which is read into the global Text. The second is a zip holding an assembled patch.cs, which is
 * applied as an update. Each download polls a size native until its value is not negative, starts
 * the transfer, and then polls a progress native until it reaches that size. Java drives the
 * script one step at a time, sleeping between steps. Afterwards the test runs the patch and checks
 * that the update switch and the deletion natives control whether patch.cs can be found.
 */
package game;

import static engine.ScriptRun.global;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import adapter.AdaResource;
import engine.ScriptRun;
import host.FileServer;
import host.ScriptAssembler;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadUpdateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Empty anonymous ScriptStage built with null, used to run each script below.
     */
    private final ScriptStage stage = new ScriptStage(null) { };

    @Before
    public void setUp() {
        ScriptRun.setUp();
    }

    /**
     * Put in each polling loop so that every pass ends a step and Java can sleep before resuming.
     */
    private static final String WAIT = "native 1252859529 0;pop;";

    @Test
    public void downloadsATextAndAnUpdatePackageThatScriptsThenLoad() throws Exception {
        // The text has a trailing space and newline, and the script is expected to return it
        // without them.
        Files.write(new File(folder.getRoot(), "news.txt").toPath(), "\u6d88\u606f ok \n".getBytes(Charset.forName("GBK")));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder.getRoot(), "pack.zip")))) {
            zip.putNextEntry(new ZipEntry("patch.cs"));
            // When run, the patch sets the global Patched to true.
            zip.write(ScriptAssembler.assemble("function Main_0;str Patched;int 1;bool 1;put -2;ret"));
            zip.closeEntry();
        }
        FileServer server = new FileServer(folder.getRoot());
        try {
            // The first poll repeats while Size is below 0. The second repeats until the value of
            // native 378410111 is at least Size. jfk and jtk are used because the compared value
            // is popped after each jump.
            ScriptRun.start(stage, "function Main_0;str " + server.url("news.txt") + ";native -1193393981 1;pop;"
                + "size:;str Size;int 1;native -1454060139 0;put -2;" + WAIT + "str Size;int 1;get -2;int 0;bin <;jfk sizeok;pop;jmp size;sizeok:;pop;"
                + "int 0;str Size;int 1;get -2;native 2039140923 2;pop;got:;" + WAIT + "native 378410111 0;str Size;int 1;get -2;bin >=;jtk gotok;pop;jmp got;gotok:;pop;"
                + "str Text;int 1;native -416712908 0;put -2;native 765387710 0;pop;"
                + "str " + server.url("pack.zip") + ";native -1193393981 1;pop;"
                + "zsize:;str ZSize;int 1;native -1454060139 0;put -2;" + WAIT + "str ZSize;int 1;get -2;int 0;bin <;jfk zsizeok;pop;jmp zsize;zsizeok:;pop;"
                + "int 0;str ZSize;int 1;get -2;native 2039140923 2;pop;zgot:;" + WAIT + "native 378410111 0;str ZSize;int 1;get -2;bin >=;jtk zgotok;pop;jmp zgot;zgotok:;pop;"
                + "native 1891483885 0;pop;native 765387710 0;pop;str Applied;int 1;bool 1;native 1466945481 1;put -2;"
                + "str Free;int 1;native 1539951093 0;put -2;null;ret");
            // Up to 1000 steps with 10 ms sleeps, about 10 s, stopping once Applied exists.
            for (int i = 0; i < 1000 && ScriptRun.global("Applied") == null; i++) {
                ScriptRun.steps(1);
                Thread.sleep(10);
            }
        } finally {
            // Closed in finally so the server stops even if a step throws.
            server.close();
        }
        assertEquals("\u6d88\u606f ok", global("Text").getString());
        assertTrue(global("Applied").isTruthy());
        // Once the update is applied, no update.zip file may remain.
        assertFalse(AdaResource.fileIsExist("update.zip"));
        assertTrue(global("Free").getScalar() >= 0);
        ScriptRun.startScript(null, "patch.cs");
        ScriptRun.steps(1);
        assertTrue(global("Patched").isTruthy());
        // After this native runs with false, patch.cs cannot be found until useUpdate(true) turns
        // the update lookup back on.
        ScriptRun.start(stage, "function Main_0;bool 0;native -1691162398 1;pop;null;ret");
        ScriptRun.steps(1);
        assertFalse(AdaResource.resourceIsExist("patch.cs"));
        AdaResource.useUpdate(true);
        assertTrue(AdaResource.resourceIsExist("patch.cs"));
        // Deleting update/patch.cs removes it even while update lookup is on.
        ScriptRun.start(stage, "function Main_0;str update/patch.cs;native -1142564935 1;pop;null;ret");
        ScriptRun.steps(1);
        assertFalse(AdaResource.resourceIsExist("patch.cs"));
        // A second file is added so the argument-less native below must empty the whole update
        // folder.
        AdaResource.setFileContent("update/other.cs", new byte[1], false);
        ScriptRun.start(stage, "function Main_0;native 584364967 0;pop;null;ret");
        ScriptRun.steps(1);
        assertEquals(0, AdaResource.getFileList("update").length);
    }
}
