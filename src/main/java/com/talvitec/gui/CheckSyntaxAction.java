/*
 * Swing action that asks the shared inspector to refresh with both boolean flags false;
 * SimulateAction makes the same call with the first flag true.
 */
package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class CheckSyntaxAction extends AbstractAction {
    public final SystemInspector inspector;

    public CheckSyntaxAction(SystemInspector inspector) {
        super();
        this.inspector = inspector;
    }

    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
        SystemInspector.refresh(this.inspector, false, false);
    }
}
