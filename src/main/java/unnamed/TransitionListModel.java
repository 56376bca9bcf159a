/*
 * Presents a vector of transitions as a Swing list that shows each one's edge description, and
 * finds a transition by value so callers can locate it in the list. The vector is held by
 * reference, not copied.
 */
package unnamed;

import com.talvitec.model.system.SystemEdge;
import com.talvitec.model.system.SystemState;
import com.talvitec.model.system.Transition;

import java.util.Arrays;
import java.util.Vector;

import javax.swing.AbstractListModel;

public final class TransitionListModel extends AbstractListModel {
    private Vector transitions;  // of Transition

    public TransitionListModel(Vector transitions) {
        this.transitions = transitions;
    }

    public final int getSize() {
        return transitions.size();
    }

    public final Object getElementAt(int index) {
        return getTransition(index).getEdgeDescription();
    }

    public final Transition getTransition(int index) {
        return (Transition)transitions.get(index);
    }
    
    public final int indexOfTransition(Transition t) {
        SystemEdge[] tes = t.getEdges();
        SystemState tst = t.getTarget();
        for (int i = 0; i < getSize(); i++) {
            Transition at = getTransition(i);
            SystemEdge[] aes = at.getEdges();
            SystemState ast = at.getTarget();
            // A match needs edge arrays of equal length with equal edges in order, and targets
            // that are both null, the same object or equal. One null target never matches a
            // non-null one. The first match wins, and -1 means none.
            if (Arrays.equals(tes, aes) && 
                ((tst == ast) ||
                  (tst != null && ast != null && tst.equals(ast)))
                ) {
                return i;
            }
        }
        return -1;
    }

}
