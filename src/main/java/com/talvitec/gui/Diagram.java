package com.talvitec.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

import unnamed.ZoomablePanel;

/**
 * The zoom target of the main window: the view of the current tab. canZoom and canZoomToFit
 * follow that view; listeners hear their changes, except between beginUpdate and endUpdate.
 */
public class Diagram implements PropertyChangeListener {
	/**
	 * The levels zoomIn and zoomOut step through.
	 */
	private static final double[] STEPS = { 0.25, 0.5, 0.63, 0.75, 1.0, 1.25, 1.5, 2.0, 3.0, 4.0 };

	/**
	 * Copies of the current view's flags, refreshed by update(). Listeners are told when they
	 * change.
	 */
	public boolean canZoom = false, canZoomToFit = false;

	private ZoomablePanel view;
	/**
	 * The zoom last set on each view; a view not in it is at 1.0.
	 */
	private final Map<ZoomablePanel, Double> zooms = new HashMap<ZoomablePanel, Double>();
	private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);
	/**
	 * The depth of nested beginUpdate calls. Each call needs a matching endUpdate, or the flags
	 * stop following the view.
	 */
	private int updates = 0;

	public final ZoomablePanel getView() {
		return view;
	}

	/**
	 * The old view is unhooked so that only the current view's changes reach update.
	 */
	public final void setView(ZoomablePanel view) {
		if (this.view != null) {
			this.view.removePropertyChangeListener(this);
		}
		this.view = view;
		view.addPropertyChangeListener(this);
		update();
	}

	public final double getZoom(ZoomablePanel view) {
		Double zoom = zooms.get(view);
		return zoom == null ? 1.0 : zoom.doubleValue();
	}

	/**
	 * Scales that view and remembers its zoom.
	 */
	public final void setZoom(ZoomablePanel view, double zoom) {
		// Kept per view, so switching tabs keeps each view's own zoom to step from.
		zooms.put(view, zoom);
		view.setScale(zoom);
	}

	public final void setZoom(double zoom) {
		setZoom(view, zoom);
	}

	/**
	 * To the next level above the current zoom, if there is one.
	 */
	public final void zoomIn() {
		double zoom = getZoom(view);
		for (int i = 0; i < STEPS.length; i++) {
			// The 0.001 margin absorbs rounding. At 1.0 this goes to 1.25, not to 1.0 again. After
			// a fit to 0.6 it goes to 0.63. At 4.0 or above nothing changes.
			if (STEPS[i] > zoom + 0.001) {
				setZoom(STEPS[i]);
				return;
			}
		}
	}

	/**
	 * To the next level below the current zoom, if there is one.
	 */
	public final void zoomOut() {
		double zoom = getZoom(view);
		for (int i = STEPS.length - 1; i >= 0; i--) {
			if (STEPS[i] < zoom - 0.001) {
				setZoom(STEPS[i]);
				return;
			}
		}
	}

	/**
	 * Fits the view and remembers the scale it fitted to, which zoomIn and zoomOut step from.
	 */
	public final void zoomToFit() {
		view.zoomToFit();
		// Read back because the view chose the fitted scale itself.
		zooms.put(view, view.getScale());
	}

	public final void addPropertyChangeListener(PropertyChangeListener listener) {
		listeners.addPropertyChangeListener(listener);
	}

	public final void removePropertyChangeListener(PropertyChangeListener listener) {
		listeners.removePropertyChangeListener(listener);
	}

	/**
	 * Holds back updates of canZoom and canZoomToFit until the matching endUpdate.
	 */
	public final void beginUpdate() {
		updates++;
	}

	public final void endUpdate() {
		updates--;
		// update() does nothing until the count is back to 0.
		update();
	}

	/**
	 * Hears the view's canZoom and canZoomToFit changes.
	 */
	public final void propertyChange(PropertyChangeEvent e) {
		if ("canZoom".equals(e.getPropertyName()) || "canZoomToFit".equals(e.getPropertyName())) {
			update();
		}
	}

	private void update() {
		if (updates > 0 || view == null) {
			return;
		}
		boolean couldZoom = canZoom, couldZoomToFit = canZoomToFit;
		canZoom = view.canZoom;
		canZoomToFit = view.canZoomToFit;
		// PropertyChangeSupport fires only when the old and new values differ.
		listeners.firePropertyChange("canZoom", couldZoom, canZoom);
		listeners.firePropertyChange("canZoomToFit", couldZoomToFit, canZoomToFit);
	}
}
