/*
 * Shows elements as a single-selection tree whose labels come from element properties. Template
 * nodes get an icon and are the only nodes that can be renamed in place. Selection is kept in step
 * with a shared selection model both ways: picking a node calls select on it, and when the model
 * notifies observers, update rebuilds the path from the root and selects it in the tree.
 */
package unnamed;

import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.Template;

import java.awt.Component;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Visual tree used to display and select templates.
 * 
 * <p>A simple extension of JTree which includes a standard icon for
 * template objects.</p>  
 */
public final class TemplateTree extends JTree implements Observer {
	private SystemModel selection;
	
	public TemplateTree(SystemModel document, SystemModel selection) {
		super(new TreeModelAdapter(document, selection));

		DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer() {
			public ImageIcon icon = null;
			{
				// The icon stays null when the resource is missing, and templates then show no
				// icon.
				URL resURL = ClassLoader
						.getSystemResource("com/talvitec/resource/images/templateicon.gif");
				if (resURL != null)
					icon = new ImageIcon(resURL);
			}

			public final Component getTreeCellRendererComponent(
					JTree tree, Object value, boolean sel, boolean expanded,
					boolean leaf, int row, boolean hasFocus) {

				Element element = (Element) value;
				// Labels are found in two steps: the "#tree.label" property names another
				// property, whose value is shown. If it holds "name", the "name" value is
				// displayed.
				String labelKey = element.getPropertyValue("#tree.label").toString();
				Object label = element.getPropertyValue(labelKey);
				super.getTreeCellRendererComponent(tree, label.toString(), sel, expanded,
						leaf, row, hasFocus);

				// The icon is set after the base call, so it replaces the default leaf or folder
				// icon.
				if (value instanceof Template)
					setIcon(icon);

				return this;
			}
		};
        setCellRenderer(renderer);
		setCellEditor(new DefaultTreeCellEditor(this, renderer) {
			public final Component getTreeCellEditorComponent(JTree tree,
					Object value, boolean sel, boolean expanded, boolean leaf,
					int row) {
				// Non-template nodes get no editor component.
				if (value instanceof Template) {
					Element element = (Element) value;
					String labelKey = element.getPropertyValue("#tree.label")
							.toString();
					return super.getTreeCellEditorComponent(tree, element
							.getPropertyValue(labelKey).toString(), sel,
							expanded, leaf, row);
				}
				return null;
			}
		});
		setEditable(true);

		getSelectionModel().setSelectionMode(
				TreeSelectionModel.SINGLE_TREE_SELECTION);
		setRootVisible(true);
		// An edit cut short, for instance by a selection change, is committed through
		// stopCellEditing rather than cancelled.
		setInvokesStopCellEditing(true);
		expandRow(0);
		putClientProperty("JTree.lineStyle", "Angled");
		
		// Forward selections in this tree to the model
		addTreeSelectionListener(new TreeSelectionListener() {
		    // A cleared tree selection passes null to select.
		    public final void valueChanged(TreeSelectionEvent ev) {
		        selection.select(
		            getLastSelectedPathComponent()
		        );
		    }
		});
		
		// The listener reads the selection field, which is assigned on the next line, after the
		// listener is registered.
		selection.addObserver(this); // to follow selection changes in the model
        this.selection = selection;
	}
	
	public final void update(Observable o, Object arg) {
        Element element = (Element) selection.value;

	    if (element != null) {	    		
		int depth = 0;
		
		// For element C under B under root A, the walk counts a depth of 3, and the second loop
		// fills the path from the end as [A, B, C].
		for (Element e = element; 
		         e != null; 
		         e = e.getParent()) {
		    depth++;
		}
		Object[] path = new Object[depth];
		
		for (int i = --depth; i >= 0; i--) {
		    path[i] = element;
		    element = element.getParent();
		}

		setSelectionPath(new TreePath(path));
	    } else {
		clearSelection();
	    }
	}
	
	public final boolean isPathEditable(TreePath path) {
		return path.getLastPathComponent() instanceof Template;
	}
}
