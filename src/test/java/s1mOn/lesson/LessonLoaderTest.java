package s1mOn.lesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import app.anim.FrameTable;
import app.script.Script;
import player.stats.CardGame;
import player.stats.GameFactory;

/** Each lesson's loader (table 0) builds its game through GameFactory. */
public class LessonLoaderTest {

    @Test
    public void everyLessonOfBothBundlesLoads() {
        for (FrameTable bundle : new FrameTable[] {new PokerTutorial(), new BasicPlayLesson()}) {
            for (int i = 0; i < bundle.getScriptCount(); i++) {
                Script lesson = bundle.getScript(i);
                String name = bundle.getTitle() + "/" + lesson.getName();
                CardGame game = GameFactory.startLesson(lesson, "me");
                assertNotNull(name, game);
                // "113 n" seats n script-controlled players; a loader without it is a text-only lesson.
                int[] loader = lesson.peekTable(0);
                // Example: a loader starting 113 3 expects three players, each with player id -1;
                // any other first code expects none.
                int seats = loader[0] == 113 ? loader[1] : 0;
                assertEquals(name, seats, game.playerCount);
                for (int k = 0; k < seats; k++)
                    assertEquals(name, -1, game.players[k].getPlayerId());
                // Table 1 of each lesson must begin with command 801.
                assertEquals(name, 801, lesson.peekTable(1)[0]);
            }
        }
    }

    @Test
    public void theFlopLessonShowsEachOfItsTextsInTurn() {
        Script lesson = new BasicPlayLesson().getScript(2);
        List<String> shown = new ArrayList<>(), texts = new ArrayList<>();
        // The table's text box (804 x y text) and card board (816 row, 817) commands, read as TableManager reads them.
        lesson.selectTable(1);
        // The proxy reads each command's operands so the script's read position stays on command
        // boundaries; it answers 1 to 811 and 0 to all others.
        lesson.setCommandProxy((command, ctx) -> {
            if (command == 801 || command == 816)
                ctx.nextCode();
            if (command == 804) {
                ctx.nextCode();
                ctx.nextCode();
                shown.add(ctx.getString(ctx.nextCode()));
            }
            return command == 811 ? 1 : 0;
        });
        // Steps until execute stops returning 1 or the script's result becomes 1.
        while (lesson.execute() == 1 && lesson.getResult() != 1)
            ;
        // Collects strings from index 0 up to the first null, so the assertion needs each string
        // shown once, in index order.
        for (int i = 0; lesson.getString(i) != null; i++)
            texts.add(lesson.getString(i));
        assertEquals(texts, shown);
    }
}
