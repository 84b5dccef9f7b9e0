package s1mOn.android.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static s1mOn.android.stub.Phone.get;

import android.content.Context;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.core.AppBase;
import app.core.StateMachine;
import app.core.TouchArea;
import app.game.PlayPoker;
import app.script.Script;
import app.script.ScriptBundle;
import player.stats.CardGame;
import s1mOn.lesson.BasicPlayLesson;
import s1mOn.lesson.PokerTutorial;
import s1mOn.widget.MenuBox;
import s1mOn.widget.Widget;

/**
 * The lessons from the menus: the Rules and Basics lists, a lesson's script at the table, its pause menu, and
 * every lesson of both bundles to its end. The activity runs as on a phone, but its frames are run one by one
 * from the test (the loop's beginFrame, draw and endFrame, 100 ms of game time each); taps go to the GameView and
 * keys to the window, as a phone delivers them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class LessonsTest {
    // rows: main menu Play, play menu Lessons, lessons menu Rules and Basics
    static final int PLAY = 180, LESSONS = 140, RULES = 140, BASICS = 200;

    private GameActivity activity;
    private PlayPoker app;
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));

    @Before
    public void startToTheLessonsMenu() {
        // a later run: its short welcome closes with Back
        RuntimeEnvironment.getApplication().getSharedPreferences("gameprefs", Context.MODE_PRIVATE).edit()
                .putBoolean("prfexsts", true).putInt("clientnum_int", 4)
                .putInt("clti_0", 1).putInt("clti_1", 1).putInt("clti_2", 1).putInt("clti_3", 1).commit();
        activity = Robolectric.buildActivity(GameActivity.class).create().start().resume().visible().get();
        app = (PlayPoker) AppBase.getInstance();
        for (int i = 0; i < 600 && state() != 3; i++) {
            frame();
        }
        frames(30);
        backTo(12);
        tapTo(400, PLAY, 12, 34);
        tapTo(400, LESSONS, 34, 13);
    }

    @After
    public void stop() throws Exception {
        Phone.endGame();
    }

    @Test
    public void theRulesAndBasicsListsShowEveryLessonOfTheirBundles() {
        tapTo(400, RULES, 13, 18);
        assertListShows(new PokerTutorial());
        backTo(13);
        tapTo(400, BASICS, 13, 19);
        assertListShows(new BasicPlayLesson());
    }

    @Test
    public void firstGamePlaysItsScriptAtTheTableAndReturnsToTheRulesList() {
        tapTo(400, RULES, 13, 18);
        Script script = new PokerTutorial().getScript(2);
        tapTo(400, 230, 18, 503); // "First Game"
        Object table = get(app, "lessonView");
        CardGame hand = (CardGame) get(table, "hand");
        StateMachine boxes = (StateMachine) get(table, "lessonEvents");
        StateMachine queue = (StateMachine) get(table, "eventQueue");

        // the first text box holds the table at step 1 until it is closed
        for (int i = 0; i < 300 && !queue.hasParent(); i++) {
            frame();
        }
        assertEquals(32, boxes.getState());
        assertEquals(script.getString(0), get(get(table, "textBox"), "text"));
        frames(50);
        assertEquals(1, hand.getStep());
        assertTrue(queue.hasParent());
        int chips = hand.players[0].getChips();

        // every box after it shows its text in the script's order; the scripted seats act
        List<String> shown = new ArrayList<>();
        shown.add(script.getString(0));
        boolean smallBlindFolded = false;
        for (int i = 0; i < 3000 && state() == 503; i++) {
            frame();
            if (queue.hasParent()) {
                frames(15);
                Object box = get(table, boxes.getState() == 32 ? "textBox" : "talkBox");
                if (boxes.getState() == 32) {
                    assertEquals("each text box opens in full", get(box, "scrollMax"), get(box, "scrollPos"));
                }
                if (!get(box, "text").equals(shown.get(shown.size() - 1))) {
                    shown.add((String) get(box, "text"));
                }
                answer(boxes, queue);
            } else if (hand.getStep() == 20 && ((MenuBox) get(table, "menuDialog")).isVisible()) {
                frames(5);
                key(KeyEvent.KEYCODE_BACK); // the results grid
            }
            smallBlindFolded |= hand.players[1].getHand().getStatus() == 4;
        }
        List<String> texts = new ArrayList<>();
        for (int i = 0; script.getString(i) != null; i++) {
            texts.add(script.getString(i));
        }
        assertEquals(texts, shown);
        assertTrue("the small blind folds as the script says", smallBlindFolded);
        assertTrue("the human wins the pot", hand.players[0].getChips() > chips);

        // the end of the lesson goes back to the list it came from
        assertEquals(18, state());
        assertNull(get(app, "lessonView"));
    }

    @Test
    public void theLessonPauseMenuOpensGlossaryOptionsResumesAndExitsToTheBasicsList() {
        tapTo(400, BASICS, 13, 19);
        tapTo(400, 140, 19, 503); // "Hole Cards"
        frames(20);
        Object table = get(app, "lessonView");
        StateMachine boxes = (StateMachine) get(table, "lessonEvents");
        assertEquals(32, boxes.getState());

        menuKey();
        assertEquals(505, state());
        MenuBox pause = (MenuBox) get(app, "pauseMenuLesson");
        int[] labels = { 35, 11, 36, 12 }; // Glossary, Options, Resume, Exit
        for (int i = 0; i < labels.length; i++) {
            assertEquals(app.getResourceManager().getFastString(labels[i]), get(pause.getItem(i), "text"));
        }
        tapTo(pause.getItem(0), 505, 508);
        assertEquals(app.getResourceManager().getString("sGLSRY"), get(get(app, "messageBox"), "text"));
        backTo(505);
        tapTo(pause.getItem(1), 505, 510);
        MenuBox options = (MenuBox) get(app, "settingsMenuAlt");
        assertTrue(options.getItem(0).isVisible());
        assertNull("sound only", options.getItem(1));
        backTo(505);

        // Resume: the lesson stands where it was, its text box open
        tapTo(pause.getItem(2), 505, 503);
        frames(10);
        StateMachine queue = (StateMachine) get(table, "eventQueue");
        assertEquals(32, boxes.getState());
        assertTrue(queue.hasParent());
        // unread, the long text box stays open on Back (once the key has cooled down from its last use);
        // read to its end, Back closes it and the lesson goes on to its next box
        for (long end = System.currentTimeMillis() + 600; System.currentTimeMillis() < end; ) {
            frame();
        }
        String first = (String) get(get(table, "textBox"), "text");
        key(KeyEvent.KEYCODE_BACK);
        frames(15);
        assertTrue(queue.hasParent());
        answer(boxes, queue);
        frames(20);
        assertTrue(queue.hasParent());
        assertFalse(first.equals(get(get(table, "textBox"), "text")));

        menuKey();
        assertEquals(505, state());
        tapTo(pause.getItem(3), 505, 19);
        assertNull(get(app, "lessonView"));
    }

    @Test
    public void everyLessonOfBothBundlesRunsToItsEndWithoutAnError() throws Exception {
        Field errors = Class.forName("s1mOn.debug.Log").getDeclaredField("errorCount");
        errors.setAccessible(true);
        int[] lists = { 18, 19 };
        int[] rows = { RULES, BASICS };
        for (int n = 0; n < 2; n++) {
            tapTo(400, rows[n], 13, lists[n]);
            int count = ((ScriptBundle) get(app, "lessonBundle")).getScriptCount();
            for (int l = 0; l < count; l++) {
                int errorsBefore = errors.getInt(null);
                if (l == 5) {
                    for (int d = 0; d < 3; d++) {
                        drag(400, 330, 400, 100); // the sixth lesson is below the fold
                    }
                    frames(10);
                }
                tapTo(((MenuBox) get(app, "lessonMenuHolder")).getItem(l), lists[n], 503);
                Object table = get(app, "lessonView");
                StateMachine boxes = (StateMachine) get(table, "lessonEvents");
                StateMachine queue = (StateMachine) get(table, "eventQueue");
                CardGame hand = (CardGame) get(table, "hand");
                for (int i = 0; i < 3000 && state() == 503; i++) {
                    frame();
                    if (queue.hasParent()) {
                        answer(boxes, queue);
                    } else if (hand.getStep() == 20 && ((MenuBox) get(table, "menuDialog")).isVisible()) {
                        frames(5);
                        key(KeyEvent.KEYCODE_BACK);
                    }
                }
                assertEquals("lesson " + l + " of list " + lists[n] + " back in its list", lists[n], state());
                assertEquals("lesson " + l + " of list " + lists[n] + " errors", errorsBefore, errors.getInt(null));
                frames(15);
            }
            backTo(13);
        }
    }

    private void assertListShows(ScriptBundle bundle) {
        MenuBox list = (MenuBox) get(app, "lessonMenuHolder");
        assertEquals(bundle.getTitle(), get(list, "caption"));
        String[] names = bundle.getStrings();
        for (int i = 0; i < 12; i++) {
            Widget item = list.getItem(i);
            if (i < names.length) {
                assertEquals(names[i], get(item, "text"));
                assertFalse(names[i], item.getState() == 3);
            } else {
                assertEquals("item " + i + " hidden", 3, item.getState());
            }
        }
    }

    /**
     * Closes the lesson's open box with Back: a talk box a page at a time, a text box once it is read to its
     * end (dragged up), as the lessons tell.
     */
    private void answer(StateMachine boxes, StateMachine queue) {
        frames(5);
        int box = boxes.getState();
        for (int n = 0; n < 40 && queue.hasParent() && boxes.getState() == box; n++) {
            TouchArea t = (TouchArea) get(get(app, "lessonView"), "textBox");
            if (box == 32 && !(Boolean) get(t, "finished")) {
                app.draw(canvas);
                int x = t.getCenterX(), y = (int) (t.getWorldY() + t.getHeight() * 0.5f);
                drag(x, y + 60, x, y - 60);
                continue;
            }
            key(KeyEvent.KEYCODE_BACK);
            frames(8);
        }
    }

    private void frame() {
        app.beginFrame();
        app.draw(canvas);
        app.update(100);
        app.endFrame();
    }

    private void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    private int state() {
        return app.getSequencer().getState();
    }

    /** A key as the phone's window passes it on: down, then up. */
    private void key(int code) {
        activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        frame();
        activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        frames(2);
    }

    /** Back, pressed again while the key is still cooling down from its last use. */
    private void backTo(int to) {
        for (int n = 0; n < 30 && state() != to; n++) {
            key(KeyEvent.KEYCODE_BACK);
            frames(8);
        }
        assertEquals("Back", to, state());
        frames(15);
    }

    /** The menu key: the phone's window prepares the options menu, which the game takes as its pause key. */
    private void menuKey() {
        activity.onPrepareOptionsMenu(null);
        frames(15);
    }

    private void tapTo(int x, int y, int from, int to) {
        assertEquals(from, state());
        drag(x, y, x, y);
        for (int i = 0; i < 50 && state() != to; i++) {
            frame();
        }
        assertEquals("tap " + x + "," + y, to, state());
        frames(15);
    }

    private void tapTo(Widget item, int from, int to) {
        app.draw(canvas);
        tapTo(item.getCenterX(), (int) (item.getWorldY() + item.getScaledHeight() * 0.5f), from, to);
    }

    private void drag(int x0, int y0, int x1, int y1) {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 5; i++) {
            touch(down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5);
        }
        touch(down, MotionEvent.ACTION_UP, x1, y1);
        frames(2);
    }

    private void touch(long down, int action, int x, int y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.gameView.dispatchTouchEvent(event);
        event.recycle();
        frame();
    }
}
