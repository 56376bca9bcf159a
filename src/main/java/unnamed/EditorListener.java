package unnamed;

import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Template;

import java.awt.Graphics2D;

/**
 * Callback interface for use with EditorView.
 */
public interface EditorListener {
	/**
	 * Attaches to the canvas as the given layer and listens to the document.
	 */
	void attach(EditorCanvas canvas, int layer, Document doc);
	
	/*
	 * Related to document/definitions:
	 */
	void detach(Document doc);
	void addElements(Template t);
	
	/**
	 * Paints the element with the given handle.
	 */
	void paintElement(EditorView editor, int handle, Graphics2D g);

	/**
	 * Hit tests the element with the given handle.
     *
	 * @return true if the point hits the element
	 */
	boolean hitTest(EditorView editor, int handle, double x, double y);
	
	/**
	 * Called when the handle gains or loses the focus (highlight) in the given editor.
	 */
	void setStateSelected(EditorView editor, int handle, boolean selected);
}
