/*
 * Runs a SetPropertyCommand for the text, then sets x and y on the resulting local property of the
 * element.
 */
package com.talvitec.model.core2;

/**
 * Sets a label's text and its position as one step.
 */
public class SetPropertyWithPositionCommand implements Command {
    private final Command text;
    private final Element element;
    private final String name;
    private final int x, y;
    private Command position;

    public SetPropertyWithPositionCommand(Element element, String name, Object value, int x, int y) {
        this.text = new SetPropertyCommand(element, name, value);
        this.element = element;
        this.name = name;
        this.x = x;
        this.y = y;
    }

    public void execute() {
        text.execute();
        // The property is only surely local after text.execute, so it is fetched here and the
        // position commands are rebuilt on each execute.
        Property p = element.getLocalProperty(name);
        position = new CompoundCommand(new Command[] {
            new SetPropertyCommand(p, "x", x), new SetPropertyCommand(p, "y", y) });
        position.execute();
    }

    public void undo() {
        // Position is undone first, while the label property is still local; undoing the text may
        // remove it.
        position.undo();
        text.undo();
    }
}
