/*
 * Action that lets the user pick a file with the inspector's import chooser, loads it with the
 * inspector's system loader and installs the result as the current system. Load failures are shown
 * as a message.
 */
package com.talvitec.gui;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.AbstractAction;

public final class ImportAction extends AbstractAction {
    public final SystemInspector inspector;

    public ImportAction(SystemInspector inspector) {
        super();
        this.inspector = inspector;
    }

    public final void actionPerformed(ActionEvent actionEvent) {
        try {
            // Unlike OpenAction, no replace or discard check comes first, and nothing happens when
            // choose returns false.
            if (SystemInspector.getImportChooser(this.inspector).choose("Import From")) {
                // The chosen file's URL escapes its name; an IOException from loading is shown to
                // the user.
                URL u = new File(SystemInspector.getImportChooser(this.inspector).getPath()).toURI().toURL();
                this.inspector.setSystem(this.inspector.getSystemLoader().load(u));
            }
        } catch (IOException exc) {
            // Only the exception's message reaches the user; the stack trace is dropped.
            Main.infoError.handleMessage(exc.getMessage());
        }
    }
}
