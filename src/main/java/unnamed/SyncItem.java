/*
 * Holds an item's access level, status and timestamp, and maps protocol words to the int constants
 * below.
 */
package unnamed;

public class SyncItem {
	
	public int accessLevel = 0;
	public int status = 0;
	public long timestamp = 0;
	
	/**
	 * An unrecognized level leaves accessLevel as it was, which is 0 (private) by default.
	 */
	public final void setAccessLevel(String level) {
		if (level.equals("private"))
			this.accessLevel = PRIVATE_ACCESS_LEVEL;
		else if (level.equals("protected"))
			this.accessLevel = PROTECTED_ACCESS_LEVEL;
		else if (level.equals("public"))
			this.accessLevel = PUBLIC_ACCESS_LEVEL;
	}
	
	public final boolean isDeleted() {
		return (status == DELETED_STATUS);
	}
	
	/**
	 * An unrecognized value leaves status as it was; the default 0 equals ONDEVICE_STATUS.
	 */
	public final void setStatus(String value) {
		if (value.equals("added"))
			this.status = ADD_STATUS;
		else if (value.equals("updated"))
			this.status = UPDATE_STATUS;
		else if (value.equals("deleted"))
			this.status = DELETED_STATUS;
		else if (value.equals("ondevice"))
        	this.status = ONDEVICE_STATUS; 
	}	
	
	
	public static final int PRIVATE_ACCESS_LEVEL = 0;
	public static final int PROTECTED_ACCESS_LEVEL = 1;
	public static final int PUBLIC_ACCESS_LEVEL = 2;
	public static final int ONDEVICE_STATUS 	= 0;
	public static final int ADD_STATUS 			= 1;
	public static final int UPDATE_STATUS 		= 2;
	public static final int DELETED_STATUS 		= 3;
	
}
