/*
 * Drives MainActivity through Games.start, clicking five buttons by their escaped labels with 90
 * frames after each click, and checks that the printed toasts appear in click order.
 */
package cn.brivalio.middleware.activity;

import static org.junit.Assert.assertEquals;

import game.Games;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void platformButtonsShowTheirResults() throws Exception {
        // The 90 frames after each click give that click's request time to finish and toast before
        // the next click.
        String printed = Games.start("--activity", MainActivity.class.getName(), "--click", "91\u767b\u5f55", "--frames", "90",
            "--click", "91\u652f\u4ed8", "--frames", "90", "--click", "\u65af\u51ef\u767b\u5f55", "--frames", "90",
            "--click", "\u65af\u51ef\u652f\u4ed8", "--frames", "90", "--click", "\u4e91\u6e38\u6e38\u767b\u5f55", "--frames", "90");
        // Only lines starting with "toast: " are compared. The first, third and fifth clicks must
        // toast 1 with user ids 10001 to 10003, and the second and fourth a bare 0.
        assertEquals(List.of("toast: 1:10001", "toast: 0", "toast: 1:10002", "toast: 0", "toast: 1:10003"),
            printed.lines().filter(line -> line.startsWith("toast: ")).toList());
    }
}
