/*
 * Abstract scene node that hit-tests touch events against a region around centerX, centerY sized
 * by radiusX and radiusY, with the region's shape chosen by mode. handleTouch returns pressValue
 * on a hit, repeatValue once a hit moves far enough to count as a drag, -1 for some hits on areas
 * that have a repeat value, and 0 on a miss or while disabled. touchState follows press, drag and
 * release across calls. Frame numbers, screen height and density come from the AppBase instance.
 * updateTransform passes the node's world position and inverse scale to the subclass through
 * onTransform.
 */
package app.core;

import android.graphics.Matrix;
import android.view.MotionEvent;

import s1mOn.graphics.Node;

public abstract class TouchArea extends Node
{
    // PROTECTED MEMBERS

    protected int mode = 0;

    /**
     * The constructor overrides this initializer, so every area starts disabled.
     */
    protected boolean enabled = true;
    protected boolean dirty = false;

    // 0 released, 1 pressed, 2 dragging
    protected int touchState = 0;
    /**
     * The AppBase frame number at the last hit.
     */
    protected int hitFrame = 0;

    protected int centerX = 0;
    protected int centerY = 0;

    protected int radiusX = 0;
    protected int radiusY = 0;

    /**
     * Bit 2 shifts the mode 4 circle toward positive x and y, bit 1 toward negative; other bits
     * are not read here.
     */
    protected int directionMask = 0;

    /**
     * Four 4-bit fields, bits 0-3, 4-7, 8-11 and 12-15, give side scales of 1 + 0.5 * n for modes
     * 6 and 7; mode 4 reads single bits of the same value.
     */
    protected int flags = 0;

    protected int pressValue = 0;
    protected int unit = 1;

    /**
     * Drag movement of the current frame, summed over the moves in that frame.
     */
    protected float offsetX;
    protected float offsetY;

    /**
     * Position of the last in-range event; drag distances are measured from here.
     */
    protected float lastX = 0.0f;
    protected float lastY = 0.0f;

    protected int lastMoveFrame = 0;

    protected int holdValue = 0;
    /**
     * A nonzero repeatValue turns on drag detection in handleTouch.
     */
    protected int repeatValue = 0;

    protected TouchArea touchParent = null;

    /**
     * Read by hasFlag and separate from flags.
     */
    private int enabledMask = 0;
    private int soundId = 0;

    public static boolean isAvailable()
    {
        return true;
    }

    public static void ensureInit() { }

    /**
     * Nibble 0 gives 1.0, 1 gives 1.5, and 15 gives 8.5.
     */
    private float leftScale() { return 1.0f + 0.5f * (this.flags & 0xF); }
    private float topScale() { return 1.0f + 0.5f * ((this.flags & 0xF0) >> 4); }
    private float rightScale() { return 1.0f + 0.5f * ((this.flags & 0xF00) >> 8); }
    private float bottomScale() { return 1.0f + 0.5f * ((this.flags & 0xF000) >> 12); }

    public float getStrokeScale() { return 1.0f; }

    /**
     * True only when this area and every touchParent up the chain are enabled; handleTouch itself
     * checks only this area's enabled flag.
     */
    public boolean isActive()
    {
        return (this.touchParent == null || this.touchParent.isActive()) && this.enabled;
    }

    public final int getMode() { return this.mode; }
    public final int getCenterX() { return this.centerX; }
    public final int getRadiusX() { return this.radiusX; }

    public final int handleTouch(final MotionEvent event)
    {
        int ret = 0;

        if(this.enabled)
        {
            // For a contact size below 2 this is 1; it pads modes 3, 4 and 7.
            final int minRange = (int)(0.5f * event.getSize() + 1.0f);

            final float curX = (float)event.getX();
            final float curY = (float)event.getY();

            // Offsets from the center use rounded coordinates.
            int dX = (int)(curX + 0.5f) - this.centerX;
            int dY = (int)(curY + 0.5f) - this.centerY;
            final int action = event.getAction() & MotionEvent.ACTION_MASK;

            boolean inRange = false;
            switch(mode)
            {
            case 1:
            {
                inRange = Math.abs(dX) <= this.radiusX && Math.abs(dY) <= this.radiusY;
            }
            break;
            case 5:
            {
                inRange = Math.abs(dX) <= this.radiusX && Math.abs(dY) <= this.radiusY;

                // A release more than 1000 ms after its press counts as a miss and resets
                // touchState.
                if(MotionEvent.ACTION_UP == action)
                {
                    if((event.getEventTime() - event.getDownTime()) > 1000)
                    {
                        this.touchState = 0;
                        inRange = false;
                    }
                }
            }
            break;
            case 6:
            {
                if(this.touchState == 2)
                {
                    // While dragging, offsets are divided by 4, rounding toward negative infinity,
                    // which makes the region four times larger in each direction.
                    dY >>= 2;
                    dX >>= 2;
                }

                final float leftScale = this.leftScale();
                final float topScale = this.topScale();
                final float rightScale = this.rightScale();
                final float bottomScale = this.bottomScale();

                // Positive dX is bounded by leftScale, positive dY by rightScale, negative dX by
                // topScale and negative dY by bottomScale. With radiusX 20 and a low nibble of 2,
                // dX up to 40 hits.
                inRange = (dX <= leftScale * this.radiusX) &&
                        (dY <= rightScale * this.radiusY) &&
                        (dX >= -this.radiusX * topScale) &&
                        (dY >= -this.radiusY * bottomScale);
            }
            break;
            case 2:
            case 3:
            {
                // Half the sum of squared radii: radii 10 and 10 give 100, a circle of radius 10.
                final int innerRange = (this.radiusX * this.radiusX + this.radiusY * this.radiusY) / 2;
                int effectiveRange = innerRange;

                if(3 == mode)
                {
                    // The radius grows with the screen height and is used only when larger. Height
                    // 400 with minRange 1 gives 21, and 441 replaces 100.
                    final int heightShare = AppBase.getInstance().getScreenHeight() / 20;
                    final int elasticRadius = minRange + heightShare;

                    if((elasticRadius * elasticRadius) >= innerRange) effectiveRange = elasticRadius * elasticRadius;
                }

                // Squared distances are compared, so no square root is needed.
                final int distance2 = dX * dX + dY * dY;
                inRange = distance2 <= effectiveRange;
            }
            break;
            case 7:
            {
                final float leftScale = this.leftScale();
                final float topScale = this.topScale();
                final float rightScale = this.rightScale();
                final float bottomScale = this.bottomScale();

                // As in mode 6, but each side gets minRange extra and there is no drag scaling.
                inRange = (dX - minRange <= leftScale * this.radiusX) &&
                        (dY - minRange <= rightScale * this.radiusY) &&
                        (dX + minRange >= -this.radiusX * topScale) &&
                        (dY + minRange >= -this.radiusY * bottomScale);

                // The same 1000 ms release rule as mode 5.
                if(MotionEvent.ACTION_UP == action)
                {
                    if((event.getEventTime() - event.getDownTime()) > 1000)
                    {
                        this.touchState = 0;
                        inRange = false;
                    }
                }
            }
            break;
            case 4:
            {
                // Base radius is 3/2 of the mean radius in integer steps: radii 20 and 20 give 30,
                // any bit in 0x1111 makes it 45, a bit in 0x22 then doubles it to 90, and minRange
                // 1 and squaring give 8281.
                int marginX = (this.radiusX + this.radiusY) / 2 * 3 / 2;
                if((this.flags & 0x1111) != 0)
                {
                    marginX = (marginX * 3) / 2;
                }
                marginX = ((this.flags & 0x22) != 0 ? marginX * 2 : marginX) + minRange;
                marginX *= marginX;

                int offsetX = 0;
                int offsetY = 0;
                if(mode == 4)
                {
                    // The circle center moves by half the radii toward the side picked by
                    // directionMask, bit 2 winning over bit 1, with each half scaled by 1.5 or 2
                    // from flag bits; with neither bit it stays centered.
                    offsetX = radiusX / 2;
                    offsetY = radiusY / 2;
                    if((this.directionMask & 2) != 0)
                    {
                        if((this.flags & 0x1) != 0) offsetX = (offsetX * 3) / 2;
                        if((this.flags & 0x2) != 0) offsetX *= 2;
                        if((this.flags & 0x100) != 0) offsetY = (offsetY * 3) / 2;
                        if((this.flags & 0x200) != 0) offsetY *= 2;
                    }
                    else if((this.directionMask & 1) != 0)
                    {
                        if((this.flags & 0x10) != 0) offsetX = (offsetX * 3) / 2;
                        if((this.flags & 0x20) != 0) offsetX *= 2;
                        if((this.flags & 0x1000) != 0) offsetY = (offsetY * 3) / 2;
                        if((this.flags & 0x2000) != 0) offsetY *= 2;
                        offsetX = -offsetX;
                        offsetY = -offsetY;
                    }
                    else
                    {
                        offsetX = 0;
                        offsetY = 0;
                    }
                }

                {
                    int dXAdjusted = dX - offsetX;
                    int dYAdjusted = dY - offsetY;
                    inRange = (dXAdjusted * dXAdjusted + dYAdjusted * dYAdjusted) <= marginX;
                }
            }
            break;
            }

            if(inRange)
            {
                // A hit returns pressValue and records the frame for the press timeout below.
                ret = this.pressValue;

                this.hitFrame = AppBase.getInstance().getFrameNumber();

                if(0 != this.repeatValue)
                {
                    if(MotionEvent.ACTION_MOVE == action)
                    {
                        final float dx = event.getX() - this.lastX;
                        final float dy = event.getY() - this.lastY;

                        final float dd = (dx * dx + dy * dy);

                        final float screenScale = AppBase.getInstance().getDensity();

                        // The threshold is 2 pixels times density and stroke scale, doubled while
                        // only pressed, compared squared. With density 2 a pressed finger must
                        // move more than 8 pixels: a move of (5, 5) gives 50, under 64, and
                        // returns -1.
                        float pressThreshold = 2 * screenScale * this.getStrokeScale();
                        if(1 == this.touchState)
                        {
                            pressThreshold *= 2;
                        }

                        if(dd > pressThreshold * pressThreshold)
                        {
                            ret = this.repeatValue;
                            this.touchState = 2;

                            // Moves within one frame add up; the first move of a new frame
                            // restarts offsetX and offsetY.
                            final int cnt = AppBase.getFrameCount();

                            if(cnt == this.lastMoveFrame)
                            {
                                this.offsetX += dx;
                                this.offsetY += dy;
                            }
                            else
                            {
                                this.offsetX = dx;
                                this.offsetY = dy;
                            }
                            this.lastMoveFrame = cnt;
                        }
                        else
                        {
                            ret = -1;
                        }
                    }
                    else if(MotionEvent.ACTION_DOWN == action)
                    {
                        // A press on an area with pressValue 0 reports -1 instead of 0.
                        if(0 == ret) { ret = -1; }
                    }
                }

                if(MotionEvent.ACTION_DOWN == action)
                {
                    this.touchState = 1;
                }
                else if(MotionEvent.ACTION_UP == action)
                {
                    // A release after a drag leaves touchState at 2; the next press or a missed
                    // move or release resets it.
                    if(this.touchState != 2) { this.touchState = 0; }
                }

                // Only hits update the last position.
                this.lastX = curX;
                this.lastY = curY;

            }
            else if(2 == touchState)
            {
                // A drag that leaves the area ends on its next move or release.
                if((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_MOVE)) { this.touchState = 0; }
            }
            else if(1 == touchState && ((this.hitFrame + 5) < AppBase.getInstance().getFrameNumber()))
            {
                // A press not hit again within 5 frames is released: hitFrame 100 resets on frame
                // 106.
                this.touchState = 0;
            }
        }

        return ret;
    }

    protected abstract void onTransform(final float dx, final float dy, final float scale);

    /**
     * Clears center, radii and flags, so they must be set again after each call; enabled,
     * touchState and the hold and repeat values are kept.
     */
    public final void configure(final int mode, final int pressValue, final TouchArea parent)
    {
        this.mode = mode;

        this.pressValue = pressValue;

        this.centerX = 0;
        this.centerY = 0;

        this.radiusX = 0;
        this.radiusY = 0;

        this.flags = 0;

        this.touchParent = parent;
    }

    // Overrides

    @Override
    public final void updateTransform(final Matrix matrix)
    {
        super.updateTransform(matrix);

        float scale = 1.0f;
        if(matrix != null)
        {
            // mapRadius(1) gives the matrix's scale, and its inverse is passed on, so a 2x matrix
            // gives 0.5. A zero result is passed as 0.
            scale = matrix.mapRadius(1.0f);
            if(scale > 0.0f) { scale = 1.0f / scale; }
        }

        this.onTransform(this.getWorldX(), this.getWorldY(), scale);
    }

    // PUBLIC MEMBERS

    public TouchArea() { super(); this.enabled = false; }

    // CHILDREN HANDLING

    public final void setParent(final TouchArea parent)
    {
        this.touchParent = parent;
    }

    public final int getTouchState() { return this.touchState; }

    public final void resetTouchState() { this.touchState = 0; }

    public final boolean isDragging()
    {
        return 2 == this.touchState;
    }

    public final int getUnit() { return this.unit; }

    public final void setDefaultPress()
    {
        // 16 lies below the 18 to 49 range that setPressTap uses.
        this.pressValue = 16;
    }

    public final void setDirectionDefault()
    {
        // 34 is 0x22, so bit 2 is set and mode 4 shifts toward positive x and y.
        this.directionMask = 34;
    }

    public final int getPressValue() { return this.pressValue; }
    public final int getHoldValue() { return this.holdValue; }
    public final int getRepeatValue() { return this.repeatValue; }
    public final int getSoundId() { return this.soundId; }
    public final float getOffsetY() { return this.offsetY; }
    public final float getLastX() { return this.lastX; }

    public final void setDefaultRepeat()
    {
        // 50 is also the value the set methods below accept without condition, so setRepeatValue
        // may replace it later.
        this.repeatValue = 50;
    }

    /**
     * Squared pixel distance from the center, with Integer.MAX_VALUE for a disabled area so it
     * compares as farthest.
     */
    public final int distanceSquared(final MotionEvent event)
    {
        int distance = Integer.MAX_VALUE;

        if(this.enabled)
        {
            final int x = (int)(event.getX() + 0.5f);
            final int y = (int)(event.getY() + 0.5f);

            distance = ((this.centerX - x)*(this.centerX - x) + (this.centerY - y)*(this.centerY - y));
        }

        return distance;
    }

    public final void setOffset(final float x, final float y)
    {
        this.offsetX = x;
        this.offsetY = y;
    }

    // Sets whether this touch area reacts to touches

    public final void setEnabled(final boolean enabled) { this.enabled = enabled; }

    public final void setPressTap(final int index)
    {
        // index 0 gives 18 and index 31 gives 49. Above that, shutdown is called and mode stays
        // unchanged.
        final int pressValue = (index + 18);

        if(pressValue <= 49)
        {
            this.pressValue = pressValue;

            // Mode 5 is the rectangle with the 1000 ms release rule.
            this.mode = 5;
        }
        else { s1mOn.debug.Log.shutdown(); }
    }

    public final void setDragMode(final int index)
    {
        // Same 18 to 49 mapping as setPressTap, but selects mode 7.
        final int pressValue = (index + 18);

        if(pressValue <= 49)
        {
            this.pressValue = pressValue;

            this.mode = 7;
        }
        else { s1mOn.debug.Log.shutdown(); }
    }

    public final void setFlags(final int flags)
    {
        this.flags = flags;
    }

    public final boolean hasFlag(final int flag)
    {
        // Tests enabledMask, not the flags set by setFlags.
        return (this.enabledMask & flag) != 0;
    }

    public final boolean setPressValue(final int value)
    {
        boolean ret = false;

        // A value changes only when the new or current value is 50: with pressValue 20,
        // setPressValue(30) is refused, setPressValue(50) is accepted, and then 30 is accepted.
        if(50 == value || 50 == this.pressValue)
        {
            ret = true;
            this.pressValue = value;
        }

        return ret;
    }

    public final boolean setHoldValue(int value)
    {
        boolean ret = false;

        // Same rule as setPressValue, applied to holdValue.
        if(50 == value || 50 == this.holdValue)
        {
            ret = true;
            this.holdValue = value;
        }

        return ret;
    }

    public final boolean setRepeatValue(int value)
    {
        boolean ret = false;

        // Same rule as setPressValue, applied to repeatValue.
        if(50 == value || 50 == this.repeatValue)
        {
            ret = true;
            this.repeatValue = value;
        }

        return ret;
    }
}
