// Stand-in for JSR-75 (PIM optional package) javax.microedition.pim.FieldFullException, which
// MicroEmulator 2.0.4 lacks: thrown when a value is added to a field that holds maxValues values.
package javax.microedition.pim;

public class FieldFullException extends RuntimeException {
    public FieldFullException(String message) {
        super(message);
    }
}
