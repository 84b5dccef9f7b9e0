package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core.AppBase;
import app.core.StateMachine;
import app.core.TouchArea;
import player.stats.CardGame;
import player.stats.Player;
import s1mOn.android.stub.GameActivity;
import s1mOn.widget.MenuBox;
import s1mOn.widget.Widget;

/**
 * The table as PlayPoker builds it: the app is started, its frames are run one by one from the test
 * (GameLoop's beginFrame, draw and endFrame, with game time added), and taps and keys go in through
 * AppBase as the view passes them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TableManagerTest {
    private PlayPoker app;
    // Nothing here reads pixels; drawing into one pixel still places every node and touch area.
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

    @Before
    public void startToMainMenu() {
        Robolectric.buildActivity(GameActivity.class).create().start().resume().visible();
        app = (PlayPoker) AppBase.getInstance();
        // splash, logo and loading; then the welcome text is left for the main menu
        for (int i = 0; i < 600 && (state() < 2 || state() > 4); i++) {
            frame(100);
        }
        app.getSequencer().setState(12);
        frames(5);
        assertEquals(12, state());
    }

    @After
    public void stop() throws Exception {
        app.onDestroy();
        Field f = PlayPoker.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void aHandAgainstComputerSeatsRunsFromTheDealToItsEndAndTheChipsAddUp() {
        TableManager table = startGame();
        CardGame hand = hand(table);
        int total = chips(hand);
        List<Integer> steps = new ArrayList<>();
        // the human calls or checks; the hand ends at step 22, or the game with it (504)
        for (int i = 0; i < 3000 && !(steps.contains(20) && hand.getStep() == 22) && state() == 503; i++) {
            play(table, hand);
            if (steps.isEmpty() || steps.get(steps.size() - 1) != hand.getStep()) {
                steps.add(hand.getStep());
            }
            if (table.phase == 1) {
                tap(table.actionButtons[table.actionButtons[2].isActive() ? 2 : 1]);
            }
        }
        assertTrue(steps.toString(), steps.indexOf(1) < steps.indexOf(3));
        assertTrue(steps.toString(), steps.indexOf(3) < steps.indexOf(4));
        assertTrue(steps.toString(), steps.indexOf(5) < steps.indexOf(7));
        assertTrue(steps.toString(), steps.indexOf(7) < steps.indexOf(20));
        assertTrue(steps.toString(), hand.getStep() == 22 || state() == 504);
        assertEquals(total, chips(hand));
        for (int i = 0; i < hand.playerCount; i++) {
            Player p = hand.players[i];
            assertEquals(p.getChips(), table.seatChips[p.getSeat()].getTotal());
        }
    }

    @Test
    public void theHumansFoldCallAndRaiseButtonsChangeTheHandAsPressed() {
        TableManager table = startGame();
        CardGame hand = hand(table);
        Player human = null;
        for (int i = 0; i < hand.playerCount; i++) {
            if (hand.players[i].isSittingOut()) {
                human = hand.players[i];
            }
        }
        // raise (or bet), then call (or check), then fold as soon as fold is offered; each row is
        // { button, action type, other button, its action type }
        int[][] wanted = { { 4, 64, 3, 32 }, { 2, 16, 1, 8 }, { 0, 4, 0, 4 } };
        int done = 0;
        for (int i = 0; i < 6000 && done < wanted.length && state() == 503; i++) {
            play(table, hand);
            if (table.phase != 1 || !hand.isAwaitingChoice()) {
                continue;
            }
            int[] w = wanted[done];
            int button = table.actionButtons[w[0]].isActive() ? 0 : 2;
            if (!table.actionButtons[w[button]].isActive()) {
                tap(table.actionButtons[table.actionButtons[2].isActive() ? 2 : 1]);
                frames(5);
                continue;
            }
            int chipsBefore = human.getChips();
            int toCall = hand.getAmountToCall(human);
            int raise = table.raiseAmount;
            tap(table.actionButtons[w[button]]);
            for (int k = 0; k < 20 && table.phase == 1; k++) {
                frame(100); // the key waits while the camera moves
            }
            assertEquals(0, table.phase);
            assertEquals(w[button + 1], human.getHand().getStatus());
            int put = chipsBefore - human.getChips();
            if (w[button + 1] >= 32) {
                assertTrue(put + " for a raise of " + raise, put >= raise && put > toCall);
            } else if (w[button + 1] == 16) {
                assertEquals(toCall, put);
            } else {
                assertEquals(0, put);
            }
            done++;
        }
        assertEquals(wanted.length, done);
    }

    @Test
    public void aLessonsBoxesAndWaitCommandsHoldAndReleaseTheTable() {
        TableManager table = startLesson(2); // "First Game": 807 1, 804 ..., 807 2, 805 ..., 807 4, 805 ...
        CardGame hand = hand(table);
        StateMachine lessonEvents = (StateMachine) get(table, "lessonEvents");
        StateMachine queue = (StateMachine) get(table, "eventQueue");
        int[] waits = { 1, 2, 4 };
        int[] boxes = { 32, 33, 33 };
        for (int n = 0; n < waits.length; n++) {
            for (int i = 0; i < 1000 && !queue.hasParent(); i++) {
                frame(100);
            }
            assertTrue(queue.hasParent());
            assertEquals(boxes[n], lessonEvents.getState());
            assertEquals(waits[n], hand.getStep());
            frames(50);
            assertEquals(waits[n], hand.getStep());
            assertTrue(queue.hasParent());
            if (boxes[n] == 32) {
                key(KeyEvent.KEYCODE_BACK);
                for (int i = 0; i < 20 && lessonEvents.getState() == 32; i++) {
                    frame(100); // the text box plays its closing second
                }
            } else {
                // a talk box pages on each touch and closes after its last page
                for (int k = 0; k < 10 && lessonEvents.getState() == 33; k++) {
                    tap(table.talkBox, table.talkBox.getHeight());
                }
            }
            assertEquals(34, lessonEvents.getState()); // closed: the main queue runs on
        }
    }

    @Test
    public void theEndOfALessonIsReportedOnce() {
        TableManager table = startLesson(0); // "Introduction": 804 ..., 811
        frames(10);
        assertEquals(32, ((StateMachine) get(table, "lessonEvents")).getState());
        // Back closes the text box once it is read to its end (dragged up)
        TouchArea box = (TouchArea) get(table, "textBox");
        for (int i = 0; i < 20 && !(Boolean) get(box, "finished"); i++) {
            dragUp(box);
        }
        key(KeyEvent.KEYCODE_BACK);
        frames(30);
        // 506 goes back to the lesson list the lesson came from; a second report would find the
        // history empty and go to the lessons menu (13)
        assertEquals(18, state());
        assertNull(get(app, "lessonView"));
    }

    @Test
    public void aSeatsDetailAndTheQuitDialogHoldTheTableAndQuittingEndsTheGame() {
        TableManager table = startGame();
        StateMachine lessonEvents = (StateMachine) get(table, "lessonEvents");
        StateMachine queue = (StateMachine) get(table, "eventQueue");
        frames(40);
        GameSession seat = null;
        for (GameSession g : table.seatViews) {
            if (g != null && !g.player.isSittingOut()) {
                seat = g;
            }
        }
        tap(seat.panel);
        frames(5);
        assertEquals(30, lessonEvents.getState());
        assertTrue(queue.hasParent());
        assertEquals(2, seat.mode);
        key(KeyEvent.KEYCODE_BACK); // closes the detail (31)
        frames(15);
        assertFalse(queue.hasParent());
        assertEquals(1, seat.mode);
        for (int i = 0; i < 20 && lessonEvents.getState() != 26; i++) {
            key(KeyEvent.KEYCODE_BACK); // the quit dialog, once Back's cooldown has passed
            frames(10);
        }
        assertEquals(26, lessonEvents.getState());
        assertTrue(queue.hasParent());
        tap(((Widget[]) get(table.quitDialog, "items"))[0]); // yes
        frames(15);
        assertEquals(504, state()); // the game's results
    }

    private TableManager startGame() {
        app.getSequencer().setState(502);
        frames(2);
        assertEquals(503, state());
        return (TableManager) get(app, "lessonView");
    }

    private TableManager startLesson(int index) {
        app.getSequencer().setState(18);
        frames(20);
        tap(((MenuBox) get(app, "lessonMenuHolder")).getItem(index));
        frames(2);
        assertEquals(503, state());
        return (TableManager) get(app, "lessonView");
    }

    private boolean resultsClosed;

    /** A frame of play; the results grid at the end of a hand is closed as the human does. */
    private void play(TableManager table, CardGame hand) {
        frame(100);
        if (hand.getStep() != 20) {
            resultsClosed = false;
        } else if (table.menuDialog.isVisible() && !resultsClosed) {
            key(KeyEvent.KEYCODE_BACK);
            resultsClosed = true;
        }
    }

    private static CardGame hand(TableManager table) {
        return (CardGame) get(table, "hand");
    }

    private static int chips(CardGame hand) {
        int sum = 0;
        for (int i = 0; i < hand.playerCount; i++) {
            sum += hand.players[i].getChips();
        }
        return sum;
    }

    /**
     * One frame of the game loop with dt of game time. A frame lasts about 20 ms, as on a phone:
     * the camera times its moves by the wall clock.
     */
    private void frame(long dt) {
        app.beginFrame();
        app.draw(canvas);
        app.update(dt);
        app.endFrame();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame(100);
        }
    }

    private int state() {
        return app.getSequencer().getState();
    }

    /** A hardware key as GameView passes it on: down, then up. */
    private void key(int code) {
        app.onKeyDown(code);
        frame(100);
        app.onKeyUp(code);
        frame(100);
    }

    private void tap(Widget w) {
        tap(w, w.getScaledHeight());
    }

    /** A tap on the middle of a touch area, where it is drawn. */
    private void tap(TouchArea t, float height) {
        app.draw(canvas);
        int x = t.getCenterX();
        int y = (int) (t.getWorldY() + height * 0.5f);
        long down = SystemClock.uptimeMillis();
        app.onTouch(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        frame(100);
        app.onTouch(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x, y, 0));
        frame(100);
    }

    /** A drag up over the middle of a touch area, where it is drawn. */
    private void dragUp(TouchArea t) {
        app.draw(canvas);
        int x = t.getCenterX();
        int y = (int) (t.getWorldY() + t.getHeight() * 0.5f);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 4; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            app.onTouch(MotionEvent.obtain(down, down + 30 * i, action, x, y + 60 - 30 * i, 0));
            frame(30);
        }
    }

    private static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
