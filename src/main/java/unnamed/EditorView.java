package unnamed;

import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The element index of the canvas: one entry per drawn element, with its layer, its bounds (min x,
 * min y, max x, max y) and its selected and highlighted state. A removed entry keeps its index but
 * holds no element, so indices held elsewhere stay valid.
 */
public class EditorView {

    /**
     * The number of entries, removed ones included. Valid indices run from 0 to count - 1.
     */
    public int count = 0;
    /**
     * The paint order holds entry indices sorted by layer. It is valid only after refreshOrder.
     */
    public int[] order = new int[16];
    /**
     * Four doubles per entry, so entry i starts at i * 4.
     */
    public double[] bounds = new double[64];
    public Object[] elements = new Object[16];
    private int[] layers = new int[16];
    private boolean[] selected = new boolean[16];
    private boolean[] highlighted = new boolean[16];
    private boolean orderValid = true;

    /**
     * Sorts the paint order by layer, keeping index order within a layer.
     */
    public final void refreshOrder() {
        if (!orderValid) {
            Integer[] sorted = new Integer[count];
            for (int i = 0; i < count; i++) {
                sorted[i] = i;
            }
            // Arrays.sort on objects is stable, which is what keeps index order within a layer.
            Arrays.sort(sorted, Comparator.comparingInt(i -> layers[i]));
            for (int i = 0; i < count; i++) {
                order[i] = sorted[i];
            }
            orderValid = true;
        }
    }

    public final boolean isVisible(int i) {
        // This is false exactly for removed entries.
        return elements[i] != null;
    }

    public final int getLayer(int i) {
        return layers[i];
    }

    /**
     * Index of the element in the layer, or -1 (always for null, which marks removed entries).
     */
    public final int indexOf(Object element, int layer) {
        for (int i = 0; element != null && i < count; i++) {
            // Elements are compared by identity, and the same object on another layer does not
            // match.
            if (elements[i] == element && layers[i] == layer) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Union of the bounds of all entries; the unit square when there are none.
     */
    public final Rectangle2D getBounds() {
        Rectangle2D result = null;
        for (int i = 0; i < count; i++) {
            // Removed entries are skipped, so their NaN bounds never reach the union.
            if (elements[i] != null) {
                int p = i << 2;
                Rectangle2D r = new Rectangle2D.Double(bounds[p], bounds[p + 1], bounds[p + 2] - bounds[p], bounds[p + 3] - bounds[p + 1]);
                if (result == null) {
                    result = r;
                } else {
                    result.add(r);
                }
            }
        }
        return result != null ? result : new Rectangle2D.Double(0, 0, 1, 1);
    }

    public final boolean isSelected(int i) {
        return selected[i];
    }

    public final void setSelected(int i, boolean b) {
        selected[i] = b;
    }

    public final boolean isHighlighted(int i) {
        return highlighted[i];
    }

    public final void setHighlighted(int i, boolean b) {
        highlighted[i] = b;
    }

    public final Object getElement(int i) {
        return elements[i];
    }

    public final void setBounds(int i, double minx, double miny, double maxx, double maxy) {
        int p = i << 2;
        bounds[p] = minx;
        bounds[p + 1] = miny;
        bounds[p + 2] = maxx;
        bounds[p + 3] = maxy;
    }

    /**
     * Appends an entry and returns its index; the caller sets its bounds.
     */
    public final int add(Object element, int layer) {
        // When full, every array doubles together, with bounds keeping four slots per entry.
        // Capacity starts at 16, so doubling never stays at 0.
        if (count == elements.length) {
            int n = count * 2;
            order = Arrays.copyOf(order, n);
            bounds = Arrays.copyOf(bounds, n * 4);
            elements = Arrays.copyOf(elements, n);
            layers = Arrays.copyOf(layers, n);
            selected = Arrays.copyOf(selected, n);
            highlighted = Arrays.copyOf(highlighted, n);
        }
        elements[count] = element;
        layers[count] = layer;
        // The new entry has no paint-order slot until refreshOrder runs again.
        orderValid = false;
        return count++;
    }

    /**
     * Empties the entry. Its bounds become NaN, so no box test, paint or area selection meets it.
     */
    public final void remove(int i) {
        elements[i] = null;
        selected[i] = highlighted[i] = false;
        setBounds(i, Double.NaN, Double.NaN, Double.NaN, Double.NaN);
    }
}
