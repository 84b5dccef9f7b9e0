/*
 * Builds menus, dialogs and widgets through LoadingStyle on a Robolectric activity, then drives
 * them with touches and keys sent to AppBase and checks which state each one ends in. setUp loads
 * the style to completion and puts the shared StateMachine in state 12, the state the menus are
 * tagged with. show attaches a box under the 800 x 480 root and renders one frame so its touch
 * areas get world positions. tap then sends a down/up pair at a target's center, ticks the box and
 * updates the state machine.
 */
package s1mOn.ui.style;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core.AppBase;
import app.core.ResourceIds;
import app.core.StateListener;
import app.core.StateMachine;
import app.core.TouchArea;
import app.scene.view.SceneRenderer;
import s1mOn.graphics.Group;
import s1mOn.graphics.Node;
import s1mOn.widget.DataDisplay;
import s1mOn.widget.DecisionBox;
import s1mOn.widget.MenuBox;
import s1mOn.widget.ScrollBox;
import s1mOn.widget.SliderWidget;
import s1mOn.widget.Widget;
import s1mOn.widget.WidgetSwitch;

/**
 * Menus and dialogs built by LoadingStyle and shown the way PlayPoker shows them; taps go in through
 * AppBase.onTouch and come out as states of the dialog's state machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StyleFactoryTest {

    /** AppBase with keys, touches and resources only; it records the loading phases. */
    public static final class App extends AppBase implements ProgressListener {
        /**
         * Each phase in the order onProgress received it; the last test compares the list with 0
         * to 12.
         */
        final List<Integer> phases = new ArrayList<>();
        public App() throws InstantiationException { super(); }
        @Override public void onProgress(StyleFactory source, int phase) { phases.add(phase); }
        /**
         * These overrides do nothing, so only AppBase's attach, input and resource handling takes
         * part in the tests.
         */
        @Override protected void restoreClientInts(int[] data) { }
        @Override protected void restoreClientStrings(String[] data) { }
        @Override protected int[] getClientInts() { return null; }
        @Override protected String[] getClientStrings() { return null; }
        @Override protected void initDefaults() { }
        @Override public void update(long msecs) { }
        @Override public void initGame() { }
        @Override public void onDraw() { }
        @Override public void onLeaveApp() { }
        @Override public void playClickSound() { }
        @Override public void playBackSound() { }

        /** A new App on a new activity's 800 x 480 view, its resources looked up by name. */
        public static App attached() throws InstantiationException {
            // setup() takes the activity through create, start and resume, so it has resources and
            // a package name for the lookups below.
            final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            SurfaceView view = new SurfaceView(activity);
            // The view gets the same 800 x 480 size as the root group the tests lay boxes out in.
            view.layout(0, 0, 800, 480);
            App app = new App();
            app.attach(activity, view, new ResourceIds() {
                int find(String name, String type) {
                    // getIdentifier returns 0 when no resource has that name and type.
                    return activity.getResources().getIdentifier(name, type, activity.getPackageName());
                }
                public int findDrawableId(String name) { return find(name, "drawable"); }
                public int findStringId(String name) { return find(name, "string"); }
                public int findSoundId(String name) { return find(name, "raw"); }
            });
            return app;
        }
    }

    private App app;
    private LoadingStyle style;
    private final Group root = new Group();
    private final SceneRenderer renderer = new SceneRenderer((byte) 0);
    private final StateMachine states = new StateMachine(new StateListener() {
        public void onStateChanged(int oldState, int newState) { }
        public void onStateEntered(int oldState, int newState) { }
        public void onStateTick(int state, long timeElapsed) { }
    }, true);
    private long now = 0;

    @Before
    public void setUp() throws Exception {
        app = App.attached();
        app.getResourceManager().loadFastStrings(new String[] { "sPLAY", "sOPTN", "sHELP", "sBACK", "sMAIN" });
        root.setSize(800, 480);
        style = new LoadingStyle(app);
        style.setFontName("dejavusans");
        style.setProgressListener(app);
        // Each call does one loading step with a 33 ms frame and returns true once loading is
        // complete; steps report their phases to app through the listener set above.
        while (!style.advanceLoad(app, 33L)) { }
        // States 1 to 999 are registered, so every event the tests post (up to 998) names a valid
        // state.
        states.addRange(1, 999);
        states.setState(12);
    }

    @After
    public void tearDown() {
        app.onDestroy();
    }

    /** PlayPoker.showDialog: attach under the root, play the opening, then a frame places the touch areas. */
    private void show(ScrollBox box) {
        box.attach(root);
        // setExpanded is called only on boxes that can scroll.
        if (box.isScrollable()) box.setExpanded(true);
        // A 1000 ms tick lets the opening play out before any tap arrives.
        box.onInputTick(app, 1000);
        renderer.setRoot(root);
        // Drawing into an offscreen 800 x 480 bitmap and rendering the scene places the touch
        // areas, so centerX and centerY are read only after show.
        renderer.draw(new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)));
        renderer.renderScene();
    }

    private void touch(int action, float x, float y) {
        // Each event spans now to now + 50 ms; tap moves now 1000 ms ahead, so events of different
        // taps never overlap in time.
        app.onTouch(MotionEvent.obtain(now, now + 50, action, x, y, 0));
    }

    /**
     * The area's center in world coordinates, e.g. x 100 and width 40 give 120.
     */
    private static float centerX(TouchArea t) { return t.getWorldX() + t.getWidth() * 0.5f; }
    private static float centerY(TouchArea t) { return t.getWorldY() + t.getHeight() * 0.5f; }

    /** Taps, lets the dialog read the input, and lets a closing transition run out. */
    private int tap(ScrollBox box, TouchArea target) {
        // frames pass between taps, so key cooldowns run out
        for (int frame = 0; frame < 30; frame++) app.endFrame();
        now += 1000;
        touch(MotionEvent.ACTION_DOWN, centerX(target), centerY(target));
        touch(MotionEvent.ACTION_UP, centerX(target), centerY(target));
        // The 50 ms tick lets the box read the tap and post its event; the 1001 ms update lets a
        // closing transition finish, so getState reports the state the event leads to.
        box.onInputTick(app, 50);
        states.update(1001);
        return states.getState();
    }

    private MenuBox listMenu(int[] codes, int exit) {
        MenuBox menu = style.createListMenu(app, "Main", codes, 0);
        style.centerWithin(menu, root);
        // Tag 12 matches the state set in setUp; exit is the state posted for back or the close
        // badge.
        menu.setTag(12);
        menu.setStateOwner(states);
        menu.setPendingState(exit);
        return menu;
    }

    @Test
    public void listMenuPostsTheTappedItemsEventAndNothingForADisabledItem() {
        // Pairs of item index and event: item 0 posts 31, item 1 posts 34, item 2 posts -503 and
        // item 3 posts 0.
        int[] codes = { 0, 31, 1, 34, 2, -503, 3, 0 };
        MenuBox menu = listMenu(codes, 0);
        menu.getItem(1).setDisabled();
        show(menu);
        // Item 1 is disabled, so the tap posts nothing and the state stays 12.
        assertEquals(12, tap(menu, menu.getItem(1)));
        // a positive event keeps the history: item 3 (event 0) goes back to the menu's state
        assertEquals(31, tap(menu, menu.getItem(0)));
        // After each tap that posts an event, the menu is released and shown again before the next
        // tap.
        menu.release();
        show(menu);
        assertEquals(12, tap(menu, menu.getItem(3)));
        menu.release();
        show(menu);
        // a negative event goes to its state without history: going back now finds nothing
        assertEquals(503, tap(menu, menu.getItem(2)));
        assertEquals(0, states.popState());
    }

    @Test
    public void backAndTheCloseBadgePostTheExitEvent() {
        MenuBox menu = listMenu(new int[] { 0, 31, 1, 34 }, 5);
        show(menu);
        // The key is only recorded here; the menu reads it on the next onInputTick.
        app.onKeyDown(KeyEvent.KEYCODE_BACK);
        menu.onInputTick(app, 50);
        states.update(1001);
        assertEquals(5, states.getState());
        assertEquals(0, states.popState());

        states.setState(12);
        menu.release();
        show(menu);
        // firstChild and nextChild step through the children of the menu's first child until the
        // one whose press value is 16, the close badge; the loop expects such a child to exist.
        Node badge = menu.firstChild().firstChild();
        while (((TouchArea) badge).getPressValue() != 16) badge = menu.firstChild().nextChild();
        assertEquals(5, tap(menu, (TouchArea) badge));
    }

    @Test
    public void decisionBoxPostsItsYesAndItsNoEvent() {
        for (int button = 0; button < 2; button++) {
            states.setState(12);
            // A 500 x 330 panel whose buttons 0 and 1 carry events 6 and 998.
            DecisionBox box = style.createPanel(app, 500, 330, style.getButtonTexture(), style.getMainGroup());
            box.setCaptionText("Quit");
            box.setText("Sure?");
            box.setButton(0, "Yes", 6);
            box.setButton(1, "No", 998);
            box.layoutItems();
            // Centered on the screen, e.g. width 500 gives x = (800 - 500) >> 1 = 150.
            box.setPosition((800 - box.getWidth()) >> 1, (480 - box.getHeight()) >> 1);
            box.setLayer(3);
            box.setStateOwner(states);
            show(box);
            // Both options are children of the box's first child: the first is Yes, the next is
            // No.
            Widget option = (Widget) box.firstChild().firstChild();
            if (button == 1) option = (Widget) box.firstChild().nextChild();
            assertEquals(button == 0 ? 6 : 998, tap(box, option));
            box.release();
        }
    }

    @Test
    public void switchStepsThroughItsLabelsAndSliderTurnsADragIntoItsValue() {
        // the free game setup menu: players slider, level switch, Play
        MenuBox menu = style.createTitledMenu(app, "Free game", 4);
        style.centerWithin(menu, root);
        menu.setStateOwner(states);
        SliderWidget players = style.createSlider("Players", menu, "WWW");
        players.resetValue();
        menu.addItem(0, players, null);
        WidgetSwitch level = style.createSwitch("Level", menu, 3, .5f);
        level.setLabels(new String[] { "Easy", "Medium", "Hard" });
        menu.addItem(1, level, null);
        menu.addItem(2, style.createNamedGroup("Play"), null);
        menu.initItemCodes();
        menu.refreshScroll();
        show(menu);

        int[] seen = new int[4];
        for (int i = 0; i < 4; i++) {
            // Each tap steps the three-label switch by one and wraps: from 0 it reads 1, 2, 0, 1,
            // and it posts no event, so the state stays 12.
            tap(menu, level);
            seen[i] = level.getValue();
        }
        assertEquals("[1, 2, 0, 1]", Arrays.toString(seen));
        assertEquals(12, states.getState());

        DataDisplay track = (DataDisplay) players.firstChild();
        float y = centerY(players);
        // Drag targets: one pixel right of the track's center, one pixel inside the slider's right
        // edge and one pixel inside its left edge.
        float[] xs = { track.getWorldX() + track.getWidth() * 0.5f + 1, players.getWorldX() + players.getWidth() - 1,
                players.getWorldX() + 1 };
        int[] values = new int[3];
        now += 1000;
        // One press, then three moves each read by a tick, so the value follows the drag while the
        // finger stays down.
        touch(MotionEvent.ACTION_DOWN, centerX(players), y);
        for (int i = 0; i < 3; i++) {
            touch(MotionEvent.ACTION_MOVE, xs[i], y);
            menu.onInputTick(app, 50);
            values[i] = players.getValue();
        }
        touch(MotionEvent.ACTION_UP, xs[2], y);
        menu.onInputTick(app, 50);
        assertEquals("[4, 6, 2]", Arrays.toString(values));
        // After the release at the left edge, the track's fraction is expected to be 0.
        assertEquals(0f, track.getFraction(), 0.001f);
        // Play carries event 501 (MenuBox.initItemCodes)
        assertEquals(501, tap(menu, menu.getItem(2)));
    }

    @Test
    public void loadingStyleReportsPhasesZeroToTwelveInOrder() {
        // The list was filled during setUp's loading loop; the assertion needs each phase from 0
        // to 12 reported once and in order.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12), app.phases);
    }
}
