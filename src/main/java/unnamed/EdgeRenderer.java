package unnamed;

import com.talvitec.model.core2.AbstractVisitor;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.Template;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;

/**
 * Draws each edge as a polyline from its source through its nails to its target, clipped at the
 * location circles (radius 12), with an arrow head at the target. Hits lie within 4 units of a
 * segment.
 */
public class EdgeRenderer extends ElementShape {

    /**
     * The order sets each label's layer: labelLayer + index.
     */
    private static final String[] LABELS = { "select", "guard", "synchronisation", "assignment" };
    private final int labelLayer;

    /**
     * labelLayer is the layer of the select labels; guard, synchronisation and assignment follow.
     */
    public EdgeRenderer(int layer, int labelLayer) {
        super(layer);
        this.labelLayer = labelLayer;
    }

    /**
     * The corners of the edge as x, y pairs: source, nails, target.
     */
    public static double[] points(Edge e) {
        // Counts the source and target plus the nails. Two nails give 4 points, so 8 doubles.
        int n = 2;
        for (Node nail = e.getFirst(); nail != null; nail = nail.getNext()) {
            n++;
        }
        double[] p = new double[2 * n];
        p[0] = e.getSource().getX();
        p[1] = e.getSource().getY();
        int k = 2;
        for (Node nail = e.getFirst(); nail != null; nail = nail.getNext()) {
            p[k++] = nail.getX();
            p[k++] = nail.getY();
        }
        p[k] = e.getTarget().getX();
        p[k + 1] = e.getTarget().getY();
        return p;
    }

    public final void addElements(Template t) {
        t.acceptSafe(new AbstractVisitor() {
            // Only edges are added. Other elements are left to their own shapes.
            public final void visitEdge(Edge e) {
                addElement(e);
            }
        });
    }

    /**
     * An edge's drawing depends on its locations and nails too, so edges follow the document's
     * property changes (documentPropertyChanged) and hold no listeners of their own.
     */
    @Override
    public final void addListeners(Element element) {
    }

    @Override
    public final void removeListeners(Element element) {
    }

    @Override
    protected final void documentPropertyChanged(Property property, String name) {
        Element owner = property.getParent();
        if (owner instanceof Location) {
            EditorView view = canvas.getIndexFor(templateOf(owner));
            // The view is null when the template is not shown. Every edge in this layer that
            // starts or ends at the changed location is redrawn.
            for (int i = 0; view != null && i < view.count; i++) {
                Object e = view.getElement(i);
                // The layer test comes before the cast, so only this shape's edges are cast.
                if (view.getLayer(i) == layer && e != null && (((Edge) e).getSource() == owner || ((Edge) e).getTarget() == owner)) {
                    updateElement((Edge) e);
                }
            }
        } else if (owner instanceof Node) {
            // an edge, or a nail of one
            updateElement(owner instanceof Edge ? owner : owner.getParent());
        }
    }

    @Override
    public final void computeBounds(EditorView view, Element element, int i) {
        double[] p = points((Edge) element);
        // Bounds are taken from the unclipped corners, which also covers the clipped line.
        double minx = p[0], miny = p[1], maxx = p[0], maxy = p[1];
        for (int k = 2; k < p.length; k += 2) {
            minx = Math.min(minx, p[k]);
            maxx = Math.max(maxx, p[k]);
            miny = Math.min(miny, p[k + 1]);
            maxy = Math.max(maxy, p[k + 1]);
        }
        // 5 units cover the hit distance and the arrow head's width.
        view.setBounds(i, minx - 5, miny - 5, maxx + 5, maxy + 5);
    }

    @Override
    public final void paintElement(EditorView view, int i, Graphics2D g) {
        Edge edge = (Edge) view.getElement(i);
        double[] p = points(edge);
        Color color = edge.getColor();
        g.setColor(getFillColor(view, i, color != null ? color : EDGE_COL));
        // last indexes the target's x. With no nails p has 4 entries and last is 2.
        int last = p.length - 2;
        Path2D.Double path = new Path2D.Double();
        // clip never returns null, so the path is always drawn.
        double[] start = clip(p[0], p[1], p[2], p[3]);
        double[] end = clip(p[last], p[last + 1], p[last - 2], p[last - 1]);
        path.moveTo(start[0], start[1]);
        for (int k = 2; k < last; k += 2) {
            path.lineTo(p[k], p[k + 1]);
        }
        path.lineTo(end[0], end[1]);
        g.draw(path);

        // The arrow head: 8 long and 8 wide, its tip on the target's circle.
        double dx = p[last] - p[last - 2], dy = p[last + 1] - p[last - 1];
        double len = Math.hypot(dx, dy);
        // No arrow is drawn when the last segment is 12 or shorter. This also avoids dividing by
        // zero.
        if (len > 12) {
            dx /= len;
            dy /= len;
            Path2D.Double head = new Path2D.Double();
            head.moveTo(end[0], end[1]);
            // (-dy, dx) is perpendicular to the edge direction. The two base corners lie 4 units
            // on either side of it.
            head.lineTo(end[0] - 8 * dx - 4 * dy, end[1] - 8 * dy + 4 * dx);
            head.lineTo(end[0] - 8 * dx + 4 * dy, end[1] - 8 * dy - 4 * dx);
            head.closePath();
            g.fill(head);
        }
    }

    /**
     * The point 12 units from the location at (x, y) towards (tx, ty), or the location's centre
     * when the other point is that close.
     */
    private static double[] clip(double x, double y, double tx, double ty) {
        double len = Math.hypot(tx - x, ty - y);
        // Unlike PSWriter.shorten, this falls back to the centre instead of null.
        return len <= 12 ? new double[] { x, y } : new double[] { x + 12 * (tx - x) / len, y + 12 * (ty - y) / len };
    }

    @Override
    public final boolean hitTest(EditorView view, int i, double x, double y) {
        double[] p = points((Edge) view.getElement(i));
        for (int k = 2; k < p.length; k += 2) {
            // Tested against the unclipped segments, so points near the segment inside a
            // location's circle also hit.
            if (Line2D.ptSegDist(p[k - 2], p[k - 1], p[k], p[k + 1], x, y) <= 4) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void setStateSelected(EditorView view, int i, boolean value) {
        Edge edge = (Edge) view.getElement(i);
        // The edge's labels are highlighted with it.
        for (int k = 0; k < LABELS.length; k++) {
            // labelLayer + k follows the order of LABELS.
            highlightLabel(labelLayer + k, edge.getLocalProperty(LABELS[k]), value);
        }
        view.setHighlighted(i, value);
        // Repainted after the highlight changes so the new state is shown.
        canvas.repaintElement(i);
    }
}
