/*
 * Opens a model of two processes against a stub engine: P sends on channel c and Q receives. It
 * drives the simulator tab through next, reset, trace selection, loaded traces and the detachable
 * transition list. The inspector and simulator are static, created once in openModel and shared by
 * both tests, so each test waits for the state it needs rather than assuming a fresh one. Swing is
 * touched only through edt, and await polls conditions on the event thread.
 */
package com.talvitec.gui.simulator;

import static org.junit.Assert.*;

import com.talvitec.gui.Main;
import com.talvitec.gui.SystemInspector;
import com.talvitec.model.system.SystemEdge;
import com.talvitec.model.system.TalvitecSystem;
import com.talvitec.model.system.Transition;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class SimulatorTest {
    static SystemInspector inspector;
    static Simulator sim;

    /**
     * Each template has an initial location A and a location B. The A to B transition carries the
     * given synchronisation, and the B to A transition has no label.
     */
    static String template(String n, String sync) {
        return "<template><name>" + n + "</name><location id='" + n + "A'><name>A</name></location>"
                + "<location id='" + n + "B'><name>B</name></location><init ref='" + n + "A'/>"
                + "<transition><source ref='" + n + "A'/><target ref='" + n + "B'/>"
                + "<label kind='synchronisation'>" + sync + "</label></transition><transition><source ref='"
                + n + "B'/><target ref='" + n + "A'/></transition></template>";
    }

    static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /**
     * Polls up to 400 times at 50 ms intervals, about 20 seconds, evaluating the condition on the
     * event thread. The assertion fails if the condition never held.
     */
    static void await(BooleanSupplier condition) throws Exception {
        boolean[] ok = new boolean[1];
        for (int i = 0; i < 400 && !ok[0]; i++) {
            Thread.sleep(50);
            edt(() -> ok[0] = condition.getAsBoolean());
        }
        assertTrue(ok[0]);
    }

    /** Waits until the simulator shows n enabled transitions. */
    static void transitions(int n) throws Exception {
        await(() -> sim.transitionList.getModel().getSize() == n);
    }

    /**
     * Depth-first search returning the first button whose text matches, or null when none does.
     */
    static AbstractButton button(Container c, String text) {
        for (Component k : c.getComponents()) {
            AbstractButton b = k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())
                    ? (AbstractButton) k : k instanceof Container ? button((Container) k, text) : null;
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    @BeforeClass
    public static void openModel() throws Exception {
        Main.enginePath = new File("stubs/bin-Linux").getAbsolutePath() + File.separator;
        Main.engineName = "server";
        File model = File.createTempFile("sync", ".xml");
        model.deleteOnExit();
        Files.writeString(model.toPath(), "<nta><declaration>chan c;</declaration>" + template("P", "c!")
                + template("Q", "c?") + "<system>system P, Q;</system></nta>");
        edt(() -> {
            try {
                inspector = new SystemInspector();
                inspector.openSystem(model.toURI().toURL());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            sim = inspector.simulator;
        });
        // the upload of the opened model ends before the tab is shown, which then uploads nothing
        await(() -> inspector.getCurrentSystem() != null);
        edt(() -> SystemInspector.getTabPane(inspector).setSelectedIndex(1));
    }

    @Test
    public void stepsThroughSynchronisationResetsAndDragsOut() throws Exception {
        // Worked trace: at the start only the c!/c? synchronisation is enabled. After it, both
        // processes are in B with two return edges. Next takes one, leaving the other. Then both
        // are back in A with the synchronisation enabled again, giving 1, 2, 1, 1.
        transitions(1);
        for (int step = 1; step <= 3; step++) {
            edt(() -> sim.nextButton.doClick());
            transitions(new int[] { 2, 1, 1 }[step - 1]);
        }
        edt(() -> {
            // Four entries: the initial state plus the three steps.
            assertEquals(4, sim.trace.count);
            SystemEdge[] sync = ((Transition) sim.trace.getElementAt(1)).getEdges();
            // The synchronising step joins two edges, whose process numbers add up to 1, as those
            // of P and Q, 0 and 1, do.
            assertEquals(1, sync[0].getProcess() + sync[1].getProcess());
            // the arrow of step 1 runs between the time lines of P and Q
            unnamed.LogView view = sim.log.logView;
            BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
            view.paint(image.getGraphics());
            // The log view is painted off screen and the pixel halfway between the two time lines,
            // at the row of step 1, is sampled. It must be black once the alpha byte is masked
            // off.
            int y = JMSCLog.logTopMargin + 2 * JMSCLog.logEventHeight - JMSCLog.logEventMargin;
            assertEquals(0, image.getRGB((view.getCenter(0) + view.getCenter(1)) / 2, y) & 0xffffff);
            // Selecting entry 1 makes the state after the synchronisation current, so two
            // transitions are enabled again while the trace still holds four entries.
            sim.traceList.setSelectedIndex(1);
        });
        transitions(2);
        edt(() -> {
            assertEquals(4, sim.trace.count);
            sim.nextButton.doClick();
            // Stepping from the selected middle entry drops the later entries: entries 0 and 1
            // stay and one new entry is appended, giving 3.
            assertEquals(3, sim.trace.count);
            sim.resetButton.doClick();
            assertEquals(1, sim.trace.count);
        });
        transitions(1);
        edt(() -> {
            // Drag out moves the transition list into its own window, and closing that window puts
            // the list back into the inspector.
            button(sim.modePanel, "Drag out").doClick();
            Window floating = SwingUtilities.getWindowAncestor(sim.transitionList);
            assertNotSame(inspector, floating);
            assertTrue(floating.isShowing());
            floating.dispatchEvent(new WindowEvent(floating, WindowEvent.WINDOW_CLOSING));
            assertSame(inspector, SwingUtilities.getWindowAncestor(sim.transitionList));
        });
    }

    @Test
    public void loadedTraceReplacesTheSteps() throws Exception {
        // Waits until the shared simulator holds at least its initial state, since this test may
        // run before or after the other one.
        await(() -> sim.trace.count > 0);
        TalvitecSystem system = inspector.getCurrentSystem();
        Transition sync = (Transition) inspector.engine.getTransitions(system, sim.trace.getState(0)).get(0);
        Vector trace = new Vector();
        trace.add(sync);
        // From the synchronisation's target both return edges are enabled, and get(1) takes the
        // second of them.
        trace.add(inspector.engine.getTransitions(system, sync.getTarget()).get(1));
        edt(() -> {
            sim.loadTrace(trace, 0);
            // The two loaded steps replace the old entries, giving the initial state plus two,
            // with the last entry selected. From there one return edge is left enabled.
            assertEquals(3, sim.trace.count);
            assertSame(trace.get(1), sim.trace.getElementAt(2));
            assertEquals(2, sim.traceList.getSelectedIndex());
        });
        transitions(1);
    }
}
