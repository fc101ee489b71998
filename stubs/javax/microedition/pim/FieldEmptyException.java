// Stand-in for JSR-75 (PIM optional package) javax.microedition.pim.FieldEmptyException, which
// MicroEmulator 2.0.4 lacks: thrown by RepeatRule.getInt/getDate for a field without a value.
package javax.microedition.pim;

public class FieldEmptyException extends RuntimeException {
    public FieldEmptyException(String message) {
        super(message);
    }
}
