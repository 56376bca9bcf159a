/*
 * Action that sets the diagram zoom to a factor of 0.75, that is 75 percent. It does nothing while
 * the diagram's canZoom flag is false, the same flag passed to setZoomEnabled.
 */
package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class Zoom75Action extends AbstractAction {
    public final SystemInspector inspector;

    public Zoom75Action(SystemInspector inspector) {
        super();
        this.inspector = inspector;
    }

    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
        if (SystemInspector.getDiagram(this.inspector).canZoom) {
            SystemInspector.getDiagram(this.inspector).setZoom(0.75d);
        }
    }
}
