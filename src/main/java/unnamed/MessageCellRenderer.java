package unnamed;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a problem's message, whole in the tool tip when the cell cuts it short.
 */
public final class MessageCellRenderer extends DefaultTableCellRenderer {
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean selected,
            boolean focused, int row, int column) {
        super.getTableCellRendererComponent(table, value, selected, focused, row, column);
        // The cast needs String values. A null value removes the tool tip.
        setToolTipText((String) value);
        return this;
    }
}
