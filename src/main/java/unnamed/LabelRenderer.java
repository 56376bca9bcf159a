package unnamed;

import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.Nail;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.Template;
import com.talvitec.model.io2.PSWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

/**
 * Draws one kind of label (the property of that name of locations or edges) as its text, top left
 * at the label's x and y, in the kind's colour; a label with errors is red and underlined. A label
 * without a position sits where the PostScript export puts it (PSWriter.labelPosition). Hits fall
 * in the text box.
 */
public class LabelRenderer extends ElementShape {

    private static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
    public final String kind;
    private final Color color;
    private final int slot;

    /**
     * slot is the label's place among its owner's labels, which spaces out labels without a
     * position (name 0, invariant 1; select 0, guard 1, synchronisation 2, assignment 3).
     */
    public LabelRenderer(int layer, String kind, Color color, int slot) {
        super(layer);
        this.kind = kind;
        this.color = color;
        this.slot = slot;
    }

    public final void addElements(Template t) {
        // Only the template's direct children are visited.
        for (Node n = t.getFirst(); n != null; n = n.getNext()) {
            sync(n);
        }
    }

    /**
     * Makes the view hold the owner's label exactly when it has a text.
     */
    private void sync(Element owner) {
        EditorView view = canvas.getIndexFor(templateOf(owner));
        if (view == null) {
            return;
        }
        Property label = owner.getLocalProperty(kind);
        Object text = label == null ? null : label.getValue();
        for (int i = 0; i < view.count; i++) {
            Element e = (Element) view.getElement(i);
            // Drops entries of this layer owned by owner that are a different Property object or
            // have no text left, so a replaced label leaves no stale entry.
            if (view.getLayer(i) == layer && e != null && e.getParent() == owner && (e != label || text == null || text.toString().isEmpty())) {
                removeElement(e);
            }
        }
        // An empty text counts as no label and adds no entry.
        if (text != null && !text.toString().isEmpty()) {
            addElement(label);
        }
    }

    /**
     * Labels appear, change and move through property changes of their owner or of themselves.
     */
    @Override
    protected final void documentPropertyChanged(Property property, String name) {
        Element owner = property.getParent();
        // a label's own x and y, and a nail's (which may move its edge's labels)
        if (owner instanceof Property || owner instanceof Nail) {
            owner = owner.getParent();
        }
        // Template properties and owners outside any template have no labels in this layer.
        if (owner != null && !(owner instanceof Template) && templateOf(owner) != null) {
            sync(owner);
        }
    }

    @Override
    public final void addListeners(Element element) {
    }

    @Override
    public final void removeListeners(Element element) {
    }

    @Override
    public final int getX(Element label) {
        if (label.getPropertyValue("x") != null) {
            return label.getX();
        }
        // labelPosition gives x at index 0 and y at index 1; the cast truncates.
        return (int) PSWriter.labelPosition(label.getParent(), slot)[0];
    }

    @Override
    public final int getY(Element label) {
        if (label.getPropertyValue("y") != null) {
            return label.getY();
        }
        return (int) PSWriter.labelPosition(label.getParent(), slot)[1];
    }

    private static String[] lines(Element label) {
        // Splits on LF or CRLF. Only labels with a text are in the view, so getValue is not null
        // here.
        return ((Property) label).getValue().toString().split("\r?\n");
    }

    @Override
    public final void computeBounds(EditorView view, Element element, int i) {
        FontMetrics fm = canvas.getFontMetrics(FONT);
        String[] lines = lines(element);
        int width = 0;
        for (String line : lines) {
            width = Math.max(width, fm.stringWidth(line));
        }
        int x = getX(element), y = getY(element);
        // One unit of margin around the text box. At x = 100 with a widest line of 40, the box
        // runs from 99 to 142; two lines of height 14 at y = 50 run from 49 to 80.
        view.setBounds(i, x - 1, y - 1, x + width + 2, y + lines.length * fm.getHeight() + 2);
    }

    @Override
    public final void paintElement(EditorView view, int i, Graphics2D g) {
        Element label = (Element) view.getElement(i);
        Color own = label.getColor();
        g.setFont(FONT);
        // A colour set on the label replaces the kind's colour; selection, highlight and errors
        // still take precedence.
        Color text = getFillColor(view, i, own != null ? own : color);
        FontMetrics fm = g.getFontMetrics();
        boolean errors = label.getPropertyValue("errors") != null;
        // drawString places the baseline, so the ascent is added to put the text's top at the
        // label's y.
        int x = getX(label), y = getY(label) + fm.getAscent();
        for (String line : lines(label)) {
            g.setColor(text);
            g.drawString(line, x, y);
            if (errors) {
                g.setColor(ERROR_COL);
                // The underline runs 2 units below the baseline, as wide as that line.
                g.drawLine(x, y + 2, x + fm.stringWidth(line), y + 2);
            }
            y += fm.getHeight();
        }
    }

    @Override
    public final boolean hitTest(EditorView view, int i, double x, double y) {
        // The canvas has already found the point inside the text box.
        return true;
    }

    @Override
    public final void setStateSelected(EditorView view, int i, boolean value) {
        // Selecting a label is shown as a highlight of its entry.
        view.setHighlighted(i, value);
        canvas.repaintElement(i);
    }
}
