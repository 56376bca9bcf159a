package unnamed;

import com.talvitec.model.core2.Location;

/**
 * What EdgeVisitor needs to delete the edges of a location: the editor that deletes it
 * (enclosing, which answers getSource, getTarget and removeEdge) and the location (target).
 */
public final class EdgeSearchContext {

    public final FocusableEditor enclosing;
    public final Location target;

    /**
     * Both fields are final and are set only here; neither is checked for null.
     */
    public EdgeSearchContext(FocusableEditor enclosing, Location target) {
        this.enclosing = enclosing;
        this.target = target;
    }
}
