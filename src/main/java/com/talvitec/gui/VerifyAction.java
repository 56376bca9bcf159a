/*
 * Passes control to SystemInspector.verifySelected; which queries are checked and how the results
 * appear is decided there.
 */
package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Menu action that checks the verifier's selected queries.
 */
public final class VerifyAction extends AbstractAction {
    public final SystemInspector inspector;

    public VerifyAction(SystemInspector inspector) {
        super();
        this.inspector = inspector;
    }

    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
        SystemInspector.verifySelected(this.inspector);
    }
}
