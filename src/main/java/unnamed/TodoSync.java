package unnamed;

import com.evrozo.client.SyncAgent;

import java.io.IOException;

import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;
import javax.microedition.pim.ToDo;
import javax.microedition.pim.ToDoList;

public final class TodoSync extends PimSyncBase {
    /**
     * Subtracted from the current time in pushItem. At 0, any completed item whose completion date
     * is before now is skipped.
     */
    private static long completedWindowMillis = 0L;

    public TodoSync(final SyncAgent agent) {
        super(PIM.TODO_LIST, "todo-list", "todo", "Todo", agent);
        this.serialFormat = getSerialFormat(PIM.TODO_LIST);
    }

    /**
     * Attributes are read before the loop because the loop moves the parser off the element. A
     * missing guid gives -1, and a non-numeric one makes Long.parseLong throw.
     */
    public final SyncItem createRecord() throws SyncProtocolException, IOException, SyncException {
        String guid;
        long id = (guid = getAttribute("guid")) == null ? -1L : Long.parseLong(guid);
        final EventRecord record = new EventRecord(id, getAttribute("listname"), getAttribute("luid"));
        String value;
        if ((value = getAttribute("authorization")) != null) {
            record.setAccessLevel(value);
        }

        if ((value = getAttribute("status")) != null) {
            record.setStatus(value);
        }

        while (advanceTo(parser, "todo")) {
            String vcal = null;
            if (SyncSettings.isRecordStoreEnabled()) {
                vcal = readValue(parser, "todo");
            } else {
                vcal = findValueAfter(parser, "vcal", "todo");
            }

            if (vcal != null) {
                // Text without a VTODO block is rejected with invalidTodo before any parsing.
                if (vcal.indexOf("BEGIN:VTODO") < 0) {
                    throw new SyncException(Messages.invalidTodo);
                }

                record.parse(TextUtil.normalizeNewlines(vcal));
            }
        }

        return record;
    }

    /**
     * Uses the item's first SUMMARY value as its key, or "Unknown" when the item is null or has no
     * such value.
     */
    public final String itemKey(final PIMItem item) {
        if (item != null) {
            String summary;
            if ((summary = getFirstString(item, ToDo.SUMMARY)) != null) {
                return summary;
            } else {
                return "Unknown";
            }
        } else {
            return "Unknown";
        }
    }

    public final void removeItem(final PIMList list, final PIMItem item) throws PIMException {
        ((ToDoList) list).removeToDo((ToDo) item);
    }

    /**
     * Returns null only when all four attempts fail, and that last failure is counted through
     * recordThrowable.
     */
    public final String serializeItem(final PIMItem item) {
        final ToDo todo = (ToDo) item;
        if (this.serialFormat == null) {
            this.serialFormat = getSerialFormat(PIM.TODO_LIST);
        }

        String serialized = null;

        // tries twice on the item, then twice on a fresh copy of it
        try {
            serialized = EventRecord.serialize(todo, this.serialFormat);
        } catch (final SyncException e) {
            try {
                serialized = EventRecord.serialize(todo, this.serialFormat);
            } catch (final SyncException e2) {
                // The copy is created in the item's own list and filled with copyFields before the
                // two further attempts.
                final ToDo copy = ((ToDoList) todo.getPIMList()).createToDo();
                copyFields(todo, copy, true, null);

                try {
                    serialized = EventRecord.serialize(copy, this.serialFormat);
                } catch (final SyncException e3) {
                    try {
                        serialized = EventRecord.serialize(copy, this.serialFormat);
                    } catch (final SyncException e4) {
                        this.recordThrowable(e4);
                    }
                }
            }
        }

        return serialized;
    }

    /**
     * Items flagged completed whose COMPLETION_DATE is earlier than since are skipped, returning 0
     * and writing nothing. Otherwise one tag element is written and 1 is returned, with an empty
     * element when serializing failed. When COMPLETION_DATE is unsupported, since itself is
     * returned, so the date test fails and completed items are still sent.
     */
    public final int pushItem(final PIMItem item, final boolean checksumOnly) throws IOException {
        final long since = System.currentTimeMillis() - completedWindowMillis;
        final ToDo todo = (ToDo) item;
        final ToDoList list = (ToDoList) item.getPIMList();
        // When UID is unsupported or empty, the summary-based key from itemKey stands in as the
        // uid.
        final String uid = this.uidOf(list, item, this.itemKey(item));
        String vcal = this.serializeItem(todo);
        final long completedTime = getCompletedTime(list, item, since);
        final boolean completed = getCompletedFlag(list, item, false);
        if (completedTime < since && completed) {
            return 0;
        } else {
            this.writeElement(this.tag);
            if (vcal != null) {
                this.itemKey(todo);
                // The list's name is mapped through listIndexByName; the written listname is
                // whatever that lookup returns.
                final String listName = (String) this.listIndexByName.get(list.getName());
                this.writeEntry("listname", listName);
                this.writeEntry("luid", uid);
                this.writeLongEntry("revision", this.revisionOf(list, item, this.syncTimestamp));
                // In checksum mode only a crc from cachedHash is sent, computed over the list
                // name, uid and vcal text, and the vcal element is left out.
                if (checksumOnly) {
                    this.writeEntry("crc", Integer.toString(this.cachedHash(listName, uid, vcal)));
                } else {
                    // In record store mode the vcal is written through the writer's text call;
                    // otherwise it is passed through escapeXml first and written as raw text.
                    if (!SyncSettings.isRecordStoreEnabled()) {
                        vcal = this.escapeXml(vcal);
                    }

                    this.writeElement("vcal");
                    if (SyncSettings.isRecordStoreEnabled()) {
                        this.writeEncodedText(vcal);
                    } else {
                        this.writeEncodedRawText(vcal);
                    }

                    this.endElement("vcal");
                }
            }

            this.endElement(this.tag);
            return 1;
        }
    }

    /**
     * Imports the record's item into the list and stores the imported item back on the record, so
     * later steps work on the list's copy.
     */
    public final PIMItem createItem(final PIMList list, final SyncItem record) {
        final ToDo todo = ((ToDoList) list).importToDo((ToDo) getPimItem(record));
        ((EventRecord) record).item = todo;
        return todo;
    }

    /**
     * Returns false for every pair: a to-do has no photo to apply.
     */
    public final boolean applyPhoto(final PIMItem item, final SyncItem record) throws IOException {
        return false;
    }

    public final boolean fillEmptyAddress(final PIMItem incoming, final PIMItem target) {
        return false;
    }

    /**
     * Ignores both arguments: the result comes only from useExternalUrl, or else from
     * isReimportEvents.
     */
    public final boolean isItemChanged(final SyncItem record, final PIMItem item) {
        return SyncSettings.useExternalUrl ? true : SyncSettings.isReimportEvents();
    }

    /**
     * REVISION and UID are left out of field copying and are read by revisionOf and uidOf instead.
     */
    public final boolean isSyncedField(final int field) {
        return field != ToDo.REVISION && field != ToDo.UID;
    }

    /**
     * pushItem passes syncTimestamp as the fallback, so items without a REVISION value report the
     * sync time.
     */
    public final long revisionOf(final PIMList list, final PIMItem item, final long fallback) {
        return list.isSupportedField(ToDo.REVISION) && item.countValues(ToDo.REVISION) > 0 ? item.getDate(ToDo.REVISION, 0) : fallback;
    }

    public final String uidOf(final PIMList list, final PIMItem item, final String fallback) {
        return list.isSupportedField(ToDo.UID) && item.countValues(ToDo.UID) > 0 ? item.getString(ToDo.UID, 0) : fallback;
    }

    /**
     * Returns -1 when COMPLETION_DATE is supported but empty, and fallback when it is unsupported.
     */
    private static long getCompletedTime(final PIMList list, final PIMItem item, final long fallback) {
        if (list.isSupportedField(ToDo.COMPLETION_DATE)) {
            if (item.countValues(ToDo.COMPLETION_DATE) > 0) {
                return item.getDate(ToDo.COMPLETION_DATE, 0);
            } else {
                return -1L;
            }
        } else {
            return fallback;
        }
    }

    /**
     * Reads the first COMPLETED value, or returns the fallback when the field is unsupported or
     * empty; pushItem passes false.
     */
    private static boolean getCompletedFlag(final PIMList list, final PIMItem item, final boolean fallback) {
        return list.isSupportedField(ToDo.COMPLETED) && item.countValues(ToDo.COMPLETED) > 0 ? item.getBoolean(ToDo.COMPLETED, 0) : fallback;
    }

    public final boolean isSingleList() {
        return true;
    }
}
