package app.game;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core.AppBase;
import s1mOn.android.stub.GameActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TableManagerTest {
    private PlayPoker app;
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));

    /** One frame of the game loop, with dt of game time. */
    private void frame(long dt) {
        app.onUpdate();
        app.draw(canvas);
        app.update(dt);
        app.onPause();
    }

    static Object get(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private int state() {
        return app.getSequencer().getState();
    }

    @Test
    public void proto() {
        Robolectric.buildActivity(GameActivity.class).create().start().resume().visible();
        app = (PlayPoker) AppBase.getInstance();
        long t0 = System.currentTimeMillis();
        int last = -1;
        for (int i = 0; i < 600; i++) {
            frame(100);
            if (state() != last) { last = state(); System.out.println("frame " + i + " state " + last + " t=" + (System.currentTimeMillis() - t0)); }
            if (state() >= 2 && state() <= 4 && i % 20 == 0) { app.onKey(android.view.KeyEvent.KEYCODE_BACK); app.onKeyDown(android.view.KeyEvent.KEYCODE_BACK); }
            if (state() == 12) break;
        }
        app.getSequencer().setState(502);
        int ts = -1;
        for (int i = 0; i < 3000; i++) {
            frame(100);
            if (state() != last) { last = state(); System.out.println("frame " + i + " state " + last + " t=" + (System.currentTimeMillis() - t0)); }
            TableManager tm = (TableManager) get(app, "lessonView");
            if (tm != null && get(tm, "hand") != null) {
                player.stats.CardGame hand = (player.stats.CardGame) get(tm, "hand");
                int s = hand.getStep();
                if (s != ts) { ts = s; System.out.println("  frame " + i + " step " + s + " seat " + hand.getCurrentSeat() + " phase " + tm.phase + " pot " + hand.getPot()); }
                if (tm.phase == 1 && i % 10 == 0) { System.out.println("  human turn, buttons active: " + tm.actionButtons[2].isActive()); }
            }
        }
    }
}
