package unnamed;

import com.talvitec.model.system.SystemState;
import com.talvitec.model.system.Transition;

import java.util.Vector;

import javax.swing.AbstractListModel;

/**
 * The steps of a simulation trace: element 0 is the initial state (a SystemState), every later
 * element the Transition taken in that step, whose target is the state after it.
 */
public final class LogDataModel extends AbstractListModel {
    /**
     * The number of steps; the same as getSize().
     */
    public int count = 0;

    private Vector steps = new Vector();

    public final int getSize() {
        // add and truncate keep count equal to steps.size().
        return count;
    }

    public final Object getElementAt(int index) {
        return steps.get(index);
    }

    /**
     * The state after the given step.
     */
    public final SystemState getState(int index) {
        Object step = steps.get(index);
        // Step 0 holds the state itself. Later steps hold a Transition, and the state is its
        // target.
        return (step instanceof Transition) ? ((Transition)step).getTarget() : (SystemState)step;
    }

    /**
     * Appends a step: the initial state when the trace is empty, a Transition otherwise.
     */
    public final void add(Object step) {
        steps.add(step);
        count = steps.size();
        // Fired after count is updated, so listeners that read getSize see the new length.
        fireIntervalAdded(this, count - 1, count - 1);
    }

    /**
     * Keeps the first size steps and drops the rest.
     */
    public final void truncate(int size) {
        // A size at or above count changes nothing and fires no event.
        if (size < count) {
            // Taken before count shrinks. With count 5, truncate(2) reports 2..4 as removed.
            int last = count - 1;
            steps.setSize(size);
            count = size;
            fireIntervalRemoved(this, size, last);
        }
    }

    public final void clear() {
        truncate(0);
    }
}
