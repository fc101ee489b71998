/*
 * A synchronized last-in first-out pool: release stores non-null objects, and acquire returns the
 * most recently stored one or null when empty.
 */
package unnamed;

import java.util.Vector;

public final class ObjectPool {
	private final Vector items = new Vector();
	
	public ObjectPool() {
	}
	
	public final synchronized Object acquire() {
		int count = this.items.size();
		if (count == 0)
			return null;
		int last = count - 1;
		Object object = this.items.elementAt(last);
		this.items.removeElementAt(last);
		// If more than ten were held before this take, every remaining object is discarded.
		if (count > 10)
			this.items.removeAllElements();
		return object;
	}
	
	public final synchronized void release(Object object) {
		if (object != null) {
			this.items.addElement(object);
		}
	}
}
