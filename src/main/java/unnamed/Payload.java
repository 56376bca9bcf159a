package unnamed;

/**
 * The value a ValueHolder holds.
 */
public class Payload {
}
