/*
 * Draws a nail as a filled disc with a ring around it, both of radius NAIL_DIM and centred on the
 * element's coordinates. The bounds match the disc and the hit test is circular. The fill colour
 * comes from getFillColor, so subclasses can change it, and the size is fixed.
 */
package unnamed;

import com.talvitec.model.core2.Element;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * View element representing a nail point.
 */
public abstract class NailElement extends ElementShape {
    /**
     * Radius in pixels, shared by drawing, bounds and hit testing.
     */
    private final static int NAIL_DIM = 5;
    public NailElement(int layer) {
        super(layer);
    }

    @Override
    public final boolean isResizable() { return false; }

    private static void drawRing(Graphics2D g, double x, double y, int radius, Color col) {
        g.setColor(col);
        g.drawArc(
                (int)(x-radius),
                (int)(y-radius), 2 * radius, 2 * radius, 0, 360);
    }

    private static void fillNail(Graphics2D g, double x, double y,
                                 int radius, Color col) {
        g.setColor(col);
        g.fillOval(
                (int)(x-radius),
                (int)(y-radius), 2 * radius, 2 * radius);
    }

    @Override
    public final void computeBounds(EditorView editor, Element node,
                                        int handle) {
        // For a node at (20, 30), x and y become 15 and 25, and the bounds run from (14, 24) to
        // (26, 36): the 10-pixel disc plus one pixel on each side.
        double x = getX(node) - NAIL_DIM;
		double y = getY(node) - NAIL_DIM;
        editor.setBounds(handle, x - 1,
                            y - 1,
                            x + 2 * NAIL_DIM + 1, 
						    y + 2 * NAIL_DIM + 1);
    }

    @Override
    public final void paintElement(EditorView editor, int handle,
            Graphics2D g) {                       
        Element node = (Element)editor.getElement(handle);
		int x = getX(node), y = getY(node);

		// The disc is filled before the ring is drawn, so the outline stays on top.
		fillNail(g, x, y, NAIL_DIM,
		        getFillColor(editor, handle, NAIL_FILL_COL));
		drawRing(g, x, y, NAIL_DIM, NAIL_COL);
    }

    @Override
    public final boolean hitTest(EditorView editor, int handle,
            double x, double y) {
        Element node = (Element)editor.getElement(handle);
        double dx = x - getX(node), dy = y - getY(node);

		// Comparing squared distances avoids a square root. An offset of (3, 4) gives 25 and hits;
		// (4, 4) gives 32 and misses.
		return dx * dx + dy * dy <= (NAIL_DIM * NAIL_DIM);
    }

    @Override
  	public final void setStateSelected(EditorView editor, int handle, boolean selected) {
  	    // The handle is repainted after the change so the highlight appearance updates.
  	    editor.setHighlighted(handle, selected);
  		canvas.repaintElement(handle);
  	}

}
