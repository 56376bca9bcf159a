/*
 * Action that resets the labels of the inspector's editor; ClearLabelsAction differs only in
 * calling clear() instead of reset().
 */
package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class ResetLabelsAction extends AbstractAction {
    public final SystemInspector inspector;

    public ResetLabelsAction(SystemInspector inspector) {
        super();
        this.inspector = inspector;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        SystemInspector.getEditor(this.inspector).reset();
    }
}
