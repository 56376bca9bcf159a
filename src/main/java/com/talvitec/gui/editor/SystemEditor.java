/*
 * Provides the editing panel for a document of templates, switching between a graphical canvas and
 * a text editor according to what is selected. Two observed SystemModel holders drive it: a change
 * of document hands the new document to the canvas and selects its first template, and a change of
 * selection swaps the main panel's contents and enables or disables the edit actions. Zoom, undo,
 * grid and tool commands are passed straight to the canvas. Templates can be added, removed and
 * exported through PSToEdit, and showProblems attaches checker problems to elements as error
 * markers and lists them in a table.
 */
package com.talvitec.gui.editor;

import com.talvitec.engine.Problem;
import com.talvitec.gui.ExportOptions;
import com.talvitec.gui.Main;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.InsertElementCommand;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.RemoveElementCommand;
import com.talvitec.model.core2.Template;
import com.talvitec.model.io2.PSToEdit;
import com.talvitec.model.io2.PSWriter;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.table.TableColumnModel;

import org.syntax.jedit.TextAreaDefaults;

import unnamed.ErrorClearingVisitor;
import unnamed.ErrorMarker;
import unnamed.ExportFileChooser;
import unnamed.FocusableEditor;
import unnamed.MessageCellRenderer;
import unnamed.LayoutEngine;
import unnamed.ProblemIconRenderer;
import unnamed.ProblemTableModel;
import unnamed.SyntaxTokenMarker;
import unnamed.SystemModel;
import unnamed.TemplateTextEditor;
import unnamed.TemplateTree;
import unnamed.ZoomablePanel;

public class SystemEditor extends ZoomablePanel
{
  /**
   * Holds the current Document in its value field. getDocument casts it on every call, so the
   * holder can swap documents at any time.
   */
  private SystemModel currentDocument;
  /**
   * Holds the selected Element in its value field. The template tree writes it, and this class
   * reads it and also calls select on it.
   */
  private SystemModel selectedElement = new SystemModel();
  private TemplateTextEditor textEditor;
  private FocusableEditor control = new FocusableEditor();
  /**
   * These fields are assigned nowhere in this class yet are used later, so the layout insert in
   * the constructor must fill them.
   */
  private DomTextField processField;
  private DomTextField parameterField;
  private ExportFileChooser exportFile;
  private ExportOptions exportOptions;
  private JScrollPane treePane;
  private JTable problemTable;
  private JSplitPane mainSplit;
  private JPanel mainPanel, namePanel;
  private ProblemTableModel problems = new ProblemTableModel();
	
  // ---------------------------------------------------------------------

  public SystemEditor(JFrame owner, SystemModel model) throws Exception
  {
    this.currentDocument = model;

    // Both observers are registered before the layout is built, so later changes to either holder
    // reach the handlers below.
    currentDocument.addObserver(new Observer()
    {
      public void update(Observable obs, Object arg)
      {
        onDocumentChanged();
      }
    });

    selectedElement.addObserver(new Observer()
    {
      public void update(Observable obs, Object arg)
      {
        onElementSelected();
      }
    });

    TextAreaDefaults defaults = TextAreaDefaults.getDefaults();

    defaults.rows = 3;
    textEditor = new TemplateTextEditor(defaults);
    textEditor.setTokenMarker(new SyntaxTokenMarker());

    exportFile = new ExportFileChooser(owner);
    exportOptions = new ExportOptions(owner);

    LayoutEngine manager = new LayoutEngine(this);

    // treePane and problemTable are used right after this call, so the layout file must supply
    // them.
    manager.insert("xml/SystemEditor.xml", this);
    // The tree shares selectedElement with this panel, which is how a click in the tree reaches
    // onElementSelected.
    treePane.setViewportView(new TemplateTree(currentDocument, selectedElement));

    problemTable.setModel(problems);

    TableColumnModel cols = problemTable.getColumnModel();

    // Column 0 shows a problem icon and column 1 the message text.
    cols.getColumn(0).setCellRenderer(new ProblemIconRenderer());
    cols.getColumn(1).setCellRenderer(new MessageCellRenderer());
  }

  public final void runControlAction(String actionName, boolean showToolTips)
  {
    control.runAction(actionName, showToolTips);
  }

  @Override
  public final void setScale(double scale)
  {
    control.setScale(scale);
  }

  @Override
  public final void zoomToFit()
  {
    control.zoomToFit();
  }

  @Override
  public final double getScale()
  {
    return control.getScale();
  }

  @Override
  public final void undoEdit()
  {
    control.undoEdit();
  }
	
  @Override
  public final void redoEdit()
  {
    control.redoEdit();
  }
	
  @Override
  public final void deleteSelection()
  {
    control.deleteSelection();
  }

  public final void exportSelectedTemplate()
  {
    Template selectedTemplate = getSelectedTemplate();

    if (selectedTemplate != null)
    {
      exportTemplate(selectedTemplate);
    }
  }

  // ---------------------------------------------------------------------

  public final void exportTemplate(Template process)
  {
    // These defaults are used when PSToEdit offers only one format: EPS at scale 1, with color
    // taken from Main.exportColors.
    String sel = "eps";
    double scale = 1;
    boolean monochrome = !Main.exportColors;

    try
    {
      PSToEdit pstoedit = new PSToEdit();

      if (pstoedit.multipleFormats())
      {
        sel = exportOptions.chooseFormat("Choose Export Format", pstoedit);
        scale = exportOptions.scale;
        monochrome = exportOptions.monochrome;
      }

      // A null format means the user cancelled the format dialog.
      if (sel == null) return;

      String extension = pstoedit.formatToExtension(sel);
      String description = pstoedit.formatToDescription(sel);

      exportFile.setFilter(extension, description, true);

      // Export stops quietly if the file choice is not confirmed.
      if (!exportFile.confirmFile("Export File", extension))
      {
        return;
      }

      OutputStream out = pstoedit.getExportStream(sel, scale, exportFile.getFile());

      try
      {
        // PSWriter is given the color flag, the opposite of monochrome, and the stream is closed
        // in the finally block even if writing fails.
        process.accept(new PSWriter(out, "", !monochrome, Main.getVersionString()));
      }
      finally
      {
        out.close();
      }
    }
    catch (Exception ex)
    {
      // Every export failure, including failures to open or close the stream, is reported as a
      // message and not thrown.
      Main.infoError.handleMessage("Error Saving Templates as Postscript: " + ex.getMessage());
    }
  }

  // ---------------------------------------------------------------------\
  private String nextTemplateName()
  {
    // Returns the smallest "P"+i, with i starting at 0, that no top-level node uses as its name.
    // Each candidate rescans the whole list. For example, with P0 and P2 present, P0 is taken, P1
    // is free, and the result is "P1".
    Document doc = getDocument();
    int i = -1;
    Node n;
    do
    {
      i++;
      n = doc.getFirst();
      while (n != null && !n.getPropertyValue("name").equals("P" + i))
      {
        n = n.getNext();
      }
    }
    while (n != null);

    return "P" + i;
  }

  public final void addTemplate()
  {
    String name = nextTemplateName();
    Document doc = getDocument();
    Template p = doc.createTemplate();

    // The name is set directly on the new template before insertion, so it is already in place
    // when the insert command runs.
    p.setProperty("name", name);
    // The template goes after the current last node, at the end of the document.
    doc.execute(new InsertElementCommand(doc, doc.getLast(), p));
    selectedElement.select(p);
  }

  public final Template getSelectedTemplate()
  {
    // Walks up the parents from the selection to the nearest Template. A Property of a template
    // yields that template, and the result is null when nothing is selected or no ancestor is a
    // Template.
    Element elem = (Element)selectedElement.value;

    while (elem != null && !(elem instanceof Template))
    {
      elem = elem.getParent();
    }

    return (Template)elem;
  }

  public final void removeSelectedTemplate()
  {
    Template p = getSelectedTemplate();

    if (p != null)
    {
      getDocument().execute(new RemoveElementCommand(p));

      // After removal, whatever node is now first becomes the selection.
      selectedElement.select(getDocument().getFirst());
    }
  }

  // ---------------------------------------------------------------------


  private void onDocumentChanged()
  {
    // The canvas gets the new document at once, while selecting and resizing wait until pending
    // events have run.
    control.setDocument(getDocument());
		
    EventQueue.invokeLater(new Runnable()
    {
      public void run()
      {
        selectedElement.select((Template)getDocument().getFirst());

        // A proportional location of 1.0 gives all the space to the top component, which collapses
        // the problem table.
        mainSplit.setDividerLocation(1.0);
      }
    });
  }

  private void onElementSelected()
  {
    final Element element = (Element)selectedElement.value;

    // A Template is drawn on the canvas, a Property is edited as text, and any other selection
    // hides the split pane.
    if (element instanceof Template)
    {
      mainSplit.setVisible(true);

      mainPanel.remove(textEditor);
      mainPanel.add(control);

      namePanel.setVisible(true);
      processField.setElement(getDocument(), element, "name");
      parameterField.setElement(getDocument(), element, "parameter");

      enableEditActions();

      EventQueue.invokeLater(new Runnable()
      {
        public void run()
        {
          // The canvas receives the template later on the event queue, after the component swap
          // above has been queued.
          control.setTemplate((Template)element);
        }
      });
    }
    else if (element instanceof Property)
    {
      mainSplit.setVisible(true);

      mainPanel.remove(control);
      mainPanel.add(textEditor);
      // The canvas is cleared so it no longer holds the previously edited template.
      control.setTemplate(null);

      disableEditActions();

      Property property = (Property)element;
      Element editedOn = property.getParent();

      // The text editor edits the named property on its parent element, not the Property object
      // itself.
      textEditor.load(getDocument(), editedOn, property.getName());

      // The name and parameter fields appear only when the property belongs to a template.
      if (editedOn instanceof Template)
      {
        namePanel.setVisible(true);
        processField.setElement(getDocument(), editedOn, "name");
	parameterField.setElement(getDocument(), editedOn, "parameter");
      }
      else
      {
        namePanel.setVisible(false);
      }
    }
    else
    {
      mainSplit.setVisible(false);
      control.setTemplate(null);
      disableEditActions();
    }

    // The panel is revalidated and repainted so that the swapped-in component is laid out and
    // drawn.
    revalidate();
    repaint();
  }

  private Document getDocument()
  {
    return (Document)currentDocument.value;
  }

  // actions
  public AbstractAction selectToolAction = new AbstractAction()
  {
    public final void actionPerformed(ActionEvent event)
    {
      // Each tool action sends a fixed action name to the canvas with tooltips shown.
      runControlAction("select-select-tool", true);
    }
  };

  public AbstractAction transitionToolAction = new AbstractAction()
  {
    public final void actionPerformed(ActionEvent event)
    {
      runControlAction("select-transition-tool", true);
    }
  };

  public AbstractAction locationToolAction = new AbstractAction()
  {
    public final void actionPerformed(ActionEvent event)
    {
      runControlAction("select-location-tool", true);
    }
  };

  public AbstractAction nailToolAction = new AbstractAction()
  {
    public final void actionPerformed(ActionEvent event)
    {
      runControlAction("select-nail-tool", true);
    }
  };

  public final void setGridVisible(boolean v)
  {
    control.setGridVisible(v);
  }

  public AbstractAction gridOnAction = new AbstractAction()
  {
    public final void actionPerformed(ActionEvent event)
    {
      // The checkbox state is read from the event source, so this action must be bound to a
      // JCheckBoxMenuItem.
      setGridVisible(((JCheckBoxMenuItem)event.getSource()).getState());
    }
  };

  public final void setLabelVisible(String name, boolean v)
  {
    control.setLabelVisible(name, v);
  }

  // the label kinds, as the action commands of showLabelsAction name them
  private static final String[] LABEL_KINDS = {"guard", "select", "sync", "assign", "invariant"};

  // shows every label kind
  public final void reset()
  {
    for (int i = 0; i < LABEL_KINDS.length; i++)
    {
      setLabelVisible(LABEL_KINDS[i], true);
    }
  }

  // hides every label kind
  public final void clear()
  {
    for (int i = 0; i < LABEL_KINDS.length; i++)
    {
      setLabelVisible(LABEL_KINDS[i], false);
    }
  }

  public AbstractAction showLabelsAction = new AbstractAction()
  {
    public final void actionPerformed(ActionEvent event)
    {
      // The item's action command names the label kind, one of LABEL_KINDS.
      setLabelVisible(event.getActionCommand(), ((JCheckBoxMenuItem)event.getSource()).getState());
    }
  };

  public final void setSnapToGrid(boolean v)
  {
    control.snapToGrid = v;
  }
  
  public AbstractAction snapAction = new AbstractAction()
  {
    public final void actionPerformed(ActionEvent event)
    {
      setSnapToGrid(((JCheckBoxMenuItem)event.getSource()).getState());
    }
  };

  public final void coarserGrid()
  {
    control.coarserGrid();
  }
	
  public AbstractAction coarserAction = new AbstractAction()
  {
    public final void actionPerformed(ActionEvent event)
    {
      coarserGrid();
    }
  };

  public final void tighterGrid()
  {
    control.tighterGrid();
  }
	
  public AbstractAction tighterAction = new AbstractAction()
  {
    public final void actionPerformed(ActionEvent event)
    {
      tighterGrid();
    }
  };

  public final void snapifyElements()
  {
    control.snapifyElements();
  }
	
  public AbstractAction snapifyAction = new AbstractAction()
  {
    public final void actionPerformed(ActionEvent event)
    {
      snapifyElements();
    }
  };

  public final void refreshFields()
  {
    // Reloads the text editor and both name fields from the model, for example after a change they
    // did not make themselves.
    textEditor.refreshText();
    processField.updateElement();
    parameterField.updateElement();
  }
  
  // offset of the character at the 1-based column on the 1-based line,
  // stopping at the end of that line
  private static int lineColumnToOffset(String document, int line, int column)
  {
    int len = document.length();
    int i = 0;
    while (i < len)
    {
      if (line == 1)
      {
        if (column == 1 || document.charAt(i) == '\n')
        {
          return i;
        }
        column--;
      }
      else if (document.charAt(i) == '\n')
      {
        line--;
      }
      i++;
    }
    return len;
  }

  public final void showProblems(Vector problems)
  {
    // Every problem is counted, including those whose path does not resolve and so get no marker.
    int consistencyErrors = problems.size();

    // a map containing errors assigned to a single element
    // type: Map<Element, Vector<ErrorMarker>>
    Map errMap = new HashMap();

    Document doc = getDocument();

    // Errors left from the previous run are cleared before the new markers are attached.
    doc.acceptSafe(new ErrorClearingVisitor());

    Iterator i = problems.iterator();

    while (i.hasNext())
    {
      Problem problem = (Problem)i.next();
      String path = problem.getPath();
      Element srcElement = doc.resolveXPath(path);
      if (srcElement != null)
      {
        ErrorMarker errm;
        // A problem on a Property gets character offsets into the property's text, while a problem
        // on any other element gets a zero-length marker at 0.
        if (srcElement instanceof Property)
        {
          Property prop = (Property)srcElement;
          String text = (String)prop.getValue();
          int lineFrom = problem.getFirstLine();
          int lineTo = problem.getLastLine();
          int colFrom = problem.getFirstColumn();
          int colTo = problem.getLastColumn();
          int offsetFrom = lineColumnToOffset(text, lineFrom, colFrom);
          int offsetTo = lineColumnToOffset(text, lineTo, colTo);
          errm = new ErrorMarker(offsetFrom, offsetTo, problem.getMessage());
        }
        else
        {
          errm = new ErrorMarker(0, 0, problem.getMessage());
        }
        // Problems are grouped per element, so each element ends up with a single "errors" value
        // holding all its markers.
        Vector errV = (Vector)errMap.get(srcElement);
        if (errV == null)
        {
          errV = new Vector();
          errMap.put(srcElement, errV);
        }
        errV.add(errm);
      }
    }

    i = errMap.entrySet().iterator();
    while (i.hasNext())
    {
      Map.Entry kv = (Map.Entry)i.next();
      ((Element)kv.getKey()).setProperty("errors", kv.getValue());
    }

    // The table receives the full problem list, unresolved entries included.
    this.problems.setProblems(problems, getDocument());

    // The table is opened only when there are problems and the divider sits at or beyond its
    // maximum, which means the table is collapsed. A divider the user has already moved stays
    // where it is.
    if (consistencyErrors > 0 && mainSplit.getDividerLocation() >= mainSplit.getMaximumDividerLocation())
    {
      // panel height, without divider
      int h = mainSplit.getHeight() - mainSplit.getDividerSize();
      // max rows to show
      final int maxrows = 7;
      int numrows = Math.min(consistencyErrors + 1, maxrows);

      // Leaves room for numrows rows of height plus margin. For example, with a height of 400, a
      // divider of 5, rows of 16 with margin 1 and 3 problems, h is 395, numrows is 4, and the
      // location is 395 - 68 - 1 = 326.
      mainSplit.setDividerLocation(h - numrows * (problemTable.getRowHeight() + problemTable.getRowMargin()) - 1);
    }
  }
	
  @Override
  public final void activate()
  {
    // The edit actions come back only when the canvas holds a template, which matches the state
    // onElementSelected leaves behind.
    if (control.template != null)
    {
      enableEditActions();
    }
  }

  @Override
  public final void deactivate()
  {
    disableEditActions();
  }

  // ---------------------------------------------------------------------

  private void enableEditActions()
  {
    // enableEditActions and disableEditActions toggle the same set of actions, and the zoom,
    // delete and export settings, in opposite directions.
    gridOnAction.setEnabled(true);
    snapAction.setEnabled(true);
    coarserAction.setEnabled(true);
    tighterAction.setEnabled(true);
    snapifyAction.setEnabled(true);

    setCanZoom(true);
    setCanZoomToFit(true);
    setDeleteEnabled(true);
    saveTemplateToPostScriptAction.setEnabled(true);
  }
  
  // the canvas's delete action
  private void setDeleteEnabled(boolean b)
  {
    control.deleteAction.setEnabled(b);
  }

  private void disableEditActions()
  {
    gridOnAction.setEnabled(false);
    snapAction.setEnabled(false);
    coarserAction.setEnabled(false);
    tighterAction.setEnabled(false);
    snapifyAction.setEnabled(false);
    
    setCanZoom(false);
    setCanZoomToFit(false);
    setDeleteEnabled(false);
    saveTemplateToPostScriptAction.setEnabled(false);
  }
  
  public AbstractAction saveTemplateToPostScriptAction = new AbstractAction()
  {
    public final void actionPerformed(ActionEvent event)
    {
      exportSelectedTemplate();
    }
  };
}
