/*
 * Action that runs the same replace and discard checks as NewAction, then lets the user choose a
 * file, turns its path into a file URL and opens it as the system. I/O failures are shown to the
 * user.
 */
package com.talvitec.gui;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.AbstractAction;

public final class OpenAction extends AbstractAction {
    public final SystemInspector inspector;

    public OpenAction(SystemInspector inspector) {
        super();
        this.inspector = inspector;
    }

    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
        try {
            if (SystemInspector.canReplaceSystem(this.inspector) && SystemInspector.getVerifier(this.inspector).confirmDiscard()) {
                // The chooser's path is set to null before every choose call, so no earlier path
                // carries over.
                SystemInspector.getOpenChooser(this.inspector).setPath(null);
                if (SystemInspector.getOpenChooser(this.inspector).choose("Open System")) {
                    URL u = new File(SystemInspector.getOpenChooser(this.inspector).getPath()).toURI().toURL();
                    this.inspector.openSystem(u);
                }
            }
        } catch (MalformedURLException muexc) {
            throw new RuntimeException(muexc);
        } catch (IOException exc) {
            Main.infoError.handleMessage(exc.getMessage());
        }
    }
}
