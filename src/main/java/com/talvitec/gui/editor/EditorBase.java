/*
 * Provides the shared frame for modal property dialogs. The layout comes from an XML description.
 * OK applies the changes, while Cancel, Escape or closing the window discards them. Subclasses
 * read the element's values in their constructors and override applyChanges to run commands on the
 * element's document. They override the anchor methods when labels should be placed relative to a
 * point other than the element's own position. The helper methods build the commands those
 * subclasses batch.
 */
package com.talvitec.gui.editor;

import com.talvitec.model.core2.Command;
import com.talvitec.model.core2.CompoundCommand;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.SetPropertyCommand;
import com.talvitec.model.core2.SetPropertyWithPositionCommand;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import unnamed.LayoutEngine;

public class EditorBase extends JDialog {

    /**
     * Assigned only after the layout is inserted, so it is still null while insert runs.
     */
    public Element element;
    public JPanel editorPanel;
    public JButton okTextButton;
    public JButton cancelTextButton;

    private Action okAction = new AbstractAction("ok") {

        public final void actionPerformed(ActionEvent ev) {
            applyChanges();
        }
    };

    private Action cancelAction = new AbstractAction("cancel") {
        public final void actionPerformed(ActionEvent ev) {
            cancelEdit();
        }
    };


    public EditorBase(JFrame ownerFrame, Element _element, String title, String xmlPath) {
        super(ownerFrame, title, true);

        LayoutEngine builder = new LayoutEngine(this);
        try {
            // okTextButton, cancelTextButton and editorPanel must be non-null once this returns,
            // or the constructor fails with a NullPointerException.
            builder.insert(xmlPath, this);
        } catch (Exception e) {
            // A layout failure surfaces as an unchecked exception, so construction stops instead
            // of leaving a half-built dialog.
            throw new RuntimeException(e);
        }

        this.element = _element;

        okTextButton.addActionListener(okAction);
        cancelTextButton.addActionListener(cancelAction);

        // Enter anywhere in the dialog presses OK and runs okAction.
        getRootPane().setDefaultButton(okTextButton);

        // WHEN_IN_FOCUSED_WINDOW lets Escape cancel from any component in the dialog. The action
        // object itself serves as the action map key.
        editorPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancelAction);
        editorPanel.getActionMap().put(cancelAction, cancelAction);

        addWindowListener(new WindowAdapter() {
            @Override
            public final void windowClosing(WindowEvent ev) {
                cancelEdit();
            }
        });

        // Closing is left to the listener above, so the window's close button goes through
        // cancelEdit just like Cancel.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    }

    /**
     * The default only closes. Subclasses override it to execute their commands and then dispose.
     */
    public void applyChanges() {
        dispose();
    }

    public final void cancelEdit() {
        dispose();
    }

    public final Document getDocument() {
        return element.getDocument();
    }

    /**
     * Serves as the anchor for createPositionedCommand. The edge dialog overrides it with a
     * midpoint.
     */
    public int getAnchorX() {
        return element.getX();
    }

    public int getAnchorY() {
        return element.getY();
    }

    public final String getStringProperty(String name) {
        // A value that is not a String fails here with a ClassCastException. A null becomes empty
        // text.
        String value = (String) element.getPropertyValue(name);
        return (value != null) ? value : "";
    }

    public final Command createSetCommand(String name, Object value) {
        return new SetPropertyCommand(element, name, value);
    }

    public final Command createPositionedCommand(String name, String value, int offsetX, int offsetY) {
        // Blank input becomes null, so an empty field writes null instead of an empty string.
        if (value.length() == 0) {
            value = null;
        }

        // The position is the anchor plus the offset. An anchor of (100, 200) with an offset of
        // (-10, -30) gives (90, 170).
        int x = getAnchorX() + offsetX;
        int y = getAnchorY() + offsetY;

        Property property = element.getLocalProperty(name);

        // Only a property the element holds locally has its errors reset before the new value is
        // set. Both steps run as one compound command.
        return property == null ? new SetPropertyWithPositionCommand(element, name, value, x, y)
                : new CompoundCommand(new Command[]{
            new SetPropertyCommand(property, "errors", null),
            new SetPropertyWithPositionCommand(element, name, value, x, y)
        });
    }

    /**
     * Copies are made because the returned sets cannot be modified. TAB and shift TAB move focus,
     * while control TAB is remapped to insert a tab character.
     */
    public static void enableTabInsertion(JComponent textArea) {
        Set keys = new HashSet(textArea.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));
        keys.add(KeyStroke.getKeyStroke("TAB"));
        keys.remove(KeyStroke.getKeyStroke("control TAB"));
        textArea.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, keys);
        keys = new HashSet(textArea.getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS));
        keys.add(KeyStroke.getKeyStroke("shift TAB"));
        textArea.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, keys);
        InputMap inputMap = textArea.getInputMap();
        inputMap.put(KeyStroke.getKeyStroke("control TAB"), "insert-tab");
    }
}
