/*
 * Reads an HTTP connection's response code on a separate thread, storing the code or any thrown
 * error, then sets finished so a waiting caller can poll.
 */
package unnamed;

import javax.microedition.io.HttpConnection;

public final class ResponseCodeTask implements Runnable {
	public boolean finished = false;
	public Throwable error;
	public int responseCode;
	private HttpConnection connection = null;
	public ResponseCodeTask(SyncHttpClient http, HttpConnection connection) {
		this.connection = connection;
	}
	public final void run() {
		try {
			responseCode = connection.getResponseCode();
		} catch (Throwable t) {
			error = t;
		}
		finished = true;
	}
}
