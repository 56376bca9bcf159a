/*
 * Action that undoes the most recent change on the inspector's document.
 */
package com.talvitec.gui;

import com.talvitec.model.core2.CannotUndoException;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class UndoAction extends AbstractAction {
    public final SystemInspector inspector;

    public UndoAction(SystemInspector inspector) {
        super();
        this.inspector = inspector;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        try {
            // A CannotUndoException is swallowed, so the action does nothing when there is nothing
            // to undo.
            SystemInspector.getDocument(this.inspector).undo();
        } catch (CannotUndoException e2) {
        }
    }
}
