/*
 * Turns mouse and key input on the canvas into edits of the current template, each sent to the
 * document as commands. A mouse press is mapped to model coordinates by toModel and hit-tested:
 * the right button opens the hit element's popup, a double click on an element opens its dialog,
 * and otherwise the active tool gets the event. runAction switches tools by name, deactivating the
 * old tool before activating the next. Snapping, moving and deleting gather their commands in a
 * list and pass the whole list to one document.execute call. The removed and removal fields carry
 * state from delete into removeEdge while a delete is running.
 */
package unnamed;

import com.talvitec.gui.editor.EdgeEditor;
import com.talvitec.gui.editor.EditorBase;
import com.talvitec.gui.editor.GenericPopupMenu;
import com.talvitec.gui.editor.LineEditor;
import com.talvitec.gui.editor.LocationEditor;
import com.talvitec.gui.editor.MultiLineEditor;
import com.talvitec.model.core2.AbstractVisitor;
import com.talvitec.model.core2.CannotRedoException;
import com.talvitec.model.core2.CannotUndoException;
import com.talvitec.model.core2.Command;
import com.talvitec.model.core2.Constants;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Nail;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.RemoveElementCommand;
import com.talvitec.model.core2.SetPropertyCommand;
import com.talvitec.model.core2.SetPropertyWithPositionCommand;
import com.talvitec.model.core2.Template;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * The graphical template editor: a focusable panel with the EditorCanvas in a scroll pane,
 * one renderer per layer and four edit tools. Every change reaches the document as one command.
 * Double-click edits an element in its dialog, right-click opens its popup menu, Delete removes
 * the selection and Escape drops what the tool has begun.
 */
public class FocusableEditor extends JPanel implements Constants {

    /**
     * Layer numbers, which are also indexes into renderers and hidden. Each renderer below is
     * built with the layer of its own array slot: edges 0, locations 1, nails 2, then the six
     * label kinds 3 to 8. shapeOf and setLabelVisible rely on this match.
     */
    static final int EDGES = 0, LOCATIONS = 1, NAILS = 2, NAMES = 3;
    /** The view option keys of the label layers after NAMES, in layer order. */
    private static final String[] KINDS = { "invariant", "select", "guard", "sync", "assign" };

    public Template template;
    public boolean snapToGrid = false;

    /** Deletes the selection. */
    public Action deleteAction = new AbstractAction("Delete") {
        public final void actionPerformed(ActionEvent e) {
            deleteSelection();
        }
    };

    Document document;
    final NailHighlighter nails = new NailHighlighter(NAILS);
    /**
     * From NAMES onward every entry must be a LabelRenderer, because shapeOf casts them. The last
     * argument of each label renderer is its slot, the order used for labels without a position.
     */
    final ElementShape[] renderers = {
        new EdgeRenderer(EDGES, NAMES + 2),
        new LocationRenderer(LOCATIONS, NAMES + 1, NAMES),
        nails,
        new LabelRenderer(NAMES, "name", NAME_COL, 0),
        new LabelRenderer(NAMES + 1, "invariant", INVARIANT_COL, 1),
        new LabelRenderer(NAMES + 2, "select", SELECT_LABEL_COL, 0),
        new LabelRenderer(NAMES + 3, "guard", GUARD_COL, 1),
        new LabelRenderer(NAMES + 4, "synchronisation", SYNC_COL, 2),
        new LabelRenderer(NAMES + 5, "assignment", ASSIGN_COL, 3)
    };
    /**
     * Indexed by layer. Everything starts false, so every layer is shown. Only setLabelVisible
     * changes it, and only for layers NAMES + 1 to NAMES + 5.
     */
    private final boolean[] hidden = new boolean[renderers.length];
    private final TransitionTool transitionTool = new TransitionTool(this);

    final EditorCanvas canvas = new EditorCanvas(renderers) {
        @Override
        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            // This runs after the layers are painted, so the transition being drawn appears on top
            // of them.
            transitionTool.paintPending((Graphics2D) g);
        }
    };

    private final Map<String, EditTool> tools = new HashMap<String, EditTool>();
    /**
     * The same instance is registered under "select-select-tool", so runAction can switch back to
     * it.
     */
    private EditTool tool = new SelectTool(this);

    /** Nodes going and their commands, while delete collects them. */
    private Set<Node> removed;
    /**
     * These stay null until the first delete, and each delete replaces them with new ones.
     */
    private List<Command> removal;

    public FocusableEditor() {
        super(new BorderLayout());
        tools.put("select-select-tool", tool);
        tools.put("select-location-tool", new LocationTool(this));
        tools.put("select-transition-tool", transitionTool);
        tools.put("select-nail-tool", new NailTool(this));
        add(new JScrollPane(canvas));
        setFocusable(true);

        MouseAdapter mouse = new MouseAdapter() {
            public final void mousePressed(MouseEvent e) {
                // Focusing the panel lets its Delete and Escape bindings fire after a click on the
                // canvas.
                requestFocusInWindow();
                if (template == null) {
                    return;
                }
                Point2D p = toModel(e);
                // i is negative when nothing is hit. A right click on empty space does nothing. A
                // double click on empty space falls through to the tool, like a single press.
                int i = canvas.findElementAt(p.getX(), p.getY());
                if (SwingUtilities.isRightMouseButton(e)) {
                    if (i >= 0) {
                        showPopup(canvas.getElement(i), e);
                    }
                } else if (e.getClickCount() == 2 && i >= 0) {
                    edit(canvas.getElement(i));
                } else if (tool.isEnabled()) {
                    tool.mousePressed(e, p);
                }
            }

            // Only left-button drags and releases reach the tool. Right-button and double-click
            // presses never reach it in the first place.
            public final void mouseDragged(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e) && tool.isEnabled()) {
                    tool.mouseDragged(e, toModel(e));
                }
            }

            public final void mouseReleased(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e) && tool.isEnabled()) {
                    tool.mouseReleased(e, toModel(e));
                }
            }

            public final void mouseMoved(MouseEvent e) {
                if (tool.isEnabled()) {
                    tool.mouseMoved(e, toModel(e));
                }
            }
        };
        canvas.addMouseListener(mouse);
        canvas.addMouseMotionListener(mouse);

        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
        getActionMap().put("delete", deleteAction);
        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        getActionMap().put("cancel", new AbstractAction() {
            public final void actionPerformed(ActionEvent e) {
                tool.reset();
            }
        });
    }

    private Point2D toModel(MouseEvent e) {
        try {
            // The inverse view transform turns pixel coordinates into model units. A transform
            // that cannot be inverted is rethrown unchecked, because callers have no way to
            // recover.
            return canvas.viewTransform.inverseTransform(e.getPoint(), new Point2D.Double());
        } catch (NoninvertibleTransformException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Selects a tool by its action name; with showToolTips the canvas's tool tip names it.
     */
    public void runAction(String name, boolean showToolTips) {
        EditTool next = tools.get(name);
        // An unknown name is ignored and the current tool stays active.
        if (next != null) {
            tool.deactivate();
            tool = next;
            tool.activate();
            canvas.setToolTipText(showToolTips ? tool.getName() : null);
        }
    }

    /**
     * Zooming builds a new element index, so the focus is dropped first.
     */
    public void setScale(double scale) {
        canvas.setFocusIndex(-1);
        canvas.setZoom(scale);
    }

    public double getScale() {
        return canvas.zoom;
    }

    public void zoomToFit() {
        if (template != null) {
            Rectangle2D r = canvas.getContentBounds();
            canvas.setFocusIndex(-1);
            // Adds a 10-unit margin on every side of the content bounds.
            canvas.setViewport(r.getMinX() - 10, r.getMinY() - 10, r.getMaxX() + 10, r.getMaxY() + 10);
        }
    }

    public void undoEdit() {
        try {
            if (document != null) {
                // With no document this does nothing. CannotUndoException is swallowed, so an
                // empty history is silent.
                document.undo();
            }
        } catch (CannotUndoException e) {
            // nothing to undo
        }
    }

    public void redoEdit() {
        try {
            if (document != null) {
                document.redo();
            }
        } catch (CannotRedoException e) {
            // nothing to redo
        }
    }

    public void setDocument(Document d) {
        // The tool is reset and the template cleared while the old document is still set, so no
        // pending tool state or canvas view outlives the document it belongs to.
        tool.reset();
        setTemplate(null);
        document = d;
        canvas.setDocument(d);
    }

    public void setTemplate(Template t) {
        // The reset drops any half-finished tool action, which could still refer to the previous
        // template.
        tool.reset();
        template = t;
        canvas.setTemplate(t);
    }

    public void setGridVisible(boolean v) {
        canvas.setGridVisible(v);
    }

    /**
     * kind is a view option key: invariant, select, guard, sync or assign.
     */
    public void setLabelVisible(String kind, boolean v) {
        // A key that is not in KINDS changes nothing. k maps to layer NAMES + 1 + k; for example,
        // "guard" is k = 2, which gives layer 6, the guard LabelRenderer. The name layer cannot be
        // hidden this way.
        for (int k = 0; k < KINDS.length; k++) {
            if (KINDS[k].equals(kind)) {
                hidden[NAMES + 1 + k] = !v;
                canvas.setLayerVisible(NAMES + 1 + k, v);
            }
        }
    }

    final boolean isLayerShown(int layer) {
        return !hidden[layer];
    }

    public void coarserGrid() {
        canvas.setGridSize(canvas.gridSize * 2);
    }

    public void tighterGrid() {
        // Uses integer halving, so a grid of 10 becomes 5 and then 2.
        canvas.setGridSize(canvas.gridSize / 2);
    }

    /**
     * A coordinate on the grid when snapping is on, else rounded to a whole unit.
     */
    final int snap(double v) {
        int g = snapToGrid ? canvas.gridSize : 1;
        // With snapping on and a grid of 10, 37.4 gives round(3.74) = 4, then 40. With snapping
        // off, the divisor is 1, so 37.4 becomes 37.
        return (int) Math.round(v / g) * g;
    }

    /**
     * Moves the selected locations and nails, or all of them when none is selected, to the nearest
     * grid point, as one command.
     */
    public void snapifyElements() {
        if (template == null) {
            return;
        }
        final List<Element> targets = new ArrayList<Element>();
        for (Element e : selection()) {
            if (e instanceof Location || e instanceof Nail) {
                targets.add(e);
            }
        }
        // Falls back to every location and nail in the template when the selection has none.
        if (targets.isEmpty()) {
            template.acceptSafe(new AbstractVisitor() {
                public final void visitLocation(Location l) {
                    targets.add(l);
                }

                public final void visitNail(Nail n) {
                    targets.add(n);
                }
            });
        }
        int g = canvas.gridSize;
        List<Command> cmds = new ArrayList<Command>();
        for (Element e : targets) {
            // The float division makes Math.round round to the nearest grid line. For example, x =
            // 23 with g = 10 gives round(2.3) * 10 - 23 = -3. Elements already on the grid produce
            // no commands.
            int dx = Math.round(e.getX() / (float) g) * g - e.getX();
            int dy = Math.round(e.getY() / (float) g) * g - e.getY();
            if (dx != 0 || dy != 0) {
                // Each element is moved alone with its own offset; move carries a location's name
                // and invariant labels along by the same amount.
                move(Collections.singleton(e), dx, dy, cmds);
            }
        }
        if (!cmds.isEmpty()) {
            document.execute(cmds.toArray(new Command[0]));
        }
    }

    /**
     * The renderer that knows where the element is drawn.
     */
    final ElementShape shapeOf(Element e) {
        // The loop runs only for properties, matching the property name against each label
        // renderer's kind. Anything else, including a property of an unknown kind, falls back to
        // the location renderer.
        for (int k = NAMES; e instanceof Property && k < renderers.length; k++) {
            if (((LabelRenderer) renderers[k]).kind.equals(((Property) e).getName())) {
                return renderers[k];
            }
        }
        return renderers[LOCATIONS];
    }

    /**
     * Adds the commands that move the elements by dx, dy; a location takes its name and invariant
     * labels along.
     */
    final void move(Collection<Element> elements, int dx, int dy, List<Command> cmds) {
        // The LinkedHashSet keeps the order of elements and drops duplicates, so a label selected
        // together with its location is moved only once.
        Set<Element> all = new LinkedHashSet<Element>(elements);
        for (Element e : elements) {
            for (String kind : new String[] { "name", "invariant" }) {
                // Only a location's own labels with a non-null value are carried. Labels of edges
                // and labels without text stay put.
                Property label = e instanceof Location ? e.getLocalProperty(kind) : null;
                if (label != null && label.getValue() != null) {
                    all.add(label);
                }
            }
        }
        for (Element e : all) {
            // The start position comes from the renderer, so a label without a stored position
            // gets an explicit one, offset from where it is currently drawn.
            int x = shapeOf(e).getX(e) + dx, y = shapeOf(e).getY(e) + dy;
            if (e instanceof Property) {
                // Through the owner: undo and redo may replace the label's Property object.
                String name = ((Property) e).getName();
                cmds.add(new SetPropertyWithPositionCommand(e.getParent(), name, e.getParent().getPropertyValue(name), x, y));
            } else {
                cmds.add(new SetPropertyCommand(e, "x", x));
                cmds.add(new SetPropertyCommand(e, "y", y));
            }
        }
    }

    final List<Element> selection() {
        List<Element> s = new ArrayList<Element>();
        // Builds the list in canvas index order, checking every index against the selection.
        for (int i = 0; i < canvas.getElementCount(); i++) {
            if (canvas.isSelected(i)) {
                s.add((Element) canvas.getElement(i));
            }
        }
        return s;
    }

    final void clearSelection() {
        for (int i = 0; i < canvas.getElementCount(); i++) {
            canvas.setSelected(i, false);
        }
    }

    public void deleteSelection() {
        delete(selection());
    }

    /**
     * Removes edges, nails, labels (their text) and locations with their edges, as one command.
     */
    private void delete(Collection<Element> elements) {
        // Pass one queues edge removals and marks locations, collecting each location's edges.
        // Pass two skips nails and labels whose owner is going anyway. Pass three removes the
        // locations last, after their edges.
        removed = new HashSet<Node>();
        removal = new ArrayList<Command>();
        for (Element e : elements) {
            if (e instanceof Edge) {
                removeEdge((Edge) e);
            } else if (e instanceof Location) {
                removed.add((Location) e);
                template.acceptSafe(new EdgeVisitor(new EdgeSearchContext(this, (Location) e)));
            }
        }
        for (Element e : elements) {
            if (e instanceof Nail && !removed.contains(e.getParent())) {
                removal.add(new RemoveElementCommand((Nail) e));
            } else if (e instanceof Property && !removed.contains(e.getParent())) {
                // Deleting a label only sets its owner's property to null; the owner itself
                // remains.
                removal.add(new SetPropertyCommand(e.getParent(), ((Property) e).getName(), null));
            }
        }
        for (Element e : elements) {
            if (e instanceof Location) {
                removal.add(new RemoveElementCommand((Location) e));
            }
        }
        if (!removal.isEmpty()) {
            document.execute(removal.toArray(new Command[0]));
        }
    }

    // What EdgeVisitor asks through EdgeSearchContext while delete runs.
    final Location getSource(Edge e) {
        return e.getSource();
    }

    final Location getTarget(Edge e) {
        return e.getTarget();
    }

    final void removeEdge(Edge e) {
        // Set.add returns false when the element is already there, so an edge that is both
        // selected and attached to a removed location gets one command.
        if (removed.add(e)) {
            removal.add(new RemoveElementCommand(e));
        }
    }

    /**
     * Opens the element's dialog: a location's, an edge's (also for its nails), a single line for a
     * name label and several lines for any other label.
     */
    final void edit(Object element) {
        // This assumes the editor sits in a JFrame; the cast fails for any other window.
        JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(this);
        EditorBase dialog;
        if (element instanceof Location) {
            dialog = new LocationEditor(frame, (Location) element);
        } else if (element instanceof Property) {
            Property label = (Property) element;
            dialog = label.getName().equals("name")
                    ? new LineEditor(frame, label.getParent(), "Edit Name", "name")
                    : new MultiLineEditor(frame, label.getParent(), "Edit " + label.getName(), label.getName());
        } else {
            // A nail opens its edge's dialog; this branch also handles edges and anything else
            // that is not a location or label.
            dialog = new EdgeEditor(frame, element instanceof Nail ? ((Nail) element).getParent() : (Element) element);
        }
        dialog.setVisible(true);
    }

    private void showPopup(final Object element, MouseEvent e) {
        // Any element that is not a location, edge or nail is treated as a label when choosing the
        // menu.
        String type = element instanceof Location ? "location" : element instanceof Edge ? "edge" : element instanceof Nail ? "nail" : "label";
        GenericPopupMenu menu = new GenericPopupMenu((Element) element, type, new AbstractAction() {
            public final void actionPerformed(ActionEvent ev) {
                edit(element);
            }
        }, new AbstractAction() {
            public final void actionPerformed(ActionEvent ev) {
                // The popup's delete goes through the same path as the Delete key, so it is also a
                // single command.
                delete(Collections.singletonList((Element) element));
            }
        });
        // The flags (urgent, committed) are a location's; a nail's dot has no colour.
        menu.colorMenu.setVisible(!(element instanceof Nail));
        for (Component c : menu.getComponents()) {
            if (c instanceof JCheckBoxMenuItem) {
                c.setVisible(element instanceof Location);
            }
        }
        menu.show(canvas, e.getX(), e.getY());
    }
}
