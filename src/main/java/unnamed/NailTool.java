package unnamed;

import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.InsertElementCommand;
import com.talvitec.model.core2.Nail;
import com.talvitec.model.core2.Node;

import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**
 * Adds a nail where an edge is pressed, into the segment nearest to the mouse.
 */
final class NailTool extends EditTool {

    private final FocusableEditor editor;

    NailTool(FocusableEditor editor) {
        this.editor = editor;
    }

    public String getName() {
        return "Nail";
    }

    public boolean isEnabled() {
        return editor.template != null;
    }

    @Override
    public void mousePressed(MouseEvent e, Point2D p) {
        int i = editor.canvas.findElementNear(p.getX(), p.getY(), FocusableEditor.EDGES);
        if (i < 0) {
            return;
        }
        Edge edge = (Edge) editor.canvas.getElement(i);
        // Segment s runs from corner s to corner s + 1 (corner 0 is the source, then the nails).
        double[] c = EdgeRenderer.points(edge);
        int segment = 0;
        double best = Double.MAX_VALUE;
        // c holds x, y pairs. Each k closes segment k/2 − 1: source, one nail, target gives six
        // values, so k = 2 is segment 0 and k = 4 is segment 1.
        for (int k = 2; k < c.length; k += 2) {
            double d = Line2D.ptSegDist(c[k - 2], c[k - 1], c[k], c[k + 1], p.getX(), p.getY());
            // Strict less-than, so on a tie the earlier segment wins.
            if (d < best) {
                best = d;
                segment = k / 2 - 1;
            }
        }
        // The new nail follows the segment's first corner: the first nail for segment 1, none for 0.
        Node after = null;
        // Walks segment steps from the first nail. Segment 0 leaves after as null, which puts the
        // new nail before all others.
        for (Node n = edge.getFirst(); segment > 0; n = n.getNext(), segment--) {
            after = n;
        }
        // The nail is built from the document's nail prototype.
        Nail nail = new Nail(editor.document.getPrototypes().nail);
        nail.setProperty("x", editor.snap(p.getX()));
        nail.setProperty("y", editor.snap(p.getY()));
        editor.document.execute(new InsertElementCommand(edge, after, nail));
    }
}
