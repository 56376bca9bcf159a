/*
 * Action that sets the diagram zoom to a factor of 1.0, that is 100 percent. It does nothing while
 * the diagram's canZoom flag is false, the same flag passed to setZoomEnabled.
 */
package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class Zoom100Action extends AbstractAction {
    public final SystemInspector inspector;

    public Zoom100Action(SystemInspector inspector) {
        super();
        this.inspector = inspector;
    }

    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
        if (SystemInspector.getDiagram(this.inspector).canZoom) {
            SystemInspector.getDiagram(this.inspector).setZoom(1.0d);
        }
    }
}
