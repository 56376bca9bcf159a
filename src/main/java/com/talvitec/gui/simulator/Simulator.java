package com.talvitec.gui.simulator;

import com.talvitec.engine.Engine;
import com.talvitec.gui.Main;
import com.talvitec.gui.ModePanel;
import com.talvitec.gui.SystemInspector;
import com.talvitec.model.system.SystemState;
import com.talvitec.model.system.TalvitecSystem;
import com.talvitec.model.system.Transition;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import unnamed.EngineTask;
import unnamed.LogDataModel;
import unnamed.ShowTransitionsTask;
import unnamed.SystemModel;
import unnamed.TransitionListModel;
import unnamed.ZoomablePanel;

/**
 * The simulator: the enabled transitions of the current state with Next and Reset, and the trace
 * as a list and as a message sequence chart. The trace list and the chart share one selection;
 * the selected step's state is the current state.
 */
public class Simulator extends ZoomablePanel {
	private SystemInspector inspector;

	/**
	 * The compiled system; a new one starts the simulation over.
	 */
	private SystemModel system;

	/**
	 * The thread that gets the transitions of each new current state.
	 */
	private SuccessorThread thread;

	/**
	 * The state whose transitions the thread gets next; guarded by the thread's lock.
	 */
	private SystemState pendingState;

	/**
	 * The state whose transitions are shown, or null.
	 */
	private SystemState currentState;

	final LogDataModel trace = new LogDataModel();

	final ListSelectionModel selection = new DefaultListSelectionModel();

	final JList transitionList = new JList();

	final JList traceList = new JList(trace);

	final JButton nextButton = new JButton("Next");

	final JButton resetButton = new JButton("Reset");

	final JMSCLog log;

	final ModePanel modePanel = new ModePanel();

	/**
	 * Constructor.
	 * 
	 * @param inspector
	 *            the main window, whose engine simulates
	 * @param system
	 *            the holder of the compiled system
	 */
	public Simulator(SystemInspector inspector, SystemModel system) {
		super();
		setLayout(new BorderLayout());
		this.inspector = inspector;
		this.system = system;

		selection.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		transitionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The trace list and the chart share this one selection model, so a click in either makes
		// that step's state current.
		traceList.setSelectionModel(selection);
		traceList.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list, Object value,
					int index, boolean isSelected, boolean cellHasFocus) {
				String text = (value instanceof Transition) ? ((Transition) value)
						.getEdgeDescription() : "Initial state";
				return super.getListCellRendererComponent(list, text, index,
						isSelected, cellHasFocus);
			}
		});
		log = new JMSCLog(system, trace, selection);

		JPanel buttons = new JPanel(new GridLayout(1, 2));
		buttons.add(nextButton);
		buttons.add(resetButton);
		JPanel transitionPanel = new JPanel(new BorderLayout());
		transitionPanel.add(new JLabel("Enabled Transitions"), BorderLayout.NORTH);
		transitionPanel.add(new JScrollPane(transitionList), BorderLayout.CENTER);
		transitionPanel.add(buttons, BorderLayout.SOUTH);
		JPanel tracePanel = new JPanel(new BorderLayout());
		tracePanel.add(new JLabel("Simulation Trace"), BorderLayout.NORTH);
		tracePanel.add(new JScrollPane(traceList), BorderLayout.CENTER);
		JSplitPane left = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
				transitionPanel, tracePanel);
		left.setResizeWeight(0.5);
		modePanel.setCaption("Simulator");
		modePanel.setLeftComponent(left);
		modePanel.setRightComponent(log);
		add(modePanel, BorderLayout.CENTER);

		nextButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				next();
			}
		});
		resetButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				reset();
			}
		});
		selection.addListSelectionListener(new ListSelectionListener() {
			public final void valueChanged(ListSelectionEvent e) {
				// Adjusting events and empty selections are skipped; clearing the trace leaves no
				// selection and changes no state.
				if (!e.getValueIsAdjusting() && !selection.isSelectionEmpty()) {
					setCurrentState(trace.getState(selection.getMinSelectionIndex()));
				}
			}
		});
		system.addObserver(new Observer() {
			public final void update(Observable o, Object arg) {
				newSystem();
			}
		});

		// The thread must exist before any selection change, because setCurrentState locks on it.
		thread = new SuccessorThread(this);
		newSystem();
	}

	/**
	 * Replace the trace by the given one; its last state becomes current.
	 * 
	 * @param transitions
	 *            the transitions from the initial state
	 * @param loops
	 *            the number of loop transitions at its end (not marked)
	 */
	public void loadTrace(Vector transitions, int loops) {
		// A trace that already exists keeps its initial state at index 0; otherwise the initial
		// state is computed first, in the background.
		if (trace.count > 0) {
			setTrace(trace.getState(0), transitions);
		} else if (system.value != null) {
			start((TalvitecSystem) system.value, transitions);
		}
	}

	/**
	 * Clears the simulation and, if there is a system, starts it at its initial state.
	 */
	private void newSystem() {
		// No state is current and no transitions are shown until the new initial state arrives.
		currentState = null;
		trace.clear();
		transitionList.setModel(new TransitionListModel(new Vector()));
		if (system.value != null) {
			start((TalvitecSystem) system.value, null);
		}
	}

	/**
	 * Gets the initial state in a thread, then makes it and the given steps the trace. With steps
	 * null the trace is set only if it is still empty then.
	 */
	private void start(final TalvitecSystem sys, final Vector steps) {
		new Thread() {
			@Override
			public final void run() {
				Engine engine = inspector.engine;
				try {
					final SystemState initial;
					// Serializes use of the engine with other code that locks the same object.
					synchronized (engine) {
						initial = engine.getInitialState(sys);
					}
					EventQueue.invokeLater(new Runnable() {
						public final void run() {
							// The result is dropped if the system was replaced meanwhile. A start
							// without steps also yields to a trace that was set in the meantime.
							if (system.value == sys && (steps != null || trace.count == 0)) {
								setTrace(initial, steps);
							}
						}
					});
				} catch (final Exception e) {
					EventQueue.invokeLater(new Runnable() {
						public final void run() {
							EngineTask.printError(e);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Sets the trace to the initial state and the steps (may be null), and selects its last step.
	 */
	private void setTrace(SystemState initial, Vector steps) {
		trace.clear();
		trace.add(initial);
		for (int i = 0; steps != null && i < steps.size(); i++) {
			trace.add(steps.get(i));
		}
		// The trace always holds the initial state here, so the index is at least 0. Selecting it
		// makes it current through the selection listener.
		selection.setSelectionInterval(trace.count - 1, trace.count - 1);
	}

	/**
	 * Takes the selected transition: it replaces the steps after the selected step.
	 */
	private void next() {
		int index = transitionList.getSelectedIndex();
		// Next needs both a chosen transition and a selected trace step.
		if (index < 0 || selection.isSelectionEmpty()) {
			return;
		}
		Transition transition = ((TransitionListModel) transitionList.getModel())
				.getTransition(index);
		// This keeps the steps up to and including the selected one. With 5 entries and index 2
		// selected, 3 remain; the new step goes in at index 3, which is then selected.
		trace.truncate(selection.getMinSelectionIndex() + 1);
		trace.add(transition);
		selection.setSelectionInterval(trace.count - 1, trace.count - 1);
	}

	/**
	 * Goes back to the initial state.
	 */
	private void reset() {
		// The trace is empty while the initial state is still being computed.
		if (trace.count > 0) {
			trace.truncate(1);
			selection.setSelectionInterval(0, 0);
		}
	}

	/**
	 * Makes the state current and lets the thread get its transitions.
	 */
	private void setCurrentState(SystemState state) {
		// A selection event that repeats the same state does not query the engine again.
		if (state == currentState) {
			return;
		}
		currentState = state;
		// The old state's transitions are cleared at once, so Next cannot take one of them while
		// the new ones are computed.
		transitionList.setModel(new TransitionListModel(new Vector()));
		synchronized (thread) {
			// Only the latest state is kept. States set before the thread wakes are overwritten
			// and never queried.
			pendingState = state;
			thread.signal();
		}
	}

	/**
	 * Static accessors for the thread and the task that shows its result.
	 */
	public static SystemState takePendingState(Simulator simulator) {
		// The thread calls this while holding its own lock, which guards pendingState.
		SystemState state = simulator.pendingState;
		simulator.pendingState = null;
		return state;
	}

	public static SystemInspector getEngineHolder(Simulator simulator) {
		return simulator.inspector;
	}

	public static SystemModel getSystemHolder(Simulator simulator) {
		return simulator.system;
	}

	public static SystemState getCurrentState(Simulator simulator) {
		return simulator.currentState;
	}

	/**
	 * Shows the transitions of the current state and selects the first.
	 */
	public static void showTransitions(Simulator simulator, Vector transitions) {
		simulator.transitionList.setModel(new TransitionListModel(transitions));
		if (transitions.size() > 0) {
			// The first transition is preselected, so Next works at once.
			simulator.transitionList.setSelectedIndex(0);
		}
	}

	/**
	 * The thread responsible for generating the list of successors.
	 */
	public static final class SuccessorThread extends Thread {
		/**
		 * Set by signal and cleared by run. A signal sent before the thread waits is not lost, and
		 * several signals before it wakes lead to a single pass.
		 */
		private boolean ready = false;

		public final Simulator simulator;

		public SuccessorThread(Simulator simulator) {
			super();

			this.simulator = simulator;

			// The thread starts as soon as it is constructed; simulator is assigned first, so run sees
			// it.
			start();
		}

		/**
		 * Run the thread.
		 */
		@Override
		public final void run() {
			try {
				// The run loop:
				while (true) {
					SystemState source;
					// Wait for the state to become ready.
					synchronized (this) {
						// Looping guards against spurious wakeups.
						while (!ready) {
							wait();
						}

						// Cleared under the lock before querying, so a signal during the query starts
						// another pass.
						ready = false;

						source = Simulator.takePendingState(simulator);
					}

					// Get the transitions, and invoke later to show.
					Engine engine = Simulator.getEngineHolder(this.simulator).engine;
					// Serializes use of the engine with other code that locks the same object.
					synchronized (engine) {
						try {
							final Vector edges = engine.getTransitions(
									(TalvitecSystem) Simulator.getSystemHolder(
											this.simulator).value, source);

							// Swing components are updated only on the event thread.
							EventQueue.invokeLater(new ShowTransitionsTask(this, source, edges));
						} catch (final Exception e) {
							EventQueue.invokeLater(new Runnable() {
								public final void run() {
									e.printStackTrace();
									Main.infoError.handleMessage(e.getMessage());
								}
							});
						}
					}
				}
			} catch (InterruptedException e) {
				// Conclude the run.
				return;
			}
		}

		/**
		 * Wake up the thread.
		 */
		public final synchronized void signal() {
			ready = true;
			// Only this thread waits on its own lock, so a single notify is enough.
			notify();
		}
	}
}
