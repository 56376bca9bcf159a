package com.talvitec.gui.simulator;

import com.talvitec.engine.Engine;
import com.talvitec.gui.Main;
import com.talvitec.model.system.SystemState;
import com.talvitec.model.system.TalvitecSystem;

import java.awt.EventQueue;
import java.util.Vector;

import unnamed.ShowTransitionsTask;

/**
 * The thread responsible for generating the list of successors.
 */

public final class SuccessorThread extends Thread {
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
		notify();
	}
}
