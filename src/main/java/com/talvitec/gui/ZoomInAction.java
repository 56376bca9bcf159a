/*
 * Action that asks the diagram to zoom in by whatever step the diagram uses, and does nothing
 * while canZoom is false, the flag passed to setZoomEnabled.
 */
package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class ZoomInAction extends AbstractAction {
    public final SystemInspector inspector;

    public ZoomInAction(SystemInspector inspector) {
        super();
        this.inspector = inspector;
    }

    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
        if (SystemInspector.getDiagram(this.inspector).canZoom) {
            SystemInspector.getDiagram(this.inspector).zoomIn();
        }
    }
}
