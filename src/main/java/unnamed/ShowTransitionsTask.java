package unnamed;

import com.talvitec.gui.simulator.Simulator;
import com.talvitec.gui.simulator.Simulator.SuccessorThread;
import com.talvitec.model.system.SystemState;

import java.util.Vector;

/**
 * Shows the transitions the simulator thread got for a state, on the event thread, if that state
 * is still the simulator's current state; otherwise they are dropped.
 */
public final class ShowTransitionsTask implements Runnable {
    private SuccessorThread thread;
    private SystemState state;
    private Vector transitions;  // of Transition

    public ShowTransitionsTask(SuccessorThread thread, SystemState state, Vector transitions) {
        this.thread = thread;
        this.state = state;
        this.transitions = transitions;
    }

    public final void run() {
        // The simulator is read when the task runs on the event thread.
        Simulator simulator = thread.simulator;
        // The comparison is by identity. Results for a state the user has moved past are dropped,
        // not shown under the wrong state.
        if (Simulator.getCurrentState(simulator) == state) {
            Simulator.showTransitions(simulator, transitions);
        }
    }
}
