/*
 * Extends java.util.Random with helpers for ranges, indexes and a skewed float of random sign. It
 * is seeded from the wall clock at construction, and setSeed is ignored while seedLocked is set.
 */
package app.random;

import java.util.Random;

public final class SeededRandom extends Random {

    private boolean seeded = false;
    private boolean seedLocked = false;

    private long seedTime = 0;

    public SeededRandom() {
        this.reseedFromClock();
    }

    public final float nextFloatBelow(float range) {
        return super.nextFloat() * range;
    }

    public final int nextIndex(int bound) {
        int raw = super.nextInt();
        // Folding the sign keeps the value non-negative, and the mask maps Integer.MIN_VALUE to 0;
        // bound must be nonzero.
        int magnitude = (raw < 0 ? -raw : raw) & 0x7FFFFFFF;
        return magnitude % bound;
    }

    public final int nextIntInRange(int lo, int hi) {
        int raw = super.nextInt();
        int magnitude = (raw < 0 ? -raw : raw) & 0x7FFFFFFF;
        // lo is inclusive and hi exclusive: lo 3 and hi 7 give 3 to 6. hi equal to lo divides by
        // zero.
        return (magnitude % (hi - lo)) + lo;
    }

    public final boolean isSeeded() {
        return this.seeded;
    }

    public final float nextUnitFloat() {
        return super.nextFloat();
    }

    public final float nextSkewed(float scale) {
        float u = super.nextFloat();
        // 1 - u squared lies in (0, 1] and leans toward 1, so u 0.5 gives 0.75 of scale; a second
        // draw picks the sign.
        float shaped = (1.0f - u * u) * scale;
        if (super.nextFloat() < 0.5f) {
            shaped = -shaped;
        }
        return shaped;
    }

    public final void reseedFromClock() {
        this.setSeed(System.currentTimeMillis());
    }

    @Override
    public final void setSeed(long newSeed) {
        if (!this.seedLocked) {
            super.setSeed(newSeed);
            this.seeded = true;
        }
    }
}
