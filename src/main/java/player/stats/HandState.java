package player.stats;

/**
 * A seat's action or status (the action bits 4 fold .. 128 all-in, or a result such as 256), its
 * amount, the round it was taken in and, for a raise, the part of it that called. A new instance
 * starts with all four at zero because the constructor calls clear().
 */
public final class HandState {
    static String[] labels = null;
    private int status;
    private int amount;
    private int round;
    private int callPart;

    public HandState() {
        this.clear();
    }

    public final void clear() {
        this.status = 0;
        this.amount = 0;
        this.round = 0;
        this.callPart = 0;
    }

    public final void setStatus(int value) {
        this.status = value;
    }

    public final void setAll(int status, int amount, int round, int validMask) {
        this.status = status;
        this.amount = amount;
        this.round = round;
        this.callPart = 0;
        if ((status & validMask) == 0) {
            this.status = 1073741824;
        }
        if ((status & 4) != 0) {
            this.amount = 0;
        }
    }

    /**
     * Copies all four fields by value, so later changes to either object do not affect the other.
     */
    public final void copyFrom(HandState hs) {
        this.status = hs.status;
        this.amount = hs.amount;
        this.round = hs.round;
        this.callPart = hs.callPart;
    }

    public final int getStatus() {
        return this.status;
    }

    public final void setAmount(int value) {
        this.amount = value;
    }

    public final int getAmount() {
        return this.amount;
    }

    public final void setRound(int value) {
        this.round = value;
    }

    public final int getRound() {
        return this.round;
    }

    public final void setCallPart(int value) {
        this.callPart = value;
    }

    public final int getCallPart() {
        return this.callPart;
    }
}
