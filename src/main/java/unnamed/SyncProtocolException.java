/*
 * Protocol error whose message joins optional parts, such as "bad tag (position:12) caused by:
 * ...". printStackTrace prints the message and then the cause's trace while holding System.err's
 * lock.
 */
package unnamed;

public final class SyncProtocolException extends Exception {
	public SyncProtocolException(String message, TagReader reader, Throwable throwable) {
		super((message == null ? "" : (message + " ")) +
			(reader == null ? "" : ("(position:" + reader.getPosition() + ") ")) +
			(throwable == null ? "" : ("caused by: " + throwable)));
		this.cause = throwable;
	}
	
	public Throwable cause;
	
	public final void printStackTrace() {
		if (this.cause == null) {
			super.printStackTrace();
		} else {
			synchronized (System.err) {
				System.err.println(super.getMessage() + "; nested exception is:");
				this.cause.printStackTrace();
			}
		}
	}
}
