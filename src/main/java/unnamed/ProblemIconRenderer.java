/*
 * Renders the kind column. The superclass gets a null value, so the cell shows only an icon, and
 * the kind string becomes the tool tip. Any value other than "error" gets the warning icon.
 */
package unnamed;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Shows a problem's kind ("error" or "warning") as the look and feel's error or warning icon,
 * scaled down to a table row, and keeps its column just wide enough for it.
 */
public final class ProblemIconRenderer extends DefaultTableCellRenderer {
    private static final int SIZE = 14;

    public ProblemIconRenderer() {
        setHorizontalAlignment(JLabel.CENTER);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean selected,
            boolean focused, int row, int column) {
        // The value is passed as null so the label draws no text.
        super.getTableCellRendererComponent(table, null, selected, focused, row, column);
        setIcon(scaled(UIManager.getIcon("error".equals(value) ? "OptionPane.errorIcon" : "OptionPane.warningIcon")));
        setToolTipText((String) value);
        TableColumn tableColumn = table.getColumnModel().getColumn(column);
        // The check makes only the first render set the widths. SIZE + 8 is 22 pixels: the icon
        // plus 4 on each side.
        if (tableColumn.getMaxWidth() != SIZE + 8) {
            tableColumn.setPreferredWidth(SIZE + 8);
            tableColumn.setMaxWidth(SIZE + 8);
        }
        return this;
    }

    /**
     * Returns null when the look and feel has no such icon. Otherwise the wrapper reports 14 by 14
     * and paints the original scaled into that square; a 32 by 32 icon is scaled by 14 / 32 =
     * 0.4375 each way.
     */
    private static Icon scaled(final Icon icon) {
        if (icon == null) {
            return null;
        }
        return new Icon() {
            public void paintIcon(Component c, Graphics g, int x, int y) {
                // Translation and scale go on a copy of the graphics, disposed afterwards, so the
                // caller's graphics keeps its transform.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.translate(x, y);
                g2.scale((double) SIZE / icon.getIconWidth(), (double) SIZE / icon.getIconHeight());
                icon.paintIcon(c, g2, 0, 0);
                g2.dispose();
            }

            public int getIconWidth() {
                return SIZE;
            }

            public int getIconHeight() {
                return SIZE;
            }
        };
    }
}
