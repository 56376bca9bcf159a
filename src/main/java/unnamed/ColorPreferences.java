/*
 * Saves and restores the public static non-final fields of a given class in one user preferences
 * node by reflection, using the key prefix plus field name. Colour fields are stored as text. The
 * static initializer indexes the Color constants by name and by RGB hex, so colorToString can
 * write a constant's name where one matches and parseColor can read a name or a hex string back.
 * Failures are caught one field at a time, so a bad field or stored value does not stop a load or
 * save.
 */
package unnamed;

import java.awt.Color;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

/**
 * Global access to user preference settings.
 */
public abstract class ColorPreferences {
    /**
     * Maps each Color constant name to its Color, and each constant's RGB hex value (alpha left
     * out) to its name.
     */
    private static final Map colorsByName = new HashMap();
    /**
     * Shared by loadFields and saveFields. It is one fixed node under the user root, so callers'
     * keys differ only by their prefix.
     */
    private static Preferences prefs = Preferences.userRoot().node("/com/talvitec/gui");

    static {
        try {
            // Every public field of Color is scanned, but only fields whose type is Color are
            // indexed. An exception outside the inner catch leaves the map holding whatever was
            // put before it.
            Class cls = Class.forName("java.awt.Color");
            Field[] fields = cls.getFields();
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                String type = field.getType().getName();
                if (type.equals("java.awt.Color")) {
                    try {
                        Color c = (Color)field.get(null);
                        String name = field.getName();
                        colorsByName.put(name, c);
                        // Where two constants share an RGB value, the hex key keeps whichever name
                        // was put last.
                        colorsByName.put(Integer.toHexString(0x00FFFFFF & c.getRGB()), name);
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }
    }


    public static void loadFields(Class cls, String prefix) {
        Field[] fields = cls.getFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            String type = field.getType().getName();
            int modifiers = field.getModifiers();

            // The field's current value is the default, so a key with no stored entry leaves the
            // field unchanged. Types other than the six handled, wrapper types such as Boolean
            // included, are skipped.
            if (!Modifier.isFinal(modifiers) && Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers)) {
                try {
                    String key = prefix + '.' + field.getName();
                    // For a Color field, stored text that parseColor cannot read sets the field to
                    // null.
                    if (type.equals("boolean"))
                        field.setBoolean(null, prefs.getBoolean(key, field.getBoolean(null)));
                    else if (type.equals("int"))
                        field.setInt(null, prefs.getInt(key, field.getInt(null)));
                    else if (type.equals("float"))
                        field.setFloat(null, prefs.getFloat(key, field.getFloat(null)));
                    else if (type.equals("double"))
                        field.setDouble(null, prefs.getDouble(key, field.getDouble(null)));
                    else if (type.equals("java.awt.Color"))
                        field.set(null, parseColor(prefs.get(key, colorToString((Color)field.get(null)))));
                    else if (type.equals("java.lang.String"))
                        field.set(null, prefs.get(key, (String)field.get(null)));
                } catch (Exception e) {
                }
            }
        }
    }

    public static void saveFields(Class cls, String prefix) {
        Field[] fields = cls.getFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            String type = field.getType().getName();
            int modifiers = field.getModifiers();

            try {
                // Uses the same filter and key scheme as loadFields, so values saved under a
                // prefix load back under that prefix. A null String field makes Preferences.put
                // throw, and the catch skips that key.
                if (!Modifier.isFinal(modifiers) && Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers)) {
                    String key = prefix + '.' + field.getName();
                    if (type.equals("boolean"))
                        prefs.putBoolean(key, field.getBoolean(null));
                    else if (type.equals("int"))
                        prefs.putInt(key, field.getInt(null));
                    else if (type.equals("float"))
                        prefs.putFloat(key, field.getFloat(null));
                    else if (type.equals("double"))
                        prefs.putDouble(key, field.getDouble(null));
                    else if (type.equals("java.awt.Color"))
                        prefs.put(key, colorToString((Color)field.get(null)));
                    else if (type.equals("java.lang.String"))
                        prefs.put(key, (String)field.get(null));
                }
            } catch (Exception e) {
            }
        }
    }


    public static Color parseColor(String value) {
        if (value == null)
            return null;

        Color result = null;

        // A name key maps to a Color while a hex key maps to a String. So only a constant name
        // such as "red" returns here; a hex string falls through to parsing.
        Object nameResult = colorsByName.get(value);
        if (nameResult instanceof Color) {
            result = (Color)nameResult;
        } else {
            // Text after the first '#' is kept, so "#ff0000" becomes "ff0000". Text without '#'
            // gives index -1 and is kept whole. A lone trailing '#' is left in place and fails to
            // parse.
            int endIndex = value.indexOf('#');
            if (endIndex + 1 < value.length())
                value = value.substring(endIndex + 1);

            try {
                // Color(int) ignores the top byte and gives an opaque colour. Non-hex text, or
                // eight digits above 7fffffff such as "ff000000", throws and leaves the result
                // null.
                result = new Color(Integer.parseInt(value, 16));
            } catch (Exception e) {
            }
        }

        return result;
    }

    /**
     * A null colour becomes "black". Otherwise the alpha is masked off and the hex is looked up
     * for a constant name; red gives its constant's name, 0x123456 gives "#123456".
     */
    public static String colorToString(Color color) {
        if (color == null)
            return "black";

        // toHexString drops leading zeros, so 0x00000A gives "a" and then "#a", which parseColor
        // reads back to the same colour.
        String hex = Integer.toHexString(0x00FFFFFF & color.getRGB());
        Object value = colorsByName.get(hex);

        if (value == null)
            return "#" + hex;
        else
            return value.toString();
    }
}
