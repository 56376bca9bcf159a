package com.talvitec.gui;

import com.talvitec.engine.Engine;
import com.talvitec.engine.EngineException;
import com.talvitec.gui.editor.SystemEditor;
import com.talvitec.gui.simulator.JMSCLog;
import com.talvitec.gui.simulator.Simulator;
import com.talvitec.gui.verifier.Verification;
import com.talvitec.gui.verifier.Verifier;
import com.talvitec.model.core2.AbstractEventListener;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.PrototypeDocument;
import com.talvitec.model.system.TalvitecSystem;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import unnamed.EngineTask;
import unnamed.ExportFileChooser;
import unnamed.FocusedTextActions;
import unnamed.LayoutEngine;
import unnamed.SystemModel;
import unnamed.ZoomablePanel;

/**
 * The main window: menus and tool bar from xml/SystemInspector.xml, and the tabs editor,
 * simulator and verifier over one document. The actions are classes of their own in this package.
 */
public class SystemInspector extends JFrame {
	/**
	 * Public so the action classes and the engine task runner in this package can reach them.
	 */
	public Engine engine;
	public Simulator simulator;
	public Verifier verifier;
	private SystemEditor editor;

	/**
	 * The document, and the system the engine compiled from it (null when it has errors).
	 */
	private final SystemModel document = new SystemModel();
	/**
	 * Holds the compiled system, or null. showUpload and clearSystem select into it, and the
	 * simulator is built on it.
	 */
	private final SystemModel system = new SystemModel();
	/**
	 * One loader serves both opening a file and loading the default new system.
	 */
	private final PrototypeDocument systemLoader = new PrototypeDocument();

	/**
	 * The document of the last upload and its system; uploaded is null again once the document
	 * changes. changes counts the document's changes, so an upload knows whether it is current.
	 */
	private volatile Document uploaded;
	private volatile TalvitecSystem compiled;
	/**
	 * Only equality with an earlier snapshot is tested, so wrap-around on overflow does no harm.
	 */
	private volatile int changes = 0;
	/**
	 * True only while verifySelected is between starting the task and the dialog closing.
	 */
	private boolean verifying = false;

	private final Diagram diagram = new Diagram();
	private ExportFileChooser openChooser, importChooser;

	// filled from the layout
	private JTabbedPane tabs;
	private JCheckBoxMenuItem gridItem, snapItem;
	public JCheckBoxMenuItem showGuardItem, showSelectionItem, showSyncItem, showUpdateItem,
			showInvariantItem;

	/**
	 * Moved from document to document by setSystem, together with changeListener.
	 */
	private final TitleListener titleListener = new TitleListener(this);

	/**
	 * Attached only to the document currently shown. Every structural change or property change
	 * except "errors" makes the next getSystemOf upload again.
	 */
	private final AbstractEventListener changeListener = new AbstractEventListener() {
		@Override
		public void propertyChanged(Property property, String name, Object ov, Object nv) {
			// problem markers are no change of the model
			if (!"errors".equals(name)) {
				documentChanged();
			}
		}

		@Override
		public void afterInsertion(Node parent, Node child) {
			documentChanged();
		}

		@Override
		public void beforeRemoval(Node parent, Node child) {
			documentChanged();
		}
	};

	/**
	 * TabChangeListener detaches this while it switches views and reattaches it before endUpdate.
	 */
	private final PropertyChangeListener propertyListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			if ("canZoom".equals(e.getPropertyName())) {
				setZoomEnabled(diagram.canZoom);
			} else if ("canZoomToFit".equals(e.getPropertyName())) {
				setZoomToFitEnabled(diagram.canZoomToFit);
			}
		}
	};

	// the actions the layout names
	private final FocusedTextActions textActions = new FocusedTextActions();
	/**
	 * The layout looks these actions up by field name, so renaming a field breaks its menu
	 * binding.
	 */
	public final Action cutAction = textActions.cutAction, copyAction = textActions.copyAction,
			pasteAction = textActions.pasteAction, deleteAction = textActions.deleteAction;
	public final Action newAction = new NewAction(this),
			openAction = new OpenAction(this),
			importAction = new ImportAction(this),
			exitAction = new ExitAction(this),
			undoAction = new UndoAction(this),
			redoAction = new RedoAction(this),
			zoom25Action = new Zoom25Action(this),
			zoom63Action = new Zoom63Action(this),
			zoom75Action = new Zoom75Action(this),
			zoom100Action = new Zoom100Action(this),
			zoom150Action = new Zoom150Action(this),
			zoom200Action = new Zoom200Action(this),
			zoomInAction = new ZoomInAction(this),
			zoomOutAction = new ZoomOutAction(this),
			zoomToFitAction = new ZoomToFitAction(this),
			showAllLabelsAction = new ShowAllLabelsAction(this),
			hideAllLabelsAction = new HideAllLabelsAction(this),
			resetLabelsAction = new ResetLabelsAction(this),
			clearLabelsAction = new ClearLabelsAction(this),
			checkSyntaxAction = new CheckSyntaxAction(this),
			simulateAction = new SimulateAction(this),
			reloadAction = new ReloadAction(this),
			convertAction = new ConvertAction(this),
			disconnectAction = new DisconnectAction(this),
			verifyAction = new VerifyAction(this);
	public final Action insertTemplateAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			editor.addTemplate();
		}
	};
	public final Action removeTemplateAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			editor.removeSelectedTemplate();
		}
	};
	// the editor's actions, set before the layout is read
	public Action selectToolAction, locationToolAction, transitionToolAction, nailToolAction,
			showLabelsAction, gridOnAction, snapAction, coarserAction, tighterAction,
			snapifyAction, exportTemplateAction;

	/**
	 * Builds the window and shows it, without a document; Main then opens or creates one.
	 */
	public SystemInspector() throws Exception {
		// Order matters. The editor must exist before its actions are copied below, and those
		// fields must be set before the layout reads them.
		engine = new InspectorEngine(this);
		editor = new SystemEditor(this, document);
		simulator = new Simulator(this, system);
		verifier = new Verifier(this, document);

		selectToolAction = editor.selectToolAction;
		locationToolAction = editor.locationToolAction;
		transitionToolAction = editor.transitionToolAction;
		nailToolAction = editor.nailToolAction;
		showLabelsAction = editor.showLabelsAction;
		gridOnAction = editor.gridOnAction;
		snapAction = editor.snapAction;
		coarserAction = editor.coarserAction;
		tighterAction = editor.tighterAction;
		snapifyAction = editor.snapifyAction;
		exportTemplateAction = editor.saveTemplateToPostScriptAction;

		// Fills tabs, gridItem, snapItem and the show...Item fields, so nothing before this line
		// may use them.
		new LayoutEngine(this).insert("xml/SystemInspector.xml", this);
		// The frame never closes by itself. CloseWindowListener decides, and closeWindow ends the
		// program.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new CloseWindowListener(this));

		// The order fixes the indices 0 editor, 1 simulator and 2 verifier used by showUpload and
		// TabChangeListener.
		tabs.addTab("Editor", editor);
		tabs.addTab("Simulator", simulator);
		tabs.addTab("Verifier", verifier);
		// Added after the tabs, so inserting them fires no view switch. setView below does the
		// first activation.
		tabs.addChangeListener(new TabChangeListener(this));

		openChooser = new ExportFileChooser(this);
		importChooser = new ExportFileChooser(this);
		openChooser.setFilter("xml", "TALVITEC models", true);
		importChooser.setFilter("xml", "TALVITEC models", true);

		// the editor starts as the menu's check boxes say
		editor.setGridVisible(gridItem.isSelected());
		editor.setSnapToGrid(snapItem.isSelected());
		diagram.setZoom(editor, Main.defaultEditorZoom);
		diagram.setZoom(simulator, Main.defaultSimulatorZoom);

		// The listener sees only later changes, so the current flags are applied once by hand
		// below.
		diagram.addPropertyChangeListener(propertyListener);
		setView(this, editor);
		setZoomEnabled(diagram.canZoom);
		setZoomToFitEnabled(diagram.canZoomToFit);

		// Null centres the window on the screen.
		setLocationRelativeTo(null);
		setVisible(true);
	}

	public final PrototypeDocument getSystemLoader() {
		return systemLoader;
	}

	public final void openSystem(URL u) throws IOException {
		// If loading fails, the IOException passes up and the shown document stays as it was.
		setSystem(systemLoader.load(u));
	}

	/**
	 * Starts over with the default new system, untitled.
	 */
	public final void newSystem() {
		try {
			// The default system is a class path resource. A load failure becomes an unchecked
			// exception, since there is nothing to fall back on.
			Document doc = systemLoader.load(SystemInspector.class.getClassLoader()
					.getResource(Main.DEFAULT_NEW_SYSTEM));
			// An empty title makes TitleListener show the untitled form.
			doc.setProperty("title", "");
			setSystem(doc);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Shows doc in every tab, titles the window after it and checks its syntax.
	 */
	public final void setSystem(Document doc) {
		// Null only on the first call, when no document has been shown yet.
		Document old = getDocument(this);
		if (old != null) {
			old.removeListener(changeListener);
			old.getProperty("title").removeListener(titleListener);
		}
		doc.addListener(changeListener);
		Property title = doc.getProperty("title");
		title.addListener(titleListener);
		// Called by hand so the window title is right before the title ever changes.
		titleListener.propertyChanged(title, "title", null, title.getValue());

		// Invalidates the last upload before the switch, so a cached system is never reused, even
		// if doc is the same object as before.
		documentChanged();
		document.select(doc);
		// Returns at once. Problems and the system arrive later through showUpload.
		refreshSystem(this);
	}

	private void documentChanged() {
		// Any change counts, even one undone later, so the next getSystemOf uploads again.
		changes++;
		uploaded = null;
	}

	public final void setZoomEnabled(boolean enabled) {
		zoom25Action.setEnabled(enabled);
		zoom63Action.setEnabled(enabled);
		zoom75Action.setEnabled(enabled);
		zoom100Action.setEnabled(enabled);
		zoom150Action.setEnabled(enabled);
		zoom200Action.setEnabled(enabled);
		zoomInAction.setEnabled(enabled);
		zoomOutAction.setEnabled(enabled);
	}

	public final void setZoomToFitEnabled(boolean enabled) {
		zoomToFitAction.setEnabled(enabled);
	}

	/**
	 * The system compiled from doc: the one of the last upload while doc is unchanged since,
	 * else uploaded now. Runs in engine tasks.
	 */
	public TalvitecSystem getSystemOf(Document doc) throws IOException, EngineException {
		// Identity, not equality. compiled is reused only for the very document last uploaded,
		// with no change since.
		if (doc == uploaded) {
			return compiled;
		}
		// Snapshot taken before the upload. A change made while it runs keeps the result out of
		// the cache.
		int at = changes;
		Vector problems = new Vector();
		TalvitecSystem result = engine.upload(doc, problems);
		// This path never switches tabs.
		showUpload(doc, at, result, problems, false, false);
		return result;
	}

	public TalvitecSystem getCurrentSystem() {
		return (TalvitecSystem) system.value;
	}

	/**
	 * Runs the task in a thread of its own; EngineTaskRunner reports its failure.
	 */
	public void runEngineTask(EngineTask task) {
		// Each task gets its own new thread. There is no queue, so two tasks can run at the same
		// time.
		new Thread(new EngineTaskRunner(this, task), "engine task").start();
	}

	/**
	 * Uploads the current document in an engine task, then shows the result (see showUpload).
	 */
	private void upload(final boolean toSimulator, final boolean toVerifier) {
		// typed text not yet in the document goes in first
		editor.refreshFields();
		// The document and the change count are captured on the calling thread, before the task
		// starts.
		final Document doc = getDocument(this);
		final int at = changes;
		runEngineTask(new EngineTask() {
			@Override
			public void execute(Engine engine) throws Exception {
				Vector problems = new Vector();
				TalvitecSystem result = engine.upload(doc, problems);
				showUpload(doc, at, result, problems, toSimulator, toVerifier);
			}
		});
	}

	/**
	 * On the event thread, unless doc was replaced meanwhile: the problems go to the editor, the
	 * system to simulator and verifier, and a system without errors to the tab asked for. at is
	 * the change count when the upload started.
	 */
	private void showUpload(final Document doc, final int at, final TalvitecSystem result,
			final Vector problems, final boolean toSimulator, final boolean toVerifier) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				// A result for a document that was replaced meanwhile is dropped entirely,
				// problems included.
				if (doc != getDocument(SystemInspector.this)) {
					return;
				}
				// Cached only if nothing changed during the upload. The problems and system are
				// shown either way.
				if (at == changes) {
					compiled = result;
					uploaded = doc;
				}
				editor.showProblems(problems);
				// A null result clears the system in simulator and verifier.
				system.select(result);
				if (result != null && toSimulator) {
					tabs.setSelectedIndex(1);
				} else if (result != null && toVerifier) {
					tabs.setSelectedIndex(2);
				}
			}
		});
	}

	public static Diagram getDiagram(SystemInspector inspector) {
		return inspector.diagram;
	}

	public static SystemEditor getEditor(SystemInspector inspector) {
		return inspector.editor;
	}

	public static Verifier getVerifier(SystemInspector inspector) {
		return inspector.verifier;
	}

	public static Simulator getSimulatorPanel(SystemInspector inspector) {
		return inspector.simulator;
	}

	public static JTabbedPane getTabPane(SystemInspector inspector) {
		return inspector.tabs;
	}

	public static Document getDocument(SystemInspector inspector) {
		return (Document) inspector.document.value;
	}

	public static Engine getEngine(SystemInspector inspector) {
		return inspector.engine;
	}

	public static ExportFileChooser getOpenChooser(SystemInspector inspector) {
		return inspector.openChooser;
	}

	public static ExportFileChooser getImportChooser(SystemInspector inspector) {
		return inspector.importChooser;
	}

	public static PropertyChangeListener getPropertyListener(SystemInspector inspector) {
		return inspector.propertyListener;
	}

	/**
	 * False while a verification runs.
	 */
	public static boolean canReplaceSystem(SystemInspector inspector) {
		// Replacing the document while a verification runs would change it under that
		// verification.
		return !inspector.verifying;
	}

	/**
	 * Saves the message sequence chart settings, disconnects the engine and ends the program.
	 */
	public static void closeWindow(SystemInspector inspector) {
		// Settings are saved first. System.exit ends the JVM, so nothing placed after it would
		// run.
		JMSCLog.saveSettings();
		inspector.engine.disconnect();
		System.exit(0);
	}

	/**
	 * Forgets the compiled system (the engine no longer has it); the next upload makes it again.
	 */
	public static void clearSystem(SystemInspector inspector) {
		// With uploaded null, the next uploadIfChanged or getSystemOf uploads again.
		inspector.uploaded = null;
		inspector.compiled = null;
		inspector.system.select(null);
	}

	/**
	 * Checks the syntax: uploads the document, then selects the simulator or verifier tab if
	 * asked and the document has no errors.
	 */
	public static void refresh(SystemInspector inspector, boolean toSimulator, boolean toVerifier) {
		inspector.upload(toSimulator, toVerifier);
	}

	/**
	 * Uploads the document, shows its problems in the editor and its system in simulator and
	 * verifier.
	 */
	public static void refreshSystem(SystemInspector inspector) {
		inspector.upload(false, false);
	}

	/**
	 * Checks the verifier's selected queries, behind a modal progress dialog.
	 */
	public static void verifySelected(SystemInspector inspector) {
		inspector.editor.refreshFields();
		Vector properties = inspector.verifier.getSelectedProperties();
		// Nothing selected: no task, no dialog, and verifying stays false.
		if (properties.isEmpty()) {
			return;
		}
		Verification verification = new Verification(inspector, properties, getDocument(inspector));
		// Set before the task starts. The finally clears it even if showDialog throws, and the
		// modal dialog keeps it true while open.
		inspector.verifying = true;
		try {
			inspector.runEngineTask(verification);
			verification.showDialog();
		} finally {
			inspector.verifying = false;
		}
	}

	/**
	 * Makes view the zoom target: the old view is deactivated and the new one activated.
	 */
	public static void setView(SystemInspector inspector, ZoomablePanel view) {
		ZoomablePanel old = inspector.diagram.getView();
		// Null on the first call, from the constructor.
		if (old != null) {
			old.deactivate();
		}
		inspector.diagram.setView(view);
		view.activate();
	}

	/**
	 * Uploads the document if it changed since the last upload.
	 */
	public static void uploadIfChanged(SystemInspector inspector) {
		// Also true after clearSystem, or when no upload has finished since the last change. With
		// no document, nothing happens.
		if (getDocument(inspector) != null && inspector.uploaded != getDocument(inspector)) {
			refreshSystem(inspector);
		}
	}
}
