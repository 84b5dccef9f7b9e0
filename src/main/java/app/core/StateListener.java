/*
 * Callbacks a StateMachine makes on changing, entering and ticking an integer state.
 */
package app.core;

public interface StateListener
{
    public abstract void onStateChanged(final int oldState, final int newState);
    public abstract void onStateEntered(final int oldState, final int newState);
    public abstract void onStateTick(final int state, final long timeElapsed);
}
