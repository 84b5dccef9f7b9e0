/*
 * Ranks a hand of up to 7 cards, in CardUtil's 7-slot form, as a poker category from 1 (high card)
 * to 9 (straight flush). It stores the category, the ranks that decide ties and up to three
 * kickers, all in ace-high form (two = 1 up to ace = 13). evaluate counts ranks and suits, then
 * tries categories from 9 downward and stops at the first whose test succeeds. Each case reorders
 * the caller's array in place so the deciding cards come first, then reads ranks from fixed slots.
 * compareTo orders two evaluated hands field by field, and toKey packs the first three fields into
 * one int. Counts and buffers are instance fields, so one instance handles one evaluation at a
 * time.
 */
package player.stats;

public final class HandEvaluator {

    /**
     * 0, set by reset, means no category has been chosen yet; evaluate's loop runs while it stays
     * 0.
     */
    public int category;
    public int primaryRank;
    public int secondaryRank;
    public int kicker1;
    public int kicker2;
    public int kicker3;
    /**
     * Largest count of any single rank; topRank holds that rank on the 0-to-12 scale, where the
     * ace is 0.
     */
    private int maxRankCount;
    private int maxSuitCount;
    private int flushSuit;
    /**
     * Number of ranks held twice or more, so a three of a kind also counts here.
     */
    private int pairCount;
    /**
     * Number of neighbouring rank pairs that are both present.
     */
    private int connectedCount;
    private int topRank;
    /**
     * Needs 14 entries because countRanksAndSuits copies the ace count into index 13.
     */
    private final int[] rankCounts = new int[14];
    private final int[] suitCounts = new int[4];
    /**
     * Temporary copy of the cards pullRun moves.
     */
    private int[] runBuffer = new int[7];

    /**
     * Each field takes two decimal digits: encode(7, 12, 5) = 71205.
     */
    public static final int encode(int category, int primary, int secondary) {
        return category * 10000 + primary * 100 + secondary;
    }

    /**
     * Returns the hundreds field, (key % 10000) / 100, where encode stores its primary argument:
     * getSecondary(71205) = 12.
     */
    public static final int getSecondary(int key) {
        return (key - ((key / 10000) * 10000)) / 100;
    }

    private static void moveToEnd(int[] buf, int from) {
        // Takes buf[from] out, shifts the later slots up by one and puts it in slot 6: from 2, [a,
        // b, c, d, e, f, g] becomes [a, b, d, e, f, g, c]. Calling it r times with from 0 rotates
        // the hand left by r.
        int tmp = buf[from];
        for (int i = from; i < 6; i++) {
            buf[i] = buf[i + 1];
        }
        buf[6] = tmp;
    }

    // moves all cards of rank r to position toPos
    private final void pullRun(int[] buf, int r, int toPos) {
        // Ranks are compared in ace-high form. The cards of rank r must already sit together, as
        // sortByRank leaves them, and toPos must not lie after the first of them. The cards
        // between toPos and the run shift back by the run length. Example: with kings in slots 2
        // to 4, [A, A, K, K, K, 9, 5] pulled to 0 gives [K, K, K, A, A, 9, 5]. An absent rank
        // leaves buf unchanged, and r = 0 never matches because aces count as 13.
        int i;
        int pos = -1;

        // find the first card of rank r
        for (i = 0; i < 7; i++) {
            if (CardUtil.rankAceHigh(buf[i]) == r) {
                pos = i;
                break;
            }
        }
        if (pos < 0) {
            return;
        }

        int len = 0;
        for (i = pos; i < 7; i++) {
            if (CardUtil.rankAceHigh(buf[i]) != r) {
                break;
            }
            runBuffer[len++] = buf[i];
        }
        for (i = pos - 1; i >= toPos; i--) {
            buf[i + len] = buf[i];
        }

        for (i = 0; i < len; i++) {
            buf[toPos + i] = runBuffer[i];
        }

    }

    public final int compareTo(HandEvaluator bs) {
        // Returns 1, -1 or 0 by comparing category, then primaryRank, secondaryRank and the three
        // kickers, stopping at the first difference.
        if (category > bs.category) {
            return 1;
        } else if (category < bs.category) {
            return -1;
        }
        if (primaryRank > bs.primaryRank) {
            return 1;
        } else if (primaryRank < bs.primaryRank) {
            return -1;
        }

        if (secondaryRank > bs.secondaryRank) {
            return 1;
        } else if (secondaryRank < bs.secondaryRank) {
            return -1;
        }

        if (kicker1 > bs.kicker1) {
            return 1;
        } else if (kicker1 < bs.kicker1) {
            return -1;
        }

        if (kicker2 > bs.kicker2) {
            return 1;
        } else if (kicker2 < bs.kicker2) {
            return -1;
        }

        if (kicker3 > bs.kicker3) {
            return 1;
        } else if (kicker3 < bs.kicker3) {
            return -1;
        }

        return 0; // tie!
    }

    public final void reset() {
        // Rank fields go to -1 so unused ones compare equal between hands.
        category = 0;
        primaryRank = -1;
        secondaryRank = -1;
        kicker1 = -1;
        kicker2 = -1;
        kicker3 = -1;
    }

    /**
     * checks whether len cards from start form a descending run, optionally of
     * one suit; a five-high run pulls a matching ace to its end
     */
    private final boolean matchesRun(int[] fc, int start, int len, int suit) {
        boolean aceLow = false;
        if (len > 5 || start + len > 7) {
            return false;
        }
        int end = start + len;
        // A five (ace-high 4) at start + 1 with no six at start may end a five-high run. The four
        // cards from start + 1 are checked as a run, then an ace of the right suit is sought from
        // start back to slot 0. That ace moves to the run's last slot, and the cards in between
        // shift left. Example: [A, 9, 8, 5, 4, 3, 2] with start 2 becomes [9, 8, 5, 4, 3, 2, A],
        // leaving 5-4-3-2-A in slots 2 to 6.
        if (CardUtil.rankAceHigh(fc[start + 1]) == 4 && CardUtil.rankAceHigh(fc[start]) != 5) {
            if (len == 5 && matchesRun(fc, start + 1, len - 1, suit)) {
                int i, k;
                for (i = start; i >= 0; i--) {
                    if (CardUtil.rank(fc[i]) == 0) {
                        if ((suit >= 0 && suit == CardUtil.suit(fc[i])) || suit == -1) {
                            break;
                        }
                    }

                }
                if (i >= 0) {
                    int tmp = fc[i];
                    for (k = i; k < end - 1; k++) {
                        fc[k] = fc[k + 1];
                    }
                    fc[end - 1] = tmp;
                    return true;
                }
            }
        }
        // match flusher
        if (suit >= 0) {
            int k;
            for (k = start; k < end; k++) {
                if (CardUtil.suit(fc[k]) != suit) {
                    return false;
                }
            }
        }

        int pre = 0;
        int next = 0;
        // Each neighbouring pair must differ by exactly one in ace-high rank, and an empty slot
        // inside the run fails the match.
        while (start < end - 1) {
            if (fc[start + 1] == -1) {
                return false;
            }

            pre = CardUtil.rankAceHigh(fc[start]);
            next = CardUtil.rankAceHigh(fc[start + 1]);

            // ace followed by king: count the ace as low from here on
            if (pre == 1 && next == 13) {
                // By the code, pre is a two (1) and next an ace (13). The ace scores 0 so this
                // step passes, and aceLow makes the ace score 0 again when it is pre.
                aceLow = true;
                next = 0;
            } else if (aceLow && pre == 13) {
                pre = 0;
            }
            if (pre != next + 1) {
                return false;
            }
            start++;
        }
        return true;
    }

    public final void evaluate(int[] hand) {
        // hand needs 7 slots, with -1 for empty ones; the case that matches changes its order.
        CardUtil.countRanksAndSuits(hand, rankCounts, suitCounts);


        int r;
        maxRankCount = 0;
        topRank = -1;
        pairCount = 0;
        connectedCount = 0;
        for (r = 0; r <= 12; r++) {
            if (rankCounts[r] <= 0) {
                continue;
            }
            if (rankCounts[r] > 1) {
                pairCount++;
            }

            // With 5, 6, 7, 8 and 9 present this reaches 4, the least a straight needs. The
            // king-ace pair is added after the loop from the mirrored ace count.
            if (r > 0 && rankCounts[r - 1] > 0) {
                connectedCount++;
            }

            // As r rises, ties for the largest count go to the higher rank, except that an ace (r
            // = 0) found first keeps them. Pairs of aces and kings leave topRank 0; pairs of fives
            // and nines leave 8.
            if (rankCounts[r] >= maxRankCount
                    && (topRank != 0 || rankCounts[r] > maxRankCount)) {
                topRank = r;
                maxRankCount = rankCounts[r];
            }
        }
        // special
        if (rankCounts[12] > 0 && rankCounts[13] > 0) {
            connectedCount++;
        }

        int s;
        maxSuitCount = 0;
        flushSuit = -1;
        for (s = 0; s < 4; s++) {
            // The suit with the most cards wins, with ties going to the higher suit index; an
            // empty hand leaves flushSuit at -1.
            if (suitCounts[s] >= maxSuitCount && suitCounts[s] > 0) {
                maxSuitCount = suitCounts[s];
                flushSuit = s;
            }
        }

        reset();

        int n;
        // Without a pair, four connections or five cards of one suit, only high card is possible,
        // so the loop starts at 1 instead of 9.
        if (pairCount != 0 || connectedCount >= 4 || maxSuitCount >= 5) {
            n = 9;
        } else {
            n = 1;
        }

        // Each pass tries category n. A case whose test fails leaves category at 0, and the loop
        // moves on to n - 1.
        while (n > 0 && category == 0) {
            switch (n) {
                case 1: // high card
                    CardUtil.sortByRank(hand, false);
                    
                    // For an ace topRank, pullRun finds nothing, and the sort has already put the
                    // ace first.
                    pullRun(hand, topRank, 0);

                    category = 1;
                    primaryRank = CardUtil.rankAceHigh(hand[0]);
                    secondaryRank = CardUtil.rankAceHigh(hand[1]);
                    kicker1 = CardUtil.rankAceHigh(hand[2]);
                    kicker2 = CardUtil.rankAceHigh(hand[3]);
                    kicker3 = CardUtil.rankAceHigh(hand[4]);

                    break;
                case 2: // pair
                    // A three of a kind also gives pairCount 1, but case 4 runs first, so here the
                    // pair fills slots 0 and 1 and slots 2 to 4 give the kickers.
                    if (pairCount == 1) {
                        CardUtil.sortByRank(hand, false);
                        pullRun(hand, topRank, 0);

                        category = 2;
                        primaryRank = CardUtil.rankAceHigh(hand[0]);
                        secondaryRank = CardUtil.rankAceHigh(hand[2]);
                        kicker1 = CardUtil.rankAceHigh(hand[3]);
                        kicker2 = CardUtil.rankAceHigh(hand[4]);
                        kicker3 = -1;

                    }
                    break;
                case 3: // 2 pairs
                    if (pairCount > 1) {
                        CardUtil.sortByRank(hand, false);

                        //move the best pair to front                      
                        pullRun(hand, topRank, 0);


                        // Searches for the second pair below topRank, or from the king down when
                        // topRank is the ace. Example: sorted A, A, K, 9, 9, 4, 2; the aces stay
                        // first, r = 8 pulls the nines to slot 2, giving A, A, 9, 9, K, 4, 2 and
                        // kicker1 = 12.
                        for (r = topRank == 0 ? 12 : topRank - 1; r > 0; r--) {// second pair
                            if (rankCounts[r] == 2) {
                                pullRun(hand, r, 2);
                                category = 3;
                                primaryRank = CardUtil.rankAceHigh(hand[0]);
                                secondaryRank = CardUtil.rankAceHigh(hand[2]);
                                kicker1 = CardUtil.rankAceHigh(hand[4]);
                                kicker2 = -1;
                                kicker3 = -1;
                                break;
                            }
                        }
                    }
                    break;
                case 4: //3c            
                    if (maxRankCount >= 3) {
                        CardUtil.sortByRank(hand, false);

                        // move the three of a kind to the front
                        pullRun(hand, topRank, 0);

                        category = 4;
                        primaryRank = CardUtil.rankAceHigh(hand[0]);
                        secondaryRank = CardUtil.rankAceHigh(hand[3]);
                        kicker1 = CardUtil.rankAceHigh(hand[4]);
                        kicker2 = -1;
                        kicker3 = -1;
                    }
                    break;
                case 5: //straight:
                    if (connectedCount >= 4) {

                        CardUtil.sortByRank(hand, false);
                        // move dup to back, from the end so that a third card of a rank is
                        // still compared with the first
                        for (r = 6; r > 0; r--) {
                            if (CardUtil.rankAceHigh(hand[r - 1]) != CardUtil.rankAceHigh(hand[r])) {
                                continue;
                            }
                            moveToEnd(hand, r);
                        }

                        // A five-card run among 7 slots can start only at slot 0, 1 or 2. After a
                        // match the hand is rotated so the run starts at slot 0. primaryRank is
                        // the run's top card: 4 for a five-high run, because matchesRun put the
                        // ace last.
                        for (r = 0; r < 3; r++) {
                            if (matchesRun(hand, r, 5, -1)) {
                                // cycle
                                for (int k = 0; k < r; k++) {
                                    moveToEnd(hand, 0);
                                }
                                category = 5;
                                primaryRank = CardUtil.rankAceHigh(hand[0]);
                                secondaryRank = -1;
                                kicker1 = -1;
                                kicker2 = -1;
                                kicker3 = -1;

                                break;
                            }
                        }
                    }
                    break;
                case 6: //flusher:                   
                    if (maxSuitCount >= 5) {
                        CardUtil.sortHand(hand); // sorted by suit, then rank
                        // move better flusher to top
                        for (r = 0; r < 3; r++) {
                            if (CardUtil.suit(hand[r]) != flushSuit) {
                                continue;
                            }
                            for (int k = 0; k < r; k++) {
                                moveToEnd(hand, 0);
                            }
                            category = 6;
                            primaryRank = CardUtil.rankAceHigh(hand[0]);
                            secondaryRank = CardUtil.rankAceHigh(hand[1]);
                            kicker1 = CardUtil.rankAceHigh(hand[2]);
                            kicker2 = CardUtil.rankAceHigh(hand[3]);
                            kicker3 = CardUtil.rankAceHigh(hand[4]);
                            break;
                        }
                        //pad
                        if (hand[5] < 0) {
                            hand[5] = hand[6];
                            hand[6] = -1;
                        }
                    }
                    break;
                case 7: // full house
                    if (maxRankCount >= 3 && pairCount > 1) {
                        CardUtil.sortByRank(hand, false);

                        pullRun(hand, topRank, 0);

                        // Searches for the pair from 13, the mirrored ace count, downward, or from
                        // the king when the three of a kind are aces. Index 13 becomes 0, for
                        // which pullRun moves nothing, because the aces already follow the three
                        // pulled cards. Example: K, K, K, A, A gives secondaryRank 13 from slot 3.
                        for (r = 13, r = topRank == 0 ? 12 : r; r > 0; r--)
                        {
                            if (rankCounts[r] < 2 || r == topRank) {
                                continue; // bad candidate
                            }
                            if (r == 13) {
                                r = 0;
                            }
                            pullRun(hand, r, 3);
                            category = 7;
                            primaryRank = CardUtil.rankAceHigh(hand[0]);
                            secondaryRank = CardUtil.rankAceHigh(hand[3]);
                            kicker1 = -1;
                            kicker2 = -1;
                            kicker3 = -1;
                            break;
                        }
                    }
                    break;
                case 8: // 4c
                    if (maxRankCount >= 4) {
                        CardUtil.sortByRank(hand, false);

                        // move best 4c to front
                        pullRun(hand, topRank, 0);

                        category = 8;
                        primaryRank = CardUtil.rankAceHigh(hand[0]);
                        // The other cards keep their sorted order behind the four, so slot 4 holds
                        // the highest of them.
                        secondaryRank = CardUtil.rankAceHigh(hand[4]);
                        kicker1 = -1;
                        kicker2 = -1;
                        kicker3 = -1;
                    }
                    break;
                case 9: // straight flush:
                    if (maxSuitCount >= 5 && connectedCount >= 4) {

                        CardUtil.sortHand(hand);

                        // sortHand groups the flush suit together, and matchesRun requires all
                        // five run cards in flushSuit. primaryRank is read from hand[r] after any
                        // ace has been moved to the run's end, so a five-high run gives 4.
                        for (r = 0; r < 3; r++) {
                            if (!matchesRun(hand, r, 5, flushSuit)) {
                                continue;
                            }
                            int beg = hand[r];

                            category = 9;
                            primaryRank = CardUtil.rankAceHigh(beg);
                            secondaryRank = -1;
                            kicker1 = -1;
                            kicker2 = -1;
                            kicker3 = -1;
                            // rotate the run to the front
                            for (int k = 0; k < r; k++) {
                                moveToEnd(hand, 0);
                            }
                            break;
                        }
                    }
            }
            n--;
        } // end while    
    }

    /**
     * Leaves out the kickers, so hands with equal keys can still differ under compareTo.
     */
    public final int toKey() {
        return encode(category, primaryRank, secondaryRank);
    }
}
