/*
 * Swing action that shows a localized warning and, only if the user confirms, runs a
 * ConvertSyntaxVisitor over the inspector's document and then refreshes the system. Any exception
 * is printed and not rethrown.
 */
package com.talvitec.gui;

import com.talvitec.model.ConvertSyntaxVisitor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class ConvertAction extends AbstractAction {
    public final SystemInspector inspector;

    public ConvertAction(SystemInspector inspector) {
        super();
        this.inspector = inspector;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        try {
            String message = Main.getString("convertAction.Warning");
            if (Main.choiceDialog.confirm(message)) {
                // The refresh comes after the visit so the inspector shows the converted document;
                // declining the dialog skips both steps.
                SystemInspector.getDocument(this.inspector).accept(new ConvertSyntaxVisitor());
                SystemInspector.refreshSystem(this.inspector);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
