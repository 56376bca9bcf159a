package unnamed;

import com.talvitec.engine.Problem;
import com.talvitec.model.core2.Document;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * The problems found in the document at its last upload: column 0 the kind ("error" or
 * "warning"), column 1 the message.
 */
public final class ProblemTableModel extends AbstractTableModel {
    private static final String[] COLUMNS = { "Kind", "Message" };

    private Vector problems = new Vector();

    /**
     * Shows a copy of the problems (Problem objects) of that document.
     */
    public void setProblems(Vector problems, Document document) {
        // A copy, so later changes to the caller's vector cannot alter the rows without an event.
        this.problems = new Vector(problems);
        fireTableDataChanged();
    }

    public int getRowCount() {
        return problems.size();
    }

    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column) {
        return COLUMNS[column];
    }

    public Object getValueAt(int row, int column) {
        // Every element must be a Problem.
        Problem problem = (Problem) problems.get(row);
        // Any column but 0 gives the message.
        return column == 0 ? problem.getType() : problem.getMessage();
    }
}
