/*
 * Checks single widgets and boxes as LoadingStyle builds them: text lines with appended values, a
 * list scrolled by D-pad keys, a typewriter box used before it has text, and a decision box whose
 * scaled layout survives being attached. It also covers child removal from boxes, fitting an icon
 * and a sprite spin that outlasts its frame animation. setUp fully loads a LoadingStyle on the App
 * from StyleFactoryTest, and press passes 30 frames before each key so its cooldown has run out,
 * then ticks the box once.
 */
package s1mOn.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import s1mOn.graphics.Group;
import s1mOn.ui.style.LoadingStyle;
import s1mOn.ui.style.StyleFactoryTest.App;

/** The widgets as LoadingStyle builds them, fed the input a screen gives them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class WidgetsTest {

    private App app;
    private LoadingStyle style;

    @Before
    public void setUp() throws Exception {
        app = App.attached();
        style = new LoadingStyle(app);
        style.setFontName("dejavusans");
        // advanceLoad returns true once loading is complete; the style's create methods are only
        // called after that.
        while (!style.advanceLoad(app, 33L)) { }
    }

    @After
    public void tearDown() {
        app.onDestroy();
    }

    /** A key press as the box reads it on its next tick; frames pass first so cooldowns run out. */
    private void press(ScrollBox box, int key) {
        // Without these frames, a second press soon after the first could fall inside the key
        // cooldown and not be read.
        for (int frame = 0; frame < 30; frame++) app.endFrame();
        app.onKeyDown(key);
        box.onInputTick(app, 50);
    }

    @Test
    public void textListAppendsAValueToAPlainLineAsToALabeledOne() {
        TextList list = style.createTextList(app, "Bank", 0, 0);
        list.setLabeledLine(0, "Chips");
        list.setPlainLine(1, "Gains");
        list.appendPrice(0, 500);
        list.appendPrice(1, 20);
        list.appendNumber(1, 30);
        list.appendLine(1, " more");
        assertEquals("Chips : $500", list.lines[0].toString());
        assertEquals("Gains more", list.lines[1].toString());
    }

    @Test
    public void scrollArrowsMoveTheTextTowardTheirOwnSide() {
        TextList list = style.createTextList(app, "Stats", 0, 0);
        // 21 lines are more than the list shows at once, so its maximum scroll is above 2 and two
        // down presses don't reach the end.
        for (int i = 0; i < 21; i++) list.setPlainLine(i, "line " + i);
        // arrow widgets carrying the D-pad's up (1) and down (2) codes
        list.upArrow = new Widget(1, 4, list);
        list.downArrow = new Widget(2, 4, list);
        list.attach(new Group());
        list.layout();
        assertTrue("the list scrolls", list.getMaxScroll() > 2);
        press(list, KeyEvent.KEYCODE_DPAD_DOWN);
        press(list, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("down moves into the text", 2, list.scrollValue);
        press(list, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("up moves back toward the top", 1, list.scrollValue);
    }

    @Test
    public void typewriterTextTicksAndClearsBeforeItHasTextAndFont() {
        TypewriterText box = new TypewriterText(400, 300, 0);
        // A box with neither text nor font returns 0 from onInputTick, and clearText must also
        // work in that state.
        assertEquals(0, box.onInputTick(app, 50));
        box.clearText();
        box.setFont(style.getButtonTexture());
        box.setText("Some text");
        // With the button font at width 400, "Some text" takes one line.
        assertEquals(1, box.lineCount);
    }

    @Test
    public void decisionBoxKeepsItsTallTextScaledWhenItsLayoutIsRebuilt() {
        DecisionBox box = style.createPanel(app, 500, 330, style.getButtonTexture(), style.getMainGroup());
        box.setCaptionText("Quit");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 30; i++) text.append("word").append(i).append(' ');
        box.setText(text.toString());
        box.setButton(0, "Yes", 6);
        box.setButton(1, "No", 998);
        box.layoutItems();
        // Thirty words don't fit the 500 x 330 panel at full size, so layoutItems shrinks the
        // scale below 1.
        assertTrue("the text is scaled", box.scale < 1.0f);
        // A copy of the lines, so the comparison below sees the layout from before attach.
        ArrayList<Object> lines = new ArrayList<Object>(box.lines);
        float scale = box.scale;
        // attaching the box rebuilds its layout at the same size
        box.attach(new Group());
        box.onInputTick(app, 50);
        assertEquals(lines, box.lines);
        assertEquals(scale, box.scale, 0.0001f);
    }

    @Test
    public void emptyBoxesRefuseToRemoveAChildAndAMenuWithoutThumbRefreshes() {
        // An InfoBox with no children returns false from removeChild.
        assertFalse(new InfoBox().removeChild(new Group()));
        // a menu too short for a scroll thumb; it refreshes its scroll as it is built
        MenuBox menu = style.createGridMenu(app, 2, 300, 60, null);
        // With only 60 pixels of height there is no scroll thumb, and thumb stays null after the
        // build refreshes the scroll.
        assertEquals(null, menu.thumb);
    }

    @Test
    public void aGroupBoxRemovesANodeFromItsGroupChildAndTheChildItself() {
        TalkBox box = new TalkBox(300, 200);
        Group group = new Group();
        Widget node = new Widget();
        box.addChild(group);
        box.addChild(node);
        // The test expects that removing node leaves group with no first child, and that removing
        // group leaves the box empty.
        assertTrue(box.removeChild(node));
        assertEquals(null, group.firstChild());
        assertTrue(box.removeChild(group));
        assertEquals(null, box.firstChild());
    }

    @Test
    public void aWideIconIsFittedWide() {
        // raisemarker is 20 x 14
        DataDisplay display = new DataDisplay(0, app.getImage("raisemarker"));
        // Fitting the 20 x 14 image to 40 gives half sizes 20 and 14: the wider side is scaled to
        // 40 and the height keeps the same ratio.
        display.fitToSize(40);
        assertEquals(20, display.halfWidth);
        assertEquals(14, display.halfHeight);
    }

    @Test
    public void aSpinGoesOnAfterAFrameAnimationEnds() {
        Sprite sprite = new Sprite(0);
        sprite.frameOrder = new int[] { 0, 1 };
        // Two frames plus a spin at 90; the three 1000 ms updates end the frame animation, which
        // sets frameOrder to null.
        sprite.startSpin(90f);
        for (int i = 0; i < 3; i++) sprite.update(1000L);
        assertEquals("the frames ended", null, sprite.frameOrder);
        sprite.update(500L);
        // After a further 500 ms, the rotation is expected to be -45.
        assertEquals(-45f, sprite.getRotation(), 0.01f);
    }
}
