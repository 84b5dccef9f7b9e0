/*
 * Checks how 7-card hands rank at showdown, first by category and then by the kickers. Each hand
 * string is turned into card codes by Hands.deck, passed to a new HandEvaluator, and the tests
 * read its category and primaryRank or compare two evaluators.
 */
package player.stats;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Showdown ranking of 7-card hands (2 hole cards + 5 board cards). */
public class HandEvaluatorTest {

    /**
     * Each hand gets its own evaluator, so the two sides of compare share no state.
     */
    private static HandEvaluator eval(String cards) {
        HandEvaluator e = new HandEvaluator();
        e.evaluate(Hands.deck(cards));
        return e;
    }

    /**
     * The tests expect exactly 1, 0 or -1, where 1 means a beats b.
     */
    private static int compare(String a, String b) {
        return eval(a).compareTo(eval(b));
    }

    @Test
    public void everyCategoryBeatsTheOneBelow() {
        String[] byCategory = {
            "As Kd 9h 7c 5s 3d 2c", // 1 high card
            "9s 9d Ah 7c 5s 3d 2c", // 2 pair
            "9s 9d 7h 7c As 3d 2c", // 3 two pairs
            "9s 9d 9h 7c As 3d 2c", // 4 three of a kind
            "9s 8d 7h 6c 5s Kd 2c", // 5 straight
            "As 9s 7s 4s 2s Kd Qc", // 6 flush
            "9s 9d 9h 7c 7s 3d 2c", // 7 full house
            "9s 9d 9h 9c As 3d 2c", // 8 four of a kind
            "9s 8s 7s 6s 5s Kd 2c"}; // 9 straight flush
        // Entry i must score category i + 1 and beat entry i - 1, so the array order is the
        // ranking.
        for (int i = 0; i < byCategory.length; i++) {
            assertEquals(byCategory[i], i + 1, eval(byCategory[i]).category);
            if (i > 0)
                assertEquals(byCategory[i], 1, compare(byCategory[i], byCategory[i - 1]));
        }
    }

    @Test
    public void kickersDecideAndOnlyFiveCardsCount() {
        // Both hands hold a pair of aces, and the king kicker beats the queen.
        assertEquals(1, compare("As Ad Kc 8h 5c 3d 2s", "Ah Ac Qc 8h 5c 3d 2s"));
        // The two pairs are equal, so the fifth card (ace against king) decides.
        assertEquals(1, compare("9s 9d 7h 7c As 3d 2c", "9h 9c 7s 7d Ks 3d 2c"));
        assertEquals(1, compare("As Kd 9h 7c 5s 3d 2c", "Ah Kc 9d 7s 4h 3c 2d"));
        // Ties: the same ranks in other suits, a sixth card, a straight on the board.
        assertEquals(0, compare("As Kd 9h 7c 5s 3d 2c", "Ah Kc 9d 7s 5h 3c 2d"));
        // The sixth and seventh cards differ, but the best five (A K 9 7 5) are the same.
        assertEquals(0, compare("As Kd 9h 7c 5s 3d 2c", "Ah Kc 9d 7s 5h 4c 3h"));
        // The ten-high straight on the board plays for both, so the hole cards don't matter.
        assertEquals(0, compare("2c 3d Ts 9d 8h 7c 6s", "2h 3s Ts 9d 8h 7c 6s"));
    }

    @Test
    public void aStraightWithARankTwiceOrThriceIsStillAStraight() {
        String[] straights = {"9s 8d 7h 7c 7s 6d 5c", "9s 8d 7h 7c 6s 6d 5c", "As Ad Ah 2c 3s 4d 5c"};
        // A rank is its index in "A23456789TJQK", so nine high gives 8 and five high gives 4.
        int[] high = {8, 8, 4};
        for (int i = 0; i < straights.length; i++) {
            HandEvaluator e = eval(straights[i]);
            assertEquals(straights[i], 5, e.category);
            assertEquals(straights[i], high[i], e.primaryRank);
        }
    }

    @Test
    public void theWheelIsTheLowestStraight() {
        HandEvaluator wheel = eval("As 2d 3h 4c 5s Kd Qc");
        assertEquals(5, wheel.category);
        assertEquals(4, wheel.primaryRank); // five high
        assertEquals(-1, compare("As 2d 3h 4c 5s Kd Qc", "6s 2d 3h 4c 5s Kd Qc"));
        // Even the wheel beats three aces.
        assertEquals(1, compare("As 2d 3h 4c 5s Kd Qc", "As Ad Ah 4c 7s Kd Qc"));
        HandEvaluator steel = eval("As 2s 3s 4s 5s Kd Qc");
        assertEquals(9, steel.category);
        assertEquals(4, steel.primaryRank);
        assertEquals(-1, compare("As 2s 3s 4s 5s Kd Qc", "6s 2s 3s 4s 5s Kd Qc"));
    }
}
