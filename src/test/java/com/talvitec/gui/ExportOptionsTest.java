/*
 * Checks what ExportOptions offers by reading its components while it is modal. choose clears
 * seen, starts a one-shot Swing timer, then blocks in chooseFormat. Half a second later, on the
 * event thread, the timer walks the dialog's components. It records each combo box's items and
 * selected item and each text area's text, then clicks the button with the given label, which ends
 * chooseFormat.
 */
package com.talvitec.gui;

import static org.junit.Assert.*;

import com.talvitec.model.io2.PSToEdit;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.Timer;

import org.junit.Test;

/**
 * The export options dialog, answered by a timer while it is shown (under xvfb).
 */
public class ExportOptionsTest {
    private final List<Object> seen = new ArrayList<Object>();

    /**
     * Depth first. A combo box or text area is recorded and not searched further; only a matching
     * button is clicked.
     */
    private void find(Container c, String button) {
        for (Component k : c.getComponents()) {
            if (k instanceof JComboBox) {
                JComboBox<?> box = (JComboBox<?>) k;
                for (int i = 0; i < box.getItemCount(); i++) {
                    seen.add(box.getItemAt(i));
                }
                seen.add(box.getSelectedItem());
            } else if (k instanceof JTextArea) {
                seen.add(((JTextArea) k).getText());
            } else if (k instanceof AbstractButton && button.equals(((AbstractButton) k).getText())) {
                ((AbstractButton) k).doClick();
            } else if (k instanceof Container) {
                find((Container) k, button);
            }
        }
    }

    private String choose(final ExportOptions dialog, final String button, PSToEdit p) {
        seen.clear();
        // Fires on the event thread while the modal dialog's event loop is running, so it can
        // reach the shown dialog.
        Timer timer = new Timer(500, e -> find(dialog.getContentPane(), button));
        timer.setRepeats(false);
        timer.start();
        return dialog.chooseFormat("Export", p);
    }

    @Test(timeout = 60000)
    public void listsFormatsWithEpsChosen() throws Exception {
        PSToEdit p = new PSToEdit();
        List<Object> expected = new ArrayList<Object>(new TreeSet<String>(p.getFormats()));
        expected.add("eps");
        expected.add("Encapsulated PostScript");
        ExportOptions dialog = new ExportOptions(null);

        // Cancel gives null. seen must then equal the converter's format names, sorted with
        // duplicates removed, followed by the two extra entries.
        assertNull(choose(dialog, "Cancel", p));
        assertEquals(expected, seen);
        // shown again, the list is the same
        assertEquals("eps", choose(dialog, "OK", p));
        assertEquals(expected, seen);
        // Compared exactly, with a delta of 0.
        assertEquals(1.0, dialog.scale, 0);
    }
}
