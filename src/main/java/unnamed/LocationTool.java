package unnamed;

import com.talvitec.model.core2.InsertElementCommand;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Template;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

/**
 * Adds a location where the mouse is pressed (onto the grid when snapping is on), unless a
 * location is there already.
 */
final class LocationTool extends EditTool {

    private final FocusableEditor editor;

    LocationTool(FocusableEditor editor) {
        this.editor = editor;
    }

    public String getName() {
        return "Location";
    }

    public boolean isEnabled() {
        return editor.template != null;
    }

    @Override
    public void mousePressed(MouseEvent e, Point2D p) {
        // A negative index means no location is near the point. Only then is one added, so presses
        // never stack locations.
        if (editor.canvas.findElementNear(p.getX(), p.getY(), FocusableEditor.LOCATIONS) < 0) {
            Template t = editor.template;
            Location l = t.createLocation();
            l.setProperty("x", editor.snap(p.getX()));
            l.setProperty("y", editor.snap(p.getY()));
            // The new location goes after the template's current last element.
            editor.document.execute(new InsertElementCommand(t, t.getLast(), l));
        }
    }
}
