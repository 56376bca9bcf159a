/*
 * Builds a right-click menu for one model element from a layout description and wires its items to
 * three shared actions that change the element's properties through commands run by its document.
 * The constructor loads the layout named by menuPath, then brings the menu's state in line with
 * the element: it tints the first color item, selects the color radio item that matches the
 * element's color, and ticks the property checkboxes whose flag is set. Each item's action command
 * carries the data, either a color string or a comma-separated list of property names.
 */
package com.talvitec.gui.editor;

import com.talvitec.model.core2.Command;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.SetPropertyCommand;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

import unnamed.LayoutEngine;

public class PopupMenuBase extends JPopupMenu
{
  public Element element;

  public JMenuItem editItem;
  public JMenuItem deleteItem;
  public JMenu colorMenu;

  public Action editAction;
  public Action deleteAction;

  public AbstractAction setColorAction = new AbstractAction()
  {
    public final void actionPerformed(ActionEvent event)
    {
      // Color.decode reads the item's action command, so "#FF0000" gives red.
      Color color = Color.decode(event.getActionCommand());
      Document doc = element.getDocument();

      doc.execute(new SetPropertyCommand(element,
        "color", // name 
        color)); // value
    }
  };

  public AbstractAction setDefaultColorAction = new AbstractAction()
  {
    public final void actionPerformed(ActionEvent event)
    {
      Document doc = element.getDocument();

      doc.execute(new SetPropertyCommand(element,
        "color", // name 
        null)); // value
    }
  };

  public AbstractAction setPropertyAction = new AbstractAction()
  {
    public final void actionPerformed(ActionEvent event)
    {
      Document doc = element.getDocument();
      // The first name is the flag this item toggles, and the rest are cleared when it is switched
      // on. For example, "a,b,c" on an element without flag a sets a to true and b and c to null.
      String[] values = event.getActionCommand().split(",");
      boolean checked = element.hasFlag(values[0]);

      // An already set flag is only switched off, and the other names are left as they are.
      if (checked)
      {
        doc.execute(new SetPropertyCommand(element,
          values[0], // name 
          Boolean.valueOf(false))); // value
      }
      else
      {
        Command[] batch = new Command[values.length];

        batch[0] = new SetPropertyCommand(element,
          values[0], // name 
          true); // value

        for (int i = 1; i < values.length; i++)
        {
          batch[i] = new SetPropertyCommand(element,
            values[i], // name 
            null); // value
        }

        // All settings go to the document in one execute call, as one batch.
        doc.execute(batch);
      }
    }
  };

  // ---------------------------------------------------------------------

  public PopupMenuBase(String menuPath, Element element, Action editAction, Action deleteAction)
  {
    this.element = element;
    this.editAction = editAction;
    this.deleteAction = deleteAction;

    LayoutEngine manager = new LayoutEngine(this);

    try
    {
      // Any failure while building the menu is rethrown unchecked, so the constructor fails
      // instead of returning.
      manager.insert(menuPath, this);
    }
    catch (Exception ex)
    {
      throw new RuntimeException(ex);
    }

    // colorMenu is assigned nowhere else in this class, so this step runs only if the layout
    // insert set it.
    if (colorMenu != null)
    {
      Color elementColor = element.getColor();
      Color defaultColor = element.getPrototype().getColor();

      try
      {
        JMenuItem item = colorMenu.getItem(0);

        item.setForeground(defaultColor);

        Component[] items = colorMenu.getMenuComponents();
        for (int i = 0; i < items.length; i++)
        {
          Component comp = items[i];
          // Every colorMenu component is cast to JMenuItem, and those bound to setColorAction to
          // JRadioButtonMenuItem. Any cast or decode failure is rethrown as a RuntimeException.
          if (((JMenuItem)comp).getAction() == setColorAction)
          {
            JRadioButtonMenuItem btn = (JRadioButtonMenuItem)comp;
            Color c = Color.decode(btn.getActionCommand());
            if (c.equals(elementColor))
              btn.setSelected(true);
          }
        }
      }
      catch (Exception ex)
      {
        throw new RuntimeException(ex);
      }
    }

    // Only the popup's direct children are checked, so checkboxes inside submenus are not ticked
    // here.
    Component[] comps = getComponents();

    for (int i = 0; i < comps.length; i++)
    {
      Component comp = comps[i];
      if (comp instanceof JCheckBoxMenuItem)
      {
        JCheckBoxMenuItem mi = (JCheckBoxMenuItem)comp;

        if (mi.getAction() == setPropertyAction)
        {
          // Only the first name in the list decides the tick, which is the same name
          // setPropertyAction toggles.
          boolean checked = element.hasFlag(mi.getActionCommand().split(",")[0]);
          mi.setState(checked);
        }
      }
    }
  }
}
