/*
 * Starts the main window once through Main and drives it as a user would, mostly by clicking menu
 * items on the event thread. The static inspector is shared with other test classes, and click
 * always acts on it. File dialogs are answered by a thread started before the click, since the
 * click waits until the modal dialog closes. closingEndsTheProgram runs this class's main in a new
 * JVM, where the window is closed and the exit status shows whether that ended the program.
 */
package com.talvitec.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.SetPropertyCommand;
import com.talvitec.model.core2.Template;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main window as Main starts it (under xvfb), driven through its menus.
 */
public class SystemInspectorTest {
	/**
	 * Turns the splash screen off and points the engine at the stubs directory; EngineMenuTest
	 * copies these four and adds its own model.
	 */
	static final String[] ARGS = { "--splashScreen", "off", "--enginePath", "stubs/bin-Linux" };
	static SystemInspector inspector;
	static File model;

	@BeforeClass
	public static void start() throws Exception {
		model = MainTest.model("window-model.xml");
		Main.main(new String[] { ARGS[0], ARGS[1], ARGS[2], ARGS[3], model.getPath() });
		inspector = waitForWindow();
		// titled after the file on the command line
		assertEquals("window-model.xml - TALVITEC", inspector.getTitle());
	}

	/**
	 * Polls up to 200 times, 100 ms apart; a window counts only once it is showing and has a
	 * document loaded.
	 */
	static SystemInspector waitForWindow() throws Exception {
		for (int i = 0; i < 200; i++) {
			for (Frame f : Frame.getFrames()) {
				if (f instanceof SystemInspector && f.isShowing()
						&& SystemInspector.getDocument((SystemInspector) f) != null) {
					return (SystemInspector) f;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no window");
	}

	/**
	 * Clicks the menu item at the end of path, a menu name followed by item texts.
	 */
	static void click(String... path) throws Exception {
		// Starts at the menu bar; each text picks a child of the item found so far.
		Component item = inspector.getJMenuBar();
		for (String text : path) {
			// A JMenu's entries come from getMenuComponents, not getComponents.
			Component[] items = item instanceof JMenu ? ((JMenu) item).getMenuComponents()
					: ((Container) item).getComponents();
			item = null;
			for (Component c : items) {
				// If several items share the text, the last one wins. If none matches, item stays
				// null and the next step or the click throws.
				if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(text)) {
					item = c;
				}
			}
		}
		JMenuItem clicked = (JMenuItem) item;
		// With invokeAndWait, the action has finished, or its modal dialog has closed, before
		// click returns.
		EventQueue.invokeAndWait(() -> clicked.doClick());
	}

	/**
	 * Picks file in the next file chooser dialog, from another thread.
	 */
	static void choose(File file) {
		// Polls up to 100 times, 100 ms apart, for a showing window that holds a file chooser.
		new Thread(() -> {
			for (int i = 0; i < 100; i++) {
				for (Window w : Window.getWindows()) {
					JFileChooser fc = w.isShowing() ? find((Container) w) : null;
					if (fc != null) {
						// Selects and approves on the event thread, which closes the dialog as if
						// the user had picked the file.
						EventQueue.invokeLater(() -> { fc.setSelectedFile(file); fc.approveSelection(); });
						return;
					}
				}
				try { Thread.sleep(100); } catch (InterruptedException e) { }
			}
		}).start();
	}

	static JFileChooser find(Container c) {
		for (Component k : c.getComponents()) {
			JFileChooser fc = k instanceof JFileChooser ? (JFileChooser) k
					: k instanceof Container ? find((Container) k) : null;
			if (fc != null) return fc;
		}
		return null;
	}

	static Document document() {
		return SystemInspector.getDocument(inspector);
	}

	@Test
	public void fileMenuReplacesTheDocument() throws Exception {
		Document first = document();
		click("File", "New System");
		// New System replaces the document object, and the title drops the file name.
		assertNotSame(first, document());
		assertEquals("TALVITEC", inspector.getTitle());
		// the editor beside the tree keeps its width
		JSplitPane split = (JSplitPane) SystemInspector.getEditor(inspector).getComponent(0);
		// Lays out the split pane first, so its width is current.
		EventQueue.invokeAndWait(() -> split.validate());
		assertTrue(split.getRightComponent().getWidth() > 0);

		File other = MainTest.model("other-model.xml");
		// Started before the click, because the open dialog is modal.
		choose(other);
		click("File", "Open System...");
		assertEquals("other-model.xml - TALVITEC", inspector.getTitle());
		assertTrue(document().getTemplate("P0") != null);

		Document opened = document();
		choose(model);
		click("File", "Import...");
		// Import also produces a new document, titled after the imported file.
		assertNotSame(opened, document());
		assertEquals("window-model.xml - TALVITEC", inspector.getTitle());
	}

	@Test
	public void undoAndRedoActOnTheDocument() throws Exception {
		Template t = document().getTemplate("P0");
		// Renames through a command on the event thread, so the change enters the undo history.
		EventQueue.invokeAndWait(() -> document().execute(new SetPropertyCommand(t, "name", "Q")));
		click("Edit", "Undo");
		assertEquals("P0", t.getPropertyValue("name"));
		click("Edit", "Redo");
		assertEquals("Q", t.getPropertyValue("name"));
		// Undoes again, so the template keeps its loaded name P0 for the other tests.
		click("Edit", "Undo");
	}

	@Test
	public void viewMenuFollowsTheTab() throws Exception {
		JTabbedPane tabs = SystemInspector.getTabPane(inspector);
		// Index 2 leaves both zoom actions disabled and index 0 enables them, as the assertions
		// check.
		EventQueue.invokeAndWait(() -> tabs.setSelectedIndex(2));
		assertFalse(inspector.zoomInAction.isEnabled() || inspector.zoomToFitAction.isEnabled());
		EventQueue.invokeAndWait(() -> tabs.setSelectedIndex(0));
		assertTrue(inspector.zoomInAction.isEnabled() && inspector.zoomToFitAction.isEnabled());
		click("View", "Zoom", "Zoom to Fit");
		double fitted = SystemInspector.getEditor(inspector).getScale();
		// steps from the fitted scale to the next level below it, not from the zoom before
		click("View", "Zoom", "Zoom Out");
		double out = SystemInspector.getEditor(inspector).getScale();
		// Below the fitted scale but above half of it, that is, one step down.
		assertTrue(out < fitted && out > fitted / 2);

		click("View", "Labels", "Hide All");
		assertFalse(inspector.showGuardItem.isSelected() || inspector.showInvariantItem.isSelected());
		click("View", "Labels", "Show All");
		assertTrue(inspector.showGuardItem.isSelected() && inspector.showInvariantItem.isSelected());
	}

	/**
	 * In a JVM of its own: closing the window ends the program.
	 */
	@Test
	public void closingEndsTheProgram() throws Exception {
		// Runs main below in a new JVM; status 0 means closing the window exited the program
		// before main's own exit with status 2.
		assertEquals(0, new MainTest().run(SystemInspectorTest.class.getName(), model.getPath()));
	}

	public static void main(String[] args) throws Exception {
		Main.main(new String[] { ARGS[0], ARGS[1], ARGS[2], ARGS[3], args[0] });
		inspector = waitForWindow();
		EventQueue.invokeLater(() -> inspector.dispatchEvent(
				new WindowEvent(inspector, WindowEvent.WINDOW_CLOSING)));
		// If closing has not ended the JVM within 20 s, the exit status 2 fails the test.
		Thread.sleep(20000);
		System.exit(2);
	}
}
