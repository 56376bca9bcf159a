package com.talvitec.model.core2;

/**
 * An undoable change of the document.
 */
public interface Command {
    /**
     * May run again after undo, when the document redoes the step.
     */
    void execute();

    /**
     * Reverts what the last execute did.
     */
    void undo();
}
