/*
 * Menu action that closes the window through SystemInspector.closeWindow, the same path the
 * window's close button takes through CloseWindowListener.
 */
package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class ExitAction extends AbstractAction {
    public final SystemInspector inspector;

    public ExitAction(SystemInspector inspector) {
        super();
        this.inspector = inspector;
    }

    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
        SystemInspector.closeWindow(this.inspector);
    }
}
