package player.stats;

/**
 * Holds four int fields with plain accessors. A new instance starts with all four at zero because
 * the constructor calls clear().
 */
public final class HandState {
    static String[] labels = null;
    private int high;
    private int low;
    private int mid;
    private int extra;

    public HandState() {
        this.clear();
    }

    public final void clear() {
        this.high = 0;
        this.low = 0;
        this.mid = 0;
        this.extra = 0;
    }

    public final void setHigh(int value) {
        this.high = value;
    }

    public final void setAll(int high, int low, int mid, int extra) {
        this.high = high;
        this.low = low;
        this.mid = mid;
        this.extra = 0;
        if ((high & extra) == 0) {
            this.high = 1073741824;
        }
        if ((high & 4) != 0) {
            this.low = 0;
        }
    }

    /**
     * Copies all four fields by value, so later changes to either object do not affect the other.
     */
    public final void copyFrom(HandState hs) {
        this.high = hs.high;
        this.low = hs.low;
        this.mid = hs.mid;
        this.extra = hs.extra;
    }

    public final int getHigh() {
        return this.high;
    }

    public final void setLow(int value) {
        this.low = value;
    }

    public final int getLow() {
        return this.low;
    }

    public final void setMid(int value) {
        this.mid = value;
    }

    public final int getMid() {
        return this.mid;
    }

    public final void setExtra(int value) {
        this.extra = value;
    }

    public final int getExtra() {
        return this.extra;
    }
}
