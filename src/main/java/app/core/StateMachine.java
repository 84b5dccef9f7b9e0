/*
 * Tracks an integer state, where 0 means none, and reports transitions to a StateListener.
 * Machines can be chained with setParent, and setState always writes the state of the root of that
 * chain and calls the root's listener, whichever machine it is called on. A root built with ranges
 * accepts only states inside ranges registered with addRange. setTimedState queues a transition
 * that update applies once its timer runs out, and update ends with a tick for the root's state. A
 * separate stack kept by pushState and popState never changes the current state.
 */
package app.core;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Stack;

public final class StateMachine
{
    private StateListener listener = null;

    public StateMachine(final StateListener listener, final boolean hasRanges)
    {
        this.listener = listener;

        // Without ranges, setState accepts any nonzero state.
        if(hasRanges) { this.ranges = new ArrayList(8); }
    }

    private boolean isInRange(final int state)
    {
        boolean isInRange = false;

        if(0 == state)
        {
            isInRange = true;
        }
        else if(null != this.ranges)
        {
            final int numRanges = this.ranges.size();

            for(int i = 0; i < numRanges; ++i)
            {
                final Point range = (Point)this.ranges.get(i);

                // Bounds are inclusive: a range (10, 19) holds both 10 and 19.
                if(range != null && state >= range.x && state <= range.y)
                {
                    isInRange = true;
                    break;
                }
            }
        }

        return isInRange;
    }

    public final int getState() { return this.state; }

    /**
     * Only records the request; update performs it.
     */
    public final void setTimedState(final int pendingState, final int timer, final boolean isTimed)
    {
        this.pendingState = pendingState;
        this.timer = timer;
        this.timed = isTimed;
    }

    /**
     * Walks from this machine up to the root, applying each expired pending state on the way.
     */
    public final void update(final long elapsed)
    {
        StateMachine current = this;
        boolean reachedRoot = false;
        while(!reachedRoot)
        {
            if(0 != current.pendingState)
            {
                // Example: timer 100 and two updates of 60 leave 40, then -20, and only the second
                // applies the state; a timer that lands on exactly 0 waits one more update.
                current.timer -= elapsed;

                if(current.timer < 0)
                {
                    current.timer = 0;
                    // setState writes to the root, so a pending state on a child still changes the
                    // root's state.
                    current.setState(current.pendingState);
                    current.pendingState = 0;
                }
                else if(current.timed)
                {
                    // While a timed transition is still counting down, the walk stops and no tick
                    // is sent this update.
                    return;
                }
            }

            if(null == current.parent)
            {
                reachedRoot = true;
            }
            else
            {
                current = current.parent;
            }
        }

        // current is now the root, whose listener must be set.
        current.listener.onStateTick(current.state, elapsed);
    }

    public final void setParent(final StateMachine parent)
    {
        this.parent = parent;

        if(null != this.parent)
        {
            // A parent keeps a single child; a later setParent with the same parent replaces it.
            this.parent.child = this;
        }
    }

    public final boolean setState(int newState)
    {
        boolean stateSet = false;

        StateMachine current = this;

        while(null != current.parent)
        {
            current = current.parent;
        }

        // State 0 is refused by printing a stack trace, not by throwing.
        if(0 == newState)
        {
            new IllegalStateException("S1mOn State - cannot set to unknown").printStackTrace();
        }
        else if(null == current.ranges || current.isInRange(newState))
        {
            final int oldState = current.state;

            current.previousState = current.state;
            current.state = newState;

            // onStateChanged is skipped when leaving no state, so the first setState only gets
            // onStateEntered.
            if(0 != oldState)
            {
                current.listener.onStateChanged(oldState, newState);
            }

            current.listener.onStateEntered(oldState, newState);

            stateSet = true;
        }
        else
        {
            new IllegalStateException("S1mOn State - state not registered").printStackTrace();
        }

        return stateSet;
    }

    /**
     * Works only on a machine built with ranges; otherwise returns false.
     */
    public final boolean addRange(final int first, final int last)
    {
        boolean rangeAdded = false;

        if(null != this.ranges)
        {
            boolean rangeClash = false;
            final int numRanges = this.ranges.size();

            for(int i = 0; i < numRanges && !rangeClash; ++i)
            {
                final Point existingRange = (Point)this.ranges.get(i);

                if(null != existingRange)
                {
                    // Three tests: first inside, last inside, or the new range enclosing an
                    // existing one. With (10, 19) present, (5, 12) and (5, 25) clash while (20,
                    // 29) is added.
                    if(first >= existingRange.x && first <= existingRange.y) { rangeClash = true; }
                    if(last >= existingRange.x && last <= existingRange.y) { rangeClash = true; }
                    if(first < existingRange.x && last > existingRange.y) { rangeClash = true; }
                }
            }

            if(rangeClash)
            {
                s1mOn.debug.Log.error("State registration failed - overlaps existing range");
            }
            else
            {
                this.ranges.add(new Point(first, last));

                rangeAdded = true;
            }
        }

        return rangeAdded;
    }

    public final boolean pushState(final int state)
    {
        boolean stackAndSet = true;

        if(0 == state)
        {
            s1mOn.debug.Log.error("S1mOn State - cannot set to unknown");
            stackAndSet = false;
        }
        else
        {
            if(null == history)
            {
                history = new Stack();
            }

            // Duplicates are kept, each as a boxed copy of the state.
            history.push(new Integer(state));
        }

        return stackAndSet;
    }

    public final int popState()
    {
        int poppedState = 0;

        if(null != history)
        {
            if(!history.empty())
            {
                // Popping does not change the current state; callers pass the result to setState.
                // Returns 0 when nothing is stacked.
                poppedState = ((Integer) history.pop()).intValue();
            }
        }

        return poppedState;
    }

    public final boolean pushCurrentState()
    {
        // Pushes this machine's own state field, which setState updates only on the root.
        return this.pushState(this.state);
    }

    public final void reset()
    {
        // Leaves the current state and any parent link as they are.
        if(null != this.history) { this.history.clear(); }

        this.timer = 0;
        this.pendingState = 0;
    }

    public final void detach()
    {
        // Clears only this side of the link; the parent's child field is not changed.
        this.parent = null;
    }

    public final boolean hasParent() { return (null != this.parent); }

    // PRIVATE MEMBERS

    private int      state = 0;
    /**
     * Set by setState to the state being left.
     */
    private int      previousState = 0;
    /**
     * Point list of inclusive (x, y) state ranges, or null when built without ranges.
     */
    private ArrayList     ranges = null;
    private Stack history = null;
    private StateMachine    parent = null;

    private StateMachine     child = null;
    private int      pendingState = 0;
    /**
     * Counts down by elapsed in update.
     */
    private long           timer = 0;
    private boolean        timed = false;
}
