/*
 * Binds a text field to one named property of a document element and keeps the two in step both
 * ways. Edits go back into the model as commands run by the document, either when the field loses
 * focus or when the user presses Enter. The registered listener copies changes made elsewhere into
 * the field. Until setElement binds an element, both commit paths do nothing. A popup menu shows
 * the parse errors that the model stores under the property's "errors" value.
 */
package com.talvitec.gui.editor;

import com.talvitec.gui.Main;
import com.talvitec.model.core2.AbstractEventListener;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.EventListener;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.SetPropertyCommand;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import unnamed.ErrorMarker;

public class DomTextField extends JTextField {

    /**
     * Supplies execute for commits. It is set together with element and propertyName by
     * setElement.
     */
    private Document document;
    private Element element;
    private String propertyName;
    /**
     * Built once per field and handed out by getPopupMenu. Its single item opens the error report.
     */
    private JPopupMenu popupMenu;
    private JMenuItem showErrorsItem;

    /**
     * Mirrors changes made elsewhere into the field. Assumes the new value is never null, since it
     * calls toString on it. The property's own properties (such as errors) are not its text. A
     * change the field made itself already holds its text, and leaves the text and its selection.
     */
    public EventListener propertyListener = new AbstractEventListener() {
        public final void propertyChanged(Property property, String name, Object oldValue, Object newValue) {
            if (name.equals(propertyName) && !newValue.toString().equals(getText()))
                DomTextField.this.setText(newValue.toString());
        }
    };

    public DomTextField() {
        // Leaving the field commits the typed text, so an edit is kept even when the user clicks
        // elsewhere without pressing Enter.
        addFocusListener(new FocusAdapter() {
            @Override
            public final void focusLost(FocusEvent e) {
                updateElement();
            }
        });

        popupMenu = new JPopupMenu();
        showErrorsItem = new JMenuItem("Show error(s)");
        showErrorsItem.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                showParseErrorsFor(DomTextField.this);
            }
        });

        popupMenu.add(showErrorsItem);

        // Both press and release are checked, because platforms differ on which of the two is the
        // popup trigger.
        addMouseListener(new MouseAdapter() {
            @Override
            public final void mouseReleased(MouseEvent e) {
                showPopup(e);
            }

            @Override
            public final void mousePressed(MouseEvent e) {
                showPopup(e);
            }

            private void showPopup(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    getPopupMenu(DomTextField.this).show(e.getComponent(), e.getX(), e.getY());
                }
            } 
        });

        // Enter fires the action event and commits too. Committing again with unchanged text runs
        // no command, because updateElement compares first.
        addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                updateElement();
            }
        });
    }

    /**
     * Reads the "errors" value of the bound property as a Vector of ErrorMarker; an empty one
     * when there is no element or no errors.
     */
    private Vector getErrors() {
        Object errors = element == null ? null : element.getProperty(propertyName).getPropertyValue("errors");
        return errors == null ? new Vector() : (Vector) errors;
    }

    public void setElement(Document document, Element element, String propertyName) {
        // Flushes pending edits to the element being left. Once the fields are reassigned, the
        // typed text would go to the new element instead.
        updateElement();

        // Detaches from the old property so that its later changes no longer overwrite this field.
        if (this.element != null) {
            this.element.getProperty(this.propertyName).removeListener(propertyListener);
        }

        this.document = document;
        this.element = element;
        this.propertyName = propertyName;

        if (this.element != null) {
            // An element without a local value gets an empty one. It is set directly, not as a
            // document command.
            if (!this.element.isPropertyLocal(this.propertyName)) {
                this.element.setProperty(this.propertyName, "");
            }

            this.element.getProperty(this.propertyName).addListener(propertyListener);
            // The toString call assumes the value is not null here.
            setText(this.element.getPropertyValue(this.propertyName).toString());
        }
    }

    public void updateElement() {
        if (element != null) {
            String t = getText();
            // A stored null never equals the text, so a field over a null value commits even an
            // empty string.
            if (!t.equals(element.getPropertyValue(propertyName))) {
                this.document.execute(new SetPropertyCommand(this.element, this.propertyName, t));
            }
        }
    }

    private void showParseErrors() {
        Vector errorStrings = getErrors();

        StringBuffer sb = new StringBuffer();
        sb.append("ParseErrors:\n");
        // With no errors the report is only the heading. Each marker adds one line of the form
        // location - message:   detail.
        for (int i = 0; i < errorStrings.size(); i++) {
            ErrorMarker m = (ErrorMarker) errorStrings.get(i);
            sb.append(m.location + " - " + m.message + ":   " + m.detail + "\n");
        }
        
        Main.showInformation(sb.toString());
    }

    public static void showParseErrorsFor(DomTextField textField) {
        textField.showParseErrors();
    }

    public static JPopupMenu getPopupMenu(DomTextField textField) {
        return textField.popupMenu;
    }

}
