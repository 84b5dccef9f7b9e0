/*
 * Walks the game's menus on a simulated 800 x 480 phone and checks each screen through the state
 * number the game's sequencer reports. Each test builds a Phone with start(), taps rows at fixed
 * coordinates or presses Back, and waits in real time for the expected state. Results are then
 * read from the shared "gameprefs" file, the "plyrdemo" chip bank file, Robolectric's shadows of
 * SoundPool and of the activity's started intents, and pixels of the last posted frame. A second
 * start() in one test acts as a relaunch that reads the same preferences and bank file.
 */
package s1mOn.android.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;

import app.core.AppBase;
import s1mOn.android.playpokerfree.R;

/**
 * The menus, options, help, chip bank, links and quit, each walked from the start with taps and keys on an
 * 800 x 480 screen, and checked through the game's states, its preferences and its save file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MenusTest {
    // main menu rows
    static final int BUY = 128, PLAY = 180, OPTIONS = 231, HELP = 282, FACEBOOK = 334;
    // play menu rows
    static final int LESSONS = 140, SCENARIOS = 200, FREE = 261, HISTORY = 321;
    // three-row menus (options: sound, speed, auto-confirm; history: replenish, reset, view)
    static final int ROW1 = 154, ROW2 = 230, ROW3 = 305;

    /**
     * The same preferences file the game writes, so a test can read a setting right after a tap or
     * change one before a start.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("gameprefs", Context.MODE_PRIVATE);
    /**
     * Null before the first start and after a test has closed the phone itself, so close() never
     * ends the same game twice.
     */
    private Phone phone;

    @After
    public void close() throws Exception {
        if (phone != null) {
            phone.close();
        }
    }

    /**
     * The old phone is closed before a new one is built, because closing ends the game and clears
     * PlayPoker's singleton; without that the new activity would reuse the old game instead of
     * loading settings and bank afresh.
     */
    private Phone start() throws Exception {
        if (phone != null) {
            phone.close();
        }
        phone = new Phone();
        return phone;
    }

    /** Taps and waits for the state the tap leads to, then lets the new screen slide in. */
    private void tapTo(int x, int y, int state) throws Exception {
        phone.tap(x, y);
        // waitFor polls for up to 8000 ms, and the message names the state actually reached.
        assertTrue("tap " + x + "," + y + " leads to " + state + ", is " + phone.state(), phone.waitFor(state, 8000));
        phone.waitMs(1300);
    }

    private void backTo(int state) throws Exception {
        phone.key(KeyEvent.KEYCODE_BACK);
        assertTrue("Back leads to " + state + ", is " + phone.state(), phone.waitFor(state, 8000));
        phone.waitMs(1300);
    }

    private void toMainMenu() throws Exception {
        assertTrue("main menu", phone.toMainMenu());
        phone.waitMs(1300);
    }

    /** The bank screen's lines as the game filled them. */
    private String bankText() throws Exception {
        // The bank screen's private lines are read by reflection; Arrays.toString joins them, so
        // contains("$300") matches any line.
        Object screen = Phone.get(AppBase.getInstance(), "demoStatsScreen");
        return java.util.Arrays.toString((Object[]) Phone.get(screen, "lines"));
    }

    private ShadowSoundPool sounds() throws Exception {
        // Wraps the sound player's SoundPool in Robolectric's shadow, which records playbacks per
        // raw resource; each start makes a new game, so the shadow must be fetched again
        // afterwards.
        return shadowOf((SoundPool) Phone.get(AppBase.getInstance().getSoundPlayer(), "soundPool"));
    }

    @Test
    public void startShowsSplashLogoLoadingAndTheLongWelcomeFirstThenTheShortOne() throws Exception {
        start();
        List<Integer> seen = new ArrayList<>();
        // Records a state only when it differs from the last one recorded, so seen holds the
        // sequence of distinct states over at most 40 s.
        for (long end = System.currentTimeMillis() + 40000; phone.state() != 2 && System.currentTimeMillis() < end; ) {
            if (seen.isEmpty() || seen.get(seen.size() - 1) != phone.state()) {
                seen.add(phone.state());
            }
            phone.waitMs(20);
        }
        assertEquals("game splash, logo, loading, then the long welcome", 2, phone.state());
        assertTrue(seen.toString(), seen.indexOf(1001) < seen.indexOf(1002) && seen.indexOf(1002) < seen.indexOf(1));
        toMainMenu();
        // Reaching the main menu once is enough for clti_0 to be written as 1.
        assertEquals("lastLesson is saved", 1, prefs.getInt("clti_0", -9));

        start();
        // Waits for state 3 rather than 2, since the preferences from the first run are still
        // there.
        assertTrue("a later start shows the short welcome", phone.waitFor(3, 40000));
    }

    @Test
    public void eachMainMenuItemOpensItsScreenAndBackReturns() throws Exception {
        start();
        toMainMenu();
        tapTo(400, PLAY, 34);
        backTo(12);
        tapTo(400, OPTIONS, 16);
        backTo(12);
        tapTo(400, HELP, 17);
        backTo(12);
        tapTo(400, BUY, 31);
        // Back on the buy screen (31) goes to a question (32); its right button at x = 505
        // declines and returns to the main menu, while the left one at 293 accepts, as the buy
        // test shows.
        backTo(32);
        tapTo(505, 310, 12);
        phone.tap(400, FACEBOOK);
        phone.waitMs(1000);
        assertEquals(12, phone.state());
        // The Facebook row does not change state; it only starts an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(phone.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void playMenuOpensLessonsFreeGameAndHistoryButNotScenarios() throws Exception {
        start();
        toMainMenu();
        tapTo(400, PLAY, 34);
        phone.tap(400, SCENARIOS);
        phone.waitMs(1000);
        // A disabled row gives no state to wait for, so the test waits a fixed 1000 ms and checks
        // the play menu (34) is still shown.
        assertEquals("Scenarios stays disabled", 34, phone.state());
        tapTo(400, LESSONS, 13);
        backTo(12);
        tapTo(400, PLAY, 34);
        tapTo(400, FREE, 14);
        backTo(34);
        tapTo(400, HISTORY, 23);
        // Back from history (23) lands on the main menu (12), whereas Back from free game (14)
        // returns to the play menu (34).
        backTo(12);
    }

    @Test
    public void optionsAreSavedAtOnceAndRestoredByANewStart() throws Exception {
        start();
        toMainMenu();
        tapTo(400, OPTIONS, 16);
        assertEquals(1, prefs.getInt("clti_1", -9));
        phone.tap(400, ROW1);
        phone.waitMs(300);
        assertEquals("sound off is saved", 0, prefs.getInt("clti_1", -9));
        // playSound returns 0 while sound is off.
        assertEquals("and stops the effects", 0, AppBase.getInstance().getSoundPlayer().playSound(1, 1));
        phone.tap(400, ROW2);
        phone.waitMs(300);
        // Each tap on the speed row moves to the next value: the first tap saves 2 and the second
        // saves 0.
        assertEquals("speed fast", 2, prefs.getInt("clti_2", -9));
        phone.tap(400, ROW2);
        phone.waitMs(300);
        assertEquals("speed slow", 0, prefs.getInt("clti_2", -9));
        phone.tap(400, ROW3);
        phone.waitMs(300);
        assertEquals("auto-confirm off", 0, prefs.getInt("clti_3", -9));

        start();
        toMainMenu();
        // Clearing the preferences and then calling saveSettings writes back what the game loaded
        // at start, so the three zeros prove the relaunch restored them.
        prefs.edit().clear().commit();
        AppBase.getInstance().saveSettings();
        assertEquals(0, prefs.getInt("clti_1", -9));
        assertEquals(0, prefs.getInt("clti_2", -9));
        assertEquals(0, prefs.getInt("clti_3", -9));
        assertEquals(0, AppBase.getInstance().getSoundPlayer().playSound(1, 1));
        tapTo(400, OPTIONS, 16);
        phone.tap(400, ROW1);
        phone.waitMs(300);
        assertEquals("sound on again", 1, prefs.getInt("clti_1", -9));
        assertNotEquals(0, AppBase.getInstance().getSoundPlayer().playSound(1, 1));
    }

    @Test
    public void helpShowsTheGeneralHelpAndTheGlossaryEachClosingBack() throws Exception {
        start();
        toMainMenu();
        tapTo(400, HELP, 17);
        tapTo(400, 187, 28);
        backTo(17);
        tapTo(400, 263, 29);
        backTo(17);
        backTo(12);
    }

    @Test
    public void aBankBelow500IsReplenishedTo500() throws Exception {
        Phone.writeBank(300, 20);
        start();
        toMainMenu();
        tapTo(400, PLAY, 34);
        tapTo(400, HISTORY, 23);
        // Replenish is judged offered when row 1's pixel at x = 240 matches row 2's, meaning it is
        // drawn like an enabled row; at 500 chips the two pixels differ.
        assertEquals("replenish is offered", phone.screen().getPixel(240, ROW2), phone.screen().getPixel(240, ROW1));
        tapTo(400, ROW3, 24);
        assertTrue(bankText(), bankText().contains("$300") && bankText().contains("$20"));
        backTo(23);
        phone.tap(400, ROW1);
        phone.waitMs(1300);
        assertEquals(23, phone.state());
        // Replenishing raises chips from 300 to 500 and leaves the gains at 20.
        assertEquals(500, Phone.readBank()[0]);
        assertEquals(20, Phone.readBank()[1]);
        assertNotEquals("no longer offered at 500", phone.screen().getPixel(240, ROW2), phone.screen().getPixel(240, ROW1));
    }

    @Test
    public void resetAsksFirstAndTheBankIsKeptAcrossStarts() throws Exception {
        Phone.writeBank(800, 300);
        start();
        toMainMenu();
        tapTo(400, PLAY, 34);
        tapTo(400, HISTORY, 23);
        Bitmap screen = phone.screen();
        assertNotEquals("replenish is not offered at 800", screen.getPixel(240, ROW2), screen.getPixel(240, ROW1));
        tapTo(400, ROW2, 25);
        // Declining the reset question (x = 505) returns to history and leaves 800 and 300 in the
        // bank.
        tapTo(505, 281, 23);
        tapTo(400, ROW3, 24);
        assertTrue("No leaves the bank", bankText().contains("$800") && bankText().contains("$300"));
        backTo(23);
        tapTo(400, ROW2, 25);
        tapTo(293, 281, 23);
        assertEquals(500, Phone.readBank()[0]);
        // Accepting (x = 293) sets chips to 500 and gains to 0.
        assertEquals(0, Phone.readBank()[1]);

        start();
        toMainMenu();
        tapTo(400, PLAY, 34);
        tapTo(400, HISTORY, 23);
        tapTo(400, ROW3, 24);
        // The relaunch reads the reset bank back from the file.
        assertTrue(bankText(), bankText().contains("$500") && bankText().contains("$0"));
    }

    @Test
    public void buyFullVersionShowsItsTextThenAsksAndYesSetsTheStoreLinkAndEnds() throws Exception {
        start();
        toMainMenu();
        tapTo(400, BUY, 31);
        backTo(32);
        tapTo(505, 310, 12);
        tapTo(400, BUY, 31);
        backTo(32);
        phone.tap(293, 310);
        // Accepting the buy question leads to the end state 1999 within 3000 ms.
        assertTrue(phone.waitFor(1999, 3000));
        phone.waitMs(500);
        assertTrue(phone.activity.isFinishing());
        // the link opens as the activity is destroyed
        GameActivity activity = phone.activity;
        phone.close();
        // Set to null so that @After does not close the game a second time.
        phone = null;
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().startsWith("market://details?id="));
    }

    @Test
    public void facebookPageOpensItsLinkAndTheMainMenuStays() throws Exception {
        start();
        toMainMenu();
        phone.tap(400, FACEBOOK);
        phone.waitMs(2500);
        Intent page = shadowOf(phone.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString(), page.getDataString().contains("facebook.com/"));
        assertEquals(12, phone.state());
        tapTo(400, PLAY, 34);
    }

    private static int gameSounds(ShadowSoundPool pool) {
        int n = 0;
        // Counts the playbacks of the seven card and chip sounds, which only a hand at the table
        // plays; menu clicks use other resources.
        for (int raw : new int[] {R.raw.shuffle, R.raw.carddeal, R.raw.cardmuck, R.raw.whoosh, R.raw.twochip, R.raw.manychips, R.raw.chipgather}) {
            n += pool.getResourcePlaybacks(raw).size();
        }
        return n;
    }

    @Test
    public void soundEffectsGoThroughSoundPoolOnlyWhileSoundIsOn() throws Exception {
        start();
        toMainMenu();
        ShadowSoundPool pool = sounds();
        tapTo(400, PLAY, 34);
        assertTrue("menu click", pool.wasResourcePlayed(R.raw.onechip));
        backTo(12);
        assertTrue("back click", pool.wasResourcePlayed(R.raw.menuback));
        tapTo(400, PLAY, 34);
        tapTo(400, FREE, 14);
        // From free game (14) this tap seats the player at the table (503), and 4000 ms lets a
        // hand deal.
        tapTo(400, 280, 503);
        phone.waitMs(4000);
        assertTrue("game sounds", gameSounds(pool) > 0);

        // Sound is turned off in the preferences before the relaunch, so the new game starts
        // muted.
        prefs.edit().putInt("clti_1", 0).commit();
        start();
        toMainMenu();
        // The new game has a new SoundPool, so playbacks recorded by the first game's pool do not
        // count here.
        pool = sounds();
        tapTo(400, PLAY, 34);
        backTo(12);
        tapTo(400, PLAY, 34);
        tapTo(400, FREE, 14);
        tapTo(400, 280, 503);
        phone.waitMs(4000);
        assertTrue(pool.getResourcePlaybacks(R.raw.onechip).isEmpty());
        assertTrue(pool.getResourcePlaybacks(R.raw.menuback).isEmpty());
        assertEquals(0, gameSounds(pool));
    }

    @Test
    public void theBannerSlidesInOnTheMenusAndOutWhenLeavingAndQuitSavesAndFinishes() throws Exception {
        start();
        ViewGroup frame = phone.activity.findViewById(R.id.parent_frame);
        // The banner is the last child of the parent frame.
        View banner = frame.getChildAt(frame.getChildCount() - 1);
        assertTrue(banner instanceof com.google.ads.AdView);
        toMainMenu();
        phone.waitMs(2500);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Centred means a left padding of 240, which is (800 - 320) / 2.
        assertEquals("centred", (800 - 320) / 2, banner.getPaddingLeft());
        assertTrue("at the bottom", banner.getPaddingTop() > 400 && banner.getPaddingTop() + 50 <= 480);

        // Back on the main menu offers the full version and slides the banner out
        backTo(5);
        phone.waitMs(2500);
        // Sliding out moves the left padding to -320, and the banner is then hidden.
        assertEquals(-320, banner.getPaddingLeft());
        assertEquals(View.INVISIBLE, banner.getVisibility());

        // Cleared so that the assertions below can only pass if quitting writes the preferences
        // again.
        prefs.edit().clear().commit();
        phone.tap(505, 310);
        // Declining on the full-version question (state 5) quits: the logo state 1998 comes first,
        // then the end state 1999.
        assertTrue("the logo", phone.waitFor(1998, 3000));
        assertTrue("then the end", phone.waitFor(1999, 5000));
        phone.waitMs(500);
        assertTrue(prefs.getBoolean("prfexsts", false));
        assertEquals(1, prefs.getInt("clti_0", -9));
        assertTrue(phone.activity.isFinishing());
    }
}
