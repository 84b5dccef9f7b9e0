/*
 * Scores a two-card start with a tunable formula, finds the strongest draw that a partial hand of
 * up to seven cards can still reach given what remains in the deck, and keeps running totals for a
 * Monte Carlo estimate for one seat. For the draw search, setHand must come first: it stores the
 * hand and game and fills rankCounts, suitCounts and cardCount, which tryFlush, tryCombos,
 * trySuitGroups, tryRankGroups and tryRuns all read. Each of those clears an eight-slot analysis
 * array and refills it: slot 0 is a code whose category is read as code / 10000, slot 4 the cards
 * held and slot 5 the candidates counted. chooseDraw runs them in turn and merges each accepted
 * result into bestSoFar through recordCandidate. The simulation is a separate cycle of
 * startSimulation, any number of simulate calls and clearSimulation, sharing only the simulator
 * and its totals.
 */
package player.stats;

import s1mOn.debug.Log;
import app.random.SeededRandom;

public final class AnalysisAgent {
    /**
     * Tables of 15 tuning values for evaluate, filled in the static blocks; most entries act as
     * shares out of 10000.
     */
    public static final int[] coeffsA;
    public static final int[] coeffsB;
    public static final int[] coeffsC;

    private int cardCount; // count of non-negative values in hand array
    /**
     * Game whose getRankCount, getSuitCount and isCardAvailable tell the try methods how many
     * cards of a rank or suit, or whether a given card, can still come; set by setHand and cleared
     * by reset.
     */
    CardGame deckCounts = null;
    private int[] hand = null; // 7 cards
    /**
     * Used only in the high-card code that chooseDraw reports for an empty hand.
     */
    private int drawLimit = 6;
    /**
     * Seven-slot array that tryCombos copies the hand into and sorts.
     */
    private final int[] sortedHand = new int[7];
    /**
     * Eight-slot buffer that trySuitGroups fills through tryCombos and tryRuns fills through
     * tryRankGroups; each call overwrites it, so its contents matter only within one call.
     */
    private final int[] scratchA = new int[8];
    /**
     * Running merge for chooseDraw: slot 0 holds the best code, slots 6 and 7 the next two codes,
     * slot 5 the candidate total; cleared at the start of each non-empty chooseDraw.
     */
    private final int[] bestSoFar = new int[8];
    /**
     * Cards held per rank index 0..13, filled by setHand; tryRankGroups never looks at index 0.
     */
    private final int[] rankCounts = new int[14];
    private final int[] suitCounts = new int[4];
    /**
     * Created on the first startSimulation and reused afterwards.
     */
    private MonteCarloSimulator sim = null;
    /**
     * Non-null exactly while a simulation is active; isActive and simulate test it.
     */
    private CardGame context = null;
    private int simSeat = -1;
    /**
     * Passed unchanged to the simulator on each batch.
     */
    private int lastSlot = -1;
    private int liveCount = -1;
    /**
     * Totals since the last startSimulation; average is recomputed as totalScore / trials after
     * every batch.
     */
    private int trials;
    private int totalScore;
    private float average;

    /**
     * Combines two scores on a 0..10000 scale: the larger is kept and the smaller adds t/10000 of
     * itself times the room left above the larger. For x = 5000, y = 2000, t = 5000 this gives
     * 5000 + 2000 * 0.5 * 0.5 = 5500, and the result stays at or below 10000 while both inputs and
     * t lie in 0..10000.
     */
    private static final float blend(float x, float y, float t) {
        float lo;
        float hi;
        if (x < y) {
            lo = x;
            hi = y;
        } else {
            lo = y;
            hi = x;
        }
        return lo * t * 1.0E-4f * (10000.0f - hi) * 1.0E-4f + hi;
    }

    /**
     * Scores the two cards in slots 0 and 1 of cardIndices with the 15-entry table params, or with
     * defaultCoeffs when params is null. A base score from the squared ranks is raised, each time
     * through blend, for a pair, for a shared suit and for ranks fewer than 5 apart. When player
     * is non-null, the ranks, suit and connection details are written to its attr fields.
     */
    public static float evaluate(int[] cardIndices, int[] params, Player player) {
        int[] eval = params;
        if (params == null) {
            eval = defaultCoeffs;
        }
        // Holds the shared suit only when both cards match, and -1 otherwise.
        int commonSuit = CardUtil.suit(cardIndices[0]);
        if (commonSuit != CardUtil.suit(cardIndices[1])) {
            commonSuit = -1;
        }
        float first = CardUtil.rankAceHigh(cardIndices[0]);
        float second = CardUtil.rankAceHigh(cardIndices[1]);
        // h ends up as the lower rank and l as the higher; a pair gives h == l.
        float h = first < second ? first : second;
        float l = first > second ? first : second;
        float sq1 = h * h;
        float sq2 = l * l;
        float rawNext = h + l;
        // 0.00591716 is 1/169, which scales a squared rank to 0..1 when ranks reach 13; the higher
        // rank is weighted by eval[2], and the lower by eval[3] on the share that eval[2] leaves.
        float sq = (eval[2] * sq2 + eval[3] * sq1 * (10000 - eval[2]) * 1.0E-4f) * 0.00591716f;
        float highScaled = sq2 * 0.00591716f;
        float highTerm = highScaled * highScaled * eval[4];
        float lowScaled = sq1 * 0.00591716f;
        // Fourth powers of the scaled ranks, weighted by eval[4] and eval[5], are blended with sq
        // using eval[0].
        float s = blend(lowScaled * lowScaled * eval[5] * (10000 - eval[4]) * 1.0E-4f + highTerm, sq, eval[0]);
        if (h == l) {
            // Pair bonus: eval[6] plus eval[7] scaled by rank / 13 on the room that eval[6]
            // leaves.
            s = blend(eval[7] * h * 0.07692308f * (10000 - eval[6]) * 1.0E-4f + eval[6], s, eval[0]);
        }
        if (commonSuit != -1) {
            // 0.010989011 is 1/91, so two cards of rank 13 give (65 + 26) / 91 = 1; the fourth
            // power of this, weighted by eval[9], sets the suited bonus, which is blended with
            // weight eval[1] rather than eval[0].
            float highWithKickers = (5.0f * l + 2.0f * h) * 0.010989011f;
            float c = highWithKickers * (highWithKickers * highWithKickers * highWithKickers) * eval[9];
            s = blend(c * (10000 - eval[8]) * 1.0E-4f + eval[8], s, eval[1]);
        }
        float absNext;
        float absLast;
        // When the higher rank is 13 and the lower is under 8, the lower is measured from 0, so 13
        // with 4 gives delta 4 rather than 9 and counts as connected.
        if (h < 8.0f && l == 13.0f) {
            absLast = 0.0f;
            absNext = h;
        } else {
            absNext = l;
            absLast = h;
        }
        float delta = absNext - absLast;
        int lowPeg;
        int highPeg;
        // Only gaps of 1 to 4 count; a pair (delta 0) and wider gaps leave both pegs at -1.
        if (delta < 5.0f && delta > 0.0f) {
            lowPeg = (int) delta;
            highPeg = (int) absNext;
            // room shrinks as the ranks rise; openSlots is the smaller of room and the rank sum,
            // capped at 7, and each slot below 7 divides the score further according to eval[13].
            float room = 26.0f - absNext - absLast;
            float openSlots = rawNext < room ? rawNext : room;
            float multiplied = openSlots > 7.0f ? 7.0f : openSlots;
            // 0.03846154 is 1/26, so the rank sum is scaled to 0..1 before eval[11] weights it on
            // top of the base eval[10].
            float sf = rawNext * eval[11] * 0.03846154f * (10000 - eval[10]) * 1.0E-4f + eval[10];
            float sf2 = sf * 10000.0f / ((7.0f - multiplied) * (7.0f - multiplied) * eval[13] * 0.1f + 10000.0f);
            // A gap of 1 leaves sf2 unchanged, while a gap of 3 divides it by 1 + 8 * eval[12] /
            // 10000.
            float gapScore = sf2 * 10000.0f / ((delta - 1.0f) * ((delta - 1.0f) * (delta - 1.0f)) * eval[12] + 10000.0f);
            if (commonSuit == -1) {
                // Connected cards of different suits lose a further share set by eval[14].
                gapScore = gapScore * 10000.0f / (10000 + eval[14]);
            }
            s = blend(gapScore, s, eval[0]);
        } else {
            // -1 marks "not connected" in attrGap and attrTop.
            highPeg = -1;
            lowPeg = -1;
        }
        if (player != null) {
            // The casts truncate the float ranks; attrGap and attrTop carry the pegs chosen above,
            // including the case where the lower rank is measured from 0.
            player.attrMax = (int) l;
            player.attrMin = (int) h;
            player.attrSuit = commonSuit;
            player.attrGap = lowPeg;
            player.attrTop = highPeg;
        }
        return s;
    }

    /**
     * Zeroes only the first eight slots, the analysis layout, so every array passed must hold at
     * least eight.
     */
    private static void clearCounts(int[] array) {
        for (int i = 0; i < 8; ++i) {
            array[i] = 0;
        }
    }

    /**
     * Merges one try result into bestSoFar, keeping the three highest codes in slots 0, 6 and 7
     * and adding the result's candidate count to slot 5. A new best replaces every slot and pushes
     * the old best and second down. A lower code only shifts the secondaries, and a code that
     * beats none of the three adds no count.
     */
    private final void recordCandidate(int[] analysis) {
        int i = 0;
        int second = analysis[6];
        int third = analysis[7];
        // Secondary values below encode(1, 0, 0) are treated as absent, as are values equal to
        // slots 6 or 7 as those slots stand before this merge.
        second = second < HandEvaluator.encode(1, 0, 0) ? 0 : second;
        third = third < HandEvaluator.encode(1, 0, 0) ? 0 : third;
        second = second == this.bestSoFar[6] ? 0 : second;
        second = second == this.bestSoFar[7] ? 0 : second;
        third = third == this.bestSoFar[6] ? 0 : third;
        third = third == this.bestSoFar[7] ? 0 : third;
        if (analysis[0] > this.bestSoFar[0]) {
            int savedRejectedCandidates = this.bestSoFar[5];
            int savedBest = this.bestSoFar[0];
            int savedSecond = this.bestSoFar[6];
            while (i < 8) {
                this.bestSoFar[i] = analysis[i];
                ++i;
            }
            // The copy has overwritten slot 5, so the old total is added back, and the copied
            // slots 6 and 7 are replaced by the old best and second.
            this.bestSoFar[5] += savedRejectedCandidates;
            this.bestSoFar[6] = savedBest;
            this.bestSoFar[7] = savedSecond;
        } else if (analysis[0] > this.bestSoFar[6]) {
            this.bestSoFar[5] += analysis[5];
            this.bestSoFar[7] = this.bestSoFar[6];
            this.bestSoFar[6] = analysis[0];
        } else if (analysis[0] > this.bestSoFar[7]) {
            this.bestSoFar[5] += analysis[5];
            this.bestSoFar[7] = analysis[0];
        }
        // The result's own secondaries are inserted after its best code, so they compete with the
        // already updated list.
        if (second > this.bestSoFar[6]) {
            this.bestSoFar[7] = this.bestSoFar[6];
            this.bestSoFar[6] = second;
        } else if (second > this.bestSoFar[7]) {
            this.bestSoFar[7] = second;
        }
        if (third > this.bestSoFar[7]) {
            this.bestSoFar[7] = third;
        }
    }

    /**
     * After this, the try methods log an error until setHand is called again; rankCounts,
     * suitCounts and cardCount keep their old values.
     */
    public final void reset() {
        this.hand = null;
        this.deckCounts = null;
    }

    /**
     * Fills analysis with the best draw, accepting only candidates with at least 5 - needed
     * cards already held. An empty hand yields a high-card code built from drawLimit.
     */
    public final void chooseDraw(int[] analysis, int needed) {
        int fiveCards;
        // With no cards held the answer is a fixed high-card code, and slot 1 is left as the
        // caller passed it.
        if (this.cardCount == 0) {
            analysis[0] = HandEvaluator.encode(1, this.drawLimit, 0);
            analysis[2] = 1;
            analysis[4] = 1;
            analysis[6] = 0;
            analysis[7] = 0;
            analysis[3] = 0;
            analysis[5] = 0;
            return;
        }
        fiveCards = 0;
        // Each try clears and refills analysis, so an accepted result must go into bestSoFar
        // before the next try runs.
        AnalysisAgent.clearCounts(this.bestSoFar);
        // A draw is kept only when it already holds at least 5 - needed cards; for needed 2 that
        // means three held.
        if (this.tryFlush(2, analysis) && analysis[4] >= 5 - needed) {
            this.recordCandidate(analysis);
            fiveCards = 1;
        }
        if (this.tryCombos(2, -1, analysis) && analysis[4] >= 5 - needed) {
            this.recordCandidate(analysis);
            ++fiveCards;
        }
        // The per-suit run search happens only when both the suit draw and the run draw were
        // accepted.
        if (fiveCards == 2) {
            this.trySuitGroups(2, analysis);
            if (analysis[4] >= 5 - needed) {
                this.recordCandidate(analysis);
            }
        }
        // Groups of any size with at least one card held, limited to needed missing cards.
        if (this.tryRankGroups(0, 1, needed, 0, 13, analysis)) {
            this.recordCandidate(analysis);
            int candidateBestHand = analysis[0];
            // A category 8 candidate is also entered under category 4 at the same rank by shifting
            // the code by the difference of the two category codes. That category 4 code then
            // falls through to the next check and is entered under category 2 as well, and each
            // entry adds one to the candidate count.
            if (candidateBestHand / 10000 == 8) {
                candidateBestHand += HandEvaluator.encode(4, 0, 0) - HandEvaluator.encode(8, 0, 0);
                if (candidateBestHand > this.bestSoFar[6]) {
                    this.bestSoFar[6] = candidateBestHand;
                } else if (candidateBestHand > this.bestSoFar[7]) {
                    this.bestSoFar[7] = candidateBestHand;
                }
                this.bestSoFar[5] += 1;
            }
            if (candidateBestHand / 10000 == 4) {
                candidateBestHand += HandEvaluator.encode(2, 0, 0) - HandEvaluator.encode(4, 0, 0);
                if (candidateBestHand > this.bestSoFar[6]) {
                    this.bestSoFar[6] = candidateBestHand;
                } else if (candidateBestHand > this.bestSoFar[7]) {
                    this.bestSoFar[7] = candidateBestHand;
                }
                this.bestSoFar[5] += 1;
            }
            // Two-group draws are searched only after a single group was found; category 7 or
            // higher needs 5 - needed held cards, and a lower category only 4 - needed.
            if (this.tryRuns(2, needed, needed, 0, false, analysis)) {
                if (analysis[0] >= HandEvaluator.encode(7, 0, 0) && analysis[4] >= 5 - needed) {
                    this.recordCandidate(analysis);
                } else if (analysis[4] >= 4 - needed) {
                    this.recordCandidate(analysis);
                }
            }
        }
        int i = 0;
        while (i < 8) {
            analysis[i] = this.bestSoFar[i];
            ++i;
        }
        // Every try failed or was rejected. For ranks held at 3, 8 and 11 the scan ends with
        // topRank 11 and nextRank 8; index 0 is included here, unlike in tryRankGroups.
        if (analysis[0] == 0) {
            // nothing found: fall back to the two highest ranks held
            int topRank = 0;
            int nextRank = 0;
            i = 0;
            while (i <= 13) {
                if (this.rankCounts[i] > 0) {
                    nextRank = topRank;
                    topRank = i;
                }
                ++i;
            }
            analysis[0] = HandEvaluator.encode(1, topRank, nextRank);
            analysis[2] = 1;
            analysis[4] = 1;
            analysis[6] = 0;
            analysis[7] = 0;
            analysis[3] = 0;
            analysis[5] = 0;
        }
    }

    /**
     * Keeps the given array and game by reference and counts only the first seven slots; negative
     * entries are empty slots, and the counts are not refreshed if pokerHand changes later.
     */
    public final void setHand(int[] pokerHand, CardGame cardGame) {
        this.deckCounts = cardGame;
        this.hand = pokerHand;
        this.cardCount = 0;
        for (int i = 0; i < 7; ++i) {
            if (this.hand[i] < 0) continue;
            ++this.cardCount;
        }
        CardUtil.countRanksAndSuits(this.hand, this.rankCounts, this.suitCounts);
    }

    /**
     * Runs tryCombos with each suit locked in which at least needed cards are held, so every
     * candidate is category 9. It keeps the one with the most held cards, with the higher code
     * breaking ties, while slot 5 sums the candidate counts of all suits tried.
     */
    public final boolean trySuitGroups(int needed, int[] analysis) {
        AnalysisAgent.clearCounts(analysis);
        int analysedSuits = 0;
        for (int suit = 0; suit < 4; ++suit) {
            if (this.suitCounts[suit] < needed || !this.tryCombos(needed, suit, this.scratchA)) continue;
            if (analysedSuits == 0 || this.scratchA[4] > analysis[4] || (this.scratchA[4] == analysis[4] && this.scratchA[0] > analysis[0])) {
                // The copy overwrites slot 5, so the earlier total is saved and added back.
                int combosCounted = analysis[5];
                for (int i = 0; i < 8; ++i) {
                    analysis[i] = this.scratchA[i];
                }
                analysis[5] = analysis[5] + combosCounted;
            } else {
                analysis[5] += this.scratchA[5];
            }
            ++analysedSuits;
        }
        return analysis[0] != 0;
    }

    /**
     * Looks for two rank groups to complete together, reporting category 7 when the leading group
     * is category 4 or above and category 3 otherwise. If a first group passes but no second group
     * exists, the single group is returned as found with true. A combination that needs too many
     * cards clears analysis and returns false.
     */
    public final boolean tryRuns(int bestCount, int maxForDiscard, int maxForOneRun, int lowestRank, boolean inARow, int[] analysis) {
        if (this.deckCounts == null || this.hand == null) {
            Log.error(" AnalysisAgent: drawing hand or game not set");
        }
        AnalysisAgent.clearCounts(analysis);
        // The first group needs ranks from lowestRank up, a secondary code above encode(2, 0, 0)
        // and at least bestCount held cards.
        if (!this.tryRankGroups(2, 1, maxForDiscard, lowestRank, 13, this.scratchA) || this.scratchA[6] <= HandEvaluator.encode(2, 0, 0) || this.scratchA[4] < bestCount) {
            return analysis[0] != 0;
        }
        for (int i = 0; i < 8; ++i) {
            analysis[i] = this.scratchA[i];
        }
        int firstRank = HandEvaluator.getSecondary(analysis[0]);
        // The second group is searched strictly above the first rank, then strictly below it, so
        // the two never share a rank.
        boolean foundMid = this.tryRankGroups(2, 1, maxForDiscard, firstRank + 1, 13, this.scratchA);
        if (!foundMid) {
            foundMid = this.tryRankGroups(2, 1, maxForDiscard, 1, firstRank - 1, this.scratchA);
        }
        if (!foundMid) {
            return analysis[0] != 0;
        }
        // With inARow, a second group of category 4 or above swaps places with a lower first group
        // so the larger group leads the code; slots 1 and 7 of the moved group are dropped.
        if (inARow && this.scratchA[0] / 10000 >= 4 && analysis[0] / 10000 < 4) {
            int saveBest = analysis[0];
            int saveBestCount = analysis[4];
            int saveBestDiscard = analysis[2];
            int saveBestRuns = analysis[5];
            int saveBestSecond = analysis[6];
            int saveBestDeck = analysis[3];
            for (int i = 0; i < 8; ++i) {
                analysis[i] = this.scratchA[i];
                this.scratchA[i] = 0;
            }
            this.scratchA[0] = saveBest;
            this.scratchA[4] = saveBestCount;
            this.scratchA[2] = saveBestDiscard;
            this.scratchA[5] = saveBestRuns;
            this.scratchA[6] = saveBestSecond;
            this.scratchA[3] = saveBestDeck;
            firstRank = HandEvaluator.getSecondary(analysis[0]);
        }
        int upperLimit;
        int lowLimit;
        if (analysis[0] / 10000 >= 4) {
            upperLimit = 7;
            lowLimit = 3 - analysis[4];
        } else {
            upperLimit = 3;
            lowLimit = 2 - analysis[4];
        }
        int scratchLow = HandEvaluator.getSecondary(this.scratchA[0]);
        // Total cards still missing: those for the first group plus those to make the second group
        // a pair. For a first group of category 4 with 2 held and a second group with 1 held, this
        // is 1 + 1 = 2.
        int lowLimitProvisional = 2 - this.scratchA[4] + lowLimit;
        // With cardCount 6 only one slot is empty, so in that example 2 - 1 == 1 downgrades a
        // category 7 attempt to category 3 and adds one to outs and count; any other shortfall
        // fails.
        if (lowLimitProvisional - 1 == 7 - this.cardCount && upperLimit == 7) {
            upperLimit = 3;
            analysis[2] += 1;
            analysis[5] += 1;
        } else if (lowLimitProvisional > 7 - this.cardCount) {
            AnalysisAgent.clearCounts(analysis);
            return false;
        }
        // When more than maxForOneRun cards are missing, a category 7 attempt missing exactly
        // maxForDiscard + 1 is downgraded the same way, and anything else fails.
        if (lowLimitProvisional > maxForOneRun) {
            if (lowLimitProvisional - 1 == maxForDiscard && upperLimit == 7) {
                upperLimit = 3;
                analysis[2] += 1;
                analysis[5] += 1;
            } else {
                AnalysisAgent.clearCounts(analysis);
                return false;
            }
        }
        // For category 3 with inARow, the higher of the two ranks goes first in the code.
        int code = inARow && upperLimit == 3 && scratchLow > firstRank ? HandEvaluator.encode(upperLimit, scratchLow, firstRank) : HandEvaluator.encode(upperLimit, firstRank, scratchLow);
        // Deck counts are summed when more than two cards are missing; otherwise the larger count
        // is kept, plus one if the other is non-zero.
        analysis[3] = lowLimitProvisional > 2 ? analysis[3] + this.scratchA[3] : (this.scratchA[3] > analysis[3] ? this.scratchA[3] + (analysis[3] > 0 ? 1 : 0) : analysis[3] + (this.scratchA[3] > 0 ? 1 : 0));
        // Outs become the mean of both groups' outs rounded up, so 3 and 2 give 3, or 0 when
        // nothing is missing.
        int averageRuns = (analysis[2] + this.scratchA[2] + 1) / 2;
        int deltaRuns = analysis[2] == 1 && this.scratchA[2] == 1 ? 1 : averageRuns;
        int newRuns = lowLimitProvisional == 0 ? 0 : deltaRuns;
        analysis[0] = code;
        analysis[4] += this.scratchA[4];
        analysis[2] = newRuns;
        return analysis[0] != 0;
    }

    static {
        // Alternative coefficient tables indexed like evaluate's eval array; evaluate reads them
        // only through its params argument.
        coeffsB = new int[]{4295, 3617, 2302, 8215, 6018, 2109, 3908, 4542, 5652, 4383, 5138, 2836, 2902, 530, 3042};
        coeffsC = new int[]{2987, 5547, 3354, 7529, 5223, 4788, 6210, 8773, 4947, 3787, 3889, 3505, 1412, 955, 6135};
    }

    /**
     * Starts a Monte Carlo run for the player at players[seat]. An active run is only
     * logged and then overwritten. The simulator is created once and reused, taking the new rng
     * each time.
     */
    public final void startSimulation(CardGame cardGame, int seat, SeededRandom rng) {
        // Only clearSimulation sets context back to null, so calling it between runs avoids this
        // log.
        if (this.context != null) {
            Log.error("AnalysisAgent.initMonteCarlo - calculation active - needs reset");
        }
        this.context = cardGame;
        this.simSeat = seat;
        // The simulator receives 6 as its slot argument on every batch of this run.
        this.lastSlot = 6;
        // The live seat count is remembered so simulate can detect that the game has moved on.
        this.liveCount = cardGame.numPlayers;
        this.trials = 0;
        this.totalScore = 0;
        this.average = 0.0f;
        if (this.sim == null) {
            this.sim = new MonteCarloSimulator((byte) 0);
        }
        // The generator is replaced on every start, so a reused simulator draws from the rng
        // passed here.
        this.sim.random = rng;
    }

    /**
     * Adds one batch of at least one trial, passing the seat's two hole cards, the community
     * cards, the live seat count and lastSlot to the simulator; does nothing when no run is
     * active.
     */
    public final void simulate(int trials) {
        if (this.context != null) {
            int n = trials <= 0 ? 1 : trials;
            // Log.shutdown is called when the seat count differs from the one recorded at start.
            if (this.liveCount != this.context.numPlayers) {
                Log.shutdown();
            }
            this.trials += n;
            int batchScore = this.sim.simulate(
                    this.context.players[this.simSeat].holeCards[0],
                    this.context.players[this.simSeat].holeCards[1],
                    this.context.comCards,
                    this.context.numPlayers,
                    this.lastSlot,
                    n);
            this.totalScore += batchScore;
            // The average covers every batch since startSimulation: 100 trials scoring 4000, then
            // 50 scoring 2500, give 6500 / 150, about 43.3.
            this.average = (float) this.totalScore / this.trials;
        }
    }

    /**
     * Ends the run but keeps trials, totalScore and average readable until the next
     * startSimulation resets them.
     */
    public final void clearSimulation() {
        this.simSeat = -1;
        this.context = null;
    }

    public final boolean isActive() {
        if (this.context == null) {
            return false;
        }
        return true;
    }

    public final float getAverage() {
        return this.average;
    }

    public final int getTrials() {
        return this.trials;
    }

    /**
     * The seat count recorded by startSimulation, or -1 before the first one.
     */
    public final int getLiveCount() {
        return this.liveCount;
    }

    /**
     * Searches windows of five consecutive ranks, with the top rank running from just above the
     * highest held rank down to 4, for the one with the most held cards that the deck and empty
     * slots can still complete. With lockSuit set, only that suit counts and the result is
     * category 9, otherwise 5. Slots 6 and 7 then hold the suited count and the target suit, not
     * codes.
     */
    public final boolean tryCombos(int needed, int lockSuit, int[] analysis) {
        if (this.deckCounts == null || this.hand == null) {
            Log.error(" AnalysisAgent: drawing hand or game not set");
        }
        // Ranks below this value have already had their outs counted by a higher window, so
        // overlapping windows count each missing rank once; it is reset to 14 while nothing has
        // been accepted.
        int lowestRank = 14;
        CardUtil.copyHand(this.hand, this.sortedHand);
        CardUtil.sortByRank(this.sortedHand, false);
        AnalysisAgent.clearCounts(analysis);
        int highestRank = 13;
        while (this.rankCounts[highestRank] == 0 && highestRank > 0) {
            --highestRank;
        }
        // Only index 0 is held, or nothing at all, so there is no search.
        if (highestRank == 0) {
            return false;
        }
        // The top may sit up to 5 - needed ranks above the highest held rank; for example, highest
        // 9 and needed 2 start at 12.
        highestRank += 5 - needed;
        int topCalc = highestRank > 13 ? 13 : highestRank;
        for (int i = topCalc; i >= 4; --i) {
            int pos = 0;
            // Below top rank 6 the hand is re-sorted with the other order flag before scanning.
            if (i < 6) {
                CardUtil.sortByRank(this.sortedHand, true);
            }
            // With a locked suit, leading cards of other suits are passed over first.
            if (lockSuit >= 0) {
                while (pos < 7 && this.sortedHand[pos] >= 0 && CardUtil.suit(this.sortedHand[pos]) != lockSuit) {
                    ++pos;
                }
            }
            // skip cards ranked above the top of this straight
            while (pos < 7 && this.sortedHand[pos] >= 0 && CardUtil.rankAceHigh(this.sortedHand[pos]) > i) {
                ++pos;
            }
            boolean fitsAfterDiscardingNeeded = true;
            int wantedRank = i;
            int topHeld = -1;
            int heldCount = 0;
            int outCount = 0;
            int deckCount = 0;
            int suitedCount = 0;
            int targetSuit = -1;
            while (wantedRank >= i - 4 && fitsAfterDiscardingNeeded) {
                // The cards ran out before five ranks were covered.
                if (pos > 6) {
                    fitsAfterDiscardingNeeded = false;
                    break;
                }
                int cardRank = CardUtil.rank(this.sortedHand[pos]);
                int cardSuit = CardUtil.suit(this.sortedHand[pos]);
                // Rank 0 is matched as 13 when rank 13 is the one wanted.
                if (cardRank == 0 && wantedRank == 13) {
                    cardRank = 13;
                }
                boolean rankCovered;
                if (cardRank == wantedRank && (cardSuit == lockSuit || lockSuit < 0)) {
                    if (cardRank > topHeld) {
                        topHeld = cardRank;
                    }
                    if (lockSuit >= 0) {
                        targetSuit = lockSuit;
                    } else if (targetSuit < 0) {
                        // pick the suit with the most cards in hand
                        targetSuit = cardSuit;
                        for (int suit = 0; suit < 4; ++suit) {
                            if (this.suitCounts[suit] > this.suitCounts[targetSuit]) {
                                targetSuit = suit;
                            }
                        }
                    }
                    ++heldCount;
                    if (cardSuit == targetSuit) {
                        ++suitedCount;
                    }
                    // pass over further cards of this rank, counting those of the target suit
                    while (++pos < 7 && CardUtil.rank(this.sortedHand[pos]) == wantedRank) {
                        if (CardUtil.suit(this.sortedHand[pos]) == targetSuit) {
                            ++suitedCount;
                        }
                    }
                    rankCovered = true;
                } else if (lockSuit >= 0) {
                    // With a locked suit, a missing rank is covered only if that exact card can
                    // still come; the card for rank 13 is built with rank 0.
                    int missingCard = wantedRank == 13 ? CardUtil.card(lockSuit, 0) : CardUtil.card(lockSuit, wantedRank);
                    rankCovered = this.deckCounts.isCardAvailable(missingCard);
                    if (wantedRank < lowestRank) {
                        ++deckCount;
                        ++outCount;
                        lowestRank = wantedRank;
                    }
                } else {
                    // Without a lock, any remaining card of the rank covers it, and all of them
                    // count as outs.
                    rankCovered = this.deckCounts.getRankCount(wantedRank) > 0;
                    if (wantedRank < lowestRank) {
                        outCount += this.deckCounts.getRankCount(wantedRank);
                        deckCount += this.deckCounts.getRankCount(wantedRank);
                        lowestRank = wantedRank;
                    }
                }
                if (rankCovered) {
                    --wantedRank;
                } else if (targetSuit < 0) {
                    // nothing held for this straight yet: skip the card and try the same rank again
                    ++pos;
                } else {
                    // A gap after a card has been held ends this window.
                    fitsAfterDiscardingNeeded = false;
                }
            }
            // Accepted when every rank was covered, at least needed cards are held and the 5 -
            // heldCount missing cards fit the empty slots.
            if (fitsAfterDiscardingNeeded && heldCount >= needed && 5 - heldCount <= 7 - this.cardCount) {
                // needed 1 gives 1, needed 2 and 3 give 2, and needed 4 gives 3.
                int minSuited = needed - 1;
                if (minSuited < 2) {
                    minSuited = needed;
                }
                if (analysis[0] == 0 || heldCount > analysis[4]) {
                    int handType = 5;
                    if (lockSuit >= 0) {
                        handType = 9;
                    }
                    analysis[0] = HandEvaluator.encode(handType, i, 0);
                    analysis[1] = topHeld;
                    analysis[4] = heldCount;
                    analysis[2] = outCount;
                    analysis[3] = deckCount;
                    // The suited count and suit are written only when enough held cards share the
                    // target suit; otherwise slots 6 and 7 keep earlier values.
                    if (suitedCount >= minSuited) {
                        analysis[6] = suitedCount;
                        analysis[7] = targetSuit;
                    }
                    analysis[5] = 1;
                } else if (heldCount == analysis[4]) {
                    analysis[2] = (analysis[2] >> 1) + outCount;
                    analysis[3] = analysis[3] + deckCount;
                    ++analysis[5];
                }
            } else if (analysis[0] == 0) {
                lowestRank = 14;
            }
            // Stops once more than seven windows are tied at the best held count.
            if (analysis[5] > 7) {
                break;
            }
        }
        return analysis[0] != 0;
    }

    /**
     * Picks the suit with the most held cards, with the higher top rank breaking ties, among suits
     * where at least needed cards are held, hand and deck together reach five, and the missing
     * cards fit the empty slots. Slot 5 counts every suit that qualified.
     */
    final boolean tryFlush(int needed, int[] analysis) {
        if (this.deckCounts == null || this.hand == null) {
            Log.error(" AnalysisAgent: drawing hand or game not set");
        }
        AnalysisAgent.clearCounts(analysis);
        int i = 0;
        while (i < 4) {
            if (this.suitCounts[i] >= needed && this.suitCounts[i] + this.deckCounts.getSuitCount(i) >= 5 && 5 - this.suitCounts[i] <= 7 - this.cardCount) {
                int highCard = 0;
                int j = 0;
                while (j < 7) {
                    int cardRank;
                    // Empty slots are -1 here; the highest ace-high rank of the suit becomes the
                    // code's rank and slot 1.
                    if (this.hand[j] != -1 && CardUtil.suit(this.hand[j]) == i && (cardRank = CardUtil.rankAceHigh(this.hand[j])) > highCard) {
                        highCard = cardRank;
                    }
                    ++j;
                }
                int candidate = HandEvaluator.encode(6, highCard, 0);
                if (analysis[0] == 0 || analysis[4] < this.suitCounts[i] || (analysis[4] == this.suitCounts[i] && highCard > analysis[1])) {
                    analysis[0] = candidate;
                    analysis[1] = highCard;
                    analysis[4] = this.suitCounts[i];
                    // Slot 3 is the deck's count of the suit and slot 2 that count less the cards
                    // still needed, so 3 held and 9 in the deck give 7; a complete five sets both
                    // to 0.
                    analysis[2] = this.deckCounts.getSuitCount(i);
                    analysis[3] = this.deckCounts.getSuitCount(i);
                    if (analysis[4] == 5) {
                        analysis[2] = 0;
                        analysis[3] = 0;
                    } else {
                        analysis[2] = analysis[2] - (5 - this.suitCounts[i]);
                    }
                }
                analysis[5] += 1;
            }
            ++i;
        }
        return analysis[0] != 0;
    }

    /**
     * Scans ranks from upper (capped at 13) down to lower (raised to 1), so rank 0 is never
     * checked. Each rank yields at most one group, tried as category 8, then 4, then 2, and the
     * missing cards must fit the deck, the empty slots and maxDiscard. A minGroupSize of 3 rules
     * out pairs, and 4 also rules out category 4.
     */
    public final boolean tryRankGroups(int minGroupSize, int minRankCount, int maxDiscard, int lower, int upper, int[] analysis) {
        if (this.deckCounts == null || this.hand == null) {
            Log.error(" AnalysisAgent: drawing hand or game not set");
        }
        AnalysisAgent.clearCounts(analysis);
        int rank = upper > 13 ? 13 : upper;
        if (lower <= 0) {
            lower = 1;
        }
        for (; rank >= lower; --rank) {
            // minRankCount is the fewest cards of the rank that must already be held.
            if (this.rankCounts[rank] < minRankCount) continue;
            int available = this.rankCounts[rank] + this.deckCounts.getRankCount(rank);
            int candidate = 0;
            int outs = 0;
            // Each size is tried only if hand and deck together have enough cards, and the missing
            // cards fit both the empty slots and maxDiscard.
            if (available > 3 && 4 - this.rankCounts[rank] <= 7 - this.cardCount && 4 - this.rankCounts[rank] <= maxDiscard) {
                candidate = HandEvaluator.encode(8, rank, 0);
                if (this.rankCounts[rank] < 4) {
                    outs = 1;
                }
            } else if (available > 2 && minGroupSize < 4 && 3 - this.rankCounts[rank] <= 7 - this.cardCount && 3 - this.rankCounts[rank] <= maxDiscard) {
                candidate = HandEvaluator.encode(4, rank, 0);
                // Outs for category 4: 3 when three remain in the deck, the held count when two
                // remain, and 1 when one remains and fewer than three are held.
                if (this.deckCounts.getRankCount(rank) == 3) {
                    outs = 3;
                } else if (this.deckCounts.getRankCount(rank) == 2) {
                    outs = this.rankCounts[rank];
                } else if (this.deckCounts.getRankCount(rank) == 1 && this.rankCounts[rank] < 3) {
                    outs = 1;
                }
            } else if (available > 1 && minGroupSize < 3 && 2 - this.rankCounts[rank] <= 7 - this.cardCount && 2 - this.rankCounts[rank] <= maxDiscard) {
                candidate = HandEvaluator.encode(2, rank, 0);
                if (this.rankCounts[rank] < 2) {
                    outs = this.deckCounts.getRankCount(rank);
                }
            }
            if (candidate != 0) {
                int held = this.rankCounts[rank];
                // More held cards win before a higher code; the displaced best moves into slot 6
                // and slot 6 into 7, while other candidates enter slot 6 or 7 by code alone.
                if (held > analysis[4] || (held == analysis[4] && candidate > analysis[0])) {
                    analysis[7] = analysis[6];
                    analysis[6] = analysis[0];
                    analysis[0] = candidate;
                    analysis[4] = held;
                    analysis[2] = outs;
                    analysis[3] = this.deckCounts.getRankCount(rank);
                } else if (candidate > analysis[6]) {
                    analysis[7] = analysis[6];
                    analysis[6] = candidate;
                } else if (candidate > analysis[7]) {
                    analysis[7] = candidate;
                }
                analysis[5] += 1;
            }
        }
        return analysis[0] != 0;
    }

    public static final int[] coeffsE;

    public static final int[] coeffsF;
    public static final int[] defaultCoeffs;

    static {
        coeffsA = new int[]{4308, 3430, 2286, 9488, 5936, 2022, 3665, 6164, 5574, 4445, 5221, 2837, 3030, 2016, 3495};
        // The table evaluate falls back to when params is null; coeffsF holds the same values in a
        // separate array.
        defaultCoeffs = new int[]{2858, 5423, 2385, 6660, 5219, 3090, 7569, 9220, 4797, 3856, 5970, 5501, 1872, 1060, 6885};
        coeffsE = new int[]{4277, 7304, 1829, 3864, 7288, 3329, 6665, 5340, 3011, 3228, 5385, 5502, 2134, 1113, 7852};
        coeffsF = new int[]{2858, 5423, 2385, 6660, 5219, 3090, 7569, 9220, 4797, 3856, 5970, 5501, 1872, 1060, 6885};
    }
}
