/*
 * Encodes cards as ints 0 to 51, with suit = card / 13 and rank = card % 13. Rank 0 is the ace,
 * and -1 marks an empty slot. Provides rank conversions, sorts and copies over 7-slot hands, and
 * an in-place deck shuffle. sortHand and sortByRank keep their sort keys in one static buffer, and
 * rotate and shuffle share another, so calls running at the same time would overwrite each other's
 * entries. shuffle begins and ends with a random rotation; between them it runs 50 random steps,
 * each a rotation, an even/odd split or a block swap.
 */
package player.stats;

import app.random.SeededRandom;
import s1mOn.debug.Log;

public final class CardUtil {

    /**
     * Shared by rotate and the even/odd pass in shuffle; its 52 entries bound the array length
     * those may take.
     */
    private static int scratch[] = new int[52];
    private static final char suitChars[] = {'S', 'C', 'H', 'D'};
    /**
     * Indexed by rank(): index 0 is the ace, so rankChars[rank(card)] is the card's rank letter.
     */
    private static final char rankChars[] = {'A', '2', '3', '4', '5', '6', '7', '8', '9', 'T', 'J', 'Q', 'K'};
    /**
     * Holds the sort key of each of the 7 slots during sortHand and sortByRank; it is swapped in
     * step with the cards so keys and cards stay aligned.
     */
    private static int ranks[] = new int[7];

    public static final int rank(int card) {
        // For example, card 26 gives 0 (an ace) and card 38 gives 12 (a king).
        return card == -1 ? -1 : card % 13;
    }

    public static final int card(int suit, int rank) {
        // Takes ranks 0 to 12 and also 13, the ace-high form of the ace, which maps back to 0:
        // card(2, 13) = 26 = card(2, 0).
        return rank == 13 ? suit * 13 + 0 : suit * 13 + rank;
    }

    public static final int suit(int card) {
        // Any negative card gives -1, so empty slots sort below every suit in sortHand.
        return card < 0 ? -1 : card / 13;
    }

    /**
     * Bubble-sorts the first 7 slots by suit, highest suit index first, and within a suit by
     * ace-high rank descending; empty slots have suit -1 and end up last. Passes repeat until one
     * makes no swap.
     */
    public static final void sortHand(int cards[]) {
        int k;
        for (k = 0; k < 7; k++) {
            ranks[k] = rankAceHigh(cards[k]);
        }
        boolean swapped = true;

        while (swapped) {
            swapped = false;
            for (k = 0; k < 7 - 1; k++) {
                int suit1 = suit(cards[k]);
                int suit2 = suit(cards[k + 1]);
                if (suit1 < suit2 || (suit1 == suit2 && ranks[k] < ranks[k + 1])) {
                    /// swap
                    int tmp_card = cards[k];
                    cards[k] = cards[k + 1];
                    cards[k + 1] = tmp_card;

                    int tmp_rank = ranks[k];
                    ranks[k] = ranks[k + 1];
                    ranks[k + 1] = tmp_rank;
                    swapped = true;
                }
            }
        }
    }

    /**
     * Rotates left through scratch: slot k receives cards[(k + times) % len], so [a, b, c, d, e]
     * with times 2 becomes [c, d, e, a, b]. times must lie in 0..len.
     */
    private static final void rotate(int cards[], int times) {
        int k;
        int len = cards.length;
        int i = 0;
        for (k = times; k < len; k++, i++) {
            scratch[i] = cards[k];
        }
        for (k = 0; k < times; k++, i++) {
            scratch[i] = cards[k];
        }
        for (k = 0; k < len; k++) {
            cards[k] = scratch[k];
        }

    }

    /**
     * Rearranges cards in place using rnd; fewer than 3 or more than 52 cards are left unchanged.
     */
    public static final void shuffle(int cards[], int maxNext, SeededRandom rnd) {
        int num = cards.length;
        int cnt;

        // maxNext bounds the block length in the swap step. It is cut to num / 2 - 1 when that is
        // below 20, then raised to at least 3: 20 cards give 9, while 52 cards keep the caller's
        // value.
        if (20 > num / 2 - 1) {
            maxNext = num / 2 - 1;
        }
        maxNext = maxNext < 3 ? 3 : maxNext;
        if (num < 3 || num > 52) {
            return;
        }

        // round1
        int times = num * 4 / 5;
        // For 52 cards the first rotation amount is drawn with bound 40.
        times = rnd.nextIndex(times - 1);

        rotate(cards, times);

        for (cnt = 0; cnt < 50; cnt++) {
            // round 2
            int probNum = rnd.nextIndex(100);
            // A probNum below 5 picks a rotation, 5 to 9 picks the even/odd split, and any other
            // value picks a block swap.
            if (probNum < 5) {
                int nextTimes = num * 2 / 5;
                nextTimes = rnd.nextIndex(nextTimes - 1);
                rotate(cards, nextTimes);
            } else if (probNum < 10) {
                // cards at even positions first, then the ones at odd positions
                int len = cards.length;
                int i = 0;
                int k;
                // Example: [0, 1, 2, 3, 4] becomes [0, 2, 4, 1, 3].
                for (k = 0; k < len; k += 2, i++) {
                    scratch[i] = cards[k];
                }
                for (k = 1; k < len; k += 2, i++) {
                    scratch[i] = cards[k];
                }               
                for(k=0;k<len;k++)
                    cards[k]=scratch[k];
               
            } else {

                // round 3:
                // section1 starts in the second half of cards
                // and is 1 to "maxNext" cards long
                int swapSize = num / 2;
                // For 52 cards, section 1 starts at 26 plus a draw bounded by 25.
                swapSize += rnd.nextIndex(swapSize - 1);


                int swap1 = rnd.nextIndex(maxNext - 1);
                // The increment makes section 1 at least one card long.
                swap1++;

                // ensure no overflow
                if (swapSize + swap1 > num) {
                    // Example: in 52 cards, a start of 50 with length 5 is cut to length 2.
                    swap1 = num - swapSize;
                }

                // section2 is randomly placed in the first half of cards
                int swap2 = rnd.nextIndex(num / 2);
                
                // now swap section1 and section2

                int i, j, tmp;
                j = swap2;
                // Swaps card by card, so section 2 covers swap2 to swap2 + swap1 - 1.
                for (i = swapSize; i < swapSize + swap1; i++) {
                    tmp = cards[j];
                    cards[j] = cards[i];
                    cards[i] = tmp;
                    j++;
                }

          
            }

        }

        // round 4
        times = num * 4 / 5;
        // Final rotation, drawn the same way as in round 1.
        times = rnd.nextIndex(times - 1);
        rotate(cards, times);

    }

    /**
     * Sorts the first 7 slots by descending ace-high rank, ignoring suits, with the same
     * repeat-until-no-swap bubble sort as sortHand.
     */
    public static final void sortByRank(int cards[], boolean aceLow) {
        int k;
        for (k = 0; k < 7; k++) {
            ranks[k] = rankAceHigh(cards[k]);
            // With aceLow the ace scores 0 and sorts after every other rank instead of
            // first.
            if (aceLow && ranks[k] == 13) {
                ranks[k] = 0;
            }
        }
        boolean swapped = true;
        while (swapped) {
            swapped = false;
            int num = 7;
            for (k = 0; k < num - 1; k++) {
                boolean needSwap = false;
                if (ranks[k] < ranks[k + 1]) {
                    needSwap = true;
                }
                // A card behind an empty slot always moves forward, and nothing moves behind an
                // empty slot, so every -1 collects at the end whatever its key.
                if (cards[k] < 0 && cards[k + 1] >= 0) {
                    needSwap = true;
                } else if (cards[k + 1] < 0) {
                    needSwap = false;
                }

                if (needSwap) {
                    /// swap
                    int tmp_card = cards[k];
                    cards[k] = cards[k + 1];
                    cards[k + 1] = tmp_card;

                    int tmp_rank = ranks[k];
                    ranks[k] = ranks[k + 1];
                    ranks[k + 1] = tmp_rank;
                    swapped = true;
                }
            }
        }
    }

    /**
     * Moves the ace from 0 to 13 so it ranks above the king (12). Other cards keep card % 13, so
     * values run from 1 (two) to 13 (ace); card 13, the ace of suit 1, gives 13.
     */
    public static final int rankAceHigh(int card) {
        if (card < 0) {
            return -1;
        }
        int r = card % 13;
        if (r == 0) {
            r = 13;
        }
        return r;
    }

    /**
     * Matches rank for non-negative cards, except that an ace becomes 13 only when minGap exceeds
     * 7; otherwise it stays 0.
     */
    public static final int rankWithLowAce(int card, int minGap) {
        if (card < 0) {
            return -1;
        }
        int r = card % 13;
        if (r == 0 && minGap > 7) {
            r = 13;
        }
        return r;
    }

    public static final void copyHand(int from[], int to[]) {
        for (int k = 0; k < 7; k++) {
            to[k] = from[k];
        }
    }

    /**
     * deck needs at least 52 entries; afterwards deck[i] = i.
     */
    public static void fillDeck(int[] deck) {
        for (int i = 0; i < 52; i++) {
            deck[i] = i;
        }
    }

    /**
     * copies slots 2..last; last must be below 7
     */
    public static final void copyPrefix(int from[], int to[], int last) {
        // When last is 7 or more, Log.shutdown is called and nothing is copied. Slots 0 and 1 are
        // never copied.
        if (last >= 7) {
            Log.shutdown();
        } else {

            for (int k = 2; k <= last; k++) {
                to[k] = from[k];
            }
        }
    }

    /**
     * count standard ranks 0..12, ranks[13]<-ranks[0]
     */
    public static final void countRanksAndSuits(int cards[], int ranks[], int suits[]) {
        // ranks needs 14 entries and suits 4. Only the first 7 slots are read, and negative cards
        // are skipped. Example: cards 0 and 13, two aces, give ranks[0] = ranks[13] = 2 and
        // suits[0] = suits[1] = 1.
        for (int k = 0; k < 13; k++) {
            ranks[k] = 0;
        }
        for (int k = 0; k < 4; k++) {
            suits[k] = 0;
        }
        for (int k = 0; k < 7; k++) {
            if (cards[k] < 0) {
                continue;
            }
            suits[suit(cards[k])]++;
            ranks[rank(cards[k])]++;
        }
        ranks[13] = ranks[0];
    }
}
