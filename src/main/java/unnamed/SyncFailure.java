/*
 * A SyncException subtype, built with or without a message.
 */
package unnamed;

public final class SyncFailure extends SyncException {
    public SyncFailure() {
    }

    public SyncFailure(final String message) {
        super(message);
    }
}
