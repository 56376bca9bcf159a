package unnamed;

import com.talvitec.model.core2.Command;
import com.talvitec.model.core2.Constants;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.InsertElementCommand;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Nail;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Template;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws an edge: a press on a location picks the source, presses on empty space add nails and a
 * press on a location finishes the edge there (a loop back to the source needs a nail first).
 * Until then the edge drawn so far follows the mouse; reset (Escape) drops it.
 */
final class TransitionTool extends EditTool implements Constants {

    private final FocusableEditor editor;
    private Location source;
    /**
     * Nail positions, snapped to the grid, kept in the order they were clicked.
     */
    private final List<int[]> nails = new ArrayList<int[]>();
    private Point2D mouse;

    TransitionTool(FocusableEditor editor) {
        this.editor = editor;
    }

    public String getName() {
        return "Transition";
    }

    public boolean isEnabled() {
        return editor.template != null;
    }

    @Override
    public void mousePressed(MouseEvent e, Point2D p) {
        // A negative index means no location is near p.
        int i = editor.canvas.findElementNear(p.getX(), p.getY(), FocusableEditor.LOCATIONS);
        Location hit = i < 0 ? null : (Location) editor.canvas.getElement(i);
        mouse = p;
        // The first press picks the source. A press off any location leaves it null, so nothing
        // starts.
        if (source == null) {
            source = hit;
        } else if (hit == null) {
            nails.add(new int[] { editor.snap(p.getX()), editor.snap(p.getY()) });
        } else if (hit != source || !nails.isEmpty()) {
            finish(hit);
        }
        editor.canvas.repaint();
    }

    private void finish(Location target) {
        Template t = editor.template;
        Edge edge = t.createEdge();
        edge.setProperty("source", source);
        edge.setProperty("target", target);
        List<Command> cmds = new ArrayList<Command>();
        // The edge goes after the template's last node.
        cmds.add(new InsertElementCommand(t, t.getLast(), edge));
        Node after = null;
        for (int[] xy : nails) {
            Nail n = new Nail(editor.document.getPrototypes().nail);
            n.setProperty("x", xy[0]);
            n.setProperty("y", xy[1]);
            // Each nail goes after the one before it (null for the first), so the nails keep the
            // click order.
            cmds.add(new InsertElementCommand(edge, after, n));
            after = n;
        }
        // The commands are already built, so the pending state is cleared before the model changes
        // and repaints.
        reset();
        editor.document.execute(cmds.toArray(new Command[0]));
    }

    @Override
    public void mouseMoved(MouseEvent e, Point2D p) {
        // Without a source nothing is pending, so nothing needs repainting.
        if (source != null) {
            mouse = p;
            editor.canvas.repaint();
        }
    }

    @Override
    public void reset() {
        source = null;
        nails.clear();
        editor.canvas.repaint();
    }

    @Override
    public void deactivate() {
        reset();
    }

    /**
     * Draws the pending edge; g is in pixels, so the path goes through the canvas's transform.
     */
    void paintPending(Graphics2D g) {
        // mouse is set in the same press that sets source, so it is not null here.
        if (source != null) {
            Path2D.Double path = new Path2D.Double();
            path.moveTo(source.getX(), source.getY());
            for (int[] xy : nails) {
                path.lineTo(xy[0], xy[1]);
            }
            path.lineTo(mouse.getX(), mouse.getY());
            g.setColor(EDGE_COL);
            g.draw(editor.canvas.viewTransform.createTransformedShape(path));
        }
    }
}
