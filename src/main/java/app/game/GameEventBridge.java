/*
 * Forwards StateListener callbacks to the owning PlayPoker: ticks go to runState, changes to
 * leaveState and entries to enterState, and the previous state is dropped.
 */
package app.game;

import app.core.StateListener;

final class GameEventBridge implements StateListener {
    final PlayPoker owner;

    GameEventBridge(final PlayPoker game) {
        this.owner = game;
    }

    @Override
    public final void onStateTick(int eventCode, long timestamp) {
        this.owner.runState(eventCode, timestamp);
    }

    @Override
    public final void onStateChanged(int command, int payload) {
        this.owner.leaveState(command, payload);
    }

    @Override
    public final void onStateEntered(int from, int to) {
        this.owner.enterState(to);
    }
}
