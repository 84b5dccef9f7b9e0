package player.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static player.stats.Hands.act;
import static player.stats.Hands.deal;
import static player.stats.Hands.game;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import app.script.Script;

/** Hands played with script-controlled seats, as a lesson plays them. */
public class HandFlowTest {

    @Test
    public void blindsAndBettingOrder() {
        CardGame g = game(3);
        assertTrue(deal(g, null));
        // Dealer 0: seat 1 posts half a unit, seat 2 a unit, seat 0 acts first.
        assertEquals(5, g.players[1].getRoundBet());
        assertEquals(10, g.players[2].getRoundBet());
        assertEquals(0, g.getCurrentSeat());
        assertEquals(84, g.getValidActions());
        // A raise is at least one unit and at most the stack less the call.
        assertEquals(10, g.getMinRaise());
        assertEquals(990, g.getMaxRaise());
        assertTrue(act(g, 16, 0));
        assertEquals(1, g.getCurrentSeat());
        assertTrue(act(g, 16, 0));
        // The big blind, owing nothing, may check.
        assertEquals(2, g.getCurrentSeat());
        assertEquals(8, g.getValidActions() & 24);
        assertTrue(act(g, 8, 0));
        // After the flop the first live seat left of the dealer opens; bet, then fold, then call.
        assertEquals(12, g.getStep());
        assertEquals(1, g.getCurrentSeat());
        assertEquals(44, g.getValidActions());
        assertTrue(act(g, 32, 40));
        assertEquals(2, g.getCurrentSeat());
        assertTrue(act(g, 4, 0));
        assertEquals(0, g.getCurrentSeat());
        assertTrue(act(g, 16, 0));
        assertEquals(30 + 80, g.getPot());
        assertEquals(15, g.getStep());
    }

    @Test
    public void theBlindsWonOrLostMoveEachSeatsTrendInUnits() {
        CardGame g = game(3);
        assertTrue(deal(g, null));
        assertTrue(act(g, 4, 0));
        assertFalse(act(g, 4, 0));
        // The small blind lost half a unit and the big blind won it; a first hand weighs as much as the 0 before it.
        assertEquals(-0.25F, g.players[1].getStrategy().getTrend(), 1e-6F);
        assertEquals(0.25F, g.players[2].getStrategy().getTrendSmoothed(), 1e-6F);
    }

    @Test
    public void aStackedDeckServesOneHandThenTheDeckIsShuffledAgain() {
        CardGame g = game(3);
        for (int hand = 0; hand < 5; hand++) {
            boolean more = deal(g, hand == 0 ? "As Ks Qs Ah Kh Qh 2c 7d 9h 3s 8c" : null);
            while (more)
                more = act(g, (g.getValidActions() & 8) != 0 ? 8 : 16, 0);
            Set<Integer> cards = new HashSet<Integer>();
            for (int k = 0; k < 3; k++) {
                cards.add(g.players[k].pocketCards[0]);
                cards.add(g.players[k].pocketCards[1]);
            }
            for (int k = 2; k < 7; k++)
                cards.add(g.getBoard()[k]);
            assertEquals(11, cards.size());
            assertFalse(cards.contains(-1));
        }
    }

    @Test
    public void shortAllInWinsTheMainPotAndTheSidePotGoesToTheSecondBest() {
        CardGame g = game(3);
        g.players[1].chips = 100;
        g.players[2].chips = 300;
        // Seat 1 aces, seat 2 kings, seat 0 queens; the board pairs nothing.
        assertTrue(deal(g, "Qs As Ks Qh Ah Kh 2c 7d 9h 3s 8c"));
        // A raise larger than the stack goes all-in; the short stacks call all-in.
        assertTrue(act(g, 64, 2000));
        assertTrue(g.players[0].isAllIn());
        assertTrue(act(g, 16, 0));
        assertFalse(act(g, 16, 0));
        assertEquals(1, g.getSeatOrder(0));
        assertEquals(2, g.getSeatOrder(1));
        assertEquals(0, g.getSeatOrder(2));
        // Main pot 3 x 100 to seat 1, side pot 2 x 200 to seat 2, the uncalled 700 back to seat 0.
        assertEquals(300, g.players[1].getChips());
        assertEquals(400, g.players[2].getChips());
        assertEquals(700, g.players[0].getChips());
        assertEquals(200, g.players[1].getHandNet());
        assertEquals(-300, g.players[0].getHandNet());
    }

    @Test
    public void bustedSeatLeavesAndTheGameEndsWhenTheHumanStandsAloneOrBusts() {
        CardGame g = game(3);
        g.players[1].chips = 100;
        // Seat 1 calls all-in with a seven high, seat 2 folds, the human's aces win.
        assertTrue(deal(g, "As 7c Kd Ah 2d 9s Jc 8h 4s 3d Qc"));
        assertTrue(act(g, 64, 190));
        assertTrue(act(g, 16, 0));
        assertFalse(act(g, 4, 0));
        assertEquals(1110, g.players[0].getChips());
        assertEquals(2, g.playerCount);
        assertFalse(g.hasSeat(1));
        assertTrue(g.hasSeat(2));
        assertTrue(g.getState() < 10);
        // Heads-up now; the last opponent goes all-in and loses: the human is alone.
        assertTrue(deal(g, "As 7c Ah 2d Jc 8h 4s 3d Qc"));
        assertEquals(1, g.getDealer());
        assertEquals(1, g.getCurrentSeat());
        assertTrue(act(g, 64, 5000));
        assertFalse(act(g, 16, 0));
        assertEquals(10, g.getState());
        assertFalse(g.beginDeal());

        g = game(2);
        assertTrue(deal(g, "7c As 2d Ah Jc 8h 4s 3d Qc"));
        assertTrue(act(g, 64, 2000));
        assertFalse(act(g, 16, 0));
        assertEquals(12, g.getState());
        assertFalse(g.beginDeal());
    }

    @Test
    public void twoNeighbouringEmptyOrBustedSeatsBothLeaveTheTable() {
        CardGame g = game(4);
        g.players[1] = g.players[2] = null;
        g.prepareForRound();
        assertEquals(2, g.playerCount);
        assertTrue(deal(g, null));

        // A game ranking the busted players (mode 1): seats 1 and 2 call all-in and lose together.
        g = GameFactory.startLesson(new Script("test", new int[][] {{113, 4, 107, 101, 102, 3, 103, 1, 108}}), "me");
        g.players[1].chips = g.players[2].chips = 100;
        assertTrue(deal(g, "As 7c 8d Qd Ah 2d 3s Qh Jc 9h 4s 5d Kc"));
        assertTrue(act(g, 4, 0));
        assertTrue(act(g, 64, 2000));
        assertTrue(act(g, 16, 0));
        assertFalse(act(g, 16, 0));
        assertEquals(2, g.playerCount);
        assertFalse(g.hasSeat(1));
        assertFalse(g.hasSeat(2));
        assertEquals(3, g.players[2].place);
        assertEquals(3, g.players[3].place);
    }
}
