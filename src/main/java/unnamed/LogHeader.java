/*
 * Paints the process names of the log's current system, each centred on the x that
 * LogView.getCenter gives for that process, so the names line up with the chart's time lines. Its
 * preferred width is the chart's preferred width and its height is JMSCLog.headerHeight, so header
 * and chart scroll as one. Nothing is drawn while the log has no system.
 */
package unnamed;

import com.talvitec.gui.simulator.JMSCLog;
import com.talvitec.model.system.TalvitecSystem;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * The column header of the message sequence chart: each process name centred over its time line.
 */
public class LogHeader extends JPanel {
    private JMSCLog log;

    public LogHeader(JMSCLog log) {
        this.log = log;
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(log.logView.getPreferredSize().width, JMSCLog.headerHeight);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        TalvitecSystem system = log.getSystem();
        if (system == null) {
            return;
        }
        g.setFont(LogView.headerFont());
        FontMetrics metrics = g.getFontMetrics();
        // Baseline that centres the text vertically in the header: with headerHeight 20, ascent 12
        // and descent 4 it is (20 + 12 - 4) / 2 = 14.
        int y = (JMSCLog.headerHeight + metrics.getAscent() - metrics.getDescent()) / 2;
        for (int p = 0; p < system.getNumberOfProcesses(); p++) {
            String name = system.getProcessName(p);
            g.drawString(name, log.logView.getCenter(p) - metrics.stringWidth(name) / 2, y);
        }
    }
}
