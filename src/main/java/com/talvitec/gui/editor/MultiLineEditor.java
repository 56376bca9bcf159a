/*
 * Edits one named property as multi-line text in a modal dialog. On OK the trimmed text replaces
 * the value in one command. Blank text writes null, and any other text first clears the property's
 * errors and then sets the text.
 */
package com.talvitec.gui.editor;

import com.talvitec.model.core2.Command;
import com.talvitec.model.core2.CompoundCommand;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.SetPropertyCommand;

import javax.swing.JFrame;
import javax.swing.JTextArea;

public class MultiLineEditor extends EditorBase {

    private JTextArea textArea;
    private String property;

    public MultiLineEditor(JFrame parent, Element element, String title, String property) {
        super(parent, element, title, "xml/MultiLineEditor.xml");

        this.property = property;

        textArea.setText(getStringProperty(property));

        pack();
        setLocationRelativeTo(parent);
    }

    @Override
    public final void applyChanges() {
        // Leading and trailing whitespace, including blank lines, is dropped before saving.
        String text = textArea.getText().trim();

        Command cmd = text == null || text.length() == 0
                ? new SetPropertyCommand(element, property, null)
                : new CompoundCommand(new Command[]{
                    new SetPropertyCommand(element.getProperty(property), "errors", null),
                    new SetPropertyCommand(element, property, text)
                });

        getDocument().execute(cmd);
        dispose();
    }
}
