/*
 * Action that redoes the most recently undone change on the inspector's document.
 */
package com.talvitec.gui;

import com.talvitec.model.core2.CannotRedoException;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class RedoAction extends AbstractAction {
    public final SystemInspector inspector;

    public RedoAction(SystemInspector inspector) {
        super();
        this.inspector = inspector;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        try {
            // A CannotRedoException is swallowed, so the action does nothing when there is nothing
            // to redo.
            SystemInspector.getDocument(this.inspector).redo();
        } catch (CannotRedoException e2) {
        }
    }
}
