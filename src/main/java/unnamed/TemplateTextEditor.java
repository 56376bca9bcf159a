package unnamed;

import com.talvitec.model.core2.AbstractEventListener;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.EventListener;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.SetPropertyCommand;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import org.syntax.jedit.JEditTextArea;
import org.syntax.jedit.SyntaxDocument;
import org.syntax.jedit.TextAreaDefaults;

/**
 * Text editor of one text property of an element, such as a template's declarations. It shows
 * the property's value and follows its changes (undo, redo); edited text goes back to the model
 * as a command when the editor loses the focus, loads another property or is refreshed.
 */
public class TemplateTextEditor extends JEditTextArea {
    private Document document;
    private Element element;
    private String property;

    private EventListener propertyListener = new AbstractEventListener() {
        @Override
        public void propertyChanged(Property p, String name, Object oldValue, Object newValue) {
            // Changes to the element's other properties are ignored.
            if (name.equals(property)) {
                showText();
            }
        }
    };

    public TemplateTextEditor(TextAreaDefaults defaults) {
        super(defaults);
        // TextAreaDefaults.getDefaults() hands every text area the same document
        setDocument(new SyntaxDocument());
        // Leaving the editor commits the typed text to the model.
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                refreshText();
            }
        });
    }

    /**
     * Shows the text of the element's property, after writing back the edits of the one shown
     * before.
     */
    public void load(Document document, Element element, String property) {
        // Pending edits are written back while the old element and property are still set; after
        // the assignments below they would go to the new property.
        refreshText();
        // Null only before the first load.
        if (this.element != null) {
            this.element.removeListener(propertyListener);
        }
        this.document = document;
        this.element = element;
        this.property = property;
        // The element must not be null, as addListener is called on it directly.
        element.addListener(propertyListener);
        showText();
        setCaretPosition(0);
    }

    /**
     * Writes the edited text back as an undoable command, if it differs from the property.
     */
    public void refreshText() {
        // The element is null until the first load. Unchanged text runs no command.
        if (element != null && !getText().equals(valueText())) {
            document.execute(new SetPropertyCommand(element, property, getText()));
        }
    }

    private void showText() {
        String text = valueText();
        // The editor's own command comes back through the listener with equal text, and is not set
        // again.
        if (!text.equals(getText())) {
            setText(text);
        }
    }

    private String valueText() {
        Object value = element.getPropertyValue(property);
        // A property without a value shows as empty text.
        return value == null ? "" : value.toString();
    }
}
