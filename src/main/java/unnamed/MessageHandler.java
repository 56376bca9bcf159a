package unnamed;

/**
 * Base of the message handlers: writes the message to standard error.
 */
public class MessageHandler {
    /**
     * Returns true for every message; subclasses can override it.
     */
    public boolean handleMessage(String message) {
        System.err.println(message);
        return true;
    }
}
