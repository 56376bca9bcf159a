package com.talvitec.engine;

import java.util.Vector;

/**
 * Progress of a query: the length of the trace being loaded, the step reached, and the trace
 * (a Vector of Transition from the initial state, or null) with its number of loop transitions.
 */
public interface QueryFeedback {
    /**
     * Called before any setCurrent, with the number of transitions to come.
     */
    void setLength(int length);

    void setCurrent(int current);

    /**
     * Engine always passes 0 for numberOfLoops.
     */
    void setTrace(char result, Vector trace, int numberOfLoops);
}
