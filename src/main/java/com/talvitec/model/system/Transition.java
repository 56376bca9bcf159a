package com.talvitec.model.system;

/**
 * A step of the system: the edges taken together (one, or two for a synchronisation) and the
 * state it leads to.
 */
public class Transition {
    private final SystemEdge[] edges;
    private final SystemState target;

    public Transition(SystemEdge[] edges, SystemState target) {
        this.edges = edges;
        this.target = target;
    }

    public SystemEdge[] getEdges() {
        return edges;
    }

    public SystemState getTarget() {
        return target;
    }

    public String getEdgeDescription() {
        // For edges described "a" and "b" this gives "a, b". No edges give "".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < edges.length; i++) {
            sb.append(i > 0 ? ", " : "").append(edges[i].getDescription());
        }
        return sb.toString();
    }
}
