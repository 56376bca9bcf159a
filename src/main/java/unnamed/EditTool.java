/*
 * Defines the hooks an editing tool receives. Subclasses must supply a name and an enabled state,
 * while the reset, activation, action, click and mouse hooks default to doing nothing, so a tool
 * overrides only the ones it handles.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

/**
 * Base class for edit tool implementations.
 */
public abstract class EditTool {
	public abstract String getName();
	public abstract boolean isEnabled();

	public void reset() {}
	public void activate() {}
	public void handleAction(ActionEvent event) {}
	public void handleClick(Point2D point) {}
	public void deactivate() {}
	public void mousePressed(MouseEvent e, Point2D offset) {}
	public void mouseDragged(MouseEvent e, Point2D offset) {}
	public void mouseReleased(MouseEvent e, Point2D offset) {}
	public void mouseMoved(MouseEvent e, Point2D p) {}
}
