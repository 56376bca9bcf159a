/*
 * Edits one named string property of an element in a fixed-size, single-line dialog. Blank input,
 * after trimming, writes null to the property. Any other text first clears the property's errors
 * and then sets the text, both in one compound command run by the element's document.
 */
package com.talvitec.gui.editor;

import com.talvitec.model.core2.Command;
import com.talvitec.model.core2.CompoundCommand;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.SetPropertyCommand;

import javax.swing.JFrame;
import javax.swing.JTextField;

public class LineEditor extends EditorBase {

    private JTextField textField;

    /**
     * Name of the property that is read when the dialog opens and written on OK.
     */
    private String property;

    public LineEditor(JFrame parent, Element element, String title, String property) {
        super(parent, element, title, "xml/LineEditor.xml");

        this.property = property;

        textField.setText(getStringProperty(property));

        setResizable(false);
        pack();
        setLocationRelativeTo(parent);
    }

    @Override
    public final void applyChanges() {
        String text = textField.getText().trim();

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
