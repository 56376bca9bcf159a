/*
 * Builds a popup menu with edit and delete items labelled by type. For example, the type name Edge
 * gives Edit Edge and Delete Edge.
 */
package com.talvitec.gui.editor;

import com.talvitec.model.core2.Element;

import javax.swing.Action;

public class GenericPopupMenu extends PopupMenuBase {

    public GenericPopupMenu(Element _element, String _typeName, Action _editAction, Action _deleteAction) {
        super("xml/GenericPopupMenu.xml", _element, _editAction, _deleteAction);

        editItem.setText("Edit " + _typeName);
        deleteItem.setText("Delete " + _typeName);
    }
}
