/*
 * Exception that keeps its own optional cause: printStackTrace prints the cause's trace after its
 * own, getMessage falls back to the cause's message when none was given, and toString appends the
 * cause.
 */
package unnamed;

public class SyncException extends Exception {
	
	private Throwable cause = null;
	
	public SyncException() {
		super();
	}
	
	public SyncException(String message) {
		super(message);
	}
	
	public SyncException(String message, Throwable cause) {
		super(message);
		this.cause = cause;
	}

	public void printStackTrace() {
		super.printStackTrace();
		if (cause != null) {
			System.err.print("Caused by: ");
			cause.printStackTrace();
		}
	}

	public String getMessage() {
		String s;
		if ((s = super.getMessage()) != null) {
			return s;
		}
		if (cause != null) {
			return cause.getMessage();
		}
		return null;
	}
	
	public String toString() {
		String s = super.toString();
		if (cause != null) {
			return s + "\nCaused by: " +
			cause.toString();
		} else {
			return s;
		}
	}
	
}
