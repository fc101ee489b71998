package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.pim.Event;
import javax.microedition.pim.PIMItem;

/**
 * One PIM record (contact, event or to-do) as exchanged with the server: its ids, the PIM item
 * read from its vCard/vCalendar text, and the extras the syncers keep for it.
 */
public class EventRecord extends SyncItem {
    public final long guid;
    /** The list index as text ("0", "1", ...), not the list's name. */
    public final String listName;
    public final String luid;
    public PIMItem item;
    public long revision;
    public int hash;
    /** GroupEntry changes, created by the first addGroup. */
    public Vector groupChanges;
    /** The event's DTNOTE text; parse stores it as the event's NOTE. */
    public String note;
    public boolean photoChanged;
    public String photoUrl;

    public EventRecord(long guid, String listName, String luid) {
        this.guid = guid;
        this.listName = listName;
        this.luid = luid;
    }

    /**
     * Copies everything but the ids, which the constructor sets, and the item and status, which
     * the caller sets.
     */
    public final void copyFrom(EventRecord other) {
        this.accessLevel = other.accessLevel;
        this.timestamp = other.timestamp;
        this.revision = other.revision;
        this.hash = other.hash;
        this.groupChanges = other.groupChanges;
        this.note = other.note;
        this.photoChanged = other.photoChanged;
        this.photoUrl = other.photoUrl;
    }

    public final void addGroup(GroupEntry group) {
        if (this.groupChanges == null) {
            this.groupChanges = new Vector();
        }

        this.groupChanges.addElement(group);
    }

    /**
     * Reads the first item of a vCard or vCalendar text into item.
     */
    public final void parse(String text) throws SyncException {
        try {
            this.item = PimSyncBase.pim.fromSerialFormat(new ByteArrayInputStream(text.getBytes("UTF-8")), "UTF-8")[0];
            if (this.note != null && this.item.countValues(Event.NOTE) == 0) {
                this.item.addString(Event.NOTE, PIMItem.ATTR_NONE, this.note);
            }
        } catch (Exception e) {
            throw new SyncException(e.toString(), e);
        }
    }

    /**
     * The item as text in the given serial format ("VCARD/2.1", "VCALENDAR/1.0", ...).
     */
    public static String serialize(PIMItem item, String format) throws SyncException {
        ByteArrayOutputStream out = TextUtil.borrowByteStream();
        try {
            PimSyncBase.pim.toSerialFormat(item, out, "UTF-8", format);
        } catch (Exception e) {
            TextUtil.releaseByteStream(out);
            throw new SyncException(e.toString(), e);
        }

        return TextUtil.toUtf8StringAndRelease(out);
    }
}
