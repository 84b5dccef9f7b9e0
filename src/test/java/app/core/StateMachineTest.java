package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The state machine as AppBase and TableManager build it, seen through its listener. */
public class StateMachineTest {

    /** Records every callback as "changed a>b", "entered a>b" or "tick s". */
    static final class Recorder implements StateListener {
        final List<String> calls = new ArrayList<String>();

        public void onStateChanged(int oldState, int newState) { calls.add("changed " + oldState + ">" + newState); }
        public void onStateEntered(int oldState, int newState) { calls.add("entered " + oldState + ">" + newState); }
        public void onStateTick(int state, long timeElapsed) { calls.add("tick " + state); }
    }

    /** The app's sequencer: system ranges from AppBase.setEventListener, client states 1..999 from PlayPoker. */
    private static StateMachine appSequencer(Recorder rec) {
        StateMachine m = new StateMachine(rec, true);
        m.addRange(1000, 1999);
        m.addRange(2000, 2999);
        m.addRange(1, 999);
        return m;
    }

    @Test
    public void stateOutsideTheRangesIsRefused() {
        Recorder rec = new Recorder();
        StateMachine m = new StateMachine(rec, true);
        m.addRange(1000, 1999);
        m.addRange(2000, 2999);
        assertTrue(m.setState(1000));
        // Before the client range is added, a client state is refused and nothing is called.
        assertFalse(m.setState(1));
        assertEquals(1000, m.getState());
        // An overlapping range is rejected, an adjacent one accepted.
        assertFalse(m.addRange(500, 1500));
        assertTrue(m.addRange(1, 999));
        assertTrue(m.setState(1));
        assertFalse(m.setState(3000));
        assertFalse(m.setState(0));
        assertEquals(1, m.getState());
        // Entering the first state reports no change; later ones report both.
        assertEquals(List.of("entered 0>1000", "changed 1000>1", "entered 1000>1"), rec.calls);

        // A machine without ranges (TableManager's queues) takes any non-zero state.
        StateMachine free = new StateMachine(new Recorder(), false);
        assertTrue(free.setState(31));
        assertFalse(free.addRange(1, 10));
    }

    @Test
    public void timedStateFiresOnceItsTimerRunsOut() {
        Recorder rec = new Recorder();
        StateMachine m = appSequencer(rec);
        m.setState(1);
        rec.calls.clear();

        // As PlayPoker schedules the first message after loading: a timed wait holds the ticks.
        m.setTimedState(2, 2000, true);
        m.update(1000);
        m.update(1000); // timer at 0, not yet below it
        assertEquals(1, m.getState());
        assertTrue(rec.calls.isEmpty());
        m.update(1);
        assertEquals(2, m.getState());
        assertEquals(List.of("changed 1>2", "entered 1>2", "tick 2"), rec.calls);
        // Fired once only.
        rec.calls.clear();
        m.update(5000);
        assertEquals(List.of("tick 2"), rec.calls);

        // An untimed pending state keeps the ticks going while it waits.
        m.setTimedState(3, 100, false);
        rec.calls.clear();
        m.update(50);
        assertEquals(List.of("tick 2"), rec.calls);
        m.update(60);
        assertEquals(3, m.getState());

        // reset drops a pending state.
        m.setTimedState(4, 10, true);
        m.reset();
        m.update(100);
        assertEquals(3, m.getState());
    }

    @Test
    public void historyPushAndPop() {
        StateMachine m = appSequencer(new Recorder());
        m.setState(18);
        assertTrue(m.pushCurrentState());
        assertTrue(m.pushState(20));
        assertFalse(m.pushState(0));
        // The state itself is unchanged by pushing.
        assertEquals(18, m.getState());
        assertEquals(20, m.popState());
        assertEquals(18, m.popState());
        assertEquals(0, m.popState());

        // reset (clearing the history on the main menu) empties it.
        m.pushState(13);
        m.reset();
        assertEquals(0, m.popState());
        assertEquals(18, m.getState());
    }

    @Test
    public void childMachineForwardsToItsParent() {
        // TableManager: the main queue is pointed at the lesson queue while a lesson box is open.
        Recorder rec = new Recorder();
        StateMachine eventQueue = new StateMachine(rec, false);
        StateMachine lessonEvents = new StateMachine(rec, false);
        eventQueue.setState(5);

        eventQueue.setParent(lessonEvents);
        assertTrue(eventQueue.hasParent());
        assertTrue(eventQueue.setState(26));
        assertEquals(26, lessonEvents.getState());
        assertEquals(5, eventQueue.getState());

        // The child's pending state counts down on the child's update, then lands on the parent,
        // and the tick goes to the parent's state.
        eventQueue.setTimedState(27, 10, true);
        rec.calls.clear();
        eventQueue.update(20);
        assertEquals(27, lessonEvents.getState());
        assertEquals(List.of("changed 26>27", "entered 26>27", "tick 27"), rec.calls);

        // After detach the child acts on itself again.
        eventQueue.detach();
        assertFalse(eventQueue.hasParent());
        eventQueue.setState(6);
        assertEquals(6, eventQueue.getState());
        assertEquals(27, lessonEvents.getState());
    }
}
