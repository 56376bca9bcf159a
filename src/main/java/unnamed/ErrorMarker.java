package unnamed;

/**
 * A problem in a text: the offsets from and to, the message and an optional detail.
 */
public class ErrorMarker {
    /**
     * location is the start offset, passed as from; detail stays null unless set later.
     */
    public int location;
    public int to;
    public String message;
    public String detail;

    public ErrorMarker(int from, int to, String message) {
        this.location = from;
        this.to = to;
        this.message = message;
    }
}
