package com.talvitec.model.system;

/**
 * An edge of one process: the process index and the 1-based index of the edge among its
 * template's edges, with a readable description.
 */
public class SystemEdge {
    private final int process;
    private final int edge;
    private final String description;

    public SystemEdge(int process, int edge, String description) {
        this.process = process;
        this.edge = edge;
        this.description = description;
    }

    public int getProcess() {
        return process;
    }

    public int getEdge() {
        return edge;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Equality ignores the description.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof SystemEdge && ((SystemEdge) o).process == process && ((SystemEdge) o).edge == edge;
    }

    @Override
    public int hashCode() {
        // process 2, edge 3 gives 65.
        return process * 31 + edge;
    }
}
