/*
 * Lays out and paints the chart and turns mouse presses back into steps. All processes share one
 * column width, computed lazily by validateColumns and cached until the model listener clears
 * valid. Row geometry comes from stepTop, stepBottom and stepAt, which paintComponent,
 * getPreferredSize, updateView and the mouse listener all share. A press selects its step through
 * the log's selection model. setSelectedIndex holds the highlighted step.
 */
package unnamed;

import com.talvitec.gui.simulator.JMSCLog;
import com.talvitec.model.system.SystemEdge;
import com.talvitec.model.system.TalvitecSystem;
import com.talvitec.model.system.Transition;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * The message sequence chart of a trace, drawn with the settings of JMSCLog: a time line per
 * process, and for each step an arrow between the processes of a synchronisation (or a mark on
 * the one process of an internal edge) labelled with the edge description, then the locations of
 * the processes that moved. Step 0 shows every initial location. Step k takes two rows of
 * logEventHeight (message, then locations); step 0 only the location row.
 */
public class LogView extends JPanel {
    /**
     * False when the system or the trace changed; the columns are then laid out again.
     */
    public boolean valid = false;

    /**
     * Source of the trace model, the system, the selection model and the header view.
     */
    private JMSCLog log;
    /**
     * Highlighted step, or -1 for none.
     */
    private int selected = -1;
    /**
     * Width of every process column, including its horizontal spacing; read it only through
     * getCenter or after validateColumns.
     */
    private int columnWidth;

    public LogView(JMSCLog log) {
        this.log = log;
        setBackground(Color.white);
        // Any change in the trace can bring a wider location name, so every kind of change marks
        // the layout stale.
        log.model.addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent e) {
                changed();
            }
            public void intervalRemoved(ListDataEvent e) {
                changed();
            }
            public void contentsChanged(ListDataEvent e) {
                changed();
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // A y above the top margin gives -1; a step below the last row is turned away by
                // isPastLastRow, since stepAt has no upper bound.
                int step = stepAt(e.getY());
                if (step >= 0 && !LogView.this.log.isPastLastRow(step)) {
                    LogView.this.log.selectionModel.setSelectionInterval(step, step);
                }
            }
        });
    }

    public void setSelectedIndex(int index) {
        selected = index;
        repaint();
    }

    /**
     * Scrolls the selected step into view and repaints.
     */
    public void updateView() {
        if (selected >= 0) {
            // Asks to show the step's message row and location row: a strip one pixel wide at x 0,
            // so the step's rows become visible.
            scrollRectToVisible(new Rectangle(0, stepTop(selected), 1, stepBottom(selected) - stepTop(selected)));
        }
        repaint();
    }

    /**
     * The x of the time line of the given process.
     */
    public int getCenter(int process) {
        validateColumns();
        // Skips the left margin and the step-number column, then goes to the middle of the
        // process's column: with margin 10, timeLineWidth 20 and columnWidth 80, process 2 is at
        // 10 + 20 + 160 + 40 = 230.
        return JMSCLog.logLeftMargin + JMSCLog.timeLineWidth + process * columnWidth + columnWidth / 2;
    }

    @Override
    public Dimension getPreferredSize() {
        TalvitecSystem system = log.getSystem();
        int processes = (system == null) ? 0 : system.getNumberOfProcesses();
        // Without a system the trace is treated as empty, so the height falls to two top margins.
        int count = (system == null) ? 0 : log.model.getSize();
        validateColumns();
        // The left margin is repeated on the right. The top margin is also added below the last
        // step, as space at the bottom.
        return new Dimension(2 * JMSCLog.logLeftMargin + JMSCLog.timeLineWidth + processes * columnWidth,
                (count == 0 ? JMSCLog.logTopMargin : stepBottom(count - 1)) + JMSCLog.logTopMargin);
    }

    private void changed() {
        // Cleared before revalidate so that the layout pass that follows recomputes the columns
        // through getPreferredSize.
        valid = false;
        revalidate();
        // The header takes its width from this view's preferred width, so it has to be laid out
        // again too.
        if (log.headerView != null) {
            log.headerView.revalidate();
        }
    }

    private void validateColumns() {
        if (valid) {
            return;
        }
        // Set before the work, so with no system the width stays 0 and is not computed again until
        // the next change.
        valid = true;
        columnWidth = 0;
        TalvitecSystem system = log.getSystem();
        if (system == null) {
            return;
        }
        FontMetrics header = getFontMetrics(headerFont());
        FontMetrics state = getFontMetrics(stateFont());
        for (int p = 0; p < system.getNumberOfProcesses(); p++) {
            columnWidth = Math.max(columnWidth, header.stringWidth(system.getProcessName(p)));
            // Looks at every process's location in every state of the trace, so the cost grows
            // with processes times steps.
            for (int k = 0; k < log.model.getSize(); k++) {
                String location = ((LogDataModel)log.model).getState(k).getLocation(p);
                columnWidth = Math.max(columnWidth, state.stringWidth(location) + 2 * JMSCLog.logEventMargin);
            }
        }
        // Spacing on both sides, so two of the widest boxes side by side still stay 2 *
        // logEventHorizontalSpacing apart.
        columnWidth += 2 * JMSCLog.logEventHorizontalSpacing;
    }

    private int stepTop(int step) {
        // Step 0 has only its location row; step k from 1 on starts at row 2k - 1, its message
        // row. With margin 10 and height 20, step 0 spans 10 to 30, step 1 spans 30 to 70 and step
        // 2 spans 70 to 110.
        return JMSCLog.logTopMargin + Math.max(0, 2 * step - 1) * JMSCLog.logEventHeight;
    }

    private int stepBottom(int step) {
        // The bottom of row 2k, the location row of step k.
        return JMSCLog.logTopMargin + (2 * step + 1) * JMSCLog.logEventHeight;
    }

    private int stepAt(int y) {
        if (y < JMSCLog.logTopMargin) {
            return -1;
        }
        // Inverse of stepTop and stepBottom: row r = (y - margin) / height, and step = (r + 1) /
        // 2. Rows 1 and 2 give step 1; y 45 gives r 1 and step 1 with the numbers above.
        return ((y - JMSCLog.logTopMargin) / JMSCLog.logEventHeight + 1) / 2;
    }

    static Font headerFont() {
        return new Font(JMSCLog.headerFontName, JMSCLog.headerFontStyle, JMSCLog.headerFontSize);
    }

    private static Font stateFont() {
        return new Font(JMSCLog.logStateFontName, JMSCLog.logStateFontStyle, JMSCLog.logStateFontSize);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        TalvitecSystem system = log.getSystem();
        if (system == null) {
            return;
        }
        validateColumns();
        LogDataModel data = (LogDataModel)log.model;
        int count = data.getSize();
        int height = JMSCLog.logEventHeight;
        if (count == 0) {
            return;
        }

        // The range check skips a selection left beyond the end after the trace was truncated.
        if (selected >= 0 && selected < count) {
            g.setColor(UIManager.getColor("List.selectionBackground"));
            g.fillRect(0, stepTop(selected), getWidth(), stepBottom(selected) - stepTop(selected));
        }
        g.setColor(Color.gray);
        for (int p = 0; p < system.getNumberOfProcesses(); p++) {
            g.drawLine(getCenter(p), JMSCLog.logTopMargin, getCenter(p), stepBottom(count - 1));
        }

        Font timeFont = new Font(JMSCLog.timeLineFontName, Font.PLAIN, JMSCLog.timeLineFontSize);
        Font messageFont = new Font(JMSCLog.logMessageFontName, JMSCLog.logMessageFontStyle, JMSCLog.logMessageFontSize);
        for (int k = 0; k < count; k++) {
            // Top of step k's location row, the last row of the step.
            int stateRow = stepBottom(k) - height;
            boolean[] moved = new boolean[system.getNumberOfProcesses()];
            Object step = data.getElementAt(k);
            if (step instanceof Transition) {
                SystemEdge[] edges = ((Transition)step).getEdges();
                // The arrow runs logEventMargin above the location row, near the bottom of the
                // message row.
                int y = stateRow - JMSCLog.logEventMargin;
                // The sender is the last edge whose description contains '!'; with none, edge 0 is
                // the origin.
                int from = 0;
                for (int i = 0; i < edges.length; i++) {
                    moved[edges[i].getProcess()] = true;
                    if (edges[i].getDescription().indexOf('!') >= 0) {
                        from = i;
                    }
                }
                int x1 = getCenter(edges[from].getProcess());
                int left = x1 + JMSCLog.logEventMargin;
                g.setColor(Color.black);
                // A single edge is an internal move: a dot is drawn, and the arrow loop draws
                // nothing because its only edge is the origin.
                if (edges.length == 1) {
                    g.fillOval(x1 - JMSCLog.logArrowWidth, y - JMSCLog.logArrowWidth, 2 * JMSCLog.logArrowWidth, 2 * JMSCLog.logArrowWidth);
                }
                for (int i = 0; i < edges.length; i++) {
                    if (i != from) {
                        int x2 = getCenter(edges[i].getProcess());
                        // The arrowhead points toward the receiver; for equal x the direction is
                        // -1.
                        int dir = (x2 > x1) ? 1 : -1;
                        g.drawLine(x1, y, x2, y);
                        g.fillPolygon(new int[] { x2, x2 - dir * JMSCLog.logArrowLength, x2 - dir * JMSCLog.logArrowLength },
                                new int[] { y, y - JMSCLog.logArrowWidth, y + JMSCLog.logArrowWidth }, 3);
                        // The label starts at the leftmost arrow end plus the margin.
                        left = Math.min(left, Math.min(x1, x2) + JMSCLog.logEventMargin);
                    }
                }
                g.setFont(messageFont);
                g.drawString(((Transition)step).getEdgeDescription(), left, y - JMSCLog.logArrowWidth - 2);
            } else {
                // The initial state shows the location of every process.
                Arrays.fill(moved, true);
            }

            g.setColor(Color.black);
            g.setFont(timeFont);
            // Step number in the column left of the time lines, roughly centred in the location
            // row.
            g.drawString(Integer.toString(k), JMSCLog.logLeftMargin, stateRow + height / 2 + JMSCLog.timeLineFontSize / 2);
            g.setFont(stateFont());
            FontMetrics metrics = g.getFontMetrics();
            int boxHeight = height - 2 * JMSCLog.logEventMargin;
            for (int p = 0; p < moved.length; p++) {
                if (moved[p]) {
                    String location = data.getState(k).getLocation(p);
                    int w = metrics.stringWidth(location) + 2 * JMSCLog.logEventMargin;
                    // The box is centred on the process's time line, and as wide as the text plus
                    // a margin on each side.
                    int x = getCenter(p) - w / 2, y = stateRow + JMSCLog.logEventMargin;
                    g.setColor(Color.white);
                    // Filled white first, so the time line does not show through the box.
                    g.fillRoundRect(x, y, w, boxHeight, JMSCLog.logRoundCorner, JMSCLog.logRoundCorner);
                    g.setColor(Color.black);
                    g.drawRoundRect(x, y, w, boxHeight, JMSCLog.logRoundCorner, JMSCLog.logRoundCorner);
                    g.drawString(location, x + JMSCLog.logEventMargin,
                            y + (boxHeight + metrics.getAscent() - metrics.getDescent()) / 2);
                }
            }
        }
    }
}
