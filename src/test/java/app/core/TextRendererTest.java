/*
 * Checks that wrapText breaks at spaces to fit a width, and that a width too narrow for any letter
 * yields the single "ERROR" line instead of looping.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextRendererTest {

    @Test
    public void wrapTextBreaksAtSpacesAndGivesTheErrorLineWhenNoLetterFits() throws Exception {
        final TextRenderer font = new TextRenderer(20, Color.BLACK);
        final ArrayList lines = new ArrayList();
        // One pixel wider than "Check or" fits those two words but not "fold", so the text takes
        // two lines.
        assertEquals(2, font.wrapText("Check or fold", lines, font.measureWidth("Check or") + 1));
        assertEquals(Arrays.asList("Check or", "fold"), lines);
        // a width of zero, as a box has before its layout; run aside so that a loop that never ends fails
        FutureTask<Integer> wrap = new FutureTask<Integer>(() -> font.wrapText("Check or fold", lines, 0));
        Thread thread = new Thread(wrap);
        // A daemon thread does not keep the JVM alive, so a wrap that never returns fails at the
        // timeout.
        thread.setDaemon(true);
        thread.start();
        assertEquals(1, (int) wrap.get(10, TimeUnit.SECONDS));
        // The same list is passed again, so this expects wrapText to empty it before adding lines.
        assertEquals(Arrays.asList("ERROR"), lines);
    }
}
