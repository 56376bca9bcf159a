/*
 * Swing action that clears the labels of the inspector's editor through the static getEditor
 * accessor; it keeps no state besides the inspector reference.
 */
package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class ClearLabelsAction extends AbstractAction {
    public final SystemInspector inspector;

    public ClearLabelsAction(SystemInspector inspector) {
        super();
        this.inspector = inspector;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        SystemInspector.getEditor(this.inspector).clear();
    }
}
