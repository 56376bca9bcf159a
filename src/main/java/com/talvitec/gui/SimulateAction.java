/*
 * Action that refreshes the inspector with the first flag true and the second false, where
 * CheckSyntaxAction passes false for both.
 */
package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class SimulateAction extends AbstractAction {
    public final SystemInspector inspector;

    public SimulateAction(SystemInspector inspector) {
        super();
        this.inspector = inspector;
    }

    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
        SystemInspector.refresh(this.inspector, true, false);
    }
}
