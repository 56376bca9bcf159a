/*
 * Action that disconnects the inspector's engine and then clears the system shown in the
 * inspector, in that order, with no confirmation.
 */
package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class DisconnectAction extends AbstractAction {
    public final SystemInspector inspector;

    public DisconnectAction(SystemInspector inspector) {
        super();
        this.inspector = inspector;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        SystemInspector.getEngine(this.inspector).disconnect();
        SystemInspector.clearSystem(this.inspector);
    }
}
