package unnamed;

import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Template;

import java.awt.Graphics2D;

/**
 * Callback interface for use with EditorView.
 */
public interface EditorListener {
	/**
	 * Receives generic editor events together with the document they belong to.
	 */
	void handleEvent(EditorEvent event, int id, Document doc);
	
	/*
	 * Related to document/definitions:
	 */
	void documentChanged(Document doc);
	void templateChanged(Template t);
	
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
	 * Called when the selection state of a handle changes in the given editor.
	 */
	void setSelected(EditorView editor, int handle, boolean selected);
}
