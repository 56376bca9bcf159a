/*
 * Window listener that sends the frame's closing event to SystemInspector.closeWindow, the same
 * call ExitAction makes, so both ways of closing share one path.
 */
package com.talvitec.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public final class CloseWindowListener extends WindowAdapter {
    public final SystemInspector inspector;

    public CloseWindowListener(SystemInspector inspector) {
        super();
        this.inspector = inspector;
    }

    @Override
    public final void windowClosing(WindowEvent e) {
        SystemInspector.closeWindow(this.inspector);
    }
}
