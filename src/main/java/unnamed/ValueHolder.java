/*
 * Mutable holder whose public field refers to one Payload.
 */
package unnamed;

public final class ValueHolder {
    public Payload value;

    public ValueHolder(Payload p) {
        value = p;
    }
}
