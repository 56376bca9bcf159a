package com.talvitec.gui;

import com.talvitec.model.core2.AbstractEventListener;
import com.talvitec.model.core2.Property;

import org.swixml.SwingEngine;

/**
 * Keeps the window title in step with the document's title property.
 */
public final class TitleListener extends AbstractEventListener {
    public final SystemInspector inspector;

    public TitleListener(SystemInspector inspector) {
        super();
        this.inspector = inspector;
    }

    @Override
    public final void propertyChanged(Property property, String name, Object ov, Object nv) {
        // Expects the title property to hold a String or null. The old value is not used.
        String title = (String) nv;
        // On macOS an empty or null title shows "Untitled" and no program suffix; elsewhere it
        // shows "TALVITEC" or "name - TALVITEC".
        if (SwingEngine.isMacOSX()) {
            if (title == null || title.length() == 0) {
                title = "Untitled";
            }
        } else if (title == null || title.length() <= 0) {
            title = "TALVITEC";
        } else {
            title = title + " - TALVITEC";
        }
        // setSystem also calls this directly, with a null old value, when a document is shown.
        this.inspector.setTitle(title);
    }
}
