/*
 * Implements BackupHandler with callbacks that do nothing and an isReady that always returns true.
 */
package unnamed;

import com.evrozo.client.SyncAgent;

public final class NoOpSyncListener implements BackupHandler {
    public final void onBegin() {
    }

    public final boolean isReady() {
        return true;
    }

    public final void onAgentReady(final SyncAgent agent) {
    }
}
