/*
 * Turns one template into an EPS page in two passes over its children. The first pass draws
 * nothing: it grows a bounding box over location circles, nail dots and label text blocks. That
 * box sets the BoundingBox size and, through xy, shifts and flips every model point so the top
 * left lands at the margin. The second pass visits edges, then locations, each drawing its shapes
 * and labels; labels serves both passes, measuring or drawing by its flag. Colours come from
 * Constants unless colours are off, when each part uses black or white.
 */
package com.talvitec.model.io2;

import com.talvitec.model.core2.AbstractVisitor;
import com.talvitec.model.core2.Constants;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Template;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Writes the template it visits as Encapsulated PostScript: locations (circles of radius 12 with
 * the initial, urgent and committed marks of the editor), edges through their nails with an arrow
 * head at the target, and the label texts at their positions. Model y grows down, PostScript y up.
 * The stream is flushed, not closed.
 */
public class PSWriter extends AbstractVisitor implements Constants {
    /**
     * Label property names, paired by index with the colour arrays below; the index is also the
     * slot passed to labelPosition.
     */
    private static final String[] LOCATION_KINDS = { "name", "invariant" };
    private static final String[] EDGE_KINDS = { "select", "guard", "synchronisation", "assignment" };
    private static final Color[] LOCATION_COLORS = { NAME_COL, INVARIANT_COL };
    private static final Color[] EDGE_COLORS = { SELECT_LABEL_COL, GUARD_COL, SYNC_COL, ASSIGN_COL };
    /**
     * MARGIN pads the box on every side; FONT is the point size and the baseline drop below a
     * label's top; LINE spaces both text lines and label slots.
     */
    private static final int MARGIN = 10, FONT = 10, LINE = 12;

    private final PrintWriter out;
    private final String title, creator;
    private final boolean colors;
    /**
     * Extent in model coordinates, filled by the first pass of visitTemplate and read by xy for
     * every drawn point.
     */
    private double minX, minY, maxX, maxY;

    public PSWriter(OutputStream out, String title, boolean colors, String creator) {
        this.out = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.ISO_8859_1));
        this.title = title;
        this.colors = colors;
        this.creator = creator;
    }

    @Override
    public void visitTemplate(Template t) throws Exception {
        // Inverted bounds, so the first extend sets all four.
        minX = minY = Double.MAX_VALUE;
        maxX = maxY = -Double.MAX_VALUE;
        for (Node n = t.getFirst(); n != null; n = n.getNext()) {
            if (n instanceof Location) {
                // The circle of radius 12 around the location's centre.
                extend(n.getX() - 12, n.getY() - 12);
                extend(n.getX() + 12, n.getY() + 12);
                labels(n, LOCATION_KINDS, null, false);
            } else if (n instanceof Edge) {
                for (Node nail = n.getFirst(); nail != null; nail = nail.getNext()) {
                    // Nail dots have radius 3.
                    extend(nail.getX() - 3, nail.getY() - 3);
                    extend(nail.getX() + 3, nail.getY() + 3);
                }
                labels(n, EDGE_KINDS, null, false);
            }
        }
        // Nothing was measured, so the box collapses to the origin and the page is only the
        // margins, 20 by 20.
        if (minX > maxX) {
            minX = minY = maxX = maxY = 0;
        }
        out.println("%!PS-Adobe-3.0 EPSF-3.0");
        // Example: minX 88 and maxX 312 give a width of 224 + 20 = 244.
        out.println("%%BoundingBox: 0 0 " + (int) Math.ceil(maxX - minX + 2 * MARGIN) + " "
                + (int) Math.ceil(maxY - minY + 2 * MARGIN));
        out.println("%%Title: " + title);
        out.println("%%Creator: " + creator);
        out.println("%%EndComments");
        out.println("gsave");
        out.println("/Helvetica findfont " + FONT + " scalefont setfont 1 setlinewidth");
        // Edges first, so locations cover their ends.
        for (Node n = t.getFirst(); n != null; n = n.getNext()) {
            if (n instanceof Edge) {
                n.accept(this);
            }
        }
        for (Node n = t.getFirst(); n != null; n = n.getNext()) {
            if (n instanceof Location) {
                n.accept(this);
            }
        }
        out.println("grestore");
        out.println("showpage");
        out.println("%%EOF");
        // PrintWriter hides IOExceptions; checkError flushes and reports whether any write failed.
        if (out.checkError()) {
            throw new IOException("Cannot write the PostScript output");
        }
    }

    @Override
    public void visitLocation(Location l) {
        int x = l.getX(), y = l.getY();
        // A colour set on the location replaces the default fill.
        Color fill = l.getColor() != null ? l.getColor() : STATE_FILL_COL;
        // The fill runs inside gsave/grestore so the same path is still there to stroke as the
        // outline.
        out.println("newpath " + xy(x, y) + " 12 0 360 arc gsave " + rgb(fill, Color.white) + " fill grestore "
                + rgb(STATE_OUTLINE_COL, Color.black) + " stroke");
        String outline = rgb(STATE_INIT_OUTLINE_COL, Color.black);
        if (l.hasFlag("init")) {
            out.println("newpath " + xy(x, y) + " 8 0 360 arc " + outline + " stroke");
        }
        // Open arcs of radius 5, as the editor draws them; committed wins over urgent.
        if (l.hasFlag("committed")) {
            // An arc from 50 to 310 degrees leaves a 100-degree gap facing right.
            out.println("newpath " + xy(x, y) + " 5 50 310 arc " + outline + " stroke");
        } else if (l.hasFlag("urgent")) {
            // An arc from 150 to 390 degrees leaves a 120-degree gap centred at 90 degrees, facing
            // up on the page.
            out.println("newpath " + xy(x, y) + " 5 150 390 arc " + outline + " stroke");
        }
        labels(l, LOCATION_KINDS, LOCATION_COLORS, true);
    }

    @Override
    public void visitEdge(Edge e) {
        // Only an edge with both ends gets its line, arrow head and nails.
        if (e.getSource() != null && e.getTarget() != null) {
            List<double[]> points = points(e);
            int last = points.size() - 1;
            // Both ends are pulled in to the location's rim along the end segments; e.g. source
            // (0,0) with next point (30,40), 50 away, gives a start of (7.2, 9.6).
            double[] start = shorten(points.get(0), points.get(1));
            double[] end = shorten(points.get(last), points.get(last - 1));
            // An end segment of 12 or less ends inside the circle, so line and arrow are skipped.
            if (start != null && end != null) {
                Color c = e.getColor() != null ? e.getColor() : EDGE_COL;
                String color = rgb(c, Color.black);
                StringBuilder path = new StringBuilder("newpath " + xy(start[0], start[1]) + " moveto");
                // The inner points are the nails, drawn as corners of the polyline.
                for (int i = 1; i < last; i++) {
                    path.append(' ').append(xy(points.get(i)[0], points.get(i)[1])).append(" lineto");
                }
                out.println(path.append(' ').append(xy(end[0], end[1])).append(" lineto ").append(color).append(" stroke"));
                // The arrow follows the last segment; d is positive because that segment was
                // longer than 12 before shortening.
                double[] from = points.get(last - 1);
                double d = Math.hypot(end[0] - from[0], end[1] - from[1]);
                double ux = (end[0] - from[0]) / d, uy = (end[1] - from[1]) / d;
                // The head is a triangle: tip at end, base 8 units back along the segment and 4 to
                // each side along the perpendicular (-uy, ux).
                double bx = end[0] - 8 * ux, by = end[1] - 8 * uy;
                out.println("newpath " + xy(end[0], end[1]) + " moveto " + xy(bx - 4 * uy, by + 4 * ux) + " lineto "
                        + xy(bx + 4 * uy, by - 4 * ux) + " lineto closepath " + color + " fill");
            }
            // Nails come after the line so their dots sit on top of it.
            for (Node nail = e.getFirst(); nail != null; nail = nail.getNext()) {
                out.println("newpath " + xy(nail.getX(), nail.getY()) + " 3 0 360 arc gsave "
                        + rgb(NAIL_FILL_COL, Color.white) + " fill grestore " + rgb(NAIL_COL, Color.black) + " stroke");
            }
        }
        labels(e, EDGE_KINDS, EDGE_COLORS, true);
    }

    /**
     * The source, the nails and the target of the edge.
     */
    private static List<double[]> points(Edge e) {
        List<double[]> points = new ArrayList<double[]>();
        points.add(new double[] { e.getSource().getX(), e.getSource().getY() });
        for (Node nail = e.getFirst(); nail != null; nail = nail.getNext()) {
            points.add(new double[] { nail.getX(), nail.getY() });
        }
        points.add(new double[] { e.getTarget().getX(), e.getTarget().getY() });
        return points;
    }

    /**
     * The point 12 units from p towards q (the rim of a location), or null when they are closer.
     */
    private static double[] shorten(double[] p, double[] q) {
        // At a distance of exactly 12 there is no point past the rim either, so null is returned
        // too.
        double d = Math.hypot(q[0] - p[0], q[1] - p[1]);
        return d <= 12 ? null : new double[] { p[0] + 12 * (q[0] - p[0]) / d, p[1] + 12 * (q[1] - p[1]) / d };
    }

    /**
     * Extends the extent by the labels, or draws them. A label's position is the top left of its
     * text; a label without one goes where labelPosition says.
     */
    private void labels(Element owner, String[] kinds, Color[] colors, boolean draw) {
        for (int k = 0; k < kinds.length; k++) {
            Object value = owner.getPropertyValue(kinds[k]);
            // Unset or empty labels are neither measured nor drawn.
            if (value == null || value.toString().length() == 0) {
                continue;
            }
            // The label property may be local, the prototype's, or an unstored empty one; its own
            // x and y hold the label's position.
            Element p = owner.getProperty(kinds[k]);
            double x, y;
            // A label counts as placed when its x is set; y is then read too, and reads as 0 when
            // unset.
            if (p.getPropertyValue("x") != null) {
                x = p.getX();
                y = p.getY();
            } else {
                double[] at = labelPosition(owner, k);
                x = at[0];
                y = at[1];
            }
            String[] lines = value.toString().split("\r?\n");
            int width = 0;
            for (int i = 0; i < lines.length; i++) {
                width = Math.max(width, lines[i].length());
                if (draw) {
                    // Text is set from the baseline, so FONT is added to drop from the label's
                    // top; e.g. the second line of a label at y 40 sits at model y 40 + 12 + 10 =
                    // 62.
                    out.println(xy(x, y + LINE * i + FONT) + " moveto " + rgb(colors[k], Color.black)
                            + " (" + escape(lines[i]) + ") show");
                }
            }
            if (!draw) {
                extend(x, y);
                // Width is estimated as 0.6 of the font size per character of the longest line;
                // e.g. 10 characters over 2 lines span 60 by 24 units.
                extend(x + 0.6 * FONT * width, y + LINE * lines.length);
            }
        }
    }

    /**
     * Where a label without a position goes (the top left of its text): beside its location, or
     * by the middle segment of its edge. slot is the label's place among its owner's labels.
     */
    public static double[] labelPosition(Element owner, int slot) {
        if (owner instanceof Edge) {
            List<double[]> points = points((Edge) owner);
            // The middle segment: with no nails i is 0, source to target; with 3 nails there are 5
            // points and i is 1, from the first nail to the second.
            int i = (points.size() - 2) / 2;
            // The segment's midpoint, 4 units right, then one LINE lower per slot.
            return new double[] { (points.get(i)[0] + points.get(i + 1)[0]) / 2 + 4,
                (points.get(i)[1] + points.get(i + 1)[1]) / 2 + LINE * slot };
        }
        // Beside a location: 14 right of its centre and 20 above, so the name at slot 0 is at y -
        // 20 and the invariant at y - 8.
        return new double[] { owner.getX() + 14, owner.getY() - 20 + LINE * slot };
    }

    private void extend(double x, double y) {
        minX = Math.min(minX, x);
        maxX = Math.max(maxX, x);
        minY = Math.min(minY, y);
        maxY = Math.max(maxY, y);
    }

    /**
     * The PostScript coordinates of a model point.
     */
    private String xy(double x, double y) {
        // Shift by the extent and flip y; e.g. with minX 50 and maxY 300, model (60,100) becomes
        // (20.0, 210.0). Locale.ROOT keeps the decimal point a dot.
        return String.format(Locale.ROOT, "%.1f %.1f", x - minX + MARGIN, maxY - y + MARGIN);
    }

    private String rgb(Color c, Color plain) {
        // With colours off each part gets the plain colour its caller passes, black or white.
        c = colors ? c : plain;
        return String.format(Locale.ROOT, "%.3f %.3f %.3f setrgbcolor", c.getRed() / 255.0, c.getGreen() / 255.0,
                c.getBlue() / 255.0);
    }

    private static String escape(String s) {
        // Backslashes first, so the escapes added for parentheses are not doubled.
        return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }
}
