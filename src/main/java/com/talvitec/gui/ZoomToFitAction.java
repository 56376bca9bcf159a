/*
 * Action that fits the diagram to its view. It checks canZoomToFit rather than canZoom;
 * canZoomToFit is the flag passed to setZoomToFitEnabled.
 */
package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class ZoomToFitAction extends AbstractAction {
    public final SystemInspector inspector;

    public ZoomToFitAction(SystemInspector inspector) {
        super();
        this.inspector = inspector;
    }

    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
        if (SystemInspector.getDiagram(this.inspector).canZoomToFit) {
            SystemInspector.getDiagram(this.inspector).zoomToFit();
        }
    }
}
