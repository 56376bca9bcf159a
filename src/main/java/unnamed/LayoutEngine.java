package unnamed;

import java.lang.reflect.Field;
import java.util.Map;

import org.swixml.SwingEngine;

import com.talvitec.gui.editor.DomTextField;

/**
 * SwixML engine that also fills private fields of the client, and knows the custom tags of the
 * layouts. Layouts are class path resources such as "xml/NAME.xml".
 */
public class LayoutEngine extends SwingEngine {
	/**
	 * Registers the custom tags before any layout is read.
	 */
	public LayoutEngine() {
		super();
		registerTags();
	}

	/**
	 * The client's fields are filled from the ids of each layout that is rendered for it.
	 */
	public LayoutEngine(Object client) {
		super(client);
		registerTags();
	}

	private void registerTags() {
		// The tag library is shared by all engines, so registering twice is harmless.
		getTaglib().registerTag("DomTextField", DomTextField.class);
	}

	/**
	 * Fills every field of the client class and its superclasses, private ones too, whose name is
	 * a layout id and whose type accepts the component with that id.
	 */
	@Override
	protected void mapMembers(Object client) {
		Map ids = getIdMap();
		// Stops below Object. Same-named fields in a subclass and in a superclass both get the
		// component.
		for (Class c = client.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			Field[] fields = c.getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				Object component = ids.get(fields[i].getName());
				// isInstance is false for null and for primitive field types, so those fields are
				// left untouched.
				if (fields[i].getType().isInstance(component)) {
					try {
						// Needed to write private fields.
						fields[i].setAccessible(true);
						fields[i].set(client, component);
					} catch (Exception e) {
						// fields that cannot be set (such as the JDK's own) keep their value
					}
				}
			}
		}
	}
}
