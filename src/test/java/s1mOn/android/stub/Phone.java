package s1mOn.android.stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.core.AppBase;

/**
 * The part a phone plays: starts GameActivity, gives its GameView a surface whose canvas draws into a Bitmap,
 * lets the GameLoop thread run in real time while the main looper is idled, and passes on taps and keys.
 * The activity is never destroyed, since its onDestroy ends the process.
 */
final class Phone implements SurfaceHolder {
    static final int WIDTH = 800;
    static final int HEIGHT = 480;

    final GameActivity activity;
    private final Bitmap back = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    private final Bitmap screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);

    Phone() {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class);
        activity = controller.create().start().resume().visible().get();
        activity.gameView.requestFocus();
        activity.gameView.surfaceCreated(this);
        activity.gameView.surfaceChanged(this, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
    }

    /** Closes the welcome text (reading the long one to its end first) and waits for the main menu (state 12). */
    boolean toMainMenu() throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (state() < 2 || state() > 4) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            waitMs(50);
        }
        // the welcome slides in; the first-run text is read to its end before Back closes it
        end = System.currentTimeMillis() + 20000;
        while (state() != 12 && System.currentTimeMillis() < end) {
            waitMs(500);
            drag(400, 330, 400, 100);
            drag(400, 330, 400, 100);
            key(KeyEvent.KEYCODE_BACK);
            waitFor(12, 1500);
        }
        return state() == 12;
    }

    /**
     * Ends the run as the process's end would (the activity's onDestroy ends the process): the loop stops, the
     * game releases its singleton, and the next start builds a new game.
     */
    void close() throws Exception {
        activity.paused = true;
        endGame();
    }

    /** The game's onDestroy, and PlayPoker releases its singleton, so the next start builds a new game. */
    static void endGame() throws Exception {
        AppBase.getInstance().onDestroy();
        java.lang.reflect.Field instance = app.game.PlayPoker.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** A field of the object, found up its classes, or with null a static field of PlayPoker. */
    static Object get(Object o, String name) {
        for (Class<?> c = o != null ? o.getClass() : app.game.PlayPoker.class; c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // on to the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** The chip bank file as the game keeps it: a stamp, the chips and the gains. */
    static void writeBank(int chips, int gains) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("plyrdemo", Context.MODE_PRIVATE))) {
            out.writeLong(1L);
            out.writeInt(chips);
            out.writeInt(gains);
        }
    }

    /** The chips and the gains the bank file holds. */
    static int[] readBank() throws Exception {
        try (DataInputStream in = new DataInputStream(RuntimeEnvironment.getApplication().openFileInput("plyrdemo"))) {
            in.readLong();
            return new int[] {in.readInt(), in.readInt()};
        }
    }

    /** The state of the game's state machine. */
    int state() {
        return AppBase.getInstance().getSequencer().getState();
    }

    /** Lets time pass: the loop thread runs, and the main looper's clock keeps up and runs what is due. */
    void waitMs(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        long last = System.currentTimeMillis();
        do {
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last));
            last = now;
        } while (System.currentTimeMillis() < end);
    }

    /** Waits until the state machine reaches the state, at most the given time; true when it did. */
    boolean waitFor(int state, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (state() != state && System.currentTimeMillis() < end) {
            waitMs(20);
        }
        return state() == state;
    }

    void tap(int x, int y) throws InterruptedException {
        drag(x, y, x, y);
    }

    void drag(int x0, int y0, int x1, int y1) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 5; i++) {
            waitMs(30);
            touch(down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5);
        }
        waitMs(60);
        touch(down, MotionEvent.ACTION_UP, x1, y1);
        waitMs(200);
    }

    private void touch(long down, int action, int x, int y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.gameView.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * A key press, as a phone's hardware key: down, a short hold, up. Menu goes to the window, whose menu
     * panel calls onPrepareOptionsMenu, then the panel is closed.
     */
    void key(int keyCode) throws InterruptedException {
        android.view.View to = keyCode == KeyEvent.KEYCODE_MENU ? activity.getWindow().getDecorView() : null;
        dispatch(to, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        waitMs(100);
        dispatch(to, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        if (to != null) {
            activity.closeOptionsMenu();
        }
        waitMs(200);
    }

    private void dispatch(android.view.View to, KeyEvent event) {
        if (to != null) {
            to.dispatchKeyEvent(event);
        } else {
            activity.dispatchKeyEvent(event);
        }
    }

    /** The last frame the loop posted. */
    Bitmap screen() {
        synchronized (screen) {
            return screen.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    File shot(String name) throws Exception {
        File file = new File("target/shots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Runs one line of a step file. */
    void step(String line) throws Exception {
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "wait": waitMs(Long.parseLong(w[1])); break;
            case "tap": tap(Integer.parseInt(w[1]), Integer.parseInt(w[2])); break;
            case "drag": drag(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4])); break;
            case "key": key(KeyEvent.keyCodeFromString("KEYCODE_" + w[1])); break;
            case "shot": System.out.println("shot " + shot(w[1]).getPath()); break;
            default: throw new IllegalArgumentException("unknown step: " + line);
        }
    }

    // SurfaceHolder: the canvas draws into a Bitmap, and a posted frame becomes the screen.
    @Override public Canvas lockCanvas() { return new Canvas(back); }
    @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
    @Override public void unlockCanvasAndPost(Canvas canvas) {
        synchronized (screen) {
            new Canvas(screen).drawBitmap(back, 0, 0, null);
        }
    }
    @Override public Rect getSurfaceFrame() { return new Rect(0, 0, WIDTH, HEIGHT); }
    @Override public boolean isCreating() { return false; }
    @Override public Surface getSurface() { return null; }
    @Override public void addCallback(Callback callback) { }
    @Override public void removeCallback(Callback callback) { }
    @Override public void setType(int type) { }
    @Override public void setFixedSize(int width, int height) { }
    @Override public void setSizeFromLayout() { }
    @Override public void setFormat(int format) { }
    @Override public void setKeepScreenOn(boolean screenOn) { }
}
