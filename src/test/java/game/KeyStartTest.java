/*
 * Runs the launcher with command-line style options against a game that opens an input box holding
 * "hi" and flags the Left and Right keys. The test checks the printed output for a single exit
 * dialog, the input text and both key flags.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyStartTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void backClosesTheOpenInputBoxAndKeysReachTheGameAfterTheExitDialogAndTheBackground() throws Exception {
        String game = Games.withStart(folder.getRoot(), "function Main_0;str hi;int 100;int 50;int 200;int 20;int 1;native 1098602858 6;pop;loop:;"
            + AndroidEventsTest.flag("Key_Left", "Left") + AndroidEventsTest.flag("Key_Right", "Right") + "native 1252859529 0;pop;jmp loop").getPath();
        // Key 4 is Android's KEYCODE_BACK, 21 is DPAD_LEFT and 22 is DPAD_RIGHT. The click presses
        // the button labelled 取消, and the Right key is sent after the game has been sent to the
        // background.
        String printed = Games.start("--game", game, "--frames", "5", "--key", "4", "--frames", "3", "--key", "4", "--click", "\u53d6\u6d88",
            "--frames", "3", "--key", "21", "--frames", "3", "--background", "1", "--key", "22", "--frames", "3");
        // Splitting on "dialog:" gives 2 parts only when that text appears exactly once, so two
        // back presses must show only one dialog.
        assertEquals("one exit dialog", 2, printed.split("dialog:").length);
        for (String line : new String[] {"input = hi", "Left = true", "Right = true"}) assertTrue(line, printed.contains(line));
    }
}
