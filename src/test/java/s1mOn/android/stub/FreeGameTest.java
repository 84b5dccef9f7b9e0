package s1mOn.android.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static s1mOn.android.stub.Phone.get;

import android.app.Instrumentation;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.core.AppBase;
import app.core.StateMachine;
import app.core.TouchArea;
import app.game.ChainLink;
import app.game.GameSession;
import app.script.Script;
import chip.stack.ChipStack;
import player.stats.CardGame;
import player.stats.Player;
import s1mOn.graphics.Node;
import s1mOn.widget.MenuBox;
import s1mOn.widget.ScrollBox;
import s1mOn.widget.SliderWidget;
import s1mOn.widget.Widget;
import s1mOn.widget.WidgetSwitch;

/**
 * A free game of hold'em from the start, as a phone plays it: the menus, the table's buttons, the
 * computer seats, the results and the bank, the speed and level, and the pause menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class FreeGameTest {
    private Phone phone;
    private static String[] fastStringNames;

    @After
    public void close() throws Exception {
        if (phone != null) {
            phone.close();
        }
    }

    @Test
    public void theSetupBuildsTheTableWithTheChosenSeats() throws Exception {
        start(500, 2);
        startGame(6, 3); // Medium
        assertEquals(2, get(app(), "level")); // the fourth level, as the game is built with it
        CardGame g = game();
        assertEquals(6, g.playerCount);
        GameSession[] seats = (GameSession[]) get(table(), "seatViews");
        ChipStack[] stacks = (ChipStack[]) get(table(), "seatChips");
        for (int i = 0; i < g.playerCount; i++) {
            Player p = g.players[i];
            GameSession seat = seats[p.getSeat()];
            assertEquals(i == 0, p.isSittingOut());
            assertTrue(p.getName() != null && !p.getName().isEmpty());
            assertEquals(p.getName(), get(get(seat, "panel"), "text"));
            assertNotNull("a face", get(get(seat, "sprite"), "image"));
            assertEquals(p.getChips(), stacks[p.getSeat()].getTotal());
        }
        phone.waitMs(2000);
        phone.shot("free-game-table");
    }

    @Test
    public void aHandIsPlayedWithTheButtonsAgainstTheComputerSeats() throws Exception {
        start(500, 2);
        startGame(4, 0);
        CardGame g = game();
        Player human = g.players[0];
        int potAtDeal = -1;
        while (phase() != 1) {
            if (g.getStep() == 4 && potAtDeal < 0) {
                potAtDeal = g.getPot();
            }
            phone.waitMs(50);
        }
        phone.waitMs(1000);
        assertEquals("the two blinds", 3 * g.getHalfUnit(), potAtDeal);
        assertTrue("the dealer button", ((Node) get(table(), "dealerButton")).isVisible());
        ChainLink[] strip = (ChainLink[]) get(table(), "handCards");
        assertTrue(strip[0].isVisible() && strip[1].isVisible());
        app.game.ChainSet cards = (app.game.ChainSet) get(table(), "cardDisplay");
        for (int i = 0; i < g.playerCount; i++) {
            int seat = g.players[i].getSeat();
            assertEquals(i == 0 ? 0 : -1, cards.getLink(5 + 2 * seat).getFaceState());
        }
        int odds = (Integer) get(table(), "lastPercent");
        assertTrue(((Widget) get(table(), "infoBox")).isVisible() && odds >= 0 && odds <= 100);
        phone.shot("free-game-turn");

        // a computer seat's details open on a tap and close with their close button
        StateMachine boxes = (StateMachine) get(table(), "lessonEvents");
        StateMachine queue = (StateMachine) get(table(), "eventQueue");
        GameSession other = ((GameSession[]) get(table(), "seatViews"))[g.players[1].getSeat()];
        quickTap((TouchArea) get(other, "panel"));
        phone.waitMs(1000);
        assertEquals(30, boxes.getState());
        assertTrue(queue.hasParent());
        ScrollBox details = (ScrollBox) get(other, "board");
        assertTrue(details.isVisible());
        phone.shot("free-game-details");
        tap((TouchArea) get(details, "badge"));
        phone.waitMs(500);
        assertFalse(queue.hasParent());
        assertFalse(details.isVisible());

        // the slider sets the amount, then bet or raise puts it in
        Widget label = (Widget) get(table(), "betLabel");
        int min = (Integer) get(table(), "raiseAmount");
        int y = (Integer) get(label, "centerY");
        phone.drag(label.getCenterX(), y, label.getCenterX(), y - 30);
        int amount = (Integer) get(table(), "raiseAmount");
        assertTrue(min + " -> " + amount, amount > min);
        int chips = human.getChips();
        press(button(4).isActive() ? 4 : 3);
        assertEquals(0, phase());
        assertTrue(human.getHand().getStatus() == 64 || human.getHand().getStatus() == 32);
        assertTrue(chips - human.getChips() >= amount);

        // then check, or call a small bet, to the end of a hand that reaches the showdown
        int total = g.getPot();
        for (int i = 0; i < g.playerCount; i++) {
            total += g.players[i].getChips();
        }
        List<Integer> steps = new ArrayList<>();
        long end = System.currentTimeMillis() + 240000;
        while (!(steps.contains(16) && steps.contains(19) && g.getStep() == 22) && phone.state() == 503
                && System.currentTimeMillis() < end) {
            int step = g.getStep();
            if (step == 1 && !steps.isEmpty() && steps.get(steps.size() - 1) != 1) {
                steps.clear();
            }
            if (steps.isEmpty() || steps.get(steps.size() - 1) != step) {
                steps.add(step);
            }
            if (step == 20 && handTable().isActive() && steps.contains(19)) {
                phone.shot("free-game-results-grid");
            }
            tick(() -> press(button(1).isActive() ? 1 : g.getAmountToCall(human) <= 100 ? 2 : 0));
        }
        assertEquals(22, g.getStep());
        assertTrue(steps.toString(), steps.indexOf(8) < steps.indexOf(13) && steps.indexOf(13) < steps.indexOf(16));
        assertTrue(steps.toString(), steps.indexOf(16) < steps.indexOf(19) && steps.indexOf(19) < steps.indexOf(20));
        // the pot went out whole, the best hand took part of it, and every pile shows its seat's chips
        int sum = 0;
        int paid = 0;
        for (int i = 0; i < g.playerCount; i++) {
            Player p = g.players[i];
            sum += p.getChips();
            paid += p.getHandNet();
            assertEquals(p.getChips(), ((ChipStack[]) get(table(), "seatChips"))[p.getSeat()].getTotal());
        }
        assertEquals(total, sum);
        assertEquals(0, paid);
        assertTrue(g.players[g.getSeatOrder(0)].getHandNet() > 0);
    }

    @Test
    public void theGameEndsWhenTheHumanIsLastAndTheBankIsSavedWithinTheLimit() throws Exception {
        start(4900, 2);
        startGame(3, 0);
        CardGame g = game();
        Player human = g.players[0];
        int stake = g.getBaseLimit();
        // the first hand is folded; then the human holds aces all in, one seat kings and calls
        while (g.getStep() != 20) {
            tick(() -> press(button(0).isActive() ? 0 : 1));
        }
        int seatsBefore = g.playerCount;
        boolean seatLeft = false;
        boolean gridSeen = false;
        long end = System.currentTimeMillis() + 300000;
        while (phone.state() == 503 && System.currentTimeMillis() < end) {
            MenuBox grid = handTable();
            if (g.getStep() != 20) {
                gridSeen = false;
            } else if (!gridSeen && grid.isVisible()) {
                // the results grid opens to its full size after every hand
                gridSeen = true;
                for (int i = 0; i < 40 && (Integer) get(grid, "scrollPos") < (Integer) get(grid, "scrollMax"); i++) {
                    phone.waitMs(50);
                }
                assertEquals(get(grid, "scrollMax"), get(grid, "scrollPos"));
            }
            if (g.getStep() == 20 && grid.isActive()) {
                int live = 0;
                for (int i = 0; i < g.playerCount; i++) {
                    live += g.players[i].getChips() > 0 ? 1 : 0;
                }
                if (g.playerCount < seatsBefore) {
                    // a seat busted in an earlier hand has left the table, and the game went on
                    seatLeft = true;
                    int views = 0;
                    for (GameSession seat : (GameSession[]) get(table(), "seatViews")) {
                        views += seat != null ? 1 : 0;
                    }
                    assertEquals(g.playerCount, views);
                }
                // the next seat kings, the other a weak hand; a board that pairs nothing
                g.setDeck(deck(live == 3 ? "Ah Ks 7c As Kd 2d 3c 8d 9s Jh 4c" : "Ah Ks As Kd 3c 8d 9s Jh 4c"));
            }
            tick(() -> allIn());
        }
        assertEquals(504, phone.state());
        assertTrue(seatLeft);
        assertEquals(1, g.playerCount);
        phone.waitMs(1500);
        phone.shot("free-game-results");
        int won = human.getChips() - stake;
        assertTrue(won > 0);
        String text = (String) get(get(app(), "messageBox"), "text");
        assertTrue(text, text.contains("You won $" + won) && text.contains("$5000"));
        assertEquals(504, phone.state());
        phone.key(KeyEvent.KEYCODE_BACK);
        assertTrue("the menus return", phone.waitFor(12, 5000));
        phone.waitMs(500);
        // the bank is saved on leaving the results, kept up to the limit of the free version
        assertEquals(5000, get(app(), "demoChips"));
        assertEquals(5000, Phone.readBank()[0]);
        assertEquals(100, Phone.readBank()[1]);
    }

    @Test
    public void theSpeedChangesTheTablesPaceAndTheLevelTheOpponents() throws Exception {
        start(500, 2);
        startGame(6, 1); // Rookie
        int rookies = strength();
        long fast = timeToDeal();
        menuKey();
        assertEquals(505, phone.state());
        tapItem("pauseMenu", 2); // Options
        assertTrue(phone.waitFor(509, 3000));
        phone.waitMs(1000);
        WidgetSwitch speed = (WidgetSwitch) ((MenuBox) get(app(), "settingsMenu")).getItem(1);
        tap(speed); // fast -> slow
        assertEquals(0, speed.getValue());
        phone.key(KeyEvent.KEYCODE_BACK);
        assertTrue(phone.waitFor(505, 3000));
        phone.waitMs(1000);
        tapItem("pauseMenu", 3); // Resume
        assertTrue(phone.waitFor(503, 3000));
        long slow = timeToDeal();
        assertTrue(fast + " ms fast, " + slow + " ms slow", slow > 2 * fast);

        // quit the game: Back, Yes; the results, then Back to the menus
        while (phase() != 0 || game().getStep() == 20) {
            tick(() -> press(0));
        }
        StateMachine boxes = (StateMachine) get(table(), "lessonEvents");
        for (int i = 0; i < 5 && boxes.getState() != 26; i++) {
            phone.key(KeyEvent.KEYCODE_BACK); // lost while the camera moves
            phone.waitMs(700);
        }
        tap(((Widget[]) get(get(table(), "quitDialog"), "items"))[0]);
        assertTrue(phone.waitFor(504, 5000));
        phone.waitMs(1000);
        phone.key(KeyEvent.KEYCODE_BACK);
        assertTrue(phone.waitFor(12, 5000));
        startGame(6, 3); // Medium
        int mediums = strength();
        assertTrue(rookies + " rookies, " + mediums + " mediums", mediums > rookies);
    }

    @Test
    public void thePauseMenuOpensOverTheTableAndResumesTheHand() throws Exception {
        start(500, 2);
        startGame(4, 0);
        CardGame g = game();
        while (phase() != 1) {
            phone.waitMs(50);
        }
        phone.waitMs(1000);
        int step = g.getStep();
        int pot = g.getPot();
        menuKey();
        assertEquals(505, phone.state());
        tapItem("pauseMenu", 3); // Resume
        assertTrue(phone.waitFor(503, 3000));

        // leaving the app pauses the game too
        Instrumentation life = (Instrumentation) get(phone.activity, "mInstrumentation");
        life.callActivityOnPause(phone.activity);
        life.callActivityOnStop(phone.activity);
        life.callActivityOnRestart(phone.activity);
        life.callActivityOnStart(phone.activity);
        life.callActivityOnResume(phone.activity);
        assertTrue(phone.waitFor(505, 3000));
        phone.waitMs(1000);
        phone.shot("free-game-pause");
        int[] items = { 0, 1, 2 }; // Help, Glossary, Options
        int[] states = { 507, 508, 509 };
        for (int i = 0; i < items.length; i++) {
            tapItem("pauseMenu", items[i]);
            assertTrue(phone.waitFor(states[i], 3000));
            phone.waitMs(1000);
            phone.shot("free-game-pause-" + states[i]);
            assertTrue("the table stays under it", get(app(), "lessonView") != null && phase() == 1);
            if (states[i] == 509) {
                tap(((MenuBox) get(app(), "settingsMenu")).getItem(2)); // Auto confirm off
            }
            phone.key(KeyEvent.KEYCODE_BACK);
            assertTrue(phone.waitFor(505, 3000));
            phone.waitMs(1000);
        }
        tapItem("pauseMenu", 3);
        assertTrue(phone.waitFor(503, 3000));
        phone.waitMs(1000);
        assertEquals(step, g.getStep());
        assertEquals(pot, g.getPot());
        assertEquals(1, phase());
        assertFalse("Auto confirm off hides the odds box", ((Widget) get(table(), "infoBox")).isVisible());
        assertTrue(button(0).isActive() || button(1).isActive());
        press(button(0).isActive() ? 0 : 1);
        assertEquals(0, phase());
    }

    // ---- the start, the menus and the table, as a phone plays them

    /** A later start (the short welcome) with the given bank and speed, auto-confirm on, to the main menu. */
    private void start(int bank, int speed) throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = c.getSharedPreferences("gameprefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("prfexsts", true).putInt("clientnum_int", 4).putInt("clti_0", 1)
                .putInt("clti_1", 1).putInt("clti_2", speed).putInt("clti_3", 1).commit();
        Phone.writeBank(bank, 0);
        // A start stores the fast strings' texts in PlayPoker's table of their names
        // (ResourceManager.loadFastStrings); a later start in this JVM gets the names back.
        String[] names = (String[]) get(null, "STR_KEYS");
        if (fastStringNames == null) {
            fastStringNames = names.clone();
        }
        System.arraycopy(fastStringNames, 0, names, 0, names.length);
        phone = new Phone();
        assertTrue(phone.toMainMenu());
    }

    /** Play, Free game: the players slider to the count, the level switch to its label (0 Random to 3 Medium), then Play. */
    private void startGame(int players, int level) throws Exception {
        phone.waitMs(1500);
        tapItem("mainMenu", 1);
        assertTrue(phone.waitFor(34, 3000));
        phone.waitMs(1500);
        tapItem("playMenu", 2);
        assertTrue(phone.waitFor(14, 3000));
        phone.waitMs(1500);
        MenuBox menu = (MenuBox) get(app(), "freeGameMenu");
        SliderWidget slider = (SliderWidget) menu.getItem(0);
        Node track = (Node) get(slider, "track");
        int r = slider.getRadiusX();
        int y = (Integer) get(slider, "centerY");
        float at = (track.getX() + track.getWidth() * (players - 1.5f) / 4) / slider.getWidth();
        phone.drag(slider.getCenterX() + r / 2, y, (int) (slider.getCenterX() - r + 2 * r * at), y);
        assertEquals(players, slider.getValue());
        for (int i = 0; i < 4 && ((WidgetSwitch) menu.getItem(1)).getValue() != level; i++) {
            tap(menu.getItem(1));
        }
        assertEquals(level, ((WidgetSwitch) menu.getItem(1)).getValue());
        phone.shot("free-game-setup-" + players + "-" + level);
        tap(menu.getItem(2));
        assertTrue(phone.waitFor(503, 10000));
    }

    /** One look at the table: the human acts on his turn, an open results grid is closed with its button. */
    private void tick(Act act) throws Exception {
        if (phase() == 1) {
            phone.waitMs(300);
            act.run();
        } else if (game().getStep() == 20 && handTable().isActive()) {
            quickTap((TouchArea) get(handTable(), "badge"));
            for (int i = 0; i < 40 && handTable().isActive(); i++) {
                phone.waitMs(50);
            }
        }
        phone.waitMs(100);
    }

    private interface Act {
        void run() throws Exception;
    }

    /** All in where the game lets the human raise or bet, else call or check. */
    private void allIn() throws Exception {
        for (int i = 0; i < 15 && button(5).isActive() && (Integer) get(table(), "raiseAmount") < (Integer) get(table(), "maxBet"); i++) {
            tap(button(5));
        }
        press(button(4).isActive() ? 4 : button(3).isActive() ? 3 : button(2).isActive() ? 2 : 1);
    }

    /** Waits for the next hand and returns the time from its deal button to its first card. */
    private long timeToDeal() throws Exception {
        long start = 0;
        while (start == 0 || game().getStep() != 4) {
            if (start == 0 && game().getStep() == 22) {
                while (game().getStep() == 22) {
                    phone.waitMs(20);
                }
                start = System.currentTimeMillis();
            }
            tick(() -> press(button(0).isActive() ? 0 : 1));
        }
        return System.currentTimeMillis() - start;
    }

    /** The opponents' strength in all, from the profile tables of their personality scripts. */
    private int strength() {
        int sum = 0;
        CardGame g = game();
        for (int i = 1; i < g.playerCount; i++) {
            int[] profile = ((Script) get(g.players[i], "aiScript")).getTable(1);
            sum += profile[profile.length - 1];
        }
        return sum;
    }

    /**
     * The menu key as a touch phone delivers it: in touch mode the game view holds no focus, and the
     * window's menu panel calls onPrepareOptionsMenu.
     */
    private void menuKey() throws Exception {
        phone.activity.gameView.clearFocus();
        View decor = phone.activity.getWindow().getDecorView();
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        phone.waitMs(100);
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        phone.waitFor(505, 3000);
        phone.waitMs(1000);
    }

    private static int[] deck(String cards) {
        String[] c = cards.split(" ");
        int[] d = new int[c.length];
        for (int i = 0; i < c.length; i++) {
            d[i] = "schd".indexOf(c[i].charAt(1)) * 13 + "A23456789TJQK".indexOf(c[i].charAt(0));
        }
        return d;
    }

    private void press(int button) throws Exception {
        tap(button(button));
        for (int i = 0; i < 40 && button < 5 && phase() == 1; i++) {
            phone.waitMs(50);
        }
    }

    private void tapItem(String menu, int item) throws Exception {
        tap(((MenuBox) get(app(), menu)).getItem(item));
    }

    private void tap(TouchArea area) throws Exception {
        phone.tap(area.getCenterX(), (Integer) get(area, "centerY"));
    }

    /**
     * A touch down and up at once: the table answers the press by swapping touch areas on its own
     * thread, which a drag's moves would meet.
     */
    private void quickTap(TouchArea area) throws Exception {
        long t = android.os.SystemClock.uptimeMillis();
        int x = area.getCenterX();
        int y = (Integer) get(area, "centerY");
        phone.activity.gameView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, x, y, 0));
        phone.activity.gameView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, 1, x, y, 0));
    }

    private static Widget button(int i) {
        return ((Widget[]) get(table(), "actionButtons"))[i];
    }

    private static int phase() {
        return (Integer) get(table(), "phase");
    }

    private static MenuBox handTable() {
        return (MenuBox) get(app(), "handTable");
    }

    private static AppBase app() {
        return AppBase.getInstance();
    }

    private static Object table() {
        return get(app(), "lessonView");
    }

    private static CardGame game() {
        return (CardGame) get(app(), "currentLesson");
    }
}
