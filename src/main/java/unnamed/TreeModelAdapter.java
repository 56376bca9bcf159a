package unnamed;

import com.talvitec.model.core2.AbstractEventListener;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.EventListener;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.SetPropertyCommand;
import com.talvitec.model.core2.Template;

import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Tree model over the document of a SystemModel: the root is the document, its children are its
 * global declarations, its templates and its system declarations, and a template's child is its
 * declarations. Only inserted, removed and renamed templates change the tree, so edits elsewhere
 * keep the tree's selection.
 */
public final class TreeModelAdapter implements TreeModel {
    private final SystemModel document;
    private final EventListenerList listeners = new EventListenerList();
    private Document root;

    /** The root's children, kept so that a template about to be removed is already gone. */
    private final Vector<Element> children = new Vector<Element>();

    private final EventListener documentListener = new AbstractEventListener() {
        @Override
        public void propertyChanged(Property property, String name, Object oldValue, Object newValue) {
            Element owner = property.getParent();
            // A template's label names the property shown in the tree. Only a change to that
            // property is a rename that changes the row.
            if (owner instanceof Template && children.contains(owner)
                    && name.equals(owner.getPropertyValue("#tree.label"))) {
                fire(2, owner);
            }
        }

        @Override
        public void afterInsertion(Node parent, Node child) {
            // The children are refilled first, so that fire finds the new child's index.
            if (parent == root) {
                fillChildren();
                fire(0, child);
            }
        }

        @Override
        public void beforeRemoval(Node parent, Node child) {
            // This runs before the removal, so the child is still in children and fire gets its
            // old index.
            if (parent == root) {
                fire(1, child);
            }
        }
    };

    /**
     * selection is the tree's selected element; the tree keeps it in step by itself, since these
     * events keep the selected path unless its template is removed.
     */
    public TreeModelAdapter(SystemModel document, SystemModel selection) {
        this.document = document;
        // Selecting another document replaces the whole tree.
        document.addObserver(new Observer() {
            public void update(Observable o, Object arg) {
                setRoot();
            }
        });
        setRoot();
    }

    private void setRoot() {
        // The old document stops sending events into this tree.
        if (root != null) {
            root.removeListener(documentListener);
        }
        root = (Document) document.value;
        if (root != null) {
            root.addListener(documentListener);
        }
        fillChildren();
        // With no document there is no path.
        TreeModelEvent event = new TreeModelEvent(this, root == null ? null : new Object[] { root });
        for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
            l.treeStructureChanged(event);
        }
    }

    private void fillChildren() {
        children.clear();
        if (root != null) {
            // The order is global declarations, the templates, then system. With two templates T1
            // and T2 the children are [declaration, T1, T2, system], so T2 has index 2.
            children.add(local(root, "declaration"));
            for (Node n = root.getFirst(); n != null; n = n.getNext()) {
                children.add(n);
            }
            children.add(local(root, "system"));
        }
    }

    /**
     * The element's own property of that name, made local when it was inherited, so that the
     * node stays the same object and belongs to this document.
     */
    private static Property local(Element element, String name) {
        // Making the property local changes the document once. Later calls find it local and get
        // the same Property object.
        if (!element.isPropertyLocal(name)) {
            element.setProperty(name, element.getPropertyValue(name));
        }
        return element.getLocalProperty(name);
    }

    /**
     * Tells the listeners that a child of the root was inserted (0), removed (1) or changed (2).
     * A removed child leaves the children before the listeners hear of it.
     */
    private void fire(int kind, Element child) {
        int index = children.indexOf(child);
        // The index is taken before the removal, so listeners get the child's old position.
        if (kind == 1) {
            children.remove(index);
        }
        TreeModelEvent event = new TreeModelEvent(this, new Object[] { root },
                new int[] { index }, new Object[] { child });
        for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
            // Only 0, 1 and 2 are passed; any other kind would be reported as changed.
            if (kind == 0) {
                l.treeNodesInserted(event);
            } else if (kind == 1) {
                l.treeNodesRemoved(event);
            } else {
                l.treeNodesChanged(event);
            }
        }
    }

    public Object getRoot() {
        return root;
    }

    public Object getChild(Object parent, int index) {
        if (parent == root) {
            return children.get(index);
        }
        // Any other parent with children is a template; its one child is its declarations.
        return local((Template) parent, "declaration");
    }

    public int getChildCount(Object parent) {
        if (parent == root) {
            return children.size();
        }
        // Declarations, and anything that is not a template, are leaves.
        return parent instanceof Template ? 1 : 0;
    }

    public boolean isLeaf(Object node) {
        return getChildCount(node) == 0;
    }

    /**
     * Renaming a template in the tree: an undoable command on the property the tree shows.
     */
    public void valueForPathChanged(TreePath path, Object newValue) {
        Element element = (Element) path.getLastPathComponent();
        // The label property holds the name of the property to set, not the label text.
        String name = element.getPropertyValue("#tree.label").toString();
        if (!newValue.equals(element.getPropertyValue(name))) {
            element.getDocument().execute(new SetPropertyCommand(element, name, newValue));
        }
    }

    public int getIndexOfChild(Object parent, Object child) {
        if (parent == root) {
            return children.indexOf(child);
        }
        // Comparison by identity holds because local returns the same Property object each time.
        return child == getChild(parent, 0) ? 0 : -1;
    }

    public void addTreeModelListener(TreeModelListener l) {
        listeners.add(TreeModelListener.class, l);
    }

    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(TreeModelListener.class, l);
    }
}
