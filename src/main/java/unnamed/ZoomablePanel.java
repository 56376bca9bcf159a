/*
 * Base panel that reports whether zooming and zoom-to-fit are possible as bound properties. Its
 * zoom and scale hooks do nothing and the scale stays 1.0 until a subclass overrides them.
 */
package unnamed;

import javax.swing.JPanel;

public class ZoomablePanel extends JPanel {
	public boolean canZoom = false, canZoomToFit = false;

	public final void setCanZoom(boolean canZoom) {
		boolean wasCanZoom = this.canZoom;
		this.canZoom = canZoom;
		// The change event fires only when the value differs, so setting the same flag again
		// notifies no one. Assigning the public field directly notifies no one at all.
		firePropertyChange("canZoom", wasCanZoom, this.canZoom);
	}

	public final void setCanZoomToFit(boolean canZoomToFit) {
		boolean wasCanZoomToFit = this.canZoomToFit;
		this.canZoomToFit = canZoomToFit;
		firePropertyChange("canZoomToFit", wasCanZoomToFit, this.canZoomToFit);
	}

	public void setScale(double d) {}
	public double getScale() { return 1.0; }
	public void zoomIn() {}
	public void zoomOut() {}
	public void zoomToFit() {}
	public void zoomToActual() {}
	public void refreshZoom() {}

	/**
	 * Edit operations and view switching are no-ops here; the editor overrides them.
	 */
	public void undoEdit() {}
	public void redoEdit() {}
	public void deleteSelection() {}
	public void activate() {}
	public void deactivate() {}
}
