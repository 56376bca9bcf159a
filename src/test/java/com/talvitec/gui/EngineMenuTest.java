/*
 * Starts the main window through Main on a model whose assignment uses the old := syntax, then
 * drives the Tools and Edit menus. start writes that model file, runs Main with the shared
 * arguments plus the file, and stores the window in SystemInspectorTest.inspector, so the imported
 * click helper acts on this window. The helpers read private fields by reflection, poll conditions
 * on the event thread and answer confirmation dialogs from a background thread. Both tests share
 * one window, so the clipboard test puts back the field texts it edits.
 */
package com.talvitec.gui;

import static com.talvitec.gui.SystemInspectorTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvitec.gui.editor.DomTextField;
import com.talvitec.gui.editor.SystemEditor;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.Template;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main window's engine commands (Tools menu) and the Edit menu's text clipboard actions.
 */
public class EngineMenuTest {
	static SystemInspector inspector;
	static SystemEditor editor;

	@BeforeClass
	public static void start() throws Exception {
		// Writes the shared model first, then overwrites it with the := variant, so the check at
		// start has exactly one problem to report.
		File model = MainTest.model("engine-model.xml");
		Files.writeString(model.toPath(), MainTest.MODEL.replace("x = 1", "x := 1"));
		String[] args = SystemInspectorTest.ARGS;
		// Copies the four option arguments and adds the model path as the file to open.
		Main.main(new String[] { args[0], args[1], args[2], args[3], model.getPath() });
		// click reads SystemInspectorTest.inspector, so that field must point at this window.
		inspector = SystemInspectorTest.inspector = SystemInspectorTest.waitForWindow();
		editor = SystemInspector.getEditor(inspector);
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, not its superclasses. The
		// unchecked cast lets the caller assign the result to any type.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	/**
	 * Waits up to 20 s until the condition, checked on the event thread, holds.
	 */
	static void await(String what, BooleanSupplier condition) throws Exception {
		// A do-while, so the condition is checked at least once, 50 ms after the call. Each check
		// runs on the event thread through invokeAndWait, so it sees Swing state after pending
		// events.
		long end = System.currentTimeMillis() + 20000;
		// A one-element array, so the lambda can write the result.
		boolean[] holds = new boolean[1];
		do {
			Thread.sleep(50);
			EventQueue.invokeAndWait(() -> holds[0] = condition.getAsBoolean());
		} while (!holds[0] && System.currentTimeMillis() < end);
		if (!holds[0]) fail(what);
	}

	static void focus(JComponent c) throws Exception {
		// Brings the window to the front first; a component can only take the focus in the window
		// that has it.
		EventQueue.invokeAndWait(() -> { inspector.toFront(); inspector.requestFocus(); });
		await("focus", () -> {
			// Asks again on each poll until c owns the focus.
			if (!c.isFocusOwner()) c.requestFocusInWindow();
			return c.isFocusOwner();
		});
	}

	/**
	 * Answers the next confirmation dialog with Yes, from another thread.
	 */
	static void answerYes() {
		// Tries up to 200 times, 100 ms apart (about 20 s), looking at every showing window except
		// the main one.
		Thread t = new Thread(() -> {
			for (int i = 0; i < 200; i++) {
				for (Window w : Window.getWindows()) {
					JButton yes = w.isShowing() && w != inspector ? find(w) : null;
					if (yes != null) {
						// Clicks on the event thread and stops after the first Yes button it
						// finds.
						EventQueue.invokeLater(yes::doClick);
						return;
					}
				}
				try { Thread.sleep(100); } catch (InterruptedException e) { return; }
			}
		});
		// A daemon, so a dialog that never appears does not keep the JVM running.
		t.setDaemon(true);
		t.start();
	}

	static JButton find(Container c) {
		for (Component k : c.getComponents()) {
			// Matches buttons by the look and feel's Yes text for the component's locale,
			// searching nested containers depth first.
			JButton b = k instanceof JButton && UIManager.getString("OptionPane.yesButtonText",
					k.getLocale()).equals(((JButton) k).getText()) ? (JButton) k
					: k instanceof Container ? find((Container) k) : null;
			if (b != null) return b;
		}
		return null;
	}

	@Test(timeout = 60000)
	public void connectCheckConvertDisconnect() throws Exception {
		// The verifier's private status text area serves as the log of engine messages.
		JTextArea log = field(SystemInspector.getVerifier(inspector), "status");
		await("connection logged", () -> log.getText().contains(
				"Established direct connection to local server.\nTALVITEC stand-in server 1.0\n"));

		// the check at start finds the old assignment syntax
		JTable problems = field(editor, "problemTable");
		await("problem shown", () -> problems.getRowCount() == 1);
		// Column 1 of the row holds the message, which quotes the old operator.
		assertTrue(String.valueOf(problems.getValueAt(0, 1)).contains(":="));
		Template t = SystemInspector.getDocument(inspector).getTemplate("P0");
		Node edge = t.getFirst();
		while (!(edge instanceof Edge)) edge = edge.getNext();
		Property assignment = edge.getProperty("assignment");
		// The problem is also attached to the assignment property as its errors property.
		assertNotNull(assignment.getPropertyValue("errors"));

		// Started before the click, because click waits on the event thread until the modal
		// confirmation closes.
		answerYes();
		click("Tools", "Convert Syntax...");
		// The conversion rewrote := to = in the document.
		assertEquals("x = 1", assignment.getValue());
		await("problems gone", () -> problems.getRowCount() == 0);
		assertNull(assignment.getPropertyValue("errors"));

		click("Tools", "Disconnect Engine");
		// endsWith, because the log still holds the earlier messages.
		await("disconnection logged", () -> log.getText().endsWith("Disconnected.\n"));
	}

	@Test(timeout = 60000)
	public void cutCopyPasteBetweenFields() throws Exception {
		JTextField name = field(editor, "processField");
		DomTextField parameter = field(editor, "parameterField");
		// Waits until the editor shows template P0 before using its fields.
		await("template shown", () -> name.getText().equals("P0"));

		focus(name);
		EventQueue.invokeAndWait(name::selectAll);
		click("Edit", "Copy");
		focus(parameter);
		click("Edit", "Paste");
		// Copy leaves the source field unchanged.
		assertEquals("P0", parameter.getText());
		assertEquals("P0", name.getText());

		// the field storing its own text (as when a menu takes the focus) keeps the selection
		EventQueue.invokeAndWait(() -> { parameter.select(0, 1); parameter.updateElement(); });
		click("Edit", "Cut");
		// Cut removed the selected first character.
		assertEquals("0", parameter.getText());
		focus(name);
		// Puts the caret after "P0", so the pasted "P" is appended.
		EventQueue.invokeAndWait(() -> name.setCaretPosition(2));
		click("Edit", "Paste");
		assertEquals("P0P", name.getText());

		// leaves the template as loaded
		EventQueue.invokeAndWait(() -> {
			name.setText("P0");
			parameter.setText("");
			editor.refreshFields();
		});
	}
}
