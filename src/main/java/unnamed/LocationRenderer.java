/*
 * Draws locations as circles of radius 12 on their layer, adding an inner ring for init and an
 * open arc for committed or urgent. addElements visits a template and adds every location; one
 * shared listener is attached to each location and to its init, committed, urgent, x and y
 * properties, so a change updates the element, an insertion adds it and a removal drops it. Focus
 * also highlights the location's name and invariant labels on their own layers. Two shape objects
 * are reused for every draw.
 */
package unnamed;

import com.talvitec.model.core2.AbstractEventListener;
import com.talvitec.model.core2.AbstractVisitor;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.EventListener;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.Template;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;

public class LocationRenderer extends ElementShape {

    /**
     * Reused for every draw; each helper resets the shape before drawing it.
     */
    public Arc2D arcShape;
    public Ellipse2D circleShape;
    /**
     * Layers that hold this location's invariant and name labels, highlighted together with the
     * location on focus.
     */
    public int invariantLayer;
    public int nameLayer;

    /**
     * A property change updates the property's parent element, and child insertion or removal adds
     * or removes the child.
     */
    public EventListener listener = new AbstractEventListener() {
        public final void propertyChanged(Property property, String key, Object oldVal, Object newVal) {
            updateElement(property.getParent());
        }

        public final void afterInsertion(Node parent, Node child) {
            addElement(child);
        }

        public final void beforeRemoval(Node parent, Node child) {
            removeElement(child);
        }
    };

    public LocationRenderer(int layer, int invariantLayer, int nameLayer) {
        super(layer);
        arcShape = new Arc2D.Double(Arc2D.OPEN);
        circleShape = new Ellipse2D.Double();
        this.invariantLayer = invariantLayer;
        this.nameLayer = nameLayer;
    }

    public final void addElements(Template t) {
        t.acceptSafe(new AbstractVisitor() {
            public final void visitLocation(Location l) {
                addElement(l);
            }
        });
    }

    @Override
    public final void addListeners(Element location) {
        // Listeners go on the location itself. This set of properties must match
        // removeListeners, or listeners are left attached.
        location.addListener(listener);
        location.getProperty("init").addListener(listener);
        location.getProperty("committed").addListener(listener);
        location.getProperty("urgent").addListener(listener);

        location.getProperty("x").addListener(listener);
        location.getProperty("y").addListener(listener);
    }

    @Override
    public final void removeListeners(Element location) {
        location.removeListener(listener);
        location.getProperty("init").removeListener(listener);
        location.getProperty("committed").removeListener(listener);
        location.getProperty("urgent").removeListener(listener);

        location.getProperty("x").removeListener(listener);
        location.getProperty("y").removeListener(listener);
    }

    /**
     * width is a radius: the frame is a 2*width square centred on (x, y).
     */
    private void drawCircle(Graphics2D g2, double x, double y, int width, Color color) {
        circleShape.setFrame(x - width, y - width, width + width, width + width);
        g2.setColor(color);
        g2.draw(circleShape);
    }

    private void drawArc(Graphics2D g2, double x, double y, int width, Color color, int start, int arcLength) {
        arcShape.setArcByCenter(x, y, width, start, arcLength, Arc2D.OPEN);
        g2.setColor(color);
        g2.draw(arcShape);
    }

    private void fillCircle(Graphics2D g2, double x, double y, int width, Color color, Color fill) {
        circleShape.setFrame(x - width, y - width, width + width, width + width);
        g2.setColor(fill);
        g2.fill(circleShape);
        g2.setColor(color);
        g2.draw(circleShape);
    }

    /**
     * Example: centre (100, 50) gives x = 88, y = 38, so the box is (87, 37) to (114, 64).
     */
    @Override
    public final void computeBounds(EditorView index, Element element, int i) {
        double x = getX(element) - 12;
        double y = getY(element) - 12;
        index.setBounds(i, x - 1, y - 1, x + 24 + 2, y + 24 + 2);
    }

    @Override
    public final void paintElement(EditorView index, int i, Graphics2D g2) {
        Element element = (Element) index.getElement(i);
        int x = getX(element);
        int y = getY(element);
        Color clr = (Color) element.getPropertyValue("color");

        // Every location gets the filled, outlined radius-12 circle first; the marks are drawn on
        // top.
        fillCircle(g2, x, y, 12, STATE_OUTLINE_COL, getFillColor(index, i, clr));

        if (hasFlag(element, "init")) {
            drawCircle(g2, x, y, 8, STATE_INIT_OUTLINE_COL);
        }

        // Committed wins over urgent. Its arc starts at 50 degrees and spans 260, leaving a 100
        // degree gap; urgent starts at 150 and spans 240, leaving a 120 degree gap.
        if (hasFlag(element, "committed")) {
            drawArc(g2, x, y, 5, STATE_INIT_OUTLINE_COL, 50, 360 - 100);
        } else if (hasFlag(element, "urgent")) {
            drawArc(g2, x, y, 5, STATE_INIT_OUTLINE_COL, 150, 360 - 120);
        }

    }

    @Override
    public final boolean hitTest(EditorView index, int i, double x, double y) {
        Element element = (Element) index.getElement(i);
        double diffX = x - getX(element);
        double diffY = y - getY(element);
        // 144 is 12 squared, so hits count anywhere inside the drawn circle.
        return diffX * diffX + diffY * diffY <= 144.0;
    }

    /**
     * Highlights or clears both labels and the location itself, then repaints the location's box.
     */
    @Override
    public final void setStateSelected(EditorView index, int i, boolean value) {
        Location location = (Location) index.getElement(i);
        highlightLabel(nameLayer, location.getLocalProperty("name"), value);
        highlightLabel(invariantLayer, location.getLocalProperty("invariant"), value);
        index.setHighlighted(i, value);
        canvas.repaintElement(i);
    }

}
