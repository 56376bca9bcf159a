/*
 * Removes, through the context's enclosing object, each visited edge whose source or target is
 * identical (==) to the context's target.
 */
package unnamed;

import com.talvitec.model.core2.AbstractVisitor;
import com.talvitec.model.core2.Edge;

public final class EdgeVisitor extends AbstractVisitor {

        /**
         * Shared search context: supplies both the node to match against and the object that
         * answers source/target queries and removes edges.
         */
        public final EdgeSearchContext owner;

        public EdgeVisitor(EdgeSearchContext context) {
            owner = context;
        }

        @Override
        public final void visitEdge(Edge e) throws Exception {
            if (owner.enclosing.getSource(e) == owner.target || owner.enclosing.getTarget(e) == owner.target) {
                owner.enclosing.removeEdge(e);
            }
        }

    }
