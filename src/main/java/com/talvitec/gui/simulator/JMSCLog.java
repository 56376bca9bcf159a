package com.talvitec.gui.simulator;

import com.talvitec.model.system.TalvitecSystem;

import java.awt.Font;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import unnamed.LogView;
import unnamed.LogDataModel;
import unnamed.ColorPreferences;
import unnamed.LogHeader;
import unnamed.SystemModel;

/**
 * Log panel consisting of a scroll pane with a column header.
 */
public class JMSCLog extends JScrollPane implements ListDataListener,
		ListSelectionListener {
	/**
	 * Saves the fields of this class under the "msc" key.
	 */
	public static void saveSettings() {
		// Stores the static fields of this class under "msc"; if the class cannot be found,
		// nothing is saved and no error is reported.
		try {
			ColorPreferences.saveFields(
					Class.forName("com.talvitec.gui.simulator.JMSCLog"), "msc");
		} catch (ClassNotFoundException e) {
			return;
		}
	}

	/**
	 * Header font name.
	 */
	public static String headerFontName = "SansSerif";

	/**
	 * Header font style.
	 */
	public static int headerFontStyle = Font.BOLD;

	/**
	 * Header font size.
	 */
	public static int headerFontSize = 12;

	/**
	 * Header height.
	 */
	public static int headerHeight = 18;

	/**
	 * Timeline font name.
	 */
	public static String timeLineFontName = "SansSerif";

	/**
	 * Timeline font size.
	 */
	public static int timeLineFontSize = 9;

	/**
	 * Time line width.
	 */
	public static int timeLineWidth = 16;

	/**
	 * State/constraint font name.
	 */
	public static String logStateFontName = "SansSerif";

	/**
	 * State/constraint font style.
	 */
	public static int logStateFontStyle = Font.PLAIN;

	/**
	 * State/constraint font size.
	 */
	public static int logStateFontSize = 12;

	/**
	 * Message font name.
	 */
	public static String logMessageFontName = "SansSerif";

	/**
	 * Message font style.
	 */
	public static int logMessageFontStyle = Font.PLAIN;

	/**
	 * Message font size.
	 */
	public static int logMessageFontSize = 10;

	/**
	 * Height of a log event.
	 */
	public static int logEventHeight = 30;

	/**
	 * Margin to put around elements inside the log event.
	 */
	public static int logEventMargin = 5;

	/**
	 * Size of rounded corner in log event boxes.
	 */
	public static int logRoundCorner = 5;

	/**
	 * Margin above first log event.
	 */
	public static int logTopMargin = 10;

	/**
	 * Margin before timeline.
	 */
	public static int logLeftMargin = 10;

	/**
	 * Horizontal spacing between edges.
	 */
	public static int logEventHorizontalSpacing = 10;

	/**
	 * Length of arrow.
	 */
	public static int logArrowLength = 2 * JMSCLog.logRoundCorner;

	/**
	 * Width of arrow.
	 */
	public static int logArrowWidth = JMSCLog.logArrowLength / 3;

	// Loads the stored values over the defaults above.
	static {
		// Runs once at class load, after the field initializers above, because static code runs in
		// textual order; placed earlier, the defaults would overwrite the loaded values.
		try {
			ColorPreferences.loadFields(
					Class.forName("com.talvitec.gui.simulator.JMSCLog"), "msc");
		} catch (ClassNotFoundException e) {
			System.err.println("Do not obfuscate com.talvitec.gui.simulator.JMSCLog");
		}
	}

	/**
	 * The view in the viewport of the scroll pane.
	 */
	public LogView logView;

	/**
	 * The view in the top of the scroll pane.
	 */
	public LogHeader headerView;

	/**
	 * The log data.
	 */
	public ListModel model;

	/**
	 * The log selection model.
	 */
	public ListSelectionModel selectionModel;

	/**
	 * The system holder.
	 */
	private SystemModel systemHolder;

	/**
	 * The dataModel.
	 */
	private LogDataModel dataModel;

	/**
	 * Constructor.
	 * 
	 * @param systemHolder
	 *            the system holder
	 * @param dataModel
	 *            the log data
	 * @param selectionModel
	 *            the selection model
	 */
	public JMSCLog(SystemModel systemHolder, LogDataModel dataModel,
			ListSelectionModel selectionModel) {
		this.systemHolder = systemHolder;
		this.dataModel = dataModel;
		// model and dataModel are the same object: model is the ListModel used for listeners,
		// dataModel supplies count.
		this.model = dataModel;
		this.selectionModel = selectionModel;

		// All fields are assigned before the views are built from this, so a view that reads them
		// while being constructed finds them set.
		logView = new LogView(this);
		headerView = new LogHeader(this);

		setViewportView(logView);
		setColumnHeaderView(headerView);

		// Listeners are registered only after both views exist, because every callback repaints
		// logView and headerView.
		model.addListDataListener(this);
		this.selectionModel.addListSelectionListener(this);

		// A system change only marks the view invalid and does not repaint. The observer is never
		// removed, so systemHolder keeps this log reachable.
		systemHolder.addObserver(new Observer() {
			public final void update(Observable o, Object arg) {
				logView.valid = false;
			}
		});
	}

	/**
	 * Return true if the given row is beyond the last row in the data model.
	 * 
	 * @param row
	 *            the row
	 * @return true if the row is beyond the last row
	 */
	public final boolean isPastLastRow(int row) {
		// Rows run from 0 to count - 1; with count 3, row 3 is past the end. A negative row
		// returns false.
		return (row >= dataModel.count);
	}

	/**
	 * Get the system.
	 * 
	 * @return the system
	 */
	public final TalvitecSystem getSystem() {
		return (TalvitecSystem) systemHolder.value;
	}

	// ListDataListener
	// ---------------------------------------------------------------

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.event.ListDataListener#contentsChanged(javax.swing.event.ListDataEvent)
	 */
	public void contentsChanged(ListDataEvent e) {
		// Every data event repaints both views whatever interval it names.
		logView.repaint();
		headerView.repaint();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.event.ListDataListener#intervalAdded(javax.swing.event.ListDataEvent)
	 */
	public void intervalAdded(ListDataEvent e) {
		logView.repaint();
		headerView.repaint();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.event.ListDataListener#intervalRemoved(javax.swing.event.ListDataEvent)
	 */
	public void intervalRemoved(ListDataEvent e) {
		logView.repaint();
		headerView.repaint();
	}

	// ListSelectionListener
	// ------------------------------------------------------

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
	 */
	public void valueChanged(ListSelectionEvent ev) {
		// Only the lowest selected index is shown. An empty selection maps to -1 and skips
		// updateView.
		if (selectionModel.isSelectionEmpty()) {
			logView.setSelectedIndex(-1);
		} else {
			logView.setSelectedIndex(selectionModel.getMinSelectionIndex());
			logView.updateView();
		}
	}
}
