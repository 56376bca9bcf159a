package unnamed;

import com.talvitec.model.core2.AbstractVisitor;
import com.talvitec.model.core2.Element;

/**
 * Sets "errors" to null on every element and property (labels included) that has errors.
 */
public class ErrorClearingVisitor extends AbstractVisitor {
    @Override
    public void visitElement(Element element) throws Exception {
        // Only a local, non-null value is cleared, so elements without errors get no set call.
        if (element.isPropertyLocal("errors") && element.getPropertyValue("errors") != null) {
            element.setProperty("errors", null);
        }
        super.visitElement(element);
    }
}
