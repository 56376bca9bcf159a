/*
 * Gives one selected element the emphasis fill colour, and repaints both the old and the new
 * selection when it changes.
 */
package unnamed;

import com.talvitec.model.core2.Element;

import java.awt.Color;

/**
 * Highlighter that emphasizes the selected element.
 */
final public class NailHighlighter extends NailRenderer {
    private Element selectedElement = null;

    public NailHighlighter(int layer) {
        super(layer, -1, -1);
    }

	@Override
	public final Color getFillColor(EditorView editor, int handle, Color color) {
		// Elements are compared by identity; every other element keeps the inherited fill.
		return
		    editor.getElement(handle) == selectedElement
		        ? EMPH_COL
		        : super.getFillColor(editor, handle, color);
	}
    
    private void repaintSelection() {
        if (selectedElement != null) {       
            // When no editor holds the element, nothing is repainted.
            EditorView editor = findEditor(selectedElement);
            if (editor != null)                
		        canvas.repaintElement(editor.indexOf(selectedElement, layer));
        }
    }
    
    public final void setSelectedElement(Element node) {
        // The old element is repainted before the field changes and the new one after, so one
        // loses the emphasis and the other gains it. Setting the same element again, null
        // included, does nothing.
        if (selectedElement != node) {            
            repaintSelection();
            selectedElement = node;
            repaintSelection();
        }
    }
}
