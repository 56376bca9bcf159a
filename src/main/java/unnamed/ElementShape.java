package unnamed;

import com.talvitec.model.core2.AbstractEventListener;
import com.talvitec.model.core2.Constants;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.EventListener;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.Template;

import java.awt.Color;

/**
 * Base of the canvas renderers. A renderer draws one layer: it keeps the entries of its kind of
 * element in the canvas's EditorView for the current template, and hears the document so that
 * inserted and removed elements appear and disappear.
 */
public abstract class ElementShape implements EditorListener, Constants {

    /**
     * Layer number of this renderer's entries in the view; attach may replace the one given to the
     * constructor.
     */
    public int layer;
    public EditorCanvas canvas;

    /**
     * Hears every change of the document. A node inserted into the current template makes this
     * layer add what is new and refresh the rest; a removed node takes its entries and those of
     * its descendants (nails, labels) with it.
     */
    private final EventListener documentListener = new AbstractEventListener() {
        public final void propertyChanged(Property property, String key, Object oldVal, Object newVal) {
            documentPropertyChanged(property, key);
        }

        public final void afterInsertion(Node parent, Node child) {
            Template t = templateOf(child);
            // Only templates the canvas holds a view for are updated; an insertion into any other
            // template is ignored here.
            if (t != null && canvas.getIndexFor(t) != null) {
                addElements(t);
            }
        }

        public final void beforeRemoval(Node parent, Node child) {
            // The removed child's own entry goes too, because isWithin counts an element as within
            // itself.
            EditorView view = canvas.getIndexFor(templateOf(child));
            for (int i = 0; view != null && i < view.count; i++) {
                if (view.getLayer(i) == layer && isWithin((Element) view.getElement(i), child)) {
                    removeElement((Element) view.getElement(i));
                }
            }
            // an edge losing a nail repaints the segments through it
            updateElement(parent);
        }
    };

    public ElementShape(int layer) {
        this.layer = layer;
    }

    public void attach(EditorCanvas canvas, int layer, Document doc) {
        this.canvas = canvas;
        this.layer = layer;
        doc.addListener(documentListener);
    }

    public void detach(Document doc) {
        doc.removeListener(documentListener);
    }

    /**
     * Called for every property change in the document; renderers whose drawing depends on other
     * elements' properties override it.
     */
    protected void documentPropertyChanged(Property property, String name) {
    }

    /**
     * The template the element belongs to, or null.
     */
    public static Template templateOf(Element e) {
        // Walks up the parents; a template returns itself, and null or an element outside any
        // template gives null.
        while (e != null && !(e instanceof Template)) {
            e = e.getParent();
        }
        return (Template) e;
    }

    private static boolean isWithin(Element e, Element ancestor) {
        while (e != null && e != ancestor) {
            e = e.getParent();
        }
        // Null here means the walk passed the root without meeting the ancestor; a null element is
        // never within.
        return e != null;
    }

    /**
     * Adds the element to the view of its template, or refreshes it when it is there already.
     */
    public void addElement(Element element) {
        EditorView view = canvas.getIndexFor(templateOf(element));
        if (view != null) {
            // An element already in the layer is only refreshed, so it never gets a second entry
            // and its listeners are added only once.
            if (view.indexOf(element, layer) >= 0) {
                updateElement(element);
            } else {
                addListeners(element);
                // The index returned by add is used for the bounds and the repaint, so listeners
                // are in place before the entry exists.
                int i = view.add(element, layer);
                computeBounds(view, element, i);
                canvas.repaintElement(i);
                canvas.scheduleBoundsCheck();
            }
        }
    }

    /**
     * Recomputes the bounds and repaints the old and the new area.
     */
    public void updateElement(Element element) {
        EditorView view = canvas.getIndexFor(templateOf(element));
        int i = view == null ? -1 : view.indexOf(element, layer);
        if (i >= 0) {
            // Repaint before and after the bounds change, so the old area is cleared and the new
            // one drawn.
            canvas.repaintElement(i);
            computeBounds(view, element, i);
            canvas.repaintElement(i);
            canvas.scheduleBoundsCheck();
        }
    }

    /**
     * Drops the element's entry; the focus leaves it first, as the focus index would go stale.
     */
    public void removeElement(Element element) {
        EditorView view = canvas.getIndexFor(templateOf(element));
        int i = view == null ? -1 : view.indexOf(element, layer);
        if (i >= 0) {
            // The focus is cleared before the entry is removed, while its index still names it.
            if (view.isHighlighted(i)) {
                canvas.setFocusIndex(-1);
            }
            removeListeners(element);
            // Repaint before remove, while the index still has the entry's bounds.
            canvas.repaintElement(i);
            view.remove(i);
        }
    }

    public abstract void addListeners(Element element);

    public abstract void removeListeners(Element element);

    public abstract void computeBounds(EditorView view, Element element, int i);

    public int getX(Element element) {
        return element.getX();
    }

    public int getY(Element element) {
        return element.getY();
    }

    /**
     * Selected, highlighted and erroneous elements get their marking colour; otherwise base, or
     * the location fill colour when base is null.
     */
    public Color getFillColor(EditorView view, int i, Color base) {
        // Precedence: selected beats highlighted, which beats errors.
        if (view.isSelected(i)) {
            return SELECT_COL;
        }
        if (view.isHighlighted(i)) {
            return EMPH_COL;
        }
        if (((Element) view.getElement(i)).getPropertyValue("errors") != null) {
            return ERROR_COL;
        }
        return base != null ? base : STATE_FILL_COL;
    }

    public final boolean hasFlag(Element element, String name) {
        return element.hasFlag(name);
    }

    /**
     * Highlights the entry of the label in the given layer; -1 or a missing label does nothing.
     */
    public final void highlightLabel(int labelLayer, Property label, boolean value) {
        EditorView view = label == null ? null : canvas.getIndexFor(templateOf(label));
        // A negative labelLayer means the element has no label layer.
        int i = labelLayer < 0 || view == null ? -1 : view.indexOf(label, labelLayer);
        if (i >= 0) {
            view.setHighlighted(i, value);
            canvas.repaintElement(i);
        }
    }

    /**
     * Whether the user may resize the element; no shape of this editor can be resized.
     */
    public boolean isResizable() {
        return false;
    }
}
