/*
 * Runnable that executes one EngineTask against the inspector's engine on whatever thread runs it,
 * and reports any Throwable through EngineTask.printError.
 */
package com.talvitec.gui;

import java.awt.EventQueue;

import unnamed.EngineTask;

public final class EngineTaskRunner implements Runnable {
    public final EngineTask task;
    public final SystemInspector inspector;

    public EngineTaskRunner(SystemInspector inspector, EngineTask engineTask) {
        this.inspector = inspector;
        this.task = engineTask;
    }

    @Override
    public final void run() {
        try {
            this.task.execute(SystemInspector.getEngine(this.inspector));
        } catch (Throwable e) {
            // The error is reported through invokeLater so that it is shown on the Swing event
            // thread, whichever thread ran the task.
            EventQueue.invokeLater(new Runnable() {
                @Override
                public final void run() {
                    EngineTask.printError(e);
                }
            });
        }
    }
}
