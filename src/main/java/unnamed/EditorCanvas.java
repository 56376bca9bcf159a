/*
 * A Swing panel that draws a template's elements through a row of EditorListener renderers, where
 * each renderer's array position is also its layer number. It keeps a model-space extent (originX,
 * originY to maxX, maxY) and a zoom factor, and updateTransform turns these into viewTransform,
 * which maps model coordinates to pixels for painting, scrolling and repaint regions. setDocument
 * attaches the renderers, then setTemplate rebuilds the EditorView index by having every renderer
 * add its elements, after which the extent is recomputed and centred when the viewport is larger.
 * Hit tests walk the index in reverse paint order so the topmost element wins, and
 * scheduleBoundsCheck grows the extent later on the event thread.
 */
package unnamed;

import com.talvitec.gui.Main;
import com.talvitec.model.core2.Constants;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Template;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;
import javax.swing.JViewport;

public class EditorCanvas extends JPanel implements Constants {

    private Color gridColor = Color.gray;
    /**
     * Model units between grid lines; setGridSize refuses values below 32.
     */
    public int gridSize = 32;
    public boolean gridVisible = false;
    /**
     * Pixels per model unit; it feeds updateTransform and getPreferredSize.
     */
    public double zoom = 1.0;
    /**
     * Array position doubles as layer number: attach receives it, and getLayer results index back
     * into this array.
     */
    private EditorListener[] renderers;
    /**
     * Parallel to renderers; every layer starts visible. Hidden layers are skipped by painting and
     * findElementAt but not by findElementNear.
     */
    private boolean[] layerVisible;

    /**
     * Index into elementIndex of the focused element, or -1 for none; it belongs to the current
     * index, so it is cleared before the template changes.
     */
    private int focusIndex = -1;

    /**
     * Replaced with a new EditorView on each rebuild and setViewport, so element indices are only
     * valid until then.
     */
    private EditorView elementIndex;

    private Document document = null;
    private Template template = null;

    /**
     * Stored in pixel coordinates after viewTransform has been applied, and null while no rubber
     * band is shown.
     */
    private Rectangle2D selectionArea;

    /**
     * Extent in model coordinates; the preferred size is its span times zoom, and the origin is
     * what the transform translates away.
     */
    private double originX;
    private double originY;
    private double maxX;
    private double maxY;
    /**
     * While true, scheduleBoundsCheck does nothing: it is set while a deferred check is pending
     * and while renderers add elements.
     */
    private boolean rebuilding = false;
    public AffineTransform viewTransform = new AffineTransform();
    private Color selectionFillColor;

    public EditorCanvas(EditorListener[] r) {
        // Same hue as the outline, with alpha 60 of 255, so elements stay visible under the fill.
        selectionFillColor = new Color(AREA_SELECT_COL.getRed(), AREA_SELECT_COL.getGreen(), AREA_SELECT_COL.getBlue(), 60);
        elementIndex = new EditorView();
        renderers = r;
        setBackground(PROCESS_FILL_COL);
        // Empty canvas starts with a one-unit extent, so the preferred size at zoom 1 is 1 by 1
        // pixel.
        originX = (originY = 0.0D);

        maxX = (maxY = 1.0D);
        layerVisible = new boolean[renderers.length];
        for (int i = 0; i < layerVisible.length; i++) {
            layerVisible[i] = true;
        }
    }

    @Override
    public Dimension getPreferredSize() {
        // Example: origin 0, max 100.5, zoom 2 gives ceil(201.0) = 201 pixels.
        return new Dimension((int) Math.ceil((maxX - originX) * zoom), (int) Math.ceil((maxY - originY) * zoom));
    }


    /**
     * Merges repeated calls into one check on the event queue. This path only ever enlarges the
     * extent; a shrink happens only through rebuild or setViewport.
     */
    public final void scheduleBoundsCheck() {
        if (!rebuilding) {
            rebuilding = true;

            EventQueue.invokeLater(new Runnable() {
                public final void run() {

                    // Cleared first, so a call made after this point can queue a new check.
                    rebuilding = false;

                    Rectangle2D result = getContentBounds();
                    boolean change = false;
                    if (result.getMinX() < originX) {
                        originX = result.getMinX();
                        change = true;
                    }

                    if (result.getMinY() < originY) {
                        originY = result.getMinY();
                        change = true;
                    }

                    if (result.getMaxX() > maxX) {
                        maxX = result.getMaxX();
                        change = true;
                    }

                    if (result.getMaxY() > maxY) {
                        maxY = result.getMaxY();
                        change = true;
                    }

                    // revalidate picks up the new preferred size, and updateTransform is needed
                    // because a smaller origin shifts every pixel position.
                    if (change) {
                        revalidate();
                        updateTransform();
                        repaint();
                    }

                }
            });
        }
    }

    /**
     * Hands out the index only for the template currently shown; callers holding any other
     * template get null.
     */
    public final EditorView getIndexFor(Template t) {
        return template == t ? elementIndex : null;
    }

    /**
     * Old renderers must detach before the new document is attached. The template is cleared
     * without a rebuild, and setTemplate does the rebuild once a template is chosen.
     */
    public final void setDocument(Document newDocument) {
        if (newDocument != document) {
            if (document != null) {
                for (EditorListener r : renderers) {
                    r.detach(document);
                }
            }

            document = newDocument;
            template = null;
            if (document != null) {
                int index = 0;
                for (EditorListener r : renderers) {
                    // index++ gives each renderer its own position as its layer number.
                    r.attach(this, index++, document);
                }
            }

            repaint();
        }
    }

    private void rebuild() {
        elementIndex = new EditorView();

        if (template != null) {
            // Suppresses scheduleBoundsCheck while renderers fill the index; the exact bounds are
            // read right after.
            rebuilding = true;
            for (EditorListener r : renderers) {
                r.addElements(template);
            }
            rebuilding = false;

            Rectangle2D result = getContentBounds();
            originX = result.getMinX();
            originY = result.getMinY();
            maxX = result.getMaxX();
            maxY = result.getMaxY();

            if (getParent() instanceof JViewport) {
                Dimension size = ((JViewport) getParent()).getExtentSize();
                double screenwidth = size.width / zoom;
                double screenheight = size.height / zoom;

                // Centres narrow content. Example: an 800 px wide view at zoom 2 shows 400 units;
                // content spanning 100 to 300 is 200 wide, so originX drops by (400 - 200) / 2 =
                // 100 to 0.
                if (screenwidth > maxX - originX) {
                    originX -= (screenwidth - maxX + originX) / 2;
                }

                if (screenheight > maxY - originY) {
                    originY -= (screenheight - maxY + originY) / 2;
                }
            }
        } else {
            // With no template the extent falls back to the one-unit default.
            originX = (originY = 0.0D);
            maxX = (maxY = 1.0D);
        }

        revalidate();
        updateTransform();
        repaint();
    }

    /**
     * Zooms so the model rectangle minx..maxx, miny..maxy fills the viewport, rebuilds the index,
     * and scrolls so (minx, miny) sits at the top-left. It requires a displayable panel inside a
     * JViewport, and the zoom is only changed when a template is set.
     */
    public final void setViewport(double minx, double miny, double maxx, double maxy) {
        assert getGraphics() != null;
        assert getParent() instanceof JViewport;
        JViewport vp = (JViewport) getParent();
        Dimension size = vp.getExtentSize();

        elementIndex = new EditorView();
        originX = minx;
        originY = miny;
        maxX = maxx;
        maxY = maxy;
        if (template != null) {
            // The smaller ratio keeps the whole rectangle visible. Example: an 800x600 view with a
            // 400x200 rectangle gives min(2, 3) = 2.
            zoom = Math.min(size.width / (maxx - minx), size.height / (maxy - miny));
            rebuilding = true;
            for (EditorListener r : renderers) {
                r.addElements(template);
            }
            rebuilding = false;

            Rectangle2D result = getContentBounds();
            // The extent becomes the union of the requested rectangle and the content, so nothing
            // is cut off.
            originX = Math.min(result.getMinX(), originX);
            originY = Math.min(result.getMinY(), originY);
            maxX = Math.max(result.getMaxX(), maxX);
            maxY = Math.max(result.getMaxY(), maxY);
        }

        double screenwidth = size.width / zoom;
        double screenheight = size.height / zoom;
        if (screenwidth > maxX - originX) {
            originX -= (screenwidth - maxX + originX) / 2;
        }

        if (screenheight > maxY - originY) {
            originY -= (screenheight - maxY + originY) / 2;
        }

        revalidate();
        updateTransform();
        repaint();
        // Must run after updateTransform so the corner is mapped with the new zoom and origin.
        Point2D target = new Point2D.Double(minx, miny);
        viewTransform.transform(target, target);
        // Simple mode repaints the whole view for this jump instead of copying old pixels; blit
        // mode is restored for ordinary scrolling.
        vp.setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        vp.setViewPosition(new Point((int) target.getX(), (int) target.getY()));
        vp.setScrollMode(JViewport.BLIT_SCROLL_MODE);
    }

    public final void setTemplate(Template t) {
        // The template must belong to the current document.
        assert t == null || t.getDocument() == document;
        if (t != template) {
            // Focus is dropped while focusIndex still refers to the old index and the old
            // renderers' elements.
            setFocusIndex(-1);
            template = t;
            rebuild();
        }
    }

    /**
     * Scale then translate maps a model point p to (p - origin) * zoom. Example: origin (-50, 0),
     * zoom 2 sends (0, 10) to (100, 20).
     */
    private void updateTransform() {
        viewTransform.setToIdentity();
        viewTransform.scale(zoom, zoom);
        viewTransform.translate(-originX, -originY);
    }

    /**
     * Keeps the centre of the visible area fixed. Example: view at model (0, 0), 400x300 px, zoom
     * 1 to 2: conversion 0.5, diffx = (400 - 200) / 2 = 100, diffy = 75, so the new view is
     * 100..300 by 75..225, still centred on (200, 150).
     */
    public final void setZoom(double value) {
        if (zoom != value) {
            if (getParent() instanceof JViewport) {
                JViewport vp = (JViewport) getParent();
                Point target = vp.getViewPosition();
                Dimension size = vp.getExtentSize();

                try {
                    // Uses the old transform to turn the pixel scroll position into model
                    // coordinates.
                    viewTransform.inverseTransform(target, target);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex);
                }

                double px = target.getX();
                double py = target.getY();
                double width = size.width / zoom;
                double height = size.height / zoom;

                double conversion = zoom / value;

                double diffx = (width - width * conversion) / 2.0D;
                double diffy = (height - height * conversion) / 2.0D;
                px += diffx;
                py += diffy;

                setViewport(px, py, px + width * conversion, py + height * conversion);
            } else {
                // Without a viewport there is no scroll position to keep, so only the zoom and the
                // layout change.
                zoom = value;
                rebuild();
            }
        }
    }

    public final void setGridVisible(boolean vis) {
        if (vis != gridVisible) {
            gridVisible = vis;
            repaint();
        }
    }

    public final void setLayerVisible(int index, boolean vis) {
        // The index must be a valid layer, or the array access throws.
        if (layerVisible[index] != vis) {
            layerVisible[index] = vis;
            repaint();
        }
    }

    public final void setGridSize(int value) {
        if (value != gridSize && value >= 32) {
            gridSize = value;
            if (gridVisible) {
                repaint();
            }
        }
    }

    /**
     * Takes a model rectangle, erases the previous band by repainting its old pixels, then stores
     * the new one rounded outward to whole pixels.
     */
    public final void setSelectionArea(double x, double y, double width, double height) {
        if (selectionArea == null || selectionArea.getX() != x
            || selectionArea.getY() != y
            || selectionArea.getWidth() != width
            || selectionArea.getHeight() != height) {
            Point2D p1 = new Point2D.Double(x, y);
            Point2D p2 = new Point2D.Double(x + width, y + height);

            viewTransform.transform(p1, p1);
            viewTransform.transform(p2, p2);

            if (selectionArea != null) {
                // The +1 covers the outline's last pixel column and row, which fall one past the
                // width and height.
                repaint((int) selectionArea.getX(), (int) selectionArea.getY(), (int) selectionArea.getWidth() + 1, (int) selectionArea.getHeight() + 1);
            } else {
                selectionArea = new Rectangle2D.Double();
            }
            int x1 = (int) Math.floor(p1.getX());
            int y1 = (int) Math.floor(p1.getY());
            int x2 = (int) Math.ceil(p2.getX());
            int y2 = (int) Math.ceil(p2.getY());

            selectionArea.setRect(x1, y1, x2 - x1, y2 - y1);
            repaint(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
        }
    }

    public final void clearSelectionArea() {
        if (selectionArea != null) {
            repaint((int) selectionArea.getX(), (int) selectionArea.getY(), (int) selectionArea.getWidth() + 1, (int) selectionArea.getHeight() + 1);
            selectionArea = null;
        }
    }

    /**
     * Example with size 32: snapDown(70) = 64, snapUp(70) = 96.
     */
    private static double snapDown(double point, double size) {
        return Math.floor(point / size) * size;
    }

    private static double snapUp(double point, double size) {
        return Math.ceil(point / size) * size;
    }

    /**
     * Turns the pixel clip into model space, widens it to the grid lines just outside, maps it
     * back to pixels, then draws each line as dots 4 pixels apart. Lines before the clip edge are
     * skipped.
     */
    private void drawGrid(Graphics2D g, Rectangle clip) {
        Point2D top = new Point2D.Double(clip.getX(), clip.getY());
        Point2D bottom = new Point2D.Double(clip.getX() + clip.getWidth(), clip.getY() + clip.getHeight());

        try {
            viewTransform.inverseTransform(top, top);
            viewTransform.inverseTransform(bottom, bottom);
        } catch (NoninvertibleTransformException ex) {
            throw new IllegalStateException(ex);
        }

        top.setLocation(snapDown(top.getX(), gridSize), snapDown(top.getY(), gridSize));
        bottom.setLocation(snapUp(bottom.getX(), gridSize), snapUp(bottom.getY(), gridSize));

        viewTransform.transform(top, top);
        viewTransform.transform(bottom, bottom);

        // Spacing in pixels between grid lines at the current zoom.
        double xstep = gridSize * zoom;
        double ystep = gridSize * zoom;
        g.setColor(gridColor);

        double x, y;
        for (x = top.getX(); x <= bottom.getX(); x += xstep) {
            if (x >= clip.getX()) {
                int px = (int) x;
                for (y = top.getY(); y <= bottom.getY(); y += 4) {
                    g.drawLine(px, (int) y, px, (int) y);
                }
            }
        }
        for (y = top.getY(); y <= bottom.getY(); y += ystep) {
            if (y >= clip.getY()) {
                int py = (int) y;
                for (x = top.getX(); x < bottom.getX(); x += 4) {
                    g.drawLine((int) x, py, (int) x, py);
                }
            }
        }
    }

    /**
     * Draws the grid in pixel space, then the elements under viewTransform, culled against the
     * clip and painted in index order, then the selection band in pixel space again.
     */
    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;

        // Skips grids denser than 2 pixels. Example: zoom 0.05 with grid 32 gives 1.6, so no grid
        // is drawn.
        if ((gridVisible) && (zoom * gridSize >= 2.0D)) {
            drawGrid(g2, g2.getClipBounds());
        }
        // Saved so the selection band, which is stored in pixels, is drawn without the model
        // transform.
        AffineTransform identity = g2.getTransform();
        g2.transform(viewTransform);

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, Main.antialias ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);

        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

        // The clip is read after the transform, so these bounds are in model coordinates, matching
        // the stored element bounds.
        Rectangle2D bounds = g2.getClipBounds();
        double left = bounds.getX();
        double top = bounds.getY();
        double right = left + bounds.getWidth();
        double bottom = top + bounds.getHeight();

        if (elementIndex != null) {
            // The order array must be current before it is walked.
            elementIndex.refreshOrder();
            // four values per element: min x, min y, max x, max y
            double[] bounds_array = elementIndex.bounds;

            for (int i = 0; i < elementIndex.count; i++) {
                int ix = elementIndex.order[i];
                int index = ix << 2;
                // Paints only visible elements whose box overlaps the clip on both axes.
                if (elementIndex.isVisible(ix) && right >= bounds_array[index] && bottom >= bounds_array[(index + 1)] && left <= bounds_array[(index + 2)] && top <= bounds_array[(index + 3)]) {
                    int layerIndex = elementIndex.getLayer(ix);
                    if (layerVisible[layerIndex])renderers[layerIndex].paintElement(elementIndex, ix, g2);
                    
                }
            }
        }

        g2.setTransform(identity);
        if (selectionArea != null) {
            // The outline is always crisp; the translucent fill is added only when antialiasing is
            // enabled.
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g2.setColor(AREA_SELECT_COL);

            g2.draw(selectionArea);

            if (Main.antialias) {
                g2.setPaint(selectionFillColor);
                g2.fill(selectionArea);
            }
        }
    }

    /**
     * Maps a model rectangle to pixels and lets Swing scroll it into view.
     */
    public final void scrollToRect(double x, double y, double width, double height) {
        Point2D source = new Point2D.Double(x, y);
        Point2D stretch = new Point2D.Double(x + width, y + height);
        viewTransform.transform(source, source);
        viewTransform.transform(stretch, stretch);

        scrollRectToVisible(new Rectangle((int) Math.floor(source.getX()), (int) Math.floor(source.getY()), (int) Math.ceil(stretch.getX() - source.getX()), (int) Math.ceil(stretch.getY() - source.getY())));
    }

    public final void repaintRect(double x, double y, double width, double height) {
        Point2D source = new Point2D.Double(x, y);
        Point2D stretch = new Point2D.Double(x + width, y + height);
        viewTransform.transform(source, source);
        viewTransform.transform(stretch, stretch);

        // Width is taken from the floored start, so rounding the left edge down does not drop the
        // right edge. Example: x from 10.6 to 20.2 gives start 10 and width ceil(10.2) = 11,
        // covering 10..21.
        repaint((int) Math.floor(source.getX()), (int) Math.floor(source.getY()), (int) Math.ceil(stretch.getX() - Math.floor(source.getX())), (int) Math.ceil(stretch.getY() - Math.floor(source.getY())));
    }

    public final void repaintElement(int index) {
        // Each element has four bounds entries: min x, min y, max x, max y.
        assert index < elementIndex.count;
        double[] coords = elementIndex.bounds;
        int pos = index * 4;

        repaintRect(coords[pos], coords[(pos + 1)], coords[(pos + 2)] - coords[pos], coords[(pos + 3)] - coords[(pos + 1)]);
    }

    /**
     * Walks backwards through paint order so the element drawn on top is found first. A cheap box
     * check comes before the renderer's exact hitTest; hidden layers are ignored, and the result
     * is -1 when nothing is hit.
     */
    public final int findElementAt(double x, double y) {
        elementIndex.refreshOrder();

        double[] bounds_array = elementIndex.bounds;

        for (int i = elementIndex.count - 1; i >= 0; i--) {
            int ix = elementIndex.order[i];
            int index = ix << 2;

            int layerIndex = elementIndex.getLayer(ix);
            if (layerVisible[layerIndex]) {
                if ((x >= bounds_array[index]) && (y >= bounds_array[(index + 1)]) && (x <= bounds_array[(index + 2)]) && (y <= bounds_array[(index + 3)])) {
                    if (renderers[layerIndex].hitTest(elementIndex, ix, x, y)) {
                        return ix;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Like findElementAt but limited to one layer, whatever its visibility, with the box widened
     * by 3 model units on every side before hitTest.
     */
    public final int findElementNear(double x, double y, int layerIndex) {
        elementIndex.refreshOrder();
        double[] bounds_array = elementIndex.bounds;
        int ix, index;
        for (int i = elementIndex.count - 1; i >= 0; i--) {
            ix = elementIndex.order[i];
            index = ix << 2;
            if (elementIndex.getLayer(ix) == layerIndex && (x >= bounds_array[index] - 3) && (y >= bounds_array[(index + 1)] - 3) && (x <= bounds_array[(index + 2)] + 3) && (y <= bounds_array[(index + 3)] + 3)) {
                if (renderers[layerIndex].hitTest(elementIndex, ix, x, y)) {
                    return ix;
                }
            }
        }
        return -1;
    }

    public final int findIndex(Object e, int layerIndex) {
        return elementIndex.indexOf(e, layerIndex);
    }

    /**
     * Sets array[i] true only when element i's box lies wholly inside the rectangle, and false
     * otherwise. The array needs at least getElementCount() slots and is filled in storage order,
     * not paint order.
     */
    public final void markIntersecting(double minx, double miny, double width, double height, boolean[] array) {
        double[] coords = elementIndex.bounds;
        for (int i = elementIndex.count - 1; i >= 0; i--) {
            int pos = i << 2;
            array[i] = ((minx <= coords[pos]) && (miny <= coords[(pos + 1)]) && (minx + width >= coords[(pos + 2)]) && (miny + height >= coords[(pos + 3)]));
        }
    }

    public final int getElementCount() {
        return elementIndex.count;
    }

    public final Object getElement(int index) {
        return elementIndex.elements[index];
    }

    public final int getLayer(int index) {
        return elementIndex.getLayer(index);
    }

    public final boolean isSelected(int index) {
        return elementIndex.isSelected(index);
    }

    public final void setSelected(int index, boolean sel) {
        // Repaints only when the state actually changes.
        if (elementIndex.isSelected(index) != sel) {
            elementIndex.setSelected(index, sel);
            repaintElement(index);
        }
    }

    /**
     * The old focus is turned off through its own layer's renderer before the new one is turned
     * on, so at most one element is highlighted.
     */
    public final void setFocusIndex(int index) {
        if (focusIndex != index) {
            if (focusIndex > -1) {
                renderers[elementIndex.getLayer(focusIndex)].setStateSelected(elementIndex, focusIndex, false);
            }

            focusIndex = index;
            if (focusIndex > -1) {
                renderers[elementIndex.getLayer(focusIndex)].setStateSelected(elementIndex, focusIndex, true);
            }
        }
    }

    public final Rectangle2D getContentBounds() {
        return elementIndex.getBounds();
    }

    /**
     * These static accessors reach the private extent fields; after changing any of them,
     * refreshTransform must be called so viewTransform matches.
     */
    public static boolean setRebuilding(EditorCanvas canvas, boolean b) {
        return canvas.rebuilding = b;
    }

    public static double getOriginX(EditorCanvas canvas) {
        return canvas.originX;
    }

    public static double setOriginX(EditorCanvas canvas, double d) {
        return canvas.originX = d;
    }

    public static double getOriginY(EditorCanvas canvas) {
        return canvas.originY;
    }

    public static double setOriginY(EditorCanvas canvas, double d) {
        return canvas.originY = d;
    }

    public static double getMaxX(EditorCanvas canvas) {
        return canvas.maxX;
    }

    public static double setMaxX(EditorCanvas canvas, double d) {
        return canvas.maxX = d;
    }

    public static double getMaxY(EditorCanvas canvas) {
        return canvas.maxY;
    }

    public static double setMaxY(EditorCanvas canvas, double d) {
        return canvas.maxY = d;
    }

    public static void refreshTransform(EditorCanvas canvas) {
        canvas.updateTransform();
    }


}
