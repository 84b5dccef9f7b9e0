package player.stats;

import app.random.SeededRandom;

/**
 * Base player: cards, hand state, betting figures and strategy.
 */
public class Player {

    protected int buyIn;
    protected int chips;
    /**
     * Stays -99 unless the public constructor sets the seat.
     */
    protected int playerId = -99;
    protected String name = null;
    protected int currentRound;
    protected int numRaises;
    protected int roundActions;
    protected int faceId = 0;
    protected int[] holeCards = new int[7];
    protected int[] pocketCards = new int[2];
    protected HandEvaluator handRank = new HandEvaluator();
    protected final HandState hand = new HandState();
    protected final HandState previousHand = new HandState(); // state before the last change
    private final HandState pendingAction = new HandState(); // applied on the next turn
    protected int pot=0;
    protected int roundBet;
    protected int handNet;
    protected final CardGame game;
    protected int totalChipsIn;
    protected int bonus = 0;
    protected int win=0;
    protected int place=0;
    protected int seat = -1;
    protected int index = -1;
    protected PlayerStats strategy;
    protected boolean isWaiting;
    protected int newBon;
    protected int previousAction=-1;
    protected boolean dropped;
    protected int prevRank = -1;
    protected int prevSuit = -1;
    protected int prevSeat = -1;
    protected SeededRandom random;
    protected int playerPosition;
    // Written by AnalysisAgent.evaluate: high and low rank, common suit, gap and top of a
    // connected pair (-1 when not suited or not connected).
    int attrMax, attrMin, attrSuit = -1, attrGap = -1, attrTop = -1;

    /**
     * Leaves game and random null, so takeTurn and recordHand must not run on such a player.
     */
    protected Player() {
        random = null;
        game = null;
        strategy = new PlayerStats();
        strategy.reset();
    }

    /**
     * random is game.rng itself, so this player draws from the game's sequence.
     */
    public Player(int id, CardGame game) {
        this.random = game.rng;
        this.game = game;
        strategy = new PlayerStats();
        playerId = id;
        strategy.reset();
    }

    /**
     * Returns 2 when the seat dropped or a pending action was applied, 1 for ids -1 and -2 with
     * nothing pending, and 0 for any other id.
     */
    int takeTurn(int validMask) {
        int v = 2;
        playerPosition = game.numPlayers;
        currentRound = game.getRound();
        numRaises = game.getRaiseCount();

        // remember the previous round
        if (currentRound == 1) {
            // Rounds 1, 4, 5 and 6 set previousAction; other rounds keep the last value.
            previousAction = -1;
        }
        if (currentRound == 4) {
            previousAction = 1;
        }
        if (currentRound == 5) {
            previousAction = 4;
        }
        if (currentRound == 6) {
            previousAction = 5;
        }
        dropped = false;
        // A hand status of 128, the value isAllIn tests, takes the dropped path without changing
        // state.
        if (hand.getStatus() == 128) {
            dropped = true;
        } else if (validMask == 8) {
            // Keeps the hand in previousHand, unless it is 0, before a mask of 8 alone overwrites
            // it with 8.
            if (hand.getStatus() != 0) {
                previousHand.copyFrom(hand);
            }
            hand.setStatus(8);
            dropped = true;
        }

        if (dropped) {
            newBon = 0;
            return v;
        }

        if (playerId == -1 || playerId == -2) {
            // A pending action is applied once: previousHand keeps the old hand, the event is
            // recorded, then pendingAction is cleared.
            if (pendingAction.getStatus() != 0) {
                previousHand.copyFrom(hand);
                hand.copyFrom(pendingAction);
                strategy.recordEvent(pendingAction, game, currentRound, this);
                pendingAction.clear();
                ++this.roundActions;
            } else {
                v = 1;
            }
        } else {
            v = 0;
        }
        return v;
    }

    /**
     * Copies state, so the caller may reuse it; only ids -1 and -2 apply it, on the next
     * takeTurn.
     */
    public final void setPendingAction(HandState state) {
        pendingAction.copyFrom(state);        
    }

    final void recordHand(int unit) {
        /// rank whatever we have        
        int score = (int) (AnalysisAgent.evaluate(pocketCards, null, this));

        strategy.recordHandEnd(game, hand, this, score, unit);

        strategy.recordBucket(hand, this);
    }

    /**
     * win, place, seat, faceId and playerId survive a reset.
     */
    void reset() {
        handNet = 0;
        roundBet = 0;
        pot = 0;
        newBon = 0;
        hand.clear();
        previousHand.clear();
        for (int k = 0; k < 7; k++) {
            // -1 marks empty slots, as CardUtil expects.
            holeCards[k] = -1;
        }
        handRank.reset();
        strategy.resetSlots();
    }

    protected void onHandStart() {
    }

    protected void startTurn() {
        roundActions = 0;
        // isWaiting is set when the hand status is 2 or less.
        isWaiting = hand.getStatus() <= 2;
    }

    public final String getName() {
        return this.name;
    }

    public final int getFaceId() {
        return this.faceId;
    }

    public final int getSeat() {
        return seat;
    }

    public final int getPlayerId() {
        return this.playerId;
    }

    public final boolean isSittingOut() {
        return playerId == -2;
    }

    public final boolean isAllIn() {
        return hand.getStatus() == 128;
    }

    public final int getChips() {
        return chips;
    }

    public final int getBuyIn() {
        return buyIn;
    }

    public final int getGain() {
        return chips - buyIn;
    }

    /**
     * Returns the live array, so writes change this player's cards.
     */
    public final int[] getHoleCards() {
        return holeCards;
    }

    public final HandState getHand() {
        return hand;
    }

    public final int getStatus() {
        return hand.getStatus();
    }

    public final int getActionAmount() {
        return hand.getAmount();
    }

    public final PlayerStats getStrategy() {
        return this.strategy;
    }

    public final int getHandNet() {
        return handNet;
    }

    /**
     * Returns roundBet, which reset sets to 0.
     */
    public final int getRoundBet() {
        return roundBet;
    }
}
