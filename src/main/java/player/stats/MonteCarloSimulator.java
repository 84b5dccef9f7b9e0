/*
 * Estimates how often player 0's two cards beat every other counted hand over repeated random
 * deals. simulate fills the board from commIn, marks every known card as taken and snapshots that
 * deck. Each run restores the snapshot, draws the missing board cards and two cards for each other
 * counted seat, and evaluates every hand with that seat's HandEvaluator. A run counts as a win
 * only when player 0 beats each counted opponent strictly. Hands use CardUtil's 7-slot layout:
 * slots 0 and 1 hold a seat's own cards, and slots 2 to 6 hold the board.
 */
package player.stats;

import app.random.SeededRandom;
import s1mOn.debug.Log;

public final class MonteCarloSimulator {

    final int maxPlayers  ;
    int lastKnownSlot;
    /**
     * Deck after removing the known cards; it is restored at the start of each run so one run's
     * draws do not carry into the next.
     */
    boolean savedDeck[];
    boolean _deckAvailable[];
    int _activePlayers;
    int _communityCards[];
    /**
     * Neither constructor sets it, and drawCard calls it, so it must be assigned before simulate
     * runs.
     */
    SeededRandom random;

    // each player
    HandEvaluator _handStats[];
    int _scratch[];
    HandState _playerSets[];
    int _playerHands[][];
    private MonteCarloSimulator() {
        maxPlayers = 0;
    }
    public MonteCarloSimulator(byte foo) {
        // Sizes every per-seat array for 12 seats; the byte argument is not read.
        maxPlayers = 12;
        _deckAvailable = new boolean[52];
        _handStats = new HandEvaluator[maxPlayers];
        _playerSets = new HandState[maxPlayers];
        _playerHands = new int[maxPlayers][];
        int k;
        for (k = 0; k < maxPlayers; k++) {
            _playerHands[k] = new int[7];
            _playerSets[k] = new HandState();
            _handStats[k] = new HandEvaluator();
        }
        _communityCards = new int[7];
        _scratch = new int[7];
    }

    private final int drawCard() {
        // Redraws until it hits a card still marked available, then marks that card taken; at
        // least one card must remain, or the loop never ends. Out-of-range draws are clamped into
        // 0..51.
        int ret;
        do {
            ret = random.nextIndex(52);
            if (ret >= 52) {
                ret = 51;
            }
            if (ret < 0) {
                ret = 0;
            }
            if (!_deckAvailable[ret]) {
                ret = -1;
            } else {
                _deckAvailable[ret] = false;
            }
        } while (ret == -1);
        return ret;

    }

    /**
     * returns the number of runs in which player 0 beats every other hand
     */
    public final int simulate( int card0, int card1,int[] commIn, int ops, int maxNext, int runs) {
        // init
        if (savedDeck == null) {
            savedDeck = new boolean[52];;
        }

        int p;
        int k;
        // Seats are set up only when ops is at most maxPlayers (12).
        if (maxPlayers >= ops) {
            _activePlayers = ops;

            // copy community cards
            CardUtil.copyHand(commIn, _communityCards);
            // Slots 0 and 1 hold a seat's own cards, not board cards, so whatever commIn holds
            // there is dropped.
            _communityCards[0] = -1;
            _communityCards[1] = -1;

            // lastKnownSlot is the last board slot dealt: 6, 5 or 4, or 1 when slot 4 is empty.
            // Slots after it up to maxNext are drawn each run, so flop only with maxNext 6 draws
            // slots 5 and 6.
            lastKnownSlot = 6;
            if (_communityCards[6] == -1) {
                lastKnownSlot = 5;
                if (_communityCards[5] == -1) {
                    lastKnownSlot = 4;
                    if (_communityCards[4] == -1) {
                        lastKnownSlot = 1;
                    }
                }
            }

            // copy player cards
            for (p = 0; p < _activePlayers; p++) {
                // Each active seat gets status 16 and a copy of the board; only seat 0 then
                // receives known cards.
                _playerSets[p].setStatus(16);

                CardUtil.copyHand(_communityCards, _playerHands[p]);

            }

            _playerHands[0][0] = card0;
            _playerHands[0][1] = card1;

            // cache the deck
            for (k = 0; k < 52; k++) {
                _deckAvailable[k] = true;
            }
            for (p = 0; p < _activePlayers; p++) {
                int[] hand = _playerHands[p];
                for (k = 0; k < 7; k++) {
                    int card = hand[k];
                    if (card >= 0) {
                        if (card > _deckAvailable.length) {
                            continue;
                        }
                        _deckAvailable[card] = false;
                    }
                }
            }
            int[] hand = _communityCards;
            for (k = 0; k < 7; k++) {
                int card = hand[k];
                if (card >= 0) {
                    if (card > _deckAvailable.length) {
                        continue;
                    }
                    _deckAvailable[card] = false;
                }
            }
        } else {
            Log.error("GameSnapShot.load: player num too large");
        }

        for (k = 0; k < 52; k++) {
            // Snapshot of the deck with all known cards removed.
            savedDeck[k] = _deckAvailable[k];
        }

        int run;
        int countWin = 0;

        for (run = 0; run < runs; run++) {
            for (k = 0; k < 52; k++) {
                _deckAvailable[k] = savedDeck[k];
            }

            // draw the unknown community cards up to position maxNext
            int casePos;
            // With the flop known, lastKnownSlot is 4, so maxNext 6 draws slots 5 and 6 in every
            // run; before the flop, draws start at slot 2.
            for (casePos = lastKnownSlot + 1; casePos <= maxNext; casePos++) {
                _communityCards[casePos] = drawCard();
            }

            // copy community cards to other players
            // but some players have folded. 
            for (p = 0; p < _activePlayers; p++) {
                int high = _playerSets[p].getStatus();
                // Seats with status 4 or above 256 get no cards.
                if (high > 256 || high == 4) {
                    continue;
                }
              
                    int[] hand = _playerHands[p];

                    // Seat 0 keeps card0 and card1 for every run; other seats draw fresh cards
                    // from the restored deck.
                    if (p != 0) {
                        hand[0] = drawCard();
                        hand[1] = drawCard();
                    }

                    hand[2] = _communityCards[2];
                    hand[3] = _communityCards[3];
                    hand[4] = _communityCards[4];
                    hand[5] = _communityCards[5];
                    hand[6] = _communityCards[6];

                }
            if(this._activePlayers==0){
               Log.shutdown();
            }
            for (p = 0; p < _activePlayers; p++) {
                int high = _playerSets[p].getStatus();
                if (high <= 256 && high != 4) {
                } else {
                    if (high == 256 || high == 1024) {
                        // Category 11 is above the 1 to 9 that evaluate sets, so such a seat
                        // counts as beating an evaluated player 0. Category 0 makes the win check
                        // skip the seat.
                        _handStats[p].category = 11;
                        continue;
                    }
                    _handStats[p].category = 0;
                    continue;
                }
                // evaluate reorders the array it receives. Seat 0's slots 0 and 1 are written only
                // once per call, so the copy keeps them in place for later runs.
                CardUtil.copyHand(_playerHands[p], _scratch);

                _handStats[p].evaluate(_scratch);
            }

            HandEvaluator us = _handStats[0];
            // win or not?
            boolean thisWin = true;
            for (p = 0; p < _activePlayers; p++) {
                if (p == 0) {
                    continue;
                }

                // folded or sitting out
                if (_handStats[p].category <= 0) {
                    continue;
                }



                HandEvaluator thisHand = _handStats[p];

                int ans = us.compareTo(thisHand);
                // lost?
                if (ans != 1) {
                    thisWin = false;
                    break;
                }
            }

            if (thisWin) {
                countWin++;
            }

        }
        // countWin / runs gives the estimated win rate; runs of 0 or less return 0.
        return countWin;
    }
}
