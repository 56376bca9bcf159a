/*
 * Action that resets the open chooser and starts a new system, but only when the inspector allows
 * replacing the current one and the verifier confirms the discard.
 */
package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class NewAction extends AbstractAction {
    public final SystemInspector inspector;

    public NewAction(SystemInspector inspector) {
        super();
        this.inspector = inspector;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // Because of short-circuiting, the discard prompt appears only when canReplaceSystem
        // returns true.
        if (SystemInspector.canReplaceSystem(this.inspector) && SystemInspector.getVerifier(this.inspector).confirmDiscard()) {
            SystemInspector.getOpenChooser(this.inspector).reset();
            this.inspector.newSystem();
        }
    }
}
