/*
 * Action that shows all five label kinds in the editor and checks the five matching menu items, so
 * the menu matches the editor; HideAllLabelsAction does the same with false.
 */
package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class ShowAllLabelsAction extends AbstractAction {
    public final SystemInspector inspector;

    public ShowAllLabelsAction(SystemInspector inspector) {
        super();
        this.inspector = inspector;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        this.inspector.showGuardItem.setSelected(true);
        this.inspector.showSelectionItem.setSelected(true);
        this.inspector.showSyncItem.setSelected(true);
        this.inspector.showUpdateItem.setSelected(true);
        this.inspector.showInvariantItem.setSelected(true);
        // The label keys follow the items above in order: guard, select, sync, assign and
        // invariant pair with the guard, selection, sync, update and invariant items.
        SystemInspector.getEditor(this.inspector).setLabelVisible("guard", true);
        SystemInspector.getEditor(this.inspector).setLabelVisible("select", true);
        SystemInspector.getEditor(this.inspector).setLabelVisible("sync", true);
        SystemInspector.getEditor(this.inspector).setLabelVisible("assign", true);
        SystemInspector.getEditor(this.inspector).setLabelVisible("invariant", true);
    }
}
