/*
 * Listener that switches the diagram's view to match the selected tab: the editor at index 0, the
 * simulator panel at 1 and the verifier at 2. Each switch runs between beginUpdate and endUpdate
 * while the inspector's property listener is detached. Afterwards the zoom controls are enabled or
 * disabled from the diagram's current flags.
 */
package com.talvitec.gui;

import java.awt.EventQueue;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class TabChangeListener implements ChangeListener {
    public final SystemInspector inspector;

    public TabChangeListener(SystemInspector inspector) {
        this.inspector = inspector;
    }

    public final void stateChanged(ChangeEvent e) {
        // The property listener is removed during the swap so that changes made by setView do not
        // reach it; it is added back before endUpdate.
        SystemInspector.getDiagram(this.inspector).removePropertyChangeListener(SystemInspector.getPropertyListener(this.inspector));
        SystemInspector.getDiagram(this.inspector).beginUpdate();
        // Any other index, such as -1 when no tab is selected, changes no view, but the listener
        // is still re-added and the zoom flags are still updated.
        switch (SystemInspector.getTabPane(this.inspector).getSelectedIndex()) {
            case 0:
                SystemInspector.setView(this.inspector, SystemInspector.getEditor(this.inspector));
                break;
            case 1:
                // The upload is deferred to a later event so it runs after the view switch below
                // has finished.
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public final void run() {
                        SystemInspector.uploadIfChanged(TabChangeListener.this.inspector);
                    }
                });
                SystemInspector.setView(this.inspector, SystemInspector.getSimulatorPanel(this.inspector));
                break;
            case 2:
                SystemInspector.setView(this.inspector, SystemInspector.getVerifier(this.inspector));
                break;
        }
        // The listener is re-added before endUpdate, so any change fired by endUpdate does reach
        // it.
        SystemInspector.getDiagram(this.inspector).addPropertyChangeListener(SystemInspector.getPropertyListener(this.inspector));
        SystemInspector.getDiagram(this.inspector).endUpdate();
        // The flags are read after endUpdate, so they describe the newly set view; the zoom
        // actions check these same flags.
        this.inspector.setZoomEnabled(SystemInspector.getDiagram(this.inspector).canZoom);
        this.inspector.setZoomToFitEnabled(SystemInspector.getDiagram(this.inspector).canZoomToFit);
    }
}
