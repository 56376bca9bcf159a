/*
 * Edits a location's name, invariant and comments and its init, urgent and committed flags in a
 * modal dialog. On OK it writes every value back as one batch of commands. Name and invariant
 * labels are positioned relative to the location's own coordinates through the base class anchor.
 */
package com.talvitec.gui.editor;

import com.talvitec.model.core2.Command;
import com.talvitec.model.core2.Element;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class LocationEditor extends EditorBase {

    private JTextField nameControl;
    private JTextArea invariantControl;
    private JCheckBox initialCheckbox;
    private JCheckBox urgentCheckbox;
    private JCheckBox commitCheckbox;
    private JTextArea comments;

    public LocationEditor(JFrame ownerFrame, Element _element) {
        // The two-argument form uses Edit as the dialog title.
        this(ownerFrame, _element, "Edit");
    }

    public LocationEditor(JFrame ownerFrame, Element _element, String purpose) {
        super(ownerFrame, _element, purpose, "xml/LocationEditor.xml");
        enableTabInsertion(invariantControl);
        enableTabInsertion(comments);

        nameControl.setText(getStringProperty("name"));
        invariantControl.setText(getStringProperty("invariant"));
        // The flags are loaded before the exclusion listeners are attached, so an element with
        // both urgent and committed set shows both boxes checked.
        initialCheckbox.setSelected(_element.hasFlag("init"));
        urgentCheckbox.setSelected(_element.hasFlag("urgent"));
        commitCheckbox.setSelected(_element.hasFlag("committed"));
        comments.setText(getStringProperty("comments"));

        // urgent and committed exclude each other
        urgentCheckbox.addItemListener(new ItemListener() {
            public final void itemStateChanged(ItemEvent e) {
                if (urgentCheckbox.isSelected()) {
                    // Unchecking the other box fires that box's listener too. That listener only
                    // acts on selection, so the pair never loops.
                    commitCheckbox.setSelected(false);
                }
            }
        });

        commitCheckbox.addItemListener(new ItemListener() {
            public final void itemStateChanged(ItemEvent e) {
                if (commitCheckbox.isSelected()) {
                    urgentCheckbox.setSelected(false);
                }
            }
        });


        pack();
        setLocationRelativeTo(ownerFrame);
    }

    @Override
    public final void applyChanges() {
        getDocument().execute(new Command[]{
                    createPositionedCommand("name", nameControl.getText().trim(), -10, -30),
                    createPositionedCommand("invariant", invariantControl.getText().trim(), -10, 15),
                    createSetCommand("init", Boolean.valueOf(initialCheckbox.isSelected())),
                    createSetCommand("urgent", Boolean.valueOf(urgentCheckbox.isSelected())),
                    createSetCommand("committed", Boolean.valueOf(commitCheckbox.isSelected())),
                    createSetCommand("comments", comments.getText().trim())
                });
        dispose();
    }
}
