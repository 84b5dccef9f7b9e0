/*
 * Tests the engine inside a Robolectric activity, driving it through key and trackball input,
 * state changes, one drawn frame and save-file reading. The constructor attaches the app to that
 * activity with a fresh surface view and a resource lookup that returns -1 for every name. Each
 * test then works on this attached app, and the app is destroyed after every test.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import s1mOn.ui.style.StyleFactoryTest.App;

/** The engine under a client with no states of its own, whose resource names are all unknown. */
@RunWith(RobolectricTestRunner.class)
public class AppBaseTest {

    private final App app;
    private final Activity activity = Robolectric.buildActivity(Activity.class).create().get();

    public AppBaseTest() throws InstantiationException {
        app = new App();
        app.attach(activity, new SurfaceView(activity), new ResourceIds() {
            public int findDrawableId(String name) { return -1; }
            public int findStringId(String name) { return -1; }
            public int findSoundId(String name) { return -1; }
        });
    }

    @After
    public void unlock() {
        // Runs after each test, so no app outlives its test.
        app.onDestroy();
    }

    @Test
    public void keysAndTouchesBeforeAnyTouchArea() {
        // The Back key held down is no release yet; letting it go is one.
        app.onKeyDown(KeyEvent.KEYCODE_BACK);
        assertFalse(app.consumeKeyRelease(5));
        app.onKeyUp(KeyEvent.KEYCODE_BACK);
        assertTrue(app.consumeKeyRelease(5));
        // A release is taken only once: after one key-up the second call returns false.
        assertFalse(app.consumeKeyRelease(5));
        // a trackball event while no touch area exists yet is not taken
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0);
        assertFalse(app.onTrackball(event));
    }

    @Test
    public void quitWithoutTheLogoImageDrawsTheLastFrame() {
        app.setEventListener(null);
        // With no event listener, setting 1998 must leave the sequencer at 1999 at once, before
        // the frame below is drawn.
        app.getSequencer().setState(1998);
        assertEquals(1999, app.getSequencer().getState());
        Bitmap bitmap = Bitmap.createBitmap(80, 48, Bitmap.Config.ARGB_8888);
        app.draw(new Canvas(bitmap));
        assertEquals(0xFFC9BCFF, bitmap.getPixel(1, 1));
    }

    @Test
    public void anEmptySaveFileDoesNotBlockTheNextRead() throws Exception {
        activity.openFileOutput("plyrdemo", Context.MODE_PRIVATE).close();
        assertNull(app.openSaveInput("plyrdemo"));
        // The empty file must read as null. The rewrite puts a long before the int, and the first
        // readInt still gives 700, so openSaveInput hands back a stream already past that long.
        try (DataOutputStream out = new DataOutputStream(activity.openFileOutput("plyrdemo", Context.MODE_PRIVATE))) {
            out.writeLong(1L);
            out.writeInt(700);
        }
        DataInputStream in = app.openSaveInput("plyrdemo");
        assertNotNull(in);
        assertEquals(700, in.readInt());
        // Closed here, before the app is destroyed after the test.
        app.closeInput();
    }
}
