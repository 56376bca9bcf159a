package com.talvitec.gui.verifier;

import com.talvitec.engine.Engine;
import com.talvitec.engine.EngineException;
import com.talvitec.engine.QueryFeedback;
import com.talvitec.gui.SystemInspector;
import com.talvitec.gui.simulator.Simulator;
import com.talvitec.model.core2.Document;
import com.talvitec.model.system.TalvitecSystem;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.Timer;

import unnamed.VerifierProperty;
import unnamed.LayoutEngine;
import unnamed.EngineTask;

/**
 * The engine task for verifying all properties in a verifier list.
 */

public class Verification extends EngineTask implements QueryFeedback {
	/**
	 * The simulator to load trace into.
	 */
	public Simulator simulator;

	/**
	 * The verifier which stores the properties.
	 */
	public Verifier verifier;

	/**
	 * The vector of properties to verify.
	 */
	public Vector properties;

	/**
	 * The dialog displayed during execution.
	 */
	public JDialog dialog;

	/**
	 * The inspector in which the verifier is running.
	 */
	public SystemInspector inspector;

	/**
	 * The note label showing current progress.
	 */
	private JLabel note;

	/**
	 * The progress display.
	 */
	private JProgressBar progress;

	/**
	 * The timer updating the progress display while a trace is loaded.
	 */
	private Timer timer;

	/**
	 * The current entry being verified.
	 */
	private int current;

	/**
	 * The document to verify with.
	 */
	private Document document;

	/**
	 * The warning shown before a new trace replaces the current one.
	 */
	private static String loadWarning = "Storing the new trace in the simulator will\n"
			+ "destroy the old one. Continue?";

	/**
	 * Constructor.
	 * 
	 * @param inspector
	 *            the container
	 */
	public Verification(SystemInspector inspector, Vector properties,
			Document document) {
		this.inspector = inspector;
		this.verifier = this.inspector.verifier;
		this.simulator = this.inspector.simulator;
		this.properties = properties;
		this.document = document;

		// A failure while building the dialog is rethrown unchecked, so construction fails.
		try {
			LayoutEngine ui = new LayoutEngine(this);
			JOptionPane pane = new JOptionPane(
					ui.render("xml/VerificationDialog.xml"),
					JOptionPane.INFORMATION_MESSAGE,
					JOptionPane.YES_NO_OPTION, null,
					new String[] { "Cancel" });

			dialog = pane.createDialog(this.inspector,
					"Verification in progress");
			// Any change of the pane value, from Cancel or from closing the window, cancels the
			// engine.
			pane.addPropertyChangeListener(new PropertyChangeListener() {
				public final void propertyChange(PropertyChangeEvent e) {
					if (e.getPropertyName().equals("value")
							|| e.getPropertyName().equals("inputValue")) {
						Verification.this.inspector.engine.cancel();
						Verification.this.verifier.log("Killing server!\n");
					}
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		// Each second the timer copies current into the progress bar. It is started by setLength
		// and stopped by setTrace or by execute.
		timer = new Timer(1000, new ActionListener() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
			 */
			public final void actionPerformed(ActionEvent e) {
				Verification.getProgress(Verification.this).setValue(
						Verification.getCurrent(Verification.this));
			}
		});
	}

	/**
	 * Verify all properties.
	 */
	@Override
	public final void execute(Engine engine) throws EngineException, IOException,
			InterruptedException {
		try {
			// With a null document the current system is used. If no system is found, nothing is
			// verified, but the finally block still closes the dialog.
			TalvitecSystem system = this.document != null ? inspector
					.getSystemOf(this.document) : inspector.getCurrentSystem();

			if (system != null) {
				String options = this.verifier.options.getOptionString();

				// For each property: show it, block in query, then apply the result. Both updates
				// go through invokeLater, so the event thread sees them in this order.
				for (int i = 0; i < this.properties.size(); i++) {
					final int index = i;
					final VerifierProperty property = (VerifierProperty) this.properties
							.get(index);

					// Show which property is being verified.
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							Verification.verifyPropertyAt(Verification.this,
									index);
						}
					});

					// Verify the property.
					final char result = engine.query(system, options, property
							.getFormula(), this);

					// Apply its result.
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							Verification.applyResultOf(Verification.this,
									property, result);
						}
					});
				}
			}
		} finally {
			// Stop the trace getter timer.
			timer.stop();

			// Close the dialog.
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					Verification.this.hideDialog();
				}
			});
		}
	}

	/**
	 * Show dialog.
	 */
	public final void showDialog() {
		// Modal, so this call blocks until hideDialog hides the dialog. The dialog is then
		// disposed and nulled, and a later hideDialog skips it.
		dialog.setModal(true);
		dialog.setVisible(true);
		dialog.dispose();
		dialog = null;
	}

	/**
	 * Hide dialog.
	 */
	public final void hideDialog() {
		// Short pause before hiding the dialog.
		try {
			// Reached through invokeLater, so this pause happens on the event thread.
			Thread.sleep(100);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		if (dialog != null) {
			dialog.setVisible(false);
		}
	}

	/**
	 * Verify the property at the given index.
	 * 
	 * @param index
	 *            the index in the property vector
	 */
	private void verifyProperty(int index) {
		VerifierProperty property = (VerifierProperty)properties.get(index);
		verifier.log(property.getFormula());

		// 4 serves both for in progress and for error. The other codes are 1 satisfied, 2 not
		// satisfied and 3 maybe.
		property.status = 4;

		// The count is one-based for display, so index 0 of 3 reads "1 of 3". The bar value is the
		// number of properties already done.
		note.setText("Verifying property " + (index + 1) + " of "
				+ properties.size() + ".");

		progress.setMaximum(properties.size());
		progress.setValue(index);
	}

	/**
	 * Apply the result of the property query.
	 * 
	 * @param property
	 *            the property that was verified
	 * @param result
	 *            the result; T, F, M or E
	 */
	private void applyResult(VerifierProperty property, char result) {
		// A result character outside T, F, M and E leaves status 4.
		int status = 4;

		switch (result) {
		case 'T':
			verifier.log("Property is satisfied.");
			status = 1;
			break;
		case 'F':
			verifier.log("Property is not satisfied.");
			status = 2;
			break;
		case 'M':
			verifier.log("Property is maybe satisfied.");
			status = 3;
			break;
		case 'E':
			verifier.log("The verification was aborted due to an error. Most likely, this is");
			verifier.log("caused by an out-of-range assignment or out-of-range array lookup.");
			status = 4;
		}

		property.status = status;
	}

	/**
	 * Signal that a trace is being loaded.
	 * 
	 * @param length
	 *            the length of the trace
	 */
	public void setLength(final int length) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				Verification.getProgress(Verification.this).setMaximum(length);
				Verification.getNote(Verification.this).setText(
						"Loading trace...");
			}
		});

		// Reset before the timer starts, so its first tick does not show a count left from a
		// previous trace.
		current = 0;

		timer.start();
	}

	/**
	 * Update a progress bar showing trace loading progress.
	 * 
	 * @param current
	 *            the current state in the trace
	 */
	public void setCurrent(int current) {
		this.current = current;
	}

	/**
	 * Set a trace.
	 * 
	 * @param result
	 *            the result of the query
	 * @param trace
	 *            the trace
	 * @param numberOfLoops
	 *            the number of loop transitions
	 */
	public void setTrace(final char result, final Vector trace,
			final int numberOfLoops) {
		// Stopped before the prompt, so the bar no longer updates while the user decides.
		timer.stop();

		// Load the trace.
		if (trace != null) {
			try {
				// invokeAndWait makes the engine thread wait until the user answers. The inspector
				// is enabled before the question is shown.
				EventQueue.invokeAndWait(new Runnable() {
					// Warn the user.
					public void run() {
						Verification.this.inspector.setEnabled(true);

						int reply = JOptionPane.showConfirmDialog(
								Verification.this.inspector, Verification
										.getLoadWarning(), "Load Trace",
								JOptionPane.YES_NO_OPTION);

						// Load the trace, if the user consents.
						if (reply == JOptionPane.YES_OPTION) {
							Verification.this.simulator.loadTrace(trace,
									numberOfLoops);
						}
					}
				});
			} catch (Exception e) {
				// Ignored.
			}
		}
	}

	/**
	 * Static accessors that the anonymous classes above use to reach private members.
	 */
	public static int getCurrent(Verification verification) {
		return verification.current;
	}
	
	public static JProgressBar getProgress(Verification verification) {
		return verification.progress;
	}

	public static void verifyPropertyAt(Verification verification, int index) {
		verification.verifyProperty(index);
	}

	public static void applyResultOf(Verification verification, VerifierProperty property,
			char result) {
		verification.applyResult(property, result);
	}

	public static JLabel getNote(Verification verification) {
		return verification.note;
	}

	public static String getLoadWarning() {
		return loadWarning;
	}
}
