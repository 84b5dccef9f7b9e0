/*
 * Runs computer seats through whole games and single decisions, checking that each chosen action
 * is allowed and that play differs by hand strength and personality. Games come from GameFactory
 * or the Hands helpers, and each is seeded through its rng so that runs repeat. The game is driven
 * step by step: runActions lets the current seat act, notifyAction stands in for the human, and
 * advanceStep moves on. The hand analysis is tested directly through evaluate, tryFlush and a
 * Monte Carlo simulation.
 */
package player.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Computer seats deciding by themselves. */
public class AiPlayerTest {

    @Test
    public void computerSeatsPlayWholeGamesWithLegalActionsOnly() {
        int decisions = 0;
        for (int seed = 1; seed <= 4; seed++) {
            // For seeds 1 to 4 the third argument takes the values 0, 1, 2 and 3.
            CardGame g = GameFactory.startGame(6, 0, seed % 5 - 1, 1000, "me");
            g.rng.setSeed(seed);
            for (int k = 1; k < 6; k++)
                assertTrue(g.players[k] instanceof AiPlayer);
            // At most 25 hands per game; the loop stops early once beginDeal returns false.
            for (int hand = 0; hand < 25 && g.beginDeal(); hand++) {
                while (g.getStep() != 22) {
                    Player p = g.getCurrentPlayer();
                    int mask = g.getValidActions(), step = g.getStep();
                    // Read before runActions, which may change the step and the current player;
                    // only then is p's status its own fresh decision.
                    boolean aiTurn = g.getState() == 1 && (step == 7 || step == 12 || step == 15 || step == 18)
                            && p instanceof AiPlayer && !p.isAllIn();
                    g.runActions();
                    if (aiTurn) {
                        decisions++;
                        int type = p.getStatus();
                        // Status 128 is accepted even when the mask does not offer it.
                        assertTrue(type + " not in " + mask, (type & mask) != 0 || type == 128);
                    }
                    // The human checks, calls or folds in turn.
                    if (g.isAwaitingChoice() && !g.isInProgress())
                        g.notifyAction(hand % 3 == 0 ? 4 : (g.getValidActions() & 8) != 0 ? 8 : 16, 0);
                    g.advanceStep();
                }
            }
        }
        assertTrue("" + decisions, decisions > 100);
    }

    @Test
    public void everyLoaderGameSeatsComputerPlayersThoughItsListNamesAnAbsentPersonality() {
        for (int id = 1; id < 8; id++) {
            CardGame g = GameFactory.startGame(6, id, 0, 1000, "me");
            // Seat 0 is the human named "me".
            assertEquals(-2, g.players[0].getPlayerId());
            for (int k = 1; k < g.playerCount; k++)
                assertTrue(id + "/" + k, g.players[k] instanceof AiPlayer && g.players[k].getName() != null);
        }
    }

    @Test
    public void anAceWithALowCardIsConnectedAndTheHigherOfTwoEqualFlushDrawsIsKept() {
        Player p = new Player();
        AnalysisAgent.evaluate(Hands.deck("As 3d"), null, p);
        assertEquals(2, p.attrGap); // the ace counts low: A 3 is two ranks apart
        assertEquals(2, p.attrTop);

        CardGame g = Hands.game(2);
        Hands.deal(g, null);
        AnalysisAgent agent = new AnalysisAgent();
        agent.setHand(new int[] {1, 2, 38, 37, -1, -1, -1}, g); // 2s 3s Kh Qh
        int[] draw = new int[8];
        assertTrue(agent.tryFlush(2, draw));
        assertEquals(12, draw[1]); // king high
        assertEquals(2, draw[5]);
    }

    /** The answer of seat 1, holding cards, when the human opens with a raise to 310. */
    private static int[] answers(int type, String cards, int seeds) {
        // 129 entries so that any status up to 128 indexes the array directly.
        int[] n = new int[129];
        for (int seed = 1; seed <= seeds; seed++) {
            CardGame g = Hands.game(2);
            AiPlayer ai = Hands.seat(g, 1, type);
            g.rng.setSeed(seed);
            Hands.deal(g, cards);
            g.notifyAction(64, 300);
            // The human's action is run, the step moves on to seat 1, and seat 1's answer is run.
            g.runActions();
            g.advanceStep();
            g.runActions();
            n[ai.getStatus()]++;
        }
        return n;
    }

    @Test
    public void foldsWeakHandsToALargeBetAndRaisesStrongOnes() {
        int folds = 0, weak = 0, strongRaises = 0, strongFolds = 0;
        for (int type = 0; type < 30; type++) {
            // Types with no script are skipped, so weak counts 5 per tested personality.
            if (GameFactory.personalityScripts[type] == null)
                continue;
            int[] w = answers(type, "Kh 7c Qh 2d", 5), s = answers(type, "Kh Ac Qh Ad", 5);
            folds += w[4];
            weak += 5;
            strongRaises += s[64] + s[128];
            strongFolds += s[4];
        }
        // Integer division: with 20 types, weak is 100 and at least 90 status-4 answers are
        // needed.
        assertTrue(folds + " of " + weak, folds >= weak * 9 / 10);
        // Status 64 and 128 count as raises.
        assertTrue(strongRaises + " raises, " + strongFolds + " folds", strongRaises > 2 * strongFolds);
    }

    @Test
    public void twoPersonalitiesPlayTheSameDealsDifferently() {
        // REFLOOSE and REFTIGHT on the same 40 shuffled deals.
        int[] loose = answers(11, null, 40), tight = answers(12, null, 40);
        // The second type must answer with status 4 at least 11 more times in 40 deals.
        assertTrue(loose[4] + " < " + tight[4], loose[4] + 10 < tight[4]);
    }

    @Test
    public void monteCarloWinChanceOfAcesAgainstTwoRandomHands() {
        CardGame g = Hands.game(3);
        Hands.deal(g, "As 7c Kd Ah 2d 9s");
        AnalysisAgent odds = new AnalysisAgent();
        app.random.SeededRandom rng = new app.random.SeededRandom();
        rng.setSeed(7);
        odds.startSimulation(g, 0, rng);
        odds.simulate(5000);
        assertEquals(5000, odds.getTrials());
        // Over 5000 trials the average must lie between 0.70 and 0.76.
        assertEquals(0.73F, odds.getAverage(), 0.03F);
    }
}
