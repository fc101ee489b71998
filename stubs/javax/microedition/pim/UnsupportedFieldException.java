// Stand-in for JSR-75 (PIM optional package) javax.microedition.pim.UnsupportedFieldException,
// which MicroEmulator 2.0.4 lacks: thrown when an item is asked for a field its list does not have.
package javax.microedition.pim;

public class UnsupportedFieldException extends RuntimeException {
    public UnsupportedFieldException(String message) {
        super(message);
    }
}
