/*
 * Action that calls SystemInspector.refreshSystem, the step ConvertAction runs after converting,
 * without any confirmation or file choice.
 */
package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class ReloadAction extends AbstractAction {
    public final SystemInspector inspector;

    public ReloadAction(SystemInspector inspector) {
        super();
        this.inspector = inspector;
    }

    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
        SystemInspector.refreshSystem(this.inspector);
    }
}
