/*
 * Opens a modal dialog on an edge and fills its text areas from the edge's string properties. On
 * OK it writes them back as one batch of commands. Label positions are measured from the midpoint
 * between the edge's source and target. The anchor overrides supply that midpoint to the
 * positioned commands of the base class.
 */
package com.talvitec.gui.editor;

import com.talvitec.model.core2.Command;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Element;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JTextArea;

/**
 * Dialog for an edge's select, guard, synchronisation, assignment and comments. The controllable
 * flag is included only when the talvitec.tiga system property is set.
 */
public class EdgeEditor extends EditorBase {

    private JTextArea selectTextArea;
    private JTextArea guardTextArea;
    private JTextArea synchronizationTextArea;
    private JTextArea assignmentTextArea;
    private JTextArea comments;
    private JCheckBox controllable;

    @Override
    public final int getAnchorX() {
        Edge edge = (Edge) element;
        Element source = edge.getSource();
        Element target = edge.getTarget();
        // Integer division truncates, so a source x of 10 and a target x of 25 give 17.
        return (source.getX() + target.getX()) / 2;
    }

    @Override
    public final int getAnchorY() {
        Edge edge = (Edge) element;
        Element source = edge.getSource();
        Element target = edge.getTarget();
        return (source.getY() + target.getY()) / 2;
    }

    public EdgeEditor(JFrame parent, Element element) {
        super(parent, element, "Edit Edge", "xml/EdgeEditor.xml");

        enableTabInsertion(selectTextArea);
        enableTabInsertion(guardTextArea);
        enableTabInsertion(synchronizationTextArea);
        enableTabInsertion(assignmentTextArea);
        enableTabInsertion(comments);

        // A missing property shows as empty text, because getStringProperty maps null to an empty
        // string.
        selectTextArea.setText(getStringProperty("select"));
        guardTextArea.setText(getStringProperty("guard"));
        synchronizationTextArea.setText(getStringProperty("synchronisation"));
        assignmentTextArea.setText(getStringProperty("assignment"));
        comments.setText(getStringProperty("comments"));

        // Any value of talvitec.tiga counts, because only its presence is tested.
        if (System.getProperty("talvitec.tiga") != null) {
            controllable.setVisible(true);
            controllable.setSelected(element.hasFlag("controllable"));
        }

        // pack runs after the optional checkbox is shown, so the checkbox counts toward the
        // dialog's size.
        pack();
        setLocationRelativeTo(parent);
    }

    @Override
    public final void applyChanges() {
        Command[] cmds;

        // The property is read again here, so the flag is written only if it is still set when OK
        // is pressed. Otherwise the edge's controllable value is left untouched.
        if (System.getProperty("talvitec.tiga") != null) {
            cmds = new Command[6];
            // The four labels stack 15 pixels apart, from 45 above the midpoint down to level with
            // it, all 60 to its left. For midpoint (100, 80), select goes to (40, 35) and
            // assignment to (40, 80).
            cmds[0] = createPositionedCommand("select", selectTextArea.getText().trim(), -60, -45);
            cmds[1] = createPositionedCommand("guard", guardTextArea.getText().trim(), -60, -30);
            cmds[2] = createPositionedCommand("synchronisation", synchronizationTextArea.getText().trim(), -60, -15);
            cmds[3] = createPositionedCommand("assignment", assignmentTextArea.getText().trim(), -60, 0);
            // Comments carry no position and are set as plain text, even when empty.
            cmds[4] = createSetCommand("comments", comments.getText().trim());
            // The boolean is autoboxed to a Boolean value.
            cmds[5] = createSetCommand("controllable", controllable.isSelected());
        } else {
            cmds = new Command[5];
            cmds[0] = createPositionedCommand("select", selectTextArea.getText().trim(), -60, -45);
            cmds[1] = createPositionedCommand("guard", guardTextArea.getText().trim(), -60, -30);
            cmds[2] = createPositionedCommand("synchronisation", synchronizationTextArea.getText().trim(), -60, -15);
            cmds[3] = createPositionedCommand("assignment", assignmentTextArea.getText().trim(), -60, 0);
            cmds[4] = createSetCommand("comments", comments.getText().trim());
        }

        // All commands go to the document in one call, before the dialog closes.
        getDocument().execute(cmds);
        dispose();
    }
}
