package unnamed;

import com.talvitec.model.core2.AbstractEventListener;
import com.talvitec.model.core2.AbstractVisitor;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.EventListener;
import com.talvitec.model.core2.Nail;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.Template;

/**
 * Renderer of the nails of a template's edges. A nail's own property changes move its dot.
 */
public class NailRenderer extends NailElement {

    /**
     * One listener serves every nail. A property change updates the element that owns the
     * property.
     */
    private final EventListener listener = new AbstractEventListener() {
        public final void propertyChanged(Property property, String key, Object oldVal, Object newVal) {
            updateElement(property.getParent());
        }
    };

    /**
     * The two label layers follow LocationRenderer's constructor; nails have no labels, so
     * callers pass -1 and they are not kept.
     */
    public NailRenderer(int layer, int labelLayer1, int labelLayer2) {
        // The label layers are ignored.
        super(layer);
    }

    /**
     * The canvas's index when the element belongs to the current template, else null.
     */
    public final EditorView findEditor(Element element) {
        return canvas.getIndexFor(templateOf(element));
    }

    public final void addElements(Template t) {
        // Only nails reach addElement.
        t.acceptSafe(new AbstractVisitor() {
            public final void visitNail(Nail n) {
                addElement(n);
            }
        });
    }

    @Override
    public final void addListeners(Element element) {
        // The same listener instance is added here and removed below, so the two calls pair
        // exactly.
        element.addListener(listener);
    }

    @Override
    public final void removeListeners(Element element) {
        element.removeListener(listener);
    }
}
