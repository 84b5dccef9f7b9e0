/*
 * Seeds the preferences a later run would find, starts the game on a simulated phone and checks
 * that it reaches the main menu with those settings. It then clears the preferences and checks
 * that saving writes the same four values back.
 */
package s1mOn.android.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.core.AppBase;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartTest {
    @Test
    public void startReachesTheMainMenuWithTheSavedSettings() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("gameprefs", Context.MODE_PRIVATE);
        // a later run: lesson 1 seen, sound off, speed fast, auto-confirm off
        prefs.edit().putBoolean("prfexsts", true).putInt("clientnum_int", 4)
                .putInt("clti_0", 1).putInt("clti_1", 0).putInt("clti_2", 2).putInt("clti_3", 0).commit();
        Phone phone = new Phone();
        // The message names state 3 as the short welcome of a later run; this wait must succeed
        // before toMainMenu is tried.
        assertTrue("short welcome of a later run", phone.waitFor(3, 30000));
        assertTrue("main menu", phone.toMainMenu());

        // With clti_1 saved as 0 (sound off), playSound is expected to return 0.
        assertEquals("sound stays off", 0, AppBase.getInstance().getSoundPlayer().playSound(1, 1));
        // Clearing first means the reads below can only find what saveSettings writes; a missing
        // key gives the -9 default, so the test fails.
        prefs.edit().clear().commit();
        AppBase.getInstance().saveSettings();
        assertEquals(1, prefs.getInt("clti_0", -9));
        assertEquals(0, prefs.getInt("clti_1", -9));
        assertEquals(2, prefs.getInt("clti_2", -9));
        assertEquals(0, prefs.getInt("clti_3", -9));
    }
}
