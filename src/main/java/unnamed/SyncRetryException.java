/*
 * A SyncException subtype; the int code is not stored, only the message.
 */
package unnamed;

public final class SyncRetryException extends SyncException {

	public SyncRetryException() {
		super();
	}
	
	public SyncRetryException(int code,String msg){
		super(msg);
	}
	
}
