/*
 * The press picks the mode: on empty space an area selection, on an element a move. A drag then
 * updates the selection rectangle or executes the move again from the press point. The release
 * turns the rectangle into a selection, and reset ends both modes. A move keeps the anchor with
 * its coordinates at the press, the selected non-edge elements in moving, and moved for whether a
 * move command is on the undo stack.
 */
package unnamed;

import com.talvitec.model.core2.Command;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.Nail;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Selects by click (shift toggles) or by a rectangle dragged over empty space, and moves the
 * selected locations, nails and labels by dragging one of them, onto the grid when snapping is on.
 * Each drag step undoes the previous one, so the whole move is one command. Highlights the element
 * under the mouse.
 */
final class SelectTool extends EditTool {

    private final FocusableEditor editor;
    /**
     * Press point; the origin of the selection rectangle and of every move delta.
     */
    private Point2D start;
    private boolean area;
    private Element anchor;
    /**
     * The anchor's position at the press, from which the snapping is computed.
     */
    private int anchorX, anchorY;
    private List<Element> moving;
    /**
     * True once this drag has executed a command, which the next drag step undoes.
     */
    private boolean moved;

    SelectTool(FocusableEditor editor) {
        this.editor = editor;
    }

    public String getName() {
        return "Select";
    }

    public boolean isEnabled() {
        return editor.template != null;
    }

    @Override
    public void mousePressed(MouseEvent e, Point2D p) {
        EditorCanvas canvas = editor.canvas;
        int i = canvas.findElementAt(p.getX(), p.getY());
        start = p;
        // A shift press on an element only toggles it; moving stays null there, so the drag moves
        // nothing.
        if (i < 0) {
            if (!e.isShiftDown()) {
                editor.clearSelection();
            }
            area = true;
        } else if (e.isShiftDown()) {
            canvas.setSelected(i, !canvas.isSelected(i));
        } else {
            // Pressing an unselected element replaces the selection; pressing a selected one keeps
            // it, so the whole group moves.
            if (!canvas.isSelected(i)) {
                editor.clearSelection();
                canvas.setSelected(i, true);
            }
            anchor = (Element) canvas.getElement(i);
            anchorX = editor.shapeOf(anchor).getX(anchor);
            anchorY = editor.shapeOf(anchor).getY(anchor);
            moving = new ArrayList<Element>();
            // Edges are left out of the elements that get moved.
            for (Element s : editor.selection()) {
                if (!(s instanceof Edge)) {
                    moving.add(s);
                }
            }
            if (anchor instanceof Nail) {
                editor.nails.setSelectedElement(anchor);
            }
        }
    }

    @Override
    public void mouseDragged(MouseEvent e, Point2D p) {
        if (area) {
            editor.canvas.setSelectionArea(Math.min(start.getX(), p.getX()), Math.min(start.getY(), p.getY()),
                    Math.abs(p.getX() - start.getX()), Math.abs(p.getY() - start.getY()));
        } else if (moving != null && !moving.isEmpty()) {
            // Measured from the press point, not from the last event, so each step rebuilds the
            // whole move.
            int dx = (int) Math.round(p.getX() - start.getX());
            int dy = (int) Math.round(p.getY() - start.getY());
            if (!(anchor instanceof Edge)) {
                // The pressed element lands on the grid; the others keep their distance to it.
                dx = editor.snap(anchorX + dx) - anchorX;
                dy = editor.snap(anchorY + dy) - anchorY;
            }
            // The previous step is undone before the new full move runs, so the undo stack keeps
            // one move per drag.
            if (moved) {
                editor.document.undo();
            }
            // Once something has moved, a zero delta still executes a command, so dragging back to
            // the start does not leave the undo without a replacement.
            if (moved || dx != 0 || dy != 0) {
                List<Command> cmds = new ArrayList<Command>();
                editor.move(moving, dx, dy, cmds);
                editor.document.execute(cmds.toArray(new Command[0]));
                moved = true;
            }
        }
    }

    @Override
    public void mouseReleased(MouseEvent e, Point2D p) {
        EditorCanvas canvas = editor.canvas;
        if (area) {
            canvas.clearSelectionArea();
            // One flag per canvas element. Marked elements on hidden layers stay unselected.
            boolean[] marks = new boolean[canvas.getElementCount()];
            canvas.markIntersecting(Math.min(start.getX(), p.getX()), Math.min(start.getY(), p.getY()),
                    Math.abs(p.getX() - start.getX()), Math.abs(p.getY() - start.getY()), marks);
            for (int i = 0; i < marks.length; i++) {
                if (marks[i] && editor.isLayerShown(canvas.getLayer(i))) {
                    canvas.setSelected(i, true);
                }
            }
        }
        reset();
    }

    @Override
    public void mouseMoved(MouseEvent e, Point2D p) {
        editor.canvas.setFocusIndex(editor.canvas.findElementAt(p.getX(), p.getY()));
    }

    @Override
    public void reset() {
        // start, anchorX and anchorY are kept, but they are read only after the next press sets
        // them again.
        area = moved = false;
        moving = null;
        anchor = null;
        editor.nails.setSelectedElement(null);
    }

    @Override
    public void deactivate() {
        // Also drops the highlight of the element under the mouse.
        editor.canvas.setFocusIndex(-1);
        reset();
    }
}
