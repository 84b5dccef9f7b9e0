/*
 * Collects running statistics about one player's actions and hand results and turns them into
 * style measures and a rating. recordAction feeds per-action averages and per-round sums,
 * recordBucket tallies action statuses by hand-rank band, and recordHandEnd updates per-hand
 * counters, the result trends and late-round rates. computeAggression and computeLooseness read
 * those counters to give signed style values, and updateRating turns them into stateFlags bits, a
 * score and a levelFlags bit. reset clears the long-run statistics while resetSlots clears only
 * the per-round sums; preLoad seeds averages from stored hundredths and sets loaded, which widens
 * every averaging window. Static helpers compare trendSmoothed across all players of a CardGame.
 */
package player.stats;

import s1mOn.debug.Log;

public final class PlayerStats {

    // Betting stage for each number of known cards minus one
    public static final int[] TIER_OF_SLOT = {0, 0, 1, 1, 1, 2, 3};
    /**
     * Ascending lower bounds for the 18 bands that recordBucket matches a hand-rank key against;
     * the 18 entries line up with the three 18-slot bucket arrays, and the last bound the key
     * reaches picks the band, so the order must stay ascending.
     */
    static final int[] SCORE_THRESHOLDS = {
        0,
        10000,
        10900,
        11300,
        20000,
        20900,
        30000,
        30900,
        40000,
        40900,
        50000,
        50800,
        60000,
        60800,
        70000,
        80000,
        90000,
        91300
    };

    /**
     * Number of times peakRaise has risen; smoothed uses it as its window, so before preLoad the
     * first rise jumps straight to the new value.
     */
    int peakUpdates;
    float trend;
    /**
     * Type-64 actions since resetSlots; once it is non-zero, each further type-64 action in the
     * round counts as a reraise.
     */
    int roundRaises;
    int roundCount8;
    int roundCount16;
    int roundCount32;
    /**
     * Actions recorded since resetSlots; it can pass records.length, after which actions are still
     * counted but not stored and the getLast accessors return their defaults.
     */
    int eventCount;
    int roundBigBets;
    int lastAmount;
    int type64Sum;
    int maxValue;
    int lastSize;
    int type32Sum;
    int type16Sum;
    int roundFirstRaises;
    float trendSmoothed;
    int trendSamples;
    int lastToCall;
    int smoothedWin;
    int losingStreak;
    int maxPotsWon;
    int maxRoundBet;
    /**
     * Copies of the current round's first 20 actions, each tagged with its slot through setRound;
     * created once in the constructor and overwritten from index 0 after each resetSlots.
     */
    HandState[] records;
    int lastPosition;
    private float avgRaise;
    private float avgCallPart;
    private float avgBet;
    private float avgType16;
    private float highType16;
    private float avgToCall;
    private float avgToCallPotRatio;
    private float fastAvgRaise;
    private float peakRaise;
    private float lateRate256;
    private float lateRateOther;
    private float lateRate;
    private float rate256;
    private float rateOther;
    private float spareRate;
    /**
     * Status of the previously recorded action; neither reset nor resetSlots clears it, and
     * recordAction uses it to count a type 32 or 64 action that directly follows a type 8.
     */
    private int lastType;
    int count16;
    int count32;
    int count64;
    int reraiseCount;
    int actionCount;
    int nonFourCount;
    int count8;
    int count4;
    int lateCount;
    int lateOtherCount;
    int count256;
    int countOther;
    int followUpCount;
    int firstRaiseCount;
    // bits 1/2: offensive/defensive, 4/8: passive/aggressive, 0x10: locked, 0x20: restricted
    int stateFlags = 0;
    /**
     * Written by updateRating as exactly one of the bits 1, 2, 4 or 8, or set to any value by
     * preLoad; bit 0x10 is only ever read here, giving the top base rating and difficulty.
     */
    int levelFlags = 0;
    /**
     * -1 means no rating yet; updateRating blends in the old score only when it is 0 or more.
     */
    int score = -1;
    /**
     * Set only by preLoad and cleared by reset; while true the averaging helpers use their full
     * windows instead of the sample count.
     */
    boolean loaded = false;
    int[] bucket4Counts = new int[18];
    int[] bucket256Counts = new int[18];
    int[] bucketOther = new int[18];
    /**
     * Holds the same three arrays, not copies, in the order type 256, type 4, other, so counts
     * written through either view are shared.
     */
    int[][] bucketTable = {bucket256Counts, bucket4Counts, bucketOther};
    int totalGames = 0;
    /**
     * Indexed by the tier that TIER_OF_SLOT gives for the number of known cards when a hand ends
     * with type 4.
     */
    int[] foldsByTier = new int[7];
    /**
     * Indexed by the slot passed to recordAction, so slots must be 0..6; cleared by resetSlots.
     */
    int[] sumBySlot = new int[7];
    float[] weightBySlot = new float[7];
    int[] sum16BySlot = new int[7];

    public PlayerStats() {
        // records must exist before any record or getLast call, since they copy into and read its
        // entries without null checks.
        createRecords();
        reset();
        resetSlots();
    }

    private void createRecords() {
        records = new HandState[20];
        for (int i = 0; i < 20; i++) {
            records[i] = new HandState();
        }
    }

    private static float lerp(float from, float to, float t) {
        return (1.0F - t) * from + t * to;
    }

    /**
     * Averages next into old with a window of 20, or of min(count, 20) before preLoad; count 3
     * unloaded gives (3·old + next)/4, and count 0 unloaded returns next outright.
     */
    private float windowAverage(float old, float next, int count) {
        int windowSize = 20;
        if (count > 20) count = 20;
        if (!loaded) windowSize = count;
        return (windowSize * old + next) / (windowSize + 1.0F);
    }


    /**
     * Spreads the best player score over the other players with the sign flipped; a best score of
     * 3 with 4 players gives -1, and one player or fewer gives 0.
     */
    public static float averageSpread(CardGame game) {
        if (game.playerCount <= 1) {
            return 0.0F;
        }
        return -maxScore(game) / (game.playerCount - 1);
    }


    // Moves the value towards the candidate only when the candidate is larger
    private float smoothed(float old, float candidate, int count) {
        int windowSize = 20;
        if (candidate > old) {
            if (count > 20) count = 20;
            // Before preLoad the window equals the clamped count, so count 0 replaces old with
            // candidate outright; count 3 gives (3·old + candidate)/4.
            if (!loaded) windowSize = count;
            old = (windowSize * old + candidate) / (windowSize + 1.0F);
        }
        return old;
    }


    /**
     * Returns the highest trendSmoothed among the game's players, never below 0 since best starts
     * there. Under 20 games a score becomes s·n/20 + (n−20)·unit/40, pulling towards −unit/2; with
     * n = 10, s = 2 and unit 4 it gives 1 − 1 = 0.
     */
    public static float maxScore(CardGame game) {
        float best = 0.0F;
        for (int i = 0; i < game.playerCount; i++) {
            PlayerStats ps = game.players[i].strategy;
            float score = ps.trendSmoothed;
            float totalGames = ps.totalGames;
            if (totalGames < 20.0F) {
                float penalty = totalGames - 20.0F;
                float baseScore = game.getUnit();
                score = (score * totalGames + penalty * baseScore * 0.5F) * 0.05F;
            }
            if (score > best) best = score;
        }
        return best;
    }


    private float ewmaWeighted(float old, float candidate, int count) {
        // Before preLoad count 0 returns candidate outright and count 4 gives (4·old +
        // candidate)/5; once loaded the weight on old is at least 100.
        if (loaded && count < 100) count = 100;
        return (count * old + candidate) / (count + 1);
    }


    /**
     * Scores use the same under-20-games pull as maxScore. Positive scores count in full with
     * weight 1, others at 0.3 of their value with weight 0.5; scores 4 and −2 give sum 3.4 over
     * weight 1.5, average 2.27, and a result of (2.27 + 4)/2 ≈ 3.13. With total weight 1 or less
     * only the maximum, at least 0, is returned.
     */
    public static float blendedScore(CardGame game) {
        float sum = 0.0F;
        float weight = 0.0F;
        float max = 0.0F;

        for (int p = 0; p < game.playerCount; p++) {
            PlayerStats ps = game.players[p].strategy;
            float score = ps.trendSmoothed;
            float totalGames = ps.totalGames;
            if (totalGames < 20.0F) {
                float penalty = totalGames - 20.0F;
                float baseScore = game.getUnit();
                score = (score * totalGames + penalty * baseScore * 0.5F) * 0.05F;
            }
            if (score > max) max = score;

            if (score > 0.0F) {
                sum += score;
                weight += 1.0F;
            }
            else {
                sum += score * 0.3F;
                weight += 0.5F;
            }
        }

        if (weight > 1.0F) {
            float avg = sum / weight;
            return 0.5F * (avg + max);
        }
        return max;
    }


    public static int mapSlot(int slot) {
        // Only slots 4, 5 and 6 have a mapping; every other value gives -1.
        switch (slot) {
            case 6: return 5;
            case 5: return 4;
            case 4: return 1;
            default: return -1;
        }
    }


    public final float getAdjustedRaise() {
        float v = avgRaise;
        // Below 10 type-64 samples the average is blended towards 4 in tenths: avgRaise 8 with 5
        // samples gives (40 + 20)·0.1 = 6, and no samples give 4.
        if (count64 < 10) {
            float deficit = (10 - count64) * 4;
            v = (v * count64 + deficit) * 0.1F;
        }
        return v * 1.0F;
    }


    /**
     * Same blend as getAdjustedRaise, but towards 2 for avgType16.
     */
    public final float getAdjustedType16() {
        float v = avgType16;
        if (count16 < 10) {
            // With count16 at 0 the result is exactly 2; with 5 samples of average 6 it is (30 +
            // 10)·0.1 = 4.
            float deficit = (10 - count16) * 2;
            v = (v * count16 + deficit) * 0.1F;
        }
        return v * 1.0F;
    }


    public final void reset() {
        // Clears the long-run counters and averages but keeps stateFlags, levelFlags and score,
        // and clearing loaded makes the averaging windows follow the sample counts again.
        loaded = false;

        for (int i = 0; i < 18; i++) {
            bucket4Counts[i] = 0;
            bucketOther[i] = 0;
            bucket256Counts[i] = 0;
        }

        totalGames = 0;
        count8 = 0;
        count256 = 0;
        countOther = 0;
        count16 = 0;
        count4 = 0;
        count32 = 0;
        count64 = 0;
        reraiseCount = 0;
        actionCount = 0;
        nonFourCount = 0;
        lateCount = 0;
        lateOtherCount = 0;
        firstRaiseCount = 0;
        followUpCount = 0;
        peakUpdates = 0;

        for (int i = 0; i < 4; i++) {
            foldsByTier[i] = 0;
        }

        trend = 0.0F;
        lateRate256 = 0.0F;
        lateRateOther = 0.0F;
        lateRate = 0.0F;
        rate256 = 0.0F;
        rateOther = 0.0F;
        spareRate = 0.0F;
        avgType16 = 0.0F;
        highType16 = 0.0F;
        avgRaise = 0.0F;
        avgCallPart = 0.0F;
        avgBet = 0.0F;
        avgToCall = 0.0F;
        avgToCallPotRatio = 0.0F;
        fastAvgRaise = 0.0F;
        peakRaise = 0.0F;
        lastToCall = 0;
        maxPotsWon = 0;
        maxRoundBet = 0;
        smoothedWin = 0;
        losingStreak = 0;
        trendSmoothed = 0.0F;
        trendSamples = 0;
    }


    public final void resetSlots() {
        // Clears only this round's sums and counters; records is not emptied, but with eventCount
        // at 0 new actions overwrite it from the start.
        eventCount = 0;
        roundRaises = 0;
        lastAmount = 0;
        type64Sum = 0;
        maxValue = 0;
        lastSize = 0;
        type32Sum = 0;
        type16Sum = 0;
        roundCount8 = 0;
        roundCount16 = 0;
        roundCount32 = 0;
        roundBigBets = 0;
        roundFirstRaises = 0;
        for (int i = 0; i < 7; i++) {
            sumBySlot[i] = 0;
            weightBySlot[i] = 0.0F;
            sum16BySlot[i] = 0;
        }
    }


    /**
     * Returns 0 under 3 games. Otherwise two pulls, passive and aggressive, start from a prior and
     * are moved towards 1 by the passive-action share, the raise share and the average bet size;
     * each measure that falls in its middle band adds to neutral instead, which later shrinks the
     * result.
     */
    public final float computeAggression(float offset) {
        float result = 0.0F;
        if (totalGames >= 3) {
            // trendSamples and totalGames rise together in recordHandEnd and are cleared together
            // in reset, so in this code trendShare is 1 and adjTrend is trendSmoothed minus
            // offset.
            float trendShare = trendSamples / (totalGames * 1.0F);
            float adjTrend = (trendSmoothed - offset) * trendShare + (1.0F - trendShare) * trend;
            float foldRatio = (float) count4 / actionCount;
            // Positive once type-4 actions exceed 35% of actions; a ratio of 0.5 gives 0.3, and
            // this value later softens pulls towards passive.
            float foldExcess = (foldRatio - 0.35F) / foldRatio;
            // The prior starts at 0.95 and falls by 0.01 per game to a floor of 0.55 at 40 games;
            // it is kept only on the side whose stateFlags bit (8 aggressive, 4 passive) is
            // already set.
            float passive = 0.95F - totalGames * 0.01F;
            if (passive < 0.55F) {
                passive = 0.55F;
            }
            float aggressive;
            if ((stateFlags & 8) != 0) {
                aggressive = passive;
            } else {
                aggressive = 0.0F;
            }
            if ((stateFlags & 4) == 0) {
                passive = 0.0F;
            }
            float passiveShare = (count16 + count8) / (actionCount * 1.0F);
            float neutral;
            if (passiveShare > 0.552F) {
                // A share of 0.602 gives excess 0.5 and, with no fold excess, weight 0.15, so a
                // passive prior of 0 becomes 0.15.
                float excess = (passiveShare - 0.552F) / 0.1F;
                if (excess > 0.8F) {
                    excess = 0.8F;
                }
                float weight = (foldExcess > 0.0F ? excess / (foldExcess * 3.0F + 1.0F) : excess) * 0.3F;
                passive = passive * (1.0F - weight) + weight;
                neutral = 0.0F;
            } else if (passiveShare < 0.3744F) {
                float deficit = (0.3744F - passiveShare) / 0.07F;
                float weight = (deficit > 0.8F ? 0.8F : deficit) * 0.3F;
                aggressive = aggressive * (1.0F - weight) + weight;
                neutral = 0.0F;
            } else {
                neutral = 0.4F;
            }
            float raiseShare = (count32 + count64) / (actionCount * 1.0F);
            // Extra raising only pulls towards aggressive while the adjusted trend is positive,
            // and too little raising only pulls towards passive while it is negative; otherwise
            // the measure counts as neutral.
            if (raiseShare > 0.21849999F && adjTrend > 0.0F) {
                float weight = (raiseShare - 0.21849999F) / 0.04F;
                if (weight > 0.9F) {
                    weight = 0.9F;
                }
                aggressive = aggressive * (1.0F - weight) + weight;
            } else if (raiseShare < 0.152F && adjTrend < 0.0F) {
                float weight = (0.152F - raiseShare) / 0.09F;
                if (weight > 0.6F) {
                    weight = 0.6F;
                }
                if (foldExcess > 0.0F) {
                    weight /= 8.0F * foldExcess + 1.0F;
                }
                passive = passive * (1.0F - weight) + weight;
            } else {
                neutral += 0.8F;
            }
            // avgBet counts three times against once each for avgRaise and avgCallPart; a losing
            // trend weakens the aggressive pull and a winning trend or fold excess weakens the
            // passive one.
            float avgSize = (avgBet * 3.0F + avgRaise + avgCallPart) / 4.0F;
            if (avgSize > 8.19F) {
                float weight = (avgSize - 8.19F) / 1.5F;
                if (weight > 0.75F) {
                    weight = 0.75F;
                }
                if (adjTrend < 0.0F) {
                    weight /= 1.0F - 3.0F * adjTrend;
                }
                aggressive = aggressive * (1.0F - weight) + weight;
            } else if (avgSize < 5.3550005F) {
                float weight = (5.3550005F - avgSize) / 1.0F;
                if (weight > 0.75F) {
                    weight = 0.75F;
                }
                if (adjTrend > 0.0F) {
                    weight /= adjTrend * 3.0F + 1.0F;
                }
                if (foldExcess > 0.0F) {
                    weight /= foldExcess * 3.0F + 1.0F;
                }
                passive = passive * (1.0F - weight) + weight;
            } else {
                neutral += 0.9F;
            }
            if (aggressive > passive) {
                // The weaker side is divided by 1 + 3× the stronger one, which widens the gap
                // between them before they are compared.
                passive /= aggressive * 3.0F + 1.0F;
            } else if (aggressive < passive) {
                aggressive /= passive * 3.0F + 1.0F;
            }
            // With aggressive 0.6, passive 0.2 and neutral 0.4: passive becomes 0.071, value
            // 0.529/1.2 = 0.44, which is past 0.3 and moves 4.2% towards 1 to give about 0.46.
            float value = (aggressive - passive) / (0.5F * neutral + 1.0F);
            if (value > 0.3F) {
                value = lerp(value, 1.0F, (value - 0.3F) * 0.3F);
            } else if (value < -0.3F) {
                value = lerp(value, -1.0F, -0.3F * (value + 0.3F));
            }
            // Under 10 games the result scales by games/10, so 5 games halve it.
            result = totalGames < 10 ? value * (totalGames * 0.1F) : value;
        }
        return result;
    }

    public final float scaleAvgRaise(int v) { return v * avgRaise; }

    /**
     * Compares amount with the player's average amount per weighted action in game units, counting
     * each type-64 action twice. Any zero count or zero expectation returns 1.
     */
    public final float computeRatio(int amount, int unit) {
        int passiveCount = count16 + count32;
        int weightedCount = count64 * 2 + passiveCount;
        float expected = (avgType16 * count16 + (avgRaise + avgCallPart) * count64 * 2.0F + avgBet * count32) * unit;
        float ratio;
        if (weightedCount != 0 && totalGames != 0 && expected != 0.0F) {
            ratio = amount / (expected / weightedCount);
            if (weightedCount < 10) {
                // Below 10 weighted actions the ratio is blended towards 1: a ratio of 2 from 4
                // actions becomes (8 + 6)·0.1 = 1.4.
                ratio = (ratio * weightedCount + 10.0F - weightedCount) * 0.1F;
            }
        } else {
            ratio = 1.0F;
        }
        return ratio;
    }

    public final float computeWeightedRatio(int unit, int stage, float factor) {
        float ratio = 1.0F;
        int actions = count16 + count32 + count64;
        if (actions != 0 && totalGames != 0) {
            // Expected is the player's average total per game in game units, built from all type
            // 16, 32 and 64 actions over totalGames.
            float expected = (avgType16 * count16 + (avgRaise + avgCallPart) * count64 + avgBet * count32) * unit / totalGames;
            if (expected != 0.0F) {
                float total = type16Sum + type64Sum + type32Sum;
                // This round's total is scaled up by 4 at stage 1, 2 at stage 4 and 1.33 at stage
                // 5; other stages use it as is.
                if (stage == 1) {
                    total *= 4.0F;
                } else if (stage == 4) {
                    total *= 2.0F;
                } else if (stage == 5) {
                    total *= 1.33F;
                }
                ratio = total * factor / expected;
                if (actions < 10) {
                    ratio = (ratio * actions + 10.0F - actions) * 0.1F;
                }
            }
        }
        return ratio;
    }

    public final int getScore() {
        return score;
    }

    /**
     * Sets style bits in stateFlags, then builds a rating from levelFlags, the old score, trend,
     * late rates, type-256 share, follow-ups, first raises and average bet, blends it with
     * previous by weight into score, and finally picks one levelFlags bit from score and games
     * played.
     */
    public final void updateRating(float previous, float weight, boolean requireHistory) {
        float aggression = computeAggression(0.3F);
        float looseness = computeLooseness(0.3F);
        // Each bit is set and its opposite cleared only past a threshold; between thresholds the
        // bits stay as they were.
        if (aggression > 0.6F) {
            stateFlags |= 8;
            stateFlags &= ~4;
        }
        if (aggression < -0.4F) {
            stateFlags |= 4;
            stateFlags &= ~8;
        }
        if (looseness > 0.5F) {
            stateFlags |= 1;
            stateFlags &= ~2;
        }
        if (looseness < -0.4F) {
            stateFlags |= 2;
            stateFlags &= ~1;
        }
        // With requireHistory and under 20 games every stateFlags bit is cleared, including 0x10
        // and 0x20.
        if (totalGames < 20 && requireHistory) {
            stateFlags = 0;
        }
        float rating = 35.0F;
        // The base comes from the highest set levelFlags bit: 0x10 gives 95, 8 gives 85, 4 gives
        // 60, 2 gives 40, 1 gives 10, none gives 35.
        if ((levelFlags & 0x10) != 0) {
            rating = 95.0F;
        } else if ((levelFlags & 8) != 0) {
            rating = 85.0F;
        } else if ((levelFlags & 4) != 0) {
            rating = 60.0F;
        } else if ((levelFlags & 2) != 0) {
            rating = 40.0F;
        } else if ((levelFlags & 1) != 0) {
            rating = 10.0F;
        }
        if (score >= 0) {
            rating = rating * 0.4F + score * 0.6F;
        }
        if (trend < -1.0F) {
            // The lerp weight grows with the size of the trend: a trend of −2 moves 80% towards 0,
            // and a trend of 0.5 moves halfway towards 70.
            rating = lerp(rating, 0.0F, -trend / (0.5F - trend));
        } else if (trend < 0.0F) {
            rating = lerp(rating, 20.0F, -trend / (0.5F - trend));
        } else if (trend > 1.0F) {
            rating = lerp(rating, 100.0F, trend / (1.0F + trend));
        } else if (trend > 0.0F) {
            rating = lerp(rating, 70.0F, trend / (trend + 0.5F));
        }
        if (lateRate < 0.6F) {
            rating = lerp(rating, 0.0F, 0.2F);
        }
        if (lateRate > 0.7F) {
            rating = lerp(rating, 100.0F, 0.1F);
        }
        if (nonFourCount > 4) {
            float share256 = (float) count256 / nonFourCount;
            if (share256 < 0.5F) {
                rating = lerp(rating, 0.0F, 0.5F - share256 + 0.2F);
            }
            if (share256 > 0.7F) {
                rating = lerp(rating, 100.0F, 0.1F);
            }
        }
        if (totalGames > 4) {
            if ((float) followUpCount / totalGames > 0.03F) {
                rating = lerp(rating, 100.0F, 0.1F);
            }
            if ((float) firstRaiseCount / totalGames > 0.005F) {
                rating = lerp(rating, 100.0F, 0.1F);
            }
            float nonFourShare = (float) nonFourCount / totalGames;
            if (nonFourShare > 0.25F) {
                rating = lerp(rating, 0.0F, 0.2F * nonFourShare / (nonFourShare + 0.25F));
            }
        }
        if (avgBet < 2.0F) {
            rating = lerp(rating, 0.0F, 0.1F);
        }
        // The +0.5 rounds the cast: rating 70, weight 0.25 and previous 50 give 17.5 + 37.5 + 0.5
        // = 55.5, stored as 55. Checked after the previous-weight blend, avgBet above 4 first
        // moves the rating 10% towards 100.
        score = (int) ((avgBet > 4.0F ? lerp(rating, 100.0F, 0.1F) : rating) * weight + ((1.0F - weight) * previous + 0.5F));
        Log.checkFloat(score);
        // Level bits need both a score and, with requireHistory, enough games: 80 and over 500
        // games for 8, 60 and over 200 for 4, 30 and 50 games for 2; everything else gets 1.
        if (score >= 30 && (totalGames >= 50 || !requireHistory)) {
            if (score >= 80 && (totalGames > 500 || !requireHistory)) {
                levelFlags = 8;
            } else if (score >= 60.0F && (totalGames > 200 || !requireHistory)) {
                levelFlags = 4;
            } else {
                levelFlags = 2;
            }
        } else {
            levelFlags = 1;
        }
    }

    protected final void recordAction(HandState action, CardGame game, int slot, Player player) {
        float defaultRatio = 1.0F;
        int type = action.getStatus();
        int amount = action.getAmount();
        float relAmount = amount / game.getUnit();
        // Only the first 20 actions of a round are stored; later ones still update every counter.
        if (eventCount < records.length) {
            records[eventCount].copyFrom(action);
            records[eventCount].setRound(slot);
        }
        actionCount++;
        eventCount++;
        lastAmount = 0;
        float stake = game.getPot();
        // Falling back to the unit when the pot is empty keeps the weightBySlot division from
        // using a zero stake.
        if (stake == 0.0F) {
            stake = game.getUnit();
        }
        if (type == 8) {
            count8++;
            roundCount8++;
        } else if (type == 4) {
            int toCall = game.getAmountToCall(player);
            int pot = game.getPot();
            avgToCall = ewmaWeighted(avgToCall, toCall / (game.getUnit() * 1.0F), count4);
            lastToCall = toCall;
            float potRatio = pot > 0 ? 1.0F * toCall / pot : defaultRatio;
            avgToCallPotRatio = ewmaWeighted(avgToCallPotRatio, potRatio, count4);
        } else if (type == 16) {
            avgType16 = ewmaWeighted(avgType16, relAmount, count16);
            // highType16 follows large type-16 amounts, those above 80% of it, or resets when it
            // has drifted above 5× the average; windowAverage with count 6 uses (6·old + new)/7
            // before preLoad.
            if (relAmount > highType16 * 0.8F || highType16 > avgType16 * 5.0F) {
                highType16 = windowAverage(highType16, relAmount, 6);
            }
            type16Sum += amount;
            count16++;
            roundCount16++;
            sum16BySlot[slot] += amount;
        } else if (type == 32) {
            avgBet = ewmaWeighted(avgBet, relAmount, count32);
            float candidate = smoothed(peakRaise, relAmount, peakUpdates);
            // smoothed only moves upward, so peakRaise and peakUpdates change only when the new
            // relative amount exceeds the current peak.
            if (candidate > peakRaise) {
                peakRaise = candidate;
                peakUpdates++;
            }
            count32++;
            roundCount32++;
            if (amount > game.getMinRaise()) {
                roundBigBets++;
            }
            lastAmount = amount;
            type32Sum += amount;
            if (amount > maxValue) {
                maxValue = amount;
            }
            lastSize = amount;
            sumBySlot[slot] += amount;
            weightBySlot[slot] = amount / stake + weightBySlot[slot];
            if (lastType == 8) {
                followUpCount++;
            }
        } else if (type == 64) {
            sumBySlot[slot] += amount;
            weightBySlot[slot] = amount / stake + weightBySlot[slot];
            // The call part and the raise part are averaged separately, and only the raise part
            // feeds type64Sum, maxValue and lastSize.
            int callPart = action.getCallPart();
            int raisePart = action.getAmount() - callPart;
            float relRaise = raisePart / game.getUnit();
            float relCall = callPart / (1.0F * game.getUnit());
            avgCallPart = ewmaWeighted(avgCallPart, relCall, count64);
            avgRaise = ewmaWeighted(avgRaise, relRaise, count64);
            fastAvgRaise = windowAverage(fastAvgRaise, relRaise, count64);
            float candidate = smoothed(peakRaise, relRaise, peakUpdates);
            if (candidate > peakRaise) {
                peakRaise = candidate;
                peakUpdates++;
            }
            count64++;
            // A type-64 action is a reraise when one was already seen this round; otherwise it
            // counts as a first raise only at slot 1 when game.raiseCount is 2.
            if (roundRaises > 0) {
                reraiseCount++;
            } else if (slot == 1 && game.raiseCount == 2) {
                firstRaiseCount++;
                roundFirstRaises++;
            }
            roundRaises++;
            lastAmount = raisePart;
            type64Sum += raisePart;
            if (raisePart > maxValue) {
                maxValue = raisePart;
            }
            lastSize = raisePart;
            if (lastType == 8) {
                followUpCount++;
            }
        }
        lastType = type;
        lastPosition = game.countActivePlayers(player.index);
    }


    /**
     * The raw choice of a user seat, before it is checked; recordAction counts it once accepted.
     */
    final void recordEvent(HandState action, CardGame game, int slot, Player player) {
    }

    /**
     * Finds the band of the player's hand-rank key and counts the action status in the matching
     * bucket array; a key below the first threshold leaves idx at -1 and nothing is counted.
     */
    final void recordBucket(HandState n, Player player) {
        int idx = -1;
        int val = player.handRank.toKey();

        // A key of 10950 reaches 10000 and 10900 but not 11300, so idx ends at 2.
        for (int i = 0; i < 18; i++) if (val >= SCORE_THRESHOLDS[i]) idx = i;

        if (idx < 0) return;

        // Statuses 8 to 128 share bucketOther, 256 and 1024 share bucket256Counts, and any other
        // status is ignored.
        switch (n.getStatus()) {
            case 4:
                bucket4Counts[idx] = bucket4Counts[idx] + 1;
                break;
            case 128:
            case 64:
            case 32:
            case 16:
            case 8:
                bucketOther[idx] = bucketOther[idx] + 1;
                break;
            case 256:
            case 1024:
                bucket256Counts[idx] = bucket256Counts[idx] + 1;
                break;
        }

    }

    /**
     * rate is in ten-thousandths, so 6500 becomes 0.65. getLateRate multiplies back by 10000.
     */
    protected final void recordHandEnd(CardGame game, HandState action, Player player, int rate, int unit) {
        int cardCount = 0;
        totalGames++;
        trendSamples++;
        // A positive pot ends the streak; anything else extends it by one hand.
        if (player.pot > 0) {
            losingStreak = 0;
        } else {
            losingStreak++;
        }
        // Integer averaging with weight 9/10 that truncates towards zero: 100 with a hand net of
        // −50 becomes (900 − 50)/10 = 85.
        smoothedWin = (smoothedWin * 9 + player.handNet) / 10;
        // totalGames is already incremented, so before preLoad the first hand gives (0 + x)/2 and
        // later hands average over n + 1.
        trend = ewmaWeighted(trend, player.handNet / (unit * 1.0F), totalGames);
        trendSmoothed = ewmaWeighted(trendSmoothed, player.handNet / (unit * 1.0F), trendSamples);
        if (action.getStatus() != 4) {
            nonFourCount++;
            if (game.getRound() >= 6) {
                lateCount++;
                lateRate = windowAverage(lateRate, rate * 0.0001F, nonFourCount);
            }
            if (action.getStatus() == 256) {
                // Maximum pot and round bet are only tracked when the game is not frozen; the
                // count and rate still update.
                if (!game.isFrozen()) {
                    if (player.pot > maxPotsWon) {
                        maxPotsWon = player.pot;
                    }
                    int roundBet = player.roundBet;
                    if (roundBet > maxRoundBet) {
                        maxRoundBet = roundBet;
                    }
                }
                count256++;
                rate256 = windowAverage(rate256, rate * 0.0001F, count256);
                if (game.getRound() >= 6) {
                    lateCount++;
                    lateRate256 = windowAverage(lateRate256, rate * 0.0001F, lateCount);
                }
            } else {
                countOther++;
                rateOther = windowAverage(rateOther, rate * 0.0001F, countOther);
                if (game.getRound() >= 6) {
                    lateOtherCount++;
                    lateRateOther = windowAverage(lateRateOther, rate * 0.0001F, lateOtherCount);
                }
            }
        } else {
            count4++;
            // count the known cards to find the stage of the fold
            while (cardCount < 7 && player.holeCards[cardCount] >= 0) {
                cardCount++;
            }
            // The count becomes an index into TIER_OF_SLOT: 2 known cards give index 1 and tier 0,
            // 5 give tier 1, and 7 give tier 3.
            cardCount--;
            foldsByTier[TIER_OF_SLOT[cardCount]]++;
        }
    }

    /**
     * Reads 14 stored values: flags, levels and score as is, the other eleven as hundredths, so
     * 850 becomes 8.5. Setting loaded makes every later average use its full window.
     */
    public final void preLoad(int[] data) {
        if (data.length < 14) {
            Log.error("PlayerDataPack.preLoad: data array too small");
        }
        stateFlags = data[0];
        lateRate256 = data[1] * 0.01F;
        lateRateOther = data[2] * 0.01F;
        lateRate = data[3] * 0.01F;
        avgRaise = data[4] * 0.01F;
        avgCallPart = data[5] * 0.01F;
        avgBet = data[6] * 0.01F;
        avgType16 = data[7] * 0.01F;
        avgToCall = data[8] * 0.01F;
        avgToCallPotRatio = data[9] * 0.01F;
        peakRaise = data[10] * 0.01F;
        trend = data[11] * 0.01F;
        levelFlags = data[12];
        score = data[13];
        loaded = true;
        // highType16 has no stored value, so it starts at 3× the loaded type-16 average.
        highType16 = avgType16 * 3.0F;
    }

    /**
     * Mirrors computeAggression for bits 1 and 2. Its measures are raises per fold, the share of
     * hands not ending in type 4, lateRateOther and the share of hands folded at tier 0.
     */
    public final float computeLooseness(float offset) {
        float result = 0.0F;
        if (totalGames >= 3) {
            // Built like computeAggression with offensive and defensive pulls from bits 1 and 2,
            // but here the final division uses 0.7× neutral and the early-fold measure also
            // divides the opposite pull.
            float trendShare = trendSamples / (totalGames * 1.0F);
            float adjTrend = (trendSmoothed - offset) * trendShare + (1.0F - trendShare) * trend;
            float defensive = 0.95F - totalGames * 0.01F;
            if (defensive < 0.55F) {
                defensive = 0.55F;
            }
            float offensive;
            if ((stateFlags & 1) != 0) {
                offensive = defensive;
            } else {
                offensive = 0.0F;
            }
            if ((stateFlags & 2) == 0) {
                defensive = 0.0F;
            }
            // Float division: with no type-4 hands and some raises this is Infinity, capped to a
            // weight of 0.18; with neither it is NaN, so no comparison holds and neutral becomes
            // 0.1.
            float raisePerFold = (count32 + count64) / (count4 * 1.0F);
            float neutral;
            if (raisePerFold > 0.793F) {
                float excess = (raisePerFold - 0.793F) / 0.4F;
                float weight = (excess > 0.9F ? 0.9F : excess) * 0.2F;
                offensive = offensive * (1.0F - weight) + weight;
                neutral = 0.0F;
            } else if (raisePerFold < 0.488F) {
                float deficit = (0.488F - raisePerFold) / 0.45F;
                if (deficit > 0.7F) {
                    deficit = 0.7F;
                }
                float weight = (adjTrend < 0.0F ? deficit / (1.0F - 3.0F * adjTrend) : deficit) * 0.2F;
                defensive = defensive * (1.0F - weight) + weight;
                neutral = 0.0F;
            } else {
                neutral = 0.1F;
            }
            float nonFourShare = nonFourCount / (totalGames * 1.0F);
            if (nonFourShare > 0.33600003F) {
                float weight = (nonFourShare - 0.33600003F) / 0.09F;
                if (weight > 0.8F) {
                    weight = 0.8F;
                }
                offensive = offensive * (1.0F - weight) + weight;
            } else if (nonFourShare < 0.224F) {
                float weight = (0.224F - nonFourShare) / 0.05F;
                if (weight > 0.5F) {
                    weight = 0.5F;
                }
                if (adjTrend > 0.0F) {
                    weight /= 2.0F * adjTrend + 1.0F;
                }
                defensive = defensive * (1.0F - weight) + weight;
            } else {
                neutral += 0.7F;
            }
            float lateOther = this.lateRateOther;
            if (lateOther > 0.714F) {
                // The weight grows with the square of the excess: a rate of 0.764 gives excess 1
                // and weight 1, capped to 0.3.
                float excess = (lateOther - 0.714F) / 0.05F;
                float weight = excess * excess;
                if (weight > 0.3F) {
                    weight = 0.3F;
                }
                if (adjTrend > 0.0F) {
                    weight /= 3.0F * adjTrend + 1.0F;
                }
                defensive = defensive * (1.0F - weight) + weight;
            } else if (lateOther < 0.646F) {
                float deficit = (0.646F - lateOther) / 0.05F;
                float squared = deficit * deficit;
                float weight = (squared > 0.5F ? 0.5F : squared) / (0.4F * defensive + 1.0F);
                offensive = offensive * (1.0F - weight) + weight;
            } else {
                neutral += 0.4F;
            }
            // Share of all hands that ended with type 4 at tier 0, the earliest card count.
            float earlyFoldShare = foldsByTier[0] / (totalGames * 1.0F);
            if (earlyFoldShare > 0.58800006F) {
                float weight = (earlyFoldShare - 0.58800006F) / 0.08F;
                if (weight > 0.9F) {
                    weight = 0.9F;
                }
                defensive = defensive * (1.0F - weight) + weight;
                offensive /= weight + 1.0F;
            } else if (earlyFoldShare < 0.39200002F) {
                float weight = (0.39200002F - earlyFoldShare) / 0.12F;
                if (weight > 0.7F) {
                    weight = 0.7F;
                }
                defensive /= weight + 1.0F;
                offensive = offensive * (1.0F - weight) + weight;
            } else {
                neutral += 0.8F;
            }
            if (offensive > defensive) {
                defensive /= 3.0F * offensive + 1.0F;
            } else if (offensive < defensive) {
                offensive /= 3.0F * defensive + 1.0F;
            }
            float value = (offensive - defensive) / (neutral * 0.7F + 1.0F);
            if (value > 0.3F) {
                value = lerp(value, 1.0F, (value - 0.3F) * 0.3F);
            } else if (value < -0.3F) {
                value = lerp(value, -1.0F, -0.3F * (value + 0.3F));
            }
            result = totalGames < 10 ? value * (totalGames * 0.1F) : value;
        }
        return result;
    }


    public final float scaleAvgBet(int v) {
        return v * avgBet;
    }


    public final float computeSimpleRatio(int v, int extra) {
        // Compares v with the type-16 average times extra; any zero count or zero product returns
        // 1, and under 10 samples the ratio is blended towards 1 in tenths.
        float unit = avgType16 * extra;
        float pctRating;
        if (count16 != 0 && totalGames != 0 && unit != 0.0F) {
            pctRating = v / unit;
            if (count16 < 10) {
                pctRating = (pctRating * count16 + 10.0F - count16) * 0.1F;
            }
        } else {
            pctRating = 1.0F;
        }
        return pctRating;
    }

    final public int getTotalGames() { return totalGames; }


    public final float scaleAvgType16(int v) {
        return v * avgType16;
    }


    final public int getCount256() { return count256; }


    public final float scaleHighType16(int v) {
        return v * highType16;
    }


    final public int getCount4() { return count4; }


    public final float scaleAvgToCall(int v) {
        return v * avgToCall;
    }


    final public int getCount16() { return count16; }


    public final float scaleFastAvgRaise(int v) {
        return v * fastAvgRaise;
    }


    final public int getCount32() { return count32; }
    final public int getCount64() { return count64; }


    final public float getSlotRatio(int idx) {
        // Hands that reached a tier are games minus folds at earlier tiers; the result is the
        // share of those not folding at this tier. 100 games with 40 tier-0 and 20 tier-1 folds
        // give, for index 3, (60 − 20)/60 ≈ 0.67; no games give 0.4.
        int tier = TIER_OF_SLOT[idx];
        int cum = totalGames;
        if (cum == 0) {
            return 0.4F;
        }
        for (int i = 0; i < tier; i++) {
            cum -= foldsByTier[i];
        }
        return cum == 0 ? 0.0F : (float) (cum - foldsByTier[tier]) / cum;
    }


    final public int getCount8() { return count8; }


    public final int getLateRate() {
        // Turns the fraction back into ten-thousandths, truncating the remainder.
        return (int) (10000.0F * lateRate);
    }


    final public float getAvgCallPart() {
        return 1.0F * avgCallPart;
    }


    public final float getPeakPercent() {
        return 100.0F * peakRaise;
    }


    public final boolean isPassive() {
        // True when the stored bit is set or the live aggression value, with no offset, is below
        // -0.5; the other three style checks follow the same pattern.
        return (stateFlags & 4) != 0 || computeAggression(0.0F) < -0.5F;
    }


    public final boolean isAggressive() {
        return (stateFlags & 8) != 0 || computeAggression(0.0F) > 0.5F;
    }


    public final boolean isDefensive() {
        return (stateFlags & 2) != 0 || computeLooseness(0.0F) < -0.5F;
    }


    public final boolean isOffensive() {
        return (stateFlags & 1) != 0 || computeLooseness(0.0F) > 0.5F;
    }


    final public boolean isLocked() {
        return (stateFlags & 0x10) != 0;
    }


    final public boolean isRestricted() {
        return (stateFlags & 0x20) != 0;
    }


    final public int getDifficultyLevel() {
        // Levels follow the highest levelFlags bit: 0x10 gives 4, 8 gives 3, 4 gives 2, bit 1
        // without bit 2 gives 0, and all other combinations give 1.
        int level = 1;

        if ((levelFlags & 0x10) != 0)
            level = 4;
        else
        if ((levelFlags & 8) != 0)
            level = 3;
        else
        if ((levelFlags & 4) != 0)
            level = 2;
        else
        if ((levelFlags & 2) == 0 && (levelFlags & 1) != 0)
            level = 0;

        return level;
    }


    final public int getLastType() {
        // Once more than 20 actions are counted in a round the last one was not stored, so the
        // default is returned instead.
        return (eventCount > 0 && eventCount-1 < records.length) ? records[eventCount - 1].getStatus() : 0;
    }


    final public int getLastSize() {
        return (eventCount > 0 && eventCount-1 < records.length) ? records[eventCount - 1].getAmount() : -1;
    }


    final public int getLastExtra() {
        return (eventCount > 0 && eventCount-1 < records.length) ? records[eventCount - 1].getRound() : -1;
    }


    final public int getPreviousType() {
        // Index of the second-to-last action; it returns 0 when fewer than two actions were
        // counted or the action was not stored.
        int idx = eventCount-1 - 1;
        return (idx >= 0 && idx < records.length) ? records[idx].getStatus() : 0;
    }


    /**
     * Sum of this round's amounts since resetSlots, with type 64 contributing only raise parts.
     */
    final public float getTotalSum() { return type16Sum + type64Sum + type32Sum;
        }


    final public float getRecentRatio() {
        // Follow-ups per type-8 action; the added 1 keeps the division defined when count8 is 0.
        return followUpCount / (1.0F + count8);
    }


    public final float getTrend() {
         return trend;
    }


    public final float getTrendSmoothed() {
        return trendSmoothed;
    }
}
