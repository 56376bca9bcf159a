/*
 * Shows a FocusableEditor for a one-template document in a frame and drives it with synthetic
 * mouse and key events on its canvas, auto-answered edit dialogs and its popup menu. Model
 * coordinates are mapped through the canvas view transform before dispatch, so tests work in model
 * units. The first test records the state after each step and then checks that undo and redo walk
 * through exactly those states. The others cover the nail tool, rectangle selection, label
 * visibility, zoom and grid snapping. setUp and tearDown build and dispose the frame on the event
 * thread around every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.talvitec.gui.editor.EdgeEditor;
import com.talvitec.gui.editor.EditorBase;
import com.talvitec.gui.editor.GenericPopupMenu;
import com.talvitec.gui.editor.LocationEditor;
import com.talvitec.model.core2.*;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.*;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the editor through its canvas's mouse handling, its dialogs and its popup menu.
 */
public class FocusableEditorTest {
    private JFrame frame;
    private FocusableEditor ed;
    private Document doc;
    private Template t;

    @Before
    public void setUp() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            doc = new Document(new PrototypeDocument());
            t = doc.createTemplate();
            doc.execute(new InsertElementCommand(doc, null, t));
            ed = new FocusableEditor();
            frame = new JFrame();
            frame.add(ed);
            frame.setSize(640, 480);
            frame.setVisible(true);
            ed.setDocument(doc);
            ed.setTemplate(t);
        });
    }

    @After
    public void tearDown() throws Exception {
        SwingUtilities.invokeAndWait(() -> frame.dispose());
    }

    /**
     * Maps the model point to view pixels with the canvas transform and rounds it. Releases carry
     * no button mask, while presses and drags carry the button 1 or button 3 mask. A button-3
     * event is flagged as a popup trigger, and drags report no button.
     */
    private void mouse(int id, double x, double y, int button, int clicks) {
        Point2D p = ed.canvas.viewTransform.transform(new Point2D.Double(x, y), null);
        int mask = id == MouseEvent.MOUSE_RELEASED ? 0 : button == 3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
        ed.canvas.dispatchEvent(new MouseEvent(ed.canvas, id, 0, mask, (int) Math.round(p.getX()), (int) Math.round(p.getY()),
                clicks, button == 3, id == MouseEvent.MOUSE_DRAGGED ? 0 : button));
    }

    /**
     * A click is a press and a release only, with no MOUSE_CLICKED event. Passing clicks=2 marks a
     * double click.
     */
    private void click(double x, double y, int button, int clicks) {
        mouse(MouseEvent.MOUSE_PRESSED, x, y, button, clicks);
        mouse(MouseEvent.MOUSE_RELEASED, x, y, button, clicks);
    }

    /** Right-clicks there and picks the first colour (red) in the popup. */
    private void colorRed(double x, double y) {
        click(x, y, 3, 1);
        // The open popup is taken as the first element of the menu selection path.
        GenericPopupMenu menu = (GenericPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
        menu.colorMenu.getItem(1).doClick();
        menu.setVisible(false);
    }

    /** Fills the next dialog of that type and presses its OK button, unless the filling closed it. */
    private static void answer(Class<?> type, Consumer<EditorBase> fill) {
        // The timer fires on the event thread, which keeps dispatching while a modal dialog is
        // open, so the dialog gets filled from inside its own event loop. The timer stops at the
        // first showing dialog of the given type.
        Timer timer = new Timer(20, null);
        timer.addActionListener(e -> {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    timer.stop();
                    try {
                        fill.accept((EditorBase) w);
                    } finally {
                        if (w.isShowing()) {
                            ((EditorBase) w).okTextButton.doClick();
                        }
                    }
                }
            }
        });
        timer.start();
    }

    /**
     * Looks up the field on the object's own runtime class only, and turns any reflection failure
     * into an unchecked exception.
     */
    private static <T> T field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The template as text, with the number of elements the canvas holds. */
    private String state() {
        StringBuilder b = new StringBuilder();
        // Writes one entry per child of the template, locations and edges alike. Each entry holds
        // the name, position, urgent value, colour, guard and name label position, followed by any
        // nails inside that child.
        for (Node n = t.getFirst(); n != null; n = n.getNext()) {
            b.append(n.getPropertyValue("name")).append('@').append(n.getX()).append(',').append(n.getY())
                    .append(n.getPropertyValue("urgent")).append(n.getColor()).append(n.getPropertyValue("guard"))
                    .append(n.getProperty("name").getX()).append(',').append(n.getProperty("name").getY());
            for (Node m = n.getFirst(); m != null; m = m.getNext()) {
                b.append(" nail ").append(m.getX()).append(',').append(m.getY());
            }
            b.append("; ");
        }
        // Counts the canvas's non-null elements, so undo and redo are also checked against what
        // the canvas holds.
        int live = 0;
        for (int i = 0; i < ed.canvas.getElementCount(); i++) {
            live += ed.canvas.getElement(i) != null ? 1 : 0;
        }
        return b.append(live).toString();
    }

    @Test
    public void drawEditDeleteUndoRedo() throws Exception {
        List<String> states = new ArrayList<String>();
        Location[] l = new Location[2];
        Edge[] edge = new Edge[1];
        SwingUtilities.invokeAndWait(() -> {
            states.add(state());
            ed.snapToGrid = true;
            ed.runAction("select-location-tool", true);
            // With snapping on, the expected x values 96 and 288 are the multiples of 32 nearest
            // to the clicked 95 and 290.
            click(95, 97, 1, 1);
            states.add(state());
            click(290, 94, 1, 1);
            states.add(state());
            l[0] = (Location) t.getFirst();
            l[1] = (Location) t.getLast();
            assertEquals(96, l[0].getX());
            assertEquals(288, l[1].getX());

            ed.runAction("select-transition-tool", false);
            // Three clicks make an edge: one on the source location, one at a free point that
            // becomes a nail, and one on the target. The nail's x of 190 snaps to 192.
            click(96, 96, 1, 1);
            click(190, 30, 1, 1);
            click(288, 96, 1, 1);
            edge[0] = (Edge) t.getLast();
            assertTrue(edge[0].getSource() == l[0] && edge[0].getTarget() == l[1]);
            assertEquals(192, edge[0].getFirst().getX());
            states.add(state());

            answer(EdgeEditor.class,
                    d -> ((JTextComponent) field(d, "guardTextArea")).setText("x > 1"));
            // The double click at 144,64 lies on the first segment of the edge, between the
            // location at 96,96 and the nail, and opens the edge dialog.
            click(144, 64, 1, 2);
            assertEquals("x > 1", edge[0].getPropertyValue("guard"));
            assertTrue(ed.canvas.findIndex(edge[0].getProperty("guard"), FocusableEditor.NAMES + 3) >= 0);
            states.add(state());

            answer(LocationEditor.class, d -> {
                ((JTextComponent) field(d, "nameControl")).setText("start");
                ((JCheckBox) field(d, "urgentCheckbox")).setSelected(true);
            });
            click(96, 96, 1, 2);
            assertEquals("start", l[0].getPropertyValue("name"));
            assertTrue(l[0].hasFlag("urgent"));
            answer(LocationEditor.class, d -> {
                JTextComponent name = field(d, "nameControl");
                name.setText("stop");
                name.dispatchEvent(new KeyEvent(name, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
            });
            click(96, 96, 1, 2);
            assertEquals("Escape drops the typed name", "start", l[0].getPropertyValue("name"));
            states.add(state());

            // The right click on the second location at 288,96 opens its popup.
            colorRed(288, 96);
            assertEquals(Color.red, l[1].getColor());
            states.add(state());

            ed.runAction("select-select-tool", false);
            // The drag from 96,96 to 126,118 moves the location by 30,22, and snapping puts it at
            // 128,128. Its name label moves by the same 32 in y, from 66 to 98.
            mouse(MouseEvent.MOUSE_PRESSED, 96, 96, 1, 1);
            mouse(MouseEvent.MOUSE_DRAGGED, 110, 100, 1, 1);
            mouse(MouseEvent.MOUSE_DRAGGED, 126, 118, 1, 1);
            mouse(MouseEvent.MOUSE_RELEASED, 126, 118, 1, 1);
            assertEquals(128, l[0].getX());
            assertEquals(128, l[0].getY());
            assertEquals(96 + 32 - 30, l[0].getProperty("name").getY());
            states.add(state());

            click(288, 96, 1, 1);
            // Delete on the selected second location also removes the edge attached to it, leaving
            // only the first location in the template.
            ed.dispatchEvent(new KeyEvent(ed, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
            assertTrue(t.getFirst() == l[0] && t.getLast() == l[0]);
            states.add(state());

            // every step is one command
            for (int k = states.size() - 2; k >= 0; k--) {
                ed.undoEdit();
                assertEquals(states.get(k), state());
            }
            for (int k = 1; k < states.size(); k++) {
                ed.redoEdit();
                assertEquals(states.get(k), state());
            }
        });
    }

    @Test
    public void nailToolAndAreaSelection() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            Location a = t.createLocation(), b = t.createLocation();
            a.setProperty("x", 100);
            b.setProperty("x", 300);
            Edge e = t.createEdge();
            e.setProperty("source", a);
            e.setProperty("target", b);
            // All three inserts go in one execute call: locations at x 100 and 300 and the edge
            // between them.
            doc.execute(new InsertElementCommand(t, null, a), new InsertElementCommand(t, a, b), new InsertElementCommand(t, b, e));
            ed.runAction("select-nail-tool", false);
            // The first click places a nail at 250. The click at 150 lands on the segment from a
            // to that nail, so the new nail comes first, giving nails at 150 and 250.
            click(250, 1, 1, 1);
            click(150, -1, 1, 1);
            assertEquals(150, e.getFirst().getX());
            assertEquals(250, e.getLast().getX());

            // the rectangle holds both nails wholly, the edge and the locations not
            ed.runAction("select-select-tool", false);
            mouse(MouseEvent.MOUSE_PRESSED, 120, -20, 1, 1);
            mouse(MouseEvent.MOUSE_DRAGGED, 280, 20, 1, 1);
            mouse(MouseEvent.MOUSE_RELEASED, 280, 20, 1, 1);
            // Deleting the selection removes only the nails: the edge stays in the template and a
            // stays first. Undo restores the nails.
            ed.deleteAction.actionPerformed(null);
            assertTrue(e.getFirst() == null && e.getParent() == t && t.getFirst() == a);
            ed.undoEdit();
            assertEquals(150, e.getFirst().getX());
        });
    }

    @Test
    public void zoomLabelsAndGrid() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            Location l = t.createLocation();
            l.setProperty("x", 100);
            l.setProperty("y", 120);
            doc.execute(new InsertElementCommand(t, null, l),
                    new SetPropertyWithPositionCommand(l, "invariant", "x < 5", 90, 135));
            // The invariant label placed at 90,135 is hit at 92,137. Hiding invariant labels makes
            // the same point miss it, and showing them makes it hit again.
            int label = ed.canvas.findIndex(l.getProperty("invariant"), FocusableEditor.NAMES + 1);
            assertEquals(label, ed.canvas.findElementAt(92, 137));
            ed.setLabelVisible("invariant", false);
            assertNotEquals(label, ed.canvas.findElementAt(92, 137));
            ed.setLabelVisible("invariant", true);
            assertEquals(label, ed.canvas.findElementAt(92, 137));
            colorRed(92, 137);
            assertEquals(Color.red, l.getProperty("invariant").getColor());

            ed.setScale(2);
            assertEquals(2, ed.getScale(), 0);
            // A scale of 2 shows up directly as the x scale of the view transform.
            assertEquals(2, ed.canvas.viewTransform.getScaleX(), 0);

            ed.setGridVisible(true);
            assertTrue(ed.canvas.gridVisible);
            // coarserGrid sets the grid size to 64, and tighterGrid then shrinks it before
            // snapifyElements runs.
            ed.coarserGrid();
            assertEquals(64, ed.canvas.gridSize);
            ed.tighterGrid();
            ed.snapifyElements();
            // Worked numbers: 96 and 128 are the multiples of 32 nearest to 100 and 120. The
            // invariant label moves with its location, by -4 in x and +8 in y.
            assertEquals(96, l.getX());
            assertEquals(128, l.getY());
            assertEquals(90 - 4, l.getProperty("invariant").getX());
            assertEquals(135 + 8, l.getProperty("invariant").getY());
            // One undo takes back the snapping, putting the location back at 100, and redo brings
            // the snapped 96 back.
            ed.undoEdit();
            assertEquals(100, l.getX());
            ed.redoEdit();
            ed.redoEdit();
            assertEquals(96, l.getX());
        });
    }
}
