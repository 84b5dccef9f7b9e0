/*
 * Runs a community-card poker hand as a stepped state machine over a fixed seat array: beginDeal
 * resets the hand, runActions does the work of the current step, and advanceStep moves the step
 * on, so callers alternate runActions and advanceStep while phase stays below 10. Steps 1 to 6
 * shuffle, post two blinds and deal two hole cards. Steps 7, 12, 15 and 18 are betting turns,
 * separated by community-card deals and round starts. Step 19 ranks the hands still in, step 20
 * pays out the pot place by place, and step 21 removes busted players. Betting state is shared by
 * these steps and by commit, which moves chips from a player into potTotal and lowers that
 * player's handNet; this state includes callAmount, minRaise, maxRaise, potTotal and the
 * actionFlags and validMask bit masks. A card-tracking pool made of cardAvailable, ranksLeft and
 * suitsLeft changes as community cards are drawn and as holdCards and releaseHold reserve or
 * return cards, and its getters expose the counts.
 */
package player.stats;

import app.random.SeededRandom;
import s1mOn.debug.Log;

/**
 *  The CardGame is the central state-machine and engine for a multi-player poker game involving community cards.
 *  It orchestrates the flow of rounds, including dealing, betting, showdowns, and pot distribution.
 */
public final class CardGame {

    /**
     * Fixed at construction. It is 0 when the constructor is asked for more than 12 seats, and in
     * that case init never runs and the arrays stay null.
     */
    public final int seatCount;

    /**
     * Set by beginDeal and runActions, and cleared in a betting step while the seat has not yet
     * decided; advanceStep does nothing while it is false.
     */
    protected boolean actionReady;

    /**
     * Seeded from the clock in both constructors and also passed to GameFactory; it drives the
     * shuffle, randomInt and the odd-chip draw at payout.
     */
    final SeededRandom rng = new SeededRandom();

    /**
     * Chooses how computeBetAmount sizes a bet and how updateBetLimit caps it; only values 0 to 3
     * are handled.
     */
    protected int bettingMode = 0;

    protected int baseLimit;

    /**
     * Raises made in the current betting round; startRound resets it, and the third raise removes
     * bit 64 from actionFlags.
     */
    protected int raiseCount;

    /**
     * Counts bets and raises in the round; startRound resets it to 0.
     */
    protected int actionCount;

    /**
     * Bit mask of the actions offered in the round. startRound sets it, betting steps add and
     * clear bits, and prepareAction copies it into validMask for the seat to act.
     */
    protected int actionFlags;

    /**
     * Per-turn mask passed to takeTurn; a chosen status that shares no bit with it is ignored in
     * runActions.
     */
    protected int validMask;

    /**
     * Bet size for the round: one unit, or two units after step 10 in mode 0. An opening bet is
     * never smaller than this.
     */
    protected int roundLimit;

    /**
     * Smallest raise allowed. It starts each round at roundLimit, and in modes above 1 it grows to
     * the largest raise made.
     */
    protected int minRaise;

    protected int maxRaise;

    /**
     * Round total that a seat must match. After each betting action it is rebuilt from the highest
     * roundBet.
     */
    protected int callAmount;

    /**
     * Sum of every chip committed this hand; beginDeal resets it to 0.
     */
    protected int potTotal;

    /**
     * Scratch list of seats at the place being paid in step 20, later sorted by pending pot.
     */
    protected int[] winnerSeats;

    /**
     * Pending pots of winnerSeats, captured after sorting so that caps applied during the pass do
     * not change the comparisons.
     */
    protected int[] sortVals;

    /**
     * Finishing place per seat from step 19. Tied hands share a place and the next place skips
     * past them; status-4 seats get -1.
     */
    private int[] places;

    /**
     * Seats in showdown order, best hand first, followed by the status-4 seats; read through
     * getSeatOrder.
     */
    private int[] orderedSeats;

    /**
     * Cards are dealt from index deckCount - 1 downward, so the top of the deck is the high end of
     * the array.
     */
    private int[] deck;

    private int deckCount;

    /**
     * Makes the next step 1 deal the deck set by setDeck without a refill or shuffle; it is
     * cleared again at that step.
     */
    private boolean deckStacked;

    protected int sweptPots;

    protected int startStack;

    /**
     * Bit 8 stops settleRound from marking chip-less players and is what isFrozen reports; bit 4
     * skips the blinds and every betting step.
     */
    protected int ruleFlags;

    /**
     * Slots 0 to playerCount - 1 hold the players in the game. settleRound can move a busted
     * player just past playerCount with seat -1, so later slots may still hold objects.
     */
    public Player[] players;

    public int playerCount;

    /**
     * Seats not on status 4, counted at each round start and lowered by each status-4 action; when
     * it falls to 1, the remaining seat gets status 256.
     */
    public int numPlayers;

    /**
     * Set to the player count by prepareForRound in human games; it is not read in this class.
     */
    public int numPlayersPerRound;

    /**
     * Players still in the game for placing purposes; settleRound lowers it by the number busted
     * each hand and uses it to give places.
     */
    protected int plrsPerRound;

    /**
     * Availability of each of the 52 card ids, kept apart from the deck order; markCardUsed and
     * restoreCard keep it in step with ranksLeft, suitsLeft and numOfCardsLeft.
     */
    protected boolean[] cardAvailable;

    protected int[] ranksLeft;

    protected int[] suitsLeft;

    protected int numOfCardsLeft;

    /**
     * Seven slots laid out like holeCards. beginDeal fills them with -1, and only slots 2 to 6
     * receive board cards.
     */
    protected int[] comCards;

    protected HandEvaluator scorer;

    protected PlayerStats stats;

    /**
     * Board copy given to the scorer at each round start, so the scorer receives a copy rather
     * than comCards.
     */
    protected int[] boardCopy;

    /**
     * Position in the hand's step sequence, 1 to 22. It is set by beginDeal and advanceStep, and
     * runActions reads it to choose its work.
     */
    protected int step;

    /**
     * Last slot dealt by dealCommunity. It tags recorded actions with the round and is compared
     * with allInRound.
     */
    protected int roundNumber;

    protected int currentSeat;

    protected int startSeat;

    /**
     * Moves on by one at each hand after the first and wraps to 0; blinds start from the seat
     * after it, or from it when two play.
     */
    protected int dealer;

    /**
     * A value of 1 makes isHumanGame true, which switches settleRound and prepareForRound to
     * placing busted players.
     */
    protected int humanControlled = 0;

    protected boolean initialized = false;

    /**
     * When positive, unit doubles each time handsPlayed is a multiple of it in human games; the
     * default -999 never triggers the doubling.
     */
    protected int tickInterval = -999;

    /**
     * Two card ids reserved by holdCards, with -1 for an empty slot; null while nothing is held.
     */
    protected int[] heldCards = null;

    /**
     * Reused by every notifyAction call, so each player receives the same object as its pending
     * action.
     */
    HandState userAction = new HandState();

    protected int handsPlayed = 0;

    /**
     * Coarse state of the hand. runActions only works at 1 and moves it to 2, and step 22 sets 3.
     * Values of 10 and above end the game: phaseTo and beginDeal both refuse to go on.
     */
    protected int phase = 0;

    /**
     * True when more than one seat reaches step 19 without status 4.
     */
    protected boolean showdown = false;

    /**
     * Betting unit. The blinds are half a unit and one unit, and payouts are rounded to multiples
     * of half a unit.
     */
    protected int unit = 10;

    protected int pendingSettle = -1;

    /**
     * Round in which only one active seat was left beside all-in seats; it is 0 until then. While
     * it is set, betting is limited to calling or checking.
     */
    protected int allInRound = 0;

    /**
     * Blinds still to post in step 3. It is 2 after startRound(true) and counts down by one for
     * each blind.
     */
    private int blindsOwed = 0;

    /**
     *  Initialize a default CardGame with the maximum number of seats (12).
     */
    public CardGame() {

        rng.setSeed(System.currentTimeMillis());
        GameFactory.setRandom(rng);
        // The no-argument game always has the full 12 seats.
        this.seatCount = 12;
        init();

    }

    /**
     *  Initialize a CardGame with a specific number of seats.
     *
     * @param p The number of player seats (up to 12).
     */
    public CardGame(int p) {

        rng.setSeed(System.currentTimeMillis());
        GameFactory.setRandom(rng);
        // More than 12 seats is refused with a logged error. seatCount stays 0 and init is
        // skipped, so no arrays are allocated.
        if (p > 12) {
            Log.error("Game: cannot run with more than 12 seats.");
            seatCount = 0;
        } else {
            seatCount = p;
            init();
        }

    } // constructor

    /** Allocates arrays and resets game state. */
    private void init() {

        playerCount = 0;
        players = new Player[seatCount];
        places = new int[seatCount];
        orderedSeats = new int[seatCount];
        deck = new int[52];
        cardAvailable = new boolean[52];
        ranksLeft = new int[14];
        suitsLeft = new int[4];
        comCards = new int[7];
        boardCopy = new int[7];
        scorer = new HandEvaluator();
        stats = new PlayerStats();
        winnerSeats = new int[seatCount];
        sortVals = new int[seatCount];
        // Both constructors seed before init, so this only seeds when the generator reports it is
        // not seeded.
        if (!rng.isSeeded()) {
            long s = System.currentTimeMillis();
            rng.setSeed(s);
        }
        // Step 0 makes advanceStep only reset phase to 0 until beginDeal sets step 1.
        step = 0;
        dealer = 0;
        System.gc();

    }

    /** Removes empty seats and compacts the player array. */
    private void removeEmptySeats() {
        // Each null slot is closed up by shifting later slots down, and i steps back so the slot
        // just filled is checked too. A dealer sitting on a removed slot moves to the next index,
        // wrapping at seatCount.
        for (int i = 0; i < playerCount; i++) {
            if (players[i] == null) {
                if (dealer == i) {
                    dealer++;
                    if (dealer >= seatCount)
                        dealer = 0;
                }
                for (int k = i + 1; k < seatCount; k++)
                    players[k - 1] = players[k];
                playerCount--;
                i--;
            }
        }
        reindexSeats();
    }

    /** Refreshes each player's index after structural changes. */
    private void reindexSeats() {
        // Keeps each player's index equal to its array slot after the array has been shifted.
        for (int i = 0; i < playerCount; i++) {
            players[i].index = i;
        }
    }

    /**
     *  Refills the deck and resets the card counters.
     */
    private void resetDeck() {

        // Puts all 52 ids back into the pool: four of each rank, counting the extra ace slot, and
        // thirteen of each suit.
        CardUtil.fillDeck(deck);
        deckCount = 52;
        numOfCardsLeft = 52;
        for (int i = 0; i < numOfCardsLeft; i++)
            cardAvailable[i] = true;
        for (int i = 0; i < 14; i++)
            ranksLeft[i] = 4;
        for (int i = 0; i < 4; i++)
            suitsLeft[i] = 13;

    }

    /**
     *  Marks busted players after a hand and removes them from the table.
     */
    private void settleRound() {

        int i, j, k, m;
        for (i = 0; i < playerCount; i++) {
            // Unless bit 8 of ruleFlags is set, every chip-less player gets status 512 before
            // either branch below runs.
            if ((ruleFlags & 8) == 0) {
                Player p = players[i];
                if (p.chips <= 0)
                    p.hand.setStatus(512);
            }
        }
        if (isHumanGame()) {
            // j: players already ranked out, k: players busted in this hand
            j = 0;
            k = 0;
            for (i = 0; i < playerCount; i++) {
                if (players[i].place >= 0) {
                    j++;
                    players[i].hand.setStatus(512);
                } else if (players[i].hand.getStatus() == 512 || (players[i].hand.getStatus() & 384) == 128 || players[i].chips <= 0) {
                    k++;
                    players[i].hand.setStatus(512);
                }
            }
            if (k > 0 || j > 0) {
                // When exactly one player is neither already placed nor busted this hand, that
                // player takes place 1 and phase 11 ends the game.
                if (playerCount - k - j == 1) {
                    for (i = 0; i < playerCount; i++) {
                        if (players[i].hand.getStatus() != 512 && players[i].place < 0) {
                            players[i].place = 1;
                        }
                    }
                    phase = 11;
                }
                // Players busted in the same hand share the place just below those still in. For
                // example, with 6 still playing and 2 busted, both get 6 - 2 + 1 = 5.
                m = plrsPerRound - k + 1;
                for (i = 0; i < playerCount; i++) {
                    if (players[i].hand.getStatus() == 512) {
                        if (players[i].place < 0) {
                            players[i].place = m;
                        }
                        // A busted player with playerId -2 ends the game with phase 11. Any other
                        // busted player sets phase 13, unless phase is already 11.
                        if (players[i].playerId == -2)
                            phase = 11;
                        else if (phase != 11)
                            phase = 13;
                        // Rotates the busted player past the end of the active range. The object
                        // stays in the array with seat -1.
                        if (phase != 11) {
                            Player r = players[i];
                            for (int n = i + 1; n < playerCount; n++)
                                players[n - 1] = players[n];
                            players[playerCount - 1] = r;
                            r.seat = -1;
                            playerCount--;
                            i--;
                        }
                    }
                }
            }
            // Lowering plrsPerRound by this hand's busts makes the next bust start from a lower
            // place.
            plrsPerRound -= k;
            // handsPlayed was already raised in step 20, so the doubling follows the hand that
            // reached the multiple.
            if (tickInterval > 0 && handsPlayed % tickInterval == 0)
                unit *= 2;
        } else {
            // Without human placing, a busted player who is not sitting out is rotated past the
            // end and dropped from the count, and fewer than two players left sets phase 10. A
            // busted player who is sitting out stays in place and sets phase 12.
            for (i = 0; i < playerCount; i++) {
                int h = players[i].hand.getStatus();
                if (h == 512 || (h & 384) == 128 || players[i].chips <= 0) {
                    players[i].hand.setStatus(512);
                    if (!players[i].isSittingOut()) {
                        Player r = players[i];
                        for (k = i + 1; k < playerCount; k++)
                            players[k - 1] = players[k];
                        players[playerCount - 1] = r;
                        r.seat = -1;
                        playerCount--;
                        i--;
                        if (playerCount < 2)
                            phaseTo(10);
                        continue;
                    }
                    phaseTo(12);
                }
            }
        }
        // Rebuilds the indices after the rotations, so each remaining player's index matches its
        // slot.
        reindexSeats();
    }

    /** Calculates max raise amount per betting mode. */
    private void updateBetLimit() {

        int afterCall;
        // The cap starts at minRaise. Mode 1 replaces it with ten units, and mode 2 raises it to
        // the pot when the pot is larger. For example, with unit 10 in mode 1, a seat holding 80
        // chips and owing 20 gets a cap of min(100, 60) = 60.
        maxRaise = minRaise;
        if (bettingMode == 1) {
            maxRaise = unit * 10;
        }
        if (bettingMode == 2 && maxRaise < potTotal) {
            maxRaise = potTotal;
        }
        // afterCall is getChips() minus what the seat still owes. No raise may exceed it. For
        // example, 300 chips with 40 to call give 260.
        afterCall = players[currentSeat].getChips() - getAmountToCall(players[currentSeat]);
        if (bettingMode == 3) {
            maxRaise = afterCall;
        } else if (maxRaise > afterCall) {
            maxRaise = afterCall;
        }

    }

    /** Moves action clockwise to the next active seat.
     * @return True if turn changed. */
    private boolean advanceTurn() {

        // Shadows the startSeat field; it marks where the walk began so that a full lap can be
        // detected.
        int startSeat;
        startSeat = this.currentSeat;
        boolean result = false;
        // Walks forward with wrap-around and skips status-4 seats, copying each skipped seat's
        // hand into previousHand. It returns false as soon as it gets back to the starting seat.
        do {
            this.currentSeat++;
            if (this.currentSeat == playerCount)
                this.currentSeat = 0;
            if (this.currentSeat == startSeat)
                return result;
            if (players[this.currentSeat].hand.getStatus() == 4)
                players[this.currentSeat].previousHand.copyFrom(players[this.currentSeat].hand);
        } while (players[this.currentSeat].hand.getStatus() == 4);
        // A status-256 seat gets the turn position, but the result stays false and the bet cap is
        // left as it was.
        if (players[this.currentSeat].hand.getStatus() != 256) {
            updateBetLimit();
            result = true;
        }
        return result;

    }

    /** Prepares legal actions for the current player. */
    private final void prepareAction() {

        int owed;
        Player p;
        p = players[currentSeat];
        // owed is what the seat still owes. A seat that cannot cover more than that loses bit 64.
        owed = callAmount - p.roundBet;
        validMask = actionFlags;
        if (p.chips <= owed) {
            validMask &= ~64;
        }
        // Once allInRound is set, a seat that owes nothing and is not all-in is left with only bit
        // 8.
        if (allInRound > 0 && owed == 0 && p.hand.getStatus() != 128) {
            validMask = 8;
        }
        players[currentSeat].startTurn();

    }

    /** Finds highest current commitment. */
    private final int maxCommitted() {

        int max, j;
        max = 0;
        // Returns 0 when nobody has put anything in this round.
        for (j = 0; j < playerCount; j++) {
            if (players[j].roundBet > max)
                max = players[j].roundBet;
        }
        return max;

    }

    /**
     * @return true if only one player remains active/unfolded while others are all-in,
     *         false otherwise.
     */
    private boolean hasAllInAndOneActive() {

        int i;
        boolean atLeastOneAllInPlayer;
        int activeCount;
        boolean allIn;
        boolean result;
        atLeastOneAllInPlayer = false;
        activeCount = 0;
        result = true;
        // Status-128 seats count as all-in, and every other seat except status 4 counts as active.
        // The result needs at least one all-in and exactly one active, so statuses 128, 0, 4 give
        // true, while 128, 0, 0 give false.
        for (i = 0; i < playerCount; i++) {
            allIn = players[i].hand.getStatus() == 128;
            if (allIn) {
                atLeastOneAllInPlayer = true;
            } else {
                if (players[i].hand.getStatus() != 4) {
                    activeCount++;
                }
            }
        }
        result = result & atLeastOneAllInPlayer & (activeCount == 1 ? true : false);
        return result;

    }

    /** Builds side pots for all-in players. */
    private void buildSidePots() {

        int i;
        int j;
        int cap;
        int stake;
        boolean shouldAdjust;
        for (i = 0; i < playerCount; i++) {
            if (players[i].hand.getStatus() == 128) { // all-in
                // A side pot is sized only once: an all-in seat whose pot is already nonzero is
                // skipped.
                if (players[i].pot == 0) { // not yet set
                    shouldAdjust = false;
                    // cap is this all-in's own total stake, because commit drives handNet
                    // negative. Each seat adds its stake up to that cap. For example, a cap of 50
                    // against stakes of 100 and 30 gives 50 + 50 + 30 = 130.
                    cap = -players[i].handNet;
                    for (j = 0; j < playerCount; j++) {

                        stake = -players[j].handNet;
                        if (stake > cap) {
                            shouldAdjust = true; // we adjust down the lower all-in
                            stake = cap;
                        }
                        players[i].pot += stake;

                    }
                    // From step 18 on, an all-in whose stake was at least every other stake keeps
                    // no side pot. Its hand is saved to previousHand, its status becomes 16 and
                    // its pot is cleared.
                    if (step >= 18) {
                        if (!shouldAdjust) {
                            players[i].previousHand.copyFrom(players[i].hand);
                            players[i].hand.setStatus(16);
                            players[i].pot = 0;
                        }
                    }

                }
            }
        }

    }

    /** Computes raise amount based on betting mode. */
    private int computeBetAmount(int bet, int minSize, int size) {

        // Mode 0 adds the fixed minSize. Mode 1 clamps size between minSize and maxRaise. Mode 2
        // clamps size between minSize and the pot. Mode 3 clamps size between minSize and the
        // seat's chips. For example, in mode 2 a call of 20 with minSize 10, size 5 and pot 80
        // gives 30.
        switch (bettingMode) {
            case 0: {
                bet += minSize;
                break;
            }
            case 1: {
                if (size < minSize)
                    size = minSize;
                bet += size > maxRaise ? maxRaise : size;
                break;
            }
            case 2: {
                if (size < minSize)
                    size = minSize;
                if (size > potTotal)
                    size = potTotal;
                bet += size;
                break;
            }
            case 3: {
                if (size < minSize)
                    size = minSize;
                bet += size > players[currentSeat].chips ? players[currentSeat].chips : size;
                break;
            }
            default:
                // Any mode outside 0 to 3 calls Log.shutdown, and bet itself is not changed.
                Log.shutdown();
        }
        return bet;

    }

    /** Draws top card from deck.
     * @return Card id. */
    private int drawCard(boolean use) {

        int card;
        // An empty deck yields -1. The use flag decides whether the card leaves the tracking pool;
        // hole cards are drawn without it.
        if (deckCount == 0) {
            card = -1;
        } else {
            card = deck[deckCount - 1];
            deckCount--;
            if (use) {
                markCardUsed(card);
            }
        }
        return card;

    }

    /** Commits player bet to the pot. */
    private void commit(Player p, int target) {

        // The target is this round's total for the seat, at least 1. Only the part beyond roundBet
        // is taken from chips.
        if (target <= 0)
            target = 1;
        target -= p.roundBet;
        // Asking for as much as the seat holds, or more, puts in all its chips and gives it status
        // 128, so chips never go below zero. For example, target 100 with roundBet 20 and 50 chips
        // commits 50.
        if (target >= p.chips) {
            target = p.chips;
            p.hand.setStatus(128);
        }
        p.bonus = target;
        p.chips -= target;
        p.roundBet += target;
        p.handNet -= target;
        p.hand.setAmount(target);
        potTotal += target;
        // When this commit leaves one active seat beside all-ins, the current round is recorded
        // the first time. callAmount becomes the chips just added until the betting step rebuilds
        // it.
        if (hasAllInAndOneActive()) {
            if (allInRound == 0)
                allInRound = roundNumber;
            callAmount = target;
        }

    }

    /** Prepares state for a new betting round. */
    private void startRound(boolean postBlinds) {

        int i;
        Player p;
        int status;
        int seat;
        CardUtil.copyHand(comCards, boardCopy);
        scorer.evaluate(boardCopy);

        numPlayers = 0;
        // All-in seats keep status 128 and only lose their amount. Other seats except status 4
        // return to status 0, and everyone's round bet and bonus are cleared.
        for (i = 0; i < playerCount; i++) {
            p = players[i];
            status = p.hand.getStatus();
            if (status == 128) {
                p.hand.setAmount(0);
            } else if (status != 4) {
                p.hand.setStatus(0);
            }
            if (status != 4)
                numPlayers++;
            p.roundBet = 0;
            p.bonus = 0;
            p.onHandStart();
        }

        blindsOwed = 0;
        callAmount = 0;
        // With blinds, two are owed and a seat must match one unit to call.
        if (postBlinds) {
            blindsOwed = 2;
            callAmount = unit;
        }
        raiseCount = 0;
        actionCount = 0;
        roundLimit = unit;
        // In mode 0 the bet size doubles once step passes 10, which covers the rounds started at
        // steps 11, 14 and 17.
        if (step > 10 && bettingMode == 0)
            roundLimit = unit * 2;

        minRaise = roundLimit;
        updateBetLimit();
        currentSeat = -1;
        seat = dealer + 1;
        // heads-up: the dealer posts the first blind
        if (blindsOwed > 0 && playerCount == 2)
            seat = dealer;
        // Finds the first seat to act after the dealer. While blinds are owed the first seat
        // reached is taken whatever its status; otherwise it is the first seat not on status 4.
        // The search stops on reaching the dealer, and seat 0 is used when nothing was found.
        do {
            if (seat >= playerCount)
                seat = 0;
            p = players[seat];
            if (blindsOwed > 0) {
                currentSeat = seat;
            } else if (p.hand.getStatus() != 4) {
                currentSeat = seat;
            }
            seat++;
        } while (seat != dealer && currentSeat < 0);
        if (currentSeat < 0)
            currentSeat = 0;
        startSeat = currentSeat;
        if (blindsOwed > 0) {
            // Blind rounds open with flag set 84 and the others with 44. An all-in endgame already
            // in place cuts this down to bit 8.
            actionFlags = 84;
        } else {
            actionFlags = 44;
        }
        if (bettingMode == 3) {
            // In mode 3 the cap is recomputed for the seat that now acts first, because
            // updateBetLimit ran before currentSeat was chosen.
            maxRaise = players[currentSeat].getChips() - getAmountToCall(players[currentSeat]);
        }
        if (hasAllInAndOneActive()) {
            if (allInRound == 0)
                allInRound = roundNumber;
            actionFlags = 8;
        }

    }

    /** Sets the next phase unless the game has already ended (phase 10 and above). */
    private void phaseTo(int k) {

        if (phase < 10) {
            phase = k;
        }

    }

    /** Deals a hole card (slots 0 and 1) or a community card for the given slot. */
    private void dealCommunity(int j) {

        int k;
        roundNumber = j;
        // Slots 0 and 1 give every seat a hole card and do not touch the tracking pool. Slots 2 to
        // 6 lay one board card, remove it from the pool and copy it into that slot of holeCards
        // for each seat not on status 4, so those arrays fill up to seven-card hands.
        if (j <= 1) {
            for (k = 0; k < playerCount; k++) {
                players[k].holeCards[j] = drawCard(false);
            }
            return;
        }
        comCards[j] = drawCard(true);
        for (k = 0; k < playerCount; k++) {
            if (players[k].hand.getStatus() != 4)
                players[k].holeCards[j] = comCards[j];
        }

    }

    /** Removes card from deck pool. */
    private void markCardUsed(int c) {

        int f;
        int r;
        // A card already taken returns early, so marking it again is harmless.
        if (!cardAvailable[c])
            return;
        // An id for which CardUtil.rank gives -1 leaves the pool unchanged.
        if ((r = CardUtil.rank(c)) != -1) {
            numOfCardsLeft--;
            ranksLeft[r]--;
            // The ace, rank 0, is also counted in slot 13, which is why ranksLeft has 14 entries.
            if (r == 0)
                ranksLeft[13]--;
            f = CardUtil.suit(c);
            suitsLeft[f]--;
            cardAvailable[c] = false;
        }

    }

    /** Returns card to deck pool. */
    private void restoreCard(int c) {

        int f;
        int r;
        // Mirrors markCardUsed: a card that is already available returns early, so repeated
        // restores do not overcount.
        if (cardAvailable[c])
            return;
        if ((r = CardUtil.rank(c)) != -1) {
            numOfCardsLeft++;
            ranksLeft[r]++;
            if (r == 0)
                ranksLeft[13]++; // ace also counts as high
            f = CardUtil.suit(c);
            suitsLeft[f]++;
            cardAvailable[c] = true;
        }

    }

    /** True if UI choice required. */
    public final boolean isAwaitingChoice() {

        // True only on a betting step when the seat to act has playerId -2.
        return ((step == 7 | step == 12 | step == 15 | step == 18) && players[currentSeat].playerId == -2);

    }

    /** Begins a new hand. @return true if started. */
    public final boolean beginDeal() {

        boolean result;
        result = false;
        // The first call compacts empty seats, unless prepareForRound has already done so.
        if (!initialized) {
            removeEmptySeats();
            initialized = true;
        }
        // A new hand is refused once phase has reached 10.
        if (phase < 10) {
            step = 1;
            potTotal = 0;
            actionReady = true;
            phaseTo(1);
            for (int i = 0; i < playerCount; i++)
                players[i].reset();
            for (int k = 0; k < 7; k++)
                comCards[k] = -1;
            // The dealer only moves from the second hand on, and wraps to 0 after the last seat.
            if (handsPlayed > 0)
                dealer++;
            if (dealer >= playerCount)
                dealer = 0;
            allInRound = 0;
            result = true;
        }
        return result;

    }

    /** Runs the work of the current step: dealing, betting, evaluation and statistics.
     * @return true if the step was run.
     */
    public final boolean runActions() {

        int i;

        boolean result;
        Player p;
        int j, k, m, n, v;

        result = false;
        // Runs only in phase 1 and moves to phase 2, so each step runs once until advanceStep sets
        // phase 1 again. A betting step still waiting for input sets phase 1 itself, and the step
        // is retried.
        if (phase != 1)
            return result;
        actionReady = true;
        phaseTo(2);
        switch (step) {
            case 1:
                // A deck placed by setDeck is used as it is, for one hand, without a refill and
                // shuffle.
                if (!deckStacked) {
                    resetDeck();
                    CardUtil.shuffle(deck, 20, rng);
                }
                deckStacked = false;
                showdown = false;
                break;
            case 2:
                // Common round starter
                startRound(true);
                break;
            case 3:
                // Initial bets
                if ((ruleFlags & 4) == 0) {
                    p = players[currentSeat];
                    if (blindsOwed == 2) {
                        p.hand.setAll(1, unit / 2, roundNumber, 1);
                        commit(p, unit / 2);
                        blindsOwed--;
                    } else {
                        p.hand.setAll(2, unit, roundNumber, 2);
                        commit(p, unit);
                        blindsOwed--;
                    }
                    buildSidePots();
                }
                break;
            case 4:
                // first hole card
                dealCommunity(0);
                break;
            case 5:
                // second hole card
                dealCommunity(1);
                break;
            case 6:
                for (j = 0; j < playerCount; j++) {

                    p = players[j];
                    p.onHandStart();
                }
                break;
            case 7:
            case 12:
            case 15:
            case 18:
                // betting: ask the current player for a decision
                if ((ruleFlags & 4) == 0) {
                    // takeTurn returns 2 once a decision is stored in the hand. Any other value
                    // leaves actionReady false, so advanceStep waits and this step runs again.
                    m = players[currentSeat].takeTurn(validMask);
                    phaseTo(2);
                    if (m != 2) {

                        actionReady = false;
                        phaseTo(1);

                    } else {

                        p = players[currentSeat];
                        HandState h = p.hand;
                        if ((ruleFlags & 4) != 0) {
                            h.setStatus(536870912);
                            break;
                        }
                        // An all-in seat has nothing to add, so only its bonus is cleared.
                        if (h.getStatus() == 128) {
                            p.bonus = 0;
                            break;
                        }
                        if ((h.getStatus() & validMask) == 0) {
                            break;
                        }
                        // In an all-in endgame, a seat that owes nothing checks and a seat that
                        // owes k calls exactly k. A status-4 choice stands instead when the seat
                        // is sitting out, or when it is an AiPlayer whose risk tolerance plus pot
                        // / k is below 353. For example, risk 300, pot 200 and k 10 give 320, so
                        // the status-4 choice stands.
                        if (allInRound > 0 && p.playerId > -99) {
                            k = maxCommitted() - p.roundBet;
                            if (k == 0) {
                                h.setStatus(8);
                                h.setAmount(0);
                            } else {
                                if (h.getStatus() == 4) {
                                    if (p.isSittingOut()) {
                                        k = 0;
                                    } else {
                                        try {
                                            AiPlayer ai = (AiPlayer) p;
                                            if ((int) ai.getRiskTolerance() + potTotal / k < 353)
                                                k = 0;
                                        } catch (Exception e) {
                                            Log.shutdown();
                                        }
                                    }
                                }
                                if (k > 0) {
                                    callAmount = k + p.roundBet;
                                    h.setAll(16, callAmount, roundNumber, 16);
                                    actionFlags = 28;
                                    commit(p, callAmount);
                                }
                            }
                            if (h.getStatus() != 4)
                                break;
                        }
                        j = callAmount;
                        k = minRaise;
                        // A bet with bit 32 is at least roundLimit. Afterwards bit 32 is withdrawn
                        // and bits 16 and 64 are offered, and k holds the new total.
                        if ((h.getStatus() & 32) != 0) {
                            n = h.getAmount();
                            callAmount = computeBetAmount(callAmount, roundLimit, n);
                            k = callAmount;
                            commit(p, callAmount);
                            actionCount++;
                            actionFlags &= ~32;
                            actionFlags |= 80;
                        } else if ((players[currentSeat].hand.getStatus() & 64) != 0) {
                            // Before raising, callPart records what the seat still owed. k becomes
                            // the raise size, for example 20 for a raise from 20 to 40.
                            h.setCallPart(callAmount - p.roundBet);
                            n = h.getAmount();
                            v = computeBetAmount(callAmount, minRaise, n);
                            commit(p, v);
                            k = v - callAmount;
                            raiseCount++;
                            actionCount++;
                            // The raise bit is withdrawn after the third raise of the round.
                            if (raiseCount >= 3)
                                actionFlags &= ~64;
                        } else if ((h.getStatus() & 16) != 0) {
                            commit(p, callAmount);
                        } else if ((h.getStatus() & 8) != 0) {
                            h.setAmount(0);
                        }

                        p.getStrategy().recordAction(h, this, roundNumber, p);
                        // In modes above 1 the largest raise so far becomes the new minimum raise.
                        if (bettingMode > 1 && k > minRaise)
                            minRaise = k;
                        updateBetLimit();
                        // After the first betting round, bit 8 is offered again to the next seat.
                        if (step != 7)
                            actionFlags |= 8;
                        if (allInRound == 0 && hasAllInAndOneActive())
                            allInRound = roundNumber;
                        // Rebuilding callAmount from the highest roundBet replaces any value
                        // commit set during an all-in.
                        callAmount = maxCommitted();
                        // When a status-4 action leaves a single seat not on status 4, that seat
                        // gets status 256, and advanceStep then ends the betting there.
                        if ((h.getStatus() & 4) != 0) {
                            numPlayers--;
                            if (numPlayers == 1) {
                                k = -1;
                                for (j = 0; j < playerCount; j++) {
                                    if ((players[j].hand.getStatus() & 4) == 0) {
                                        k = j;
                                    }
                                }
                                players[k].hand.setStatus(256);
                            }
                        }

                        actionReady = true;
                    }

                }
                break;
            case 8:
                // community card
                dealCommunity(2);
                break;
            case 9:
                // community card
                dealCommunity(3);
                break;
            case 10:
                // community card
                dealCommunity(4);
                break;
            case 11:
            case 14:
            case 17:
                startRound(false);
                prepareAction();
                break;
            case 13:
                // community card
                dealCommunity(5);
                break;
            case 16:
                // community card
                dealCommunity(6);
                break;
            case 19:
                // All cards up
                for (j = 0; j < playerCount; j++) {
                    p = players[j];
                    p.pocketCards[0] = p.holeCards[0];
                    p.pocketCards[1] = p.holeCards[1];
                    p.handRank.evaluate(p.holeCards);
                }
                // Collects the seats not on status 4, then bubble-sorts them until a pass makes no
                // swap, so that a higher handRank comes first.
                for (j = 0, k = 0; k < playerCount; k++) {
                    if (players[k].hand.getStatus() != 4) {
                        orderedSeats[j] = k;
                        j++;
                    } else {
                        places[k] = -1;
                    }
                }
                showdown = j > 1;
                while (true) {
                    m = -1;
                    for (k = 0; k < j - 1; k++) {

                        if (players[orderedSeats[k + 1]].handRank.compareTo(players[orderedSeats[k]].handRank) == 1) {
                            m = orderedSeats[k];
                            orderedSeats[k] = orderedSeats[k + 1];
                            orderedSeats[k + 1] = m;
                        }
                    }
                    if (m < 0)
                        break;
                }
                // Equal hands share a place and the next place skips past them. For hands A > B =
                // C > D the places are 1, 2, 2 and 4.
                m = 1; // position
                v = 1;
                for (k = 0; k < j; k++) {
                    places[orderedSeats[k]] = m;
                    if (k + 1 < j && players[orderedSeats[k]].handRank.compareTo(players[orderedSeats[k + 1]].handRank) == 1) {
                        m += v;
                        v = 1;
                    } else {
                        v++;
                    }
                }
                // Appends the status-4 seats after the ranked ones, highest getCallPart() first. A
                // seat whose callPart is outside 0..6 is not appended.
                for (k = 6; k >= 0; k--) {
                    for (i = 0; i < playerCount; i++) {
                        if (players[i].hand.getStatus() == 4 && players[i].hand.getCallPart() == k) {
                            orderedSeats[j] = i;
                            j++;
                        }
                    }
                }
                // Without a showdown, every remaining seat except playerId -2 has its pocket cards
                // and the board written back into holeCards.
                if (!showdown) {
                    for (k = 0; k < playerCount; k++) {
                        if (players[k].hand.getStatus() != 4 && players[k].playerId != -2) {
                            p = players[k];
                            p.holeCards[0] = p.pocketCards[0];
                            p.holeCards[1] = p.pocketCards[1];
                            for (int a = 2; a < 7; a++) {
                                p.holeCards[a] = comCards[a];
                            }
                        }
                    }
                }
                break;
            case 20:
                // tally up: pay each rank level in turn, capping all-in winners
                v = 1; // rank level
                int d;
                int levelPot = potTotal; // share for the current level
                int potLeft = potTotal; // pot left after all-in caps
                int halfUnit = unit / 2;
                boolean nextLevel;
                m = 0; // winners at the current level
                // Each pass either gathers the seats at place v or pays them. Gathering gives
                // all-in winners status 1024 and the others status 256 with the whole level pot
                // pending. A place with nobody in it moves v on.
                while (true) {
                    if (v <= playerCount && m == 0) {
                        for (k = 0; k < playerCount; k++) {
                            if (v == places[k]) {
                                p = players[k];
                                if (p.hand.getStatus() == 128) { // all-in
                                    p.hand.setStatus(1024);
                                } else {
                                    p.hand.setStatus(256); // winning all pending
                                    p.pot = levelPot;
                                }
                                winnerSeats[m] = k;
                                m++;
                            }
                        }
                        if (m == 0)
                            v++;
                        continue;
                    }
                    if (m > 0) {
                        // sort winners by pending amount, ascending
                        while (true) {
                            d = -1;
                            for (k = 0; k < m - 1; k++) {
                                int a = winnerSeats[k];
                                int b = winnerSeats[k + 1];
                                if (players[a].pot > players[b].pot) {
                                    d = winnerSeats[k + 1];
                                    winnerSeats[k + 1] = winnerSeats[k];
                                    winnerSeats[k] = d;
                                }
                            }
                            if (d < 0) {
                                break;
                            }
                        }
                        for (k = 0; k < m; k++) {
                            sortVals[k] = players[winnerSeats[k]].pot;
                        }
                        int sameLevel = 0; // all-ins sharing the same level
                        int uncapped = m;
                        int levelSum = 0;
                        int divisor = m;
                        // Each all-in winner is capped at an equal share of its own side pot, no
                        // more than the level pot, rounded down to half units. For example, a side
                        // pot of 130, 2 winners and unit 20 give 65, rounded to 60. When a larger
                        // side pot follows a smaller one, what was paid at the smaller size is
                        // taken off the later pots and the divisor drops.
                        for (i = 0; i < m; i++) {

                            j = winnerSeats[i];
                            if (players[j].hand.getStatus() == 1024) {
                                if (i > 0 && sortVals[i - 1] < sortVals[i]) {
                                    divisor -= sameLevel;
                                    for (k = i; k < m; k++) {
                                        players[winnerSeats[k]].pot -= levelSum;
                                    }
                                    levelSum = 0;
                                    sameLevel = 0;
                                }
                                d = players[j].pot;
                                if (d < 0)
                                    d = 0;
                                if (d > levelPot)
                                    d = levelPot;
                                d = halfUnit * (d / divisor / halfUnit);
                                players[j].pot = d;
                                potLeft -= d;
                                levelSum += d;
                                uncapped--;
                                sameLevel++;
                            }
                        }
                        if (potLeft < levelPot) {
                            for (k = 0; k < playerCount; k++) {
                                p = players[k];
                                if (places[k] > v && p.hand.getStatus() == 128) {
                                    // return the part the all-in could not cover
                                    p.pot = p.pot - levelPot + potLeft;
                                }
                            }
                        }
                        // If every winner at this place was capped and chips remain, the next
                        // place competes for the rest. Otherwise the remainder is split among the
                        // uncapped winners.
                        if (uncapped == 0 && potLeft > 0) {
                            v++;
                            nextLevel = v <= playerCount;
                        } else {
                            nextLevel = false;
                        }
                        levelPot = potLeft;
                        m = uncapped;
                    } else {
                        nextLevel = false;
                    }
                    if (!nextLevel) {
                        if (m == 0) {
                            d = 0;
                        } else {
                            // Uncapped winners get equal shares rounded down to half units. For
                            // example, 95 left, 2 winners and unit 20 give 40 each, with 15 left
                            // over.
                            d = levelPot / m / halfUnit * halfUnit;
                            levelPot -= m * d;
                        }
                        // split it
                        for (k = 0; k < playerCount; k++) {
                            p = players[k];
                            i = p.handRank.category;
                            // Status-256 seats receive the share, and seats placed below v lose
                            // any pending amount. Any seat with a positive pot is paid, then
                            // marked 256 if the hand left it ahead and 1024 otherwise.
                            if (p.hand.getStatus() == 256) {
                                p.pot = d;
                            } else if (places[k] > v) {
                                p.pot = 0;
                            }
                            if (p.pot > 0) {
                                p.chips += p.pot;
                                p.handNet += p.pot;
                                if (p.handNet > 0)
                                    p.hand.setStatus(256);
                                else
                                    p.hand.setStatus(1024);
                            }
                        }
                        // hand out the odd chips to random winners
                        if (levelPot > 0) {
                            // Each pass gives every paid seat a 1 in 10 chance of half a unit,
                            // until less than half a unit is left.
                            while (levelPot >= halfUnit) {
                                for (k = 0; k < playerCount && levelPot >= halfUnit; k++) {
                                    p = players[k];
                                    if (p.pot > 0 && rng.nextIndex(100) < 10) {
                                        p.pot += halfUnit;
                                        p.chips += halfUnit;
                                        p.handNet += halfUnit;
                                        levelPot -= halfUnit;
                                    }
                                }
                            }
                        }
                        for (k = 0, j = 0; k < playerCount; k++) {
                            j += players[k].handNet;
                        }
                        // Every chip taken by commit lowered handNet and every payout raised it,
                        // so after settling the sum over all seats must be zero.
                        if (Math.abs(j) > 0) {
                            Log.shutdown();
                        }
                        // Results go to each player and to the statistics, and handsPlayed rises
                        // before settleRound reads it in step 21.
                        for (int a = 0; a < playerCount; a++)
                            players[a].recordHand(unit);
                        for (int a = 0; a < playerCount; a++) {
                            int score = (int) AnalysisAgent.evaluate(players[a].pocketCards, null, players[a]);
                            stats.recordHandEnd(this, players[a].hand, players[a], score, unit);
                            stats.recordBucket(players[a].hand, players[a]);
                        }
                        handsPlayed++;
                        break;
                    }
                }
                break;
            case 21:
                settleRound();
                break;
            default: // do nothing

        }
        result = true;

        return result;

    }

    /**
     *  Determines the next action or state in the game flow.
     *  Typically called after a player acts or a timer expires.
     * @return true if a transition occurred.
     */
    public final boolean advanceStep() {

        boolean roundOpen;
        boolean result;
        result = false;
        // Does nothing while a betting step waits for a decision. Otherwise it sets phase 1 so
        // runActions can run the new step.
        if (actionReady) {
            phaseTo(1);
            switch (step) {
                case 0:
                    // Step 0 is never advanced here; only beginDeal leaves it.
                    phaseTo(0);
                    break;
                case 3:
                    // The turn passes on after each blind. If advanceTurn fails, side pots are
                    // built and step jumps to 19; once no blinds are owed, the seat to act is
                    // prepared and step moves on by one.
                    if (!advanceTurn()) {
                        buildSidePots();
                        step = 19;
                        pendingSettle = roundNumber;
                    }
                    if (blindsOwed == 0) {
                        prepareAction();
                        step++;
                    }
                    break;
                case 7:
                case 12:
                case 15:
                case 18:

                    if ((ruleFlags & 4) == 0) {

                        boolean waiting = false;
                        // The round stays open while some seat not on status 4 owes chips without
                        // being all-in, or still has status 0, 1 or 2.
                        if ((roundOpen = advanceTurn())) {
                            // Bit 16 is offered when the seat owes chips and bit 8 when it does
                            // not.
                            if (players[currentSeat].roundBet < callAmount) {
                                actionFlags &= ~8;
                                actionFlags |= 16;
                            } else {
                                actionFlags &= ~16;
                                actionFlags |= 8;
                            }
                            // In an all-in endgame a seat may only act, with flags 20, when it
                            // owes chips. Otherwise every seat still on status 0 is set to 8 and
                            // the round closes.
                            if (allInRound > 0) {
                                actionFlags = 0;
                                if (maxCommitted() - players[currentSeat].roundBet > 0) {
                                    actionFlags = 20;
                                } else {
                                    for (int ii = 0; ii < playerCount; ii++) {
                                        if (players[ii].hand.getStatus() == 0) {
                                            players[ii].hand.setStatus(8);
                                        }
                                    }
                                    roundOpen = false;
                                }
                            }
                            if (roundOpen) {
                                for (int i = 0; i < playerCount & waiting == false; i++) {
                                    if ((waiting = players[i].hand.getStatus() != 4)) {
                                        waiting = (players[i].roundBet < callAmount
                                                && players[i].hand.getStatus() != 128)
                                                | players[i].hand.getStatus() <= 2;
                                    }
                                }
                                roundOpen = waiting;
                            }
                        }

                        if (roundOpen) {
                            prepareAction();
                        } else {
                            // A closed round builds side pots. If the seat reached has status 256,
                            // the hand skips to step 19; otherwise step moves on to the next deal.
                            buildSidePots();
                            if (players[currentSeat].hand.getStatus() == 256) {
                                step = 19;
                                pendingSettle = roundNumber;
                            } else {
                                actionFlags = 0;
                                step++;
                            }
                        }

                    } else
                        step++;
                    break;
                case 22:
                    // Step 22 only sets phase 3 and is never advanced, so a new hand needs
                    // beginDeal.
                    phaseTo(3);
                    break;
                default:
                    step++;
            }
            result = true;
        }
        return result;

    }

    /** Returns held cards to deck. */
    public final void releaseHold() {

        // Each held card that is not -1 goes back to the pool, and the hold is cleared so
        // holdCards can take a new pair.
        if (heldCards != null) {
            if (heldCards[0] != -1)
                restoreCard(heldCards[0]);
            if (heldCards[1] != -1)
                restoreCard(heldCards[1]);
            heldCards = null;
        }

    }

    /** Gets seat index by order. */
    public final int getSeatOrder(int p) {

        // Index 0 is the best showdown hand; the order is filled in at step 19.
        return orderedSeats[p];

    }

    /** Gets the amount the player still has to put in to call. */
    public final int getAmountToCall(Player p) {

        return callAmount - p.getRoundBet();

    }

    /** Passes a user action to the current player if that player is user controlled. */
    public final void notifyAction(int action, int amount) {

        // An action is accepted when it shares a bit with actionFlags or is bit 8, and only for a
        // seat with playerId -1 or -2. It is then stored as that player's pending action.
        if (((actionFlags | 8) & action) != 0) {
            if ((currentSeat >= 0 && currentSeat <= playerCount ? (players[currentSeat].playerId == -1) | (players[currentSeat].playerId == -2) : false)) {
                userAction.setAll(action, amount, roundNumber, actionFlags);
                players[currentSeat].setPendingAction(userAction);
            }
        }

    }

    /** Puts the given cards on top of a fresh deck. */
    public final void setDeck(int[] d) {

        // Cards from d go on top in order, so d[0] is dealt first; for example, a d of length 2
        // fills deck[51] and deck[50]. The rest stays in fillDeck order, and the cards of d remain
        // available in the tracking pool.
        resetDeck();
        int i = deckCount - 1;
        for (int k = 0; k < d.length; k++) {
            deck[i] = d[k];
            i--;
        }
        deckStacked = true;

    }

    public final boolean isFrozen() {
        return ((ruleFlags & 8) != 0);
    }

    public final int getBettingMode() {

        return bettingMode;
    }

    /**
     * Only the first pair counts until releaseHold. Each card that is not -1 leaves the tracking
     * pool.
     */
    public final void holdCards(int d[]) {

        if (heldCards == null) {
            heldCards = d;
            if (d[0] != -1)
                markCardUsed(d[0]);
            if (d[1] != -1)
                markCardUsed(d[1]);
        }

    }

    public final boolean isCardAvailable(int c) {

        return cardAvailable[c];
    }

    public final int getSuitCount(int a) {

        return suitsLeft[a];
    }

    public final boolean isHumanGame() {

        return humanControlled == 1;

    }

    public final int getState() {

        return phase;
    }

    public final int getRankCount(int k) {

        return ranksLeft[k];
    }

    /**
     * Reports actionReady, which is false while a betting step waits for input.
     */
    public final boolean isInProgress() {

        return actionReady;
    }

    /**
     * Draws from the game's own generator, the one that also shuffles the deck.
     */
    public final int randomInt(int a) {

        return rng.nextIndex(a);
    }

    public final int getStep() {

        return step;
    }

    /**
     * Matches the seat field, not the array index. Players rotated out by settleRound have seat -1
     * and sit past playerCount.
     */
    public final boolean hasSeat(int p) {

        boolean result;
        result = false;
        for (int i = 0; i < playerCount; i++) {
            if (p == players[i].seat) {
                result = true;
                break;
            }
        }
        return result;

    }

    public final int getRound() {

        return roundNumber;
    }

    public final void shiftDealer(int a) {

        // Moves the dealer by a, wrapping in both directions. For example, dealer 1, a = -3 and 4
        // players give 2. With fewer than two players nothing changes.
        if (playerCount >= 2) {
            dealer += a;
            while (dealer >= playerCount) {
                dealer -= playerCount;
            }
            while (dealer < 0) {
                dealer += playerCount;
            }
        }

    }

    public final int getDealer() {

        return dealer;
    }

    public final int countActivePlayers(int s) {

        int r;
        r = 0;
        // Counts seats not on status 4 from the one after s up to and including the dealer,
        // wrapping at playerCount; s equal to the dealer gives 0.
        while (s != dealer) {
            s++;
            if (s == playerCount)
                s = 0;
            if (players[s].hand.getStatus() != 4)
                r++;
        }
        return r;

    }

    public final int getCurrentSeat() {

        return currentSeat;
    }

    public final Player getCurrentPlayer() {

        // Returns null while currentSeat is -1, as it is during startRound's seat search.
        return currentSeat >= 0 && currentSeat <= playerCount ? players[currentSeat] : null;

    }

    public final int getRaiseCount() {

        return raiseCount;
    }

    public final int getPot() {

        return potTotal;
    }

    public final int getUnit() {

        return unit;
    }

    public final int getHalfUnit() {

        return unit / 2;
    }

    public final int getMinRaise() {

        return minRaise;
    }

    public final int getMaxRaise() {

        return maxRaise;
    }

    public final int getCallAmount() {

        return callAmount;
    }

    public final int getValidActions() {

        return validMask;
    }

    public final boolean isShowdown() {

        return showdown;
    }

    public final int getBaseLimit() {

        return baseLimit;
    }

    public final int getFirstSeatMoney() {

        // Returns -1 when the array or its first slot is empty.
        return players == null ? -1 : players[0] == null ? -1 : players[0].chips;

    }

    public final int[] getBoard() {

        // Returns the live board array, so any write by a caller changes the board.
        return comCards;
    }

    public final HandEvaluator getScorer() {

        return scorer;
    }

    /**
     *  Prepares the game for the first round of a session or tournament.
     *  Cleans up empty seats and initializes player statuses.
     */
    public final void prepareForRound() {

        removeEmptySeats();
        initialized = true;
        for (int k = 0; k < playerCount; k++) {
            // place -1 marks a player not yet ranked out; settleRound gives each busted player
            // a place.
            if (isHumanGame())
                players[k].place = -1;
        }
        // Both per-round counts start at the compacted player count, which settleRound then uses
        // to give places.
        if (isHumanGame()) {
            numPlayersPerRound = playerCount;
            plrsPerRound = playerCount;
        }

    }

    public final boolean isEndgame() {

        // True once a later round has started after the round in which allInRound was recorded.
        return allInRound > 0 && allInRound < roundNumber;

    }

    public final boolean isAwaitingAltChoice() {

        // The same test as isAwaitingChoice, made for playerId -1.
        return ((step == 7 | step == 12 | step == 15 | step == 18) && players[currentSeat].playerId == -1);

    }

}
