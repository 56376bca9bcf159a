/*
 * Action that hides all five label kinds in the editor and unchecks the five matching menu items,
 * so the menu matches the editor; ShowAllLabelsAction does the same with true.
 */
package com.talvitec.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class HideAllLabelsAction extends AbstractAction {
    public final SystemInspector inspector;

    public HideAllLabelsAction(SystemInspector inspector) {
        super();
        this.inspector = inspector;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        this.inspector.showGuardItem.setSelected(false);
        this.inspector.showSelectionItem.setSelected(false);
        this.inspector.showSyncItem.setSelected(false);
        this.inspector.showUpdateItem.setSelected(false);
        this.inspector.showInvariantItem.setSelected(false);
        // The label keys follow the items above in order: guard, select, sync, assign and
        // invariant pair with the guard, selection, sync, update and invariant items.
        SystemInspector.getEditor(this.inspector).setLabelVisible("guard", false);
        SystemInspector.getEditor(this.inspector).setLabelVisible("select", false);
        SystemInspector.getEditor(this.inspector).setLabelVisible("sync", false);
        SystemInspector.getEditor(this.inspector).setLabelVisible("assign", false);
        SystemInspector.getEditor(this.inspector).setLabelVisible("invariant", false);
    }
}
