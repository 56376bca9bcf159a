package com.talvitec.model.core2;

/**
 * Commands executed in order and undone in reverse order, as one step.
 */
public class CompoundCommand implements Command {
    private final Command[] commands;

    public CompoundCommand(Command[] commands) {
        this.commands = commands;
    }

    public void execute() {
        for (Command c : commands) {
            c.execute();
        }
    }

    public void undo() {
        // Reverse order, so each undo finds the state its own command left behind.
        for (int i = commands.length - 1; i >= 0; i--) {
            commands[i].undo();
        }
    }
}
