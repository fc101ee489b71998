package unnamed;

import com.evrozo.client.SyncAgent;

/**
 * A handler told when a backup begins; isReady() is true when it has nothing left to do.
 */
public interface BackupHandler {
	void onBegin();

	boolean isReady();

	void onAgentReady(SyncAgent agent);
}
