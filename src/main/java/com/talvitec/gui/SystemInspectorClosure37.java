package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Menu action for closing the inspector window.
 */
public final class SystemInspectorClosure37 extends AbstractAction {
    public final SystemInspector inspector;

    public SystemInspectorClosure37(SystemInspector inspector) {
        super();
        this.inspector = inspector;
    }

    @Override // javax.swing.AbstractAction, javax.swing.Action
    public final void actionPerformed(ActionEvent actionEvent) {
        SystemInspector.closeWindow(this.inspector);
    }
}
