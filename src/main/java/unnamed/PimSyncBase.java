/*
 * Synchronizes the items of the platform's PIM lists of one kind with a server and applies the
 * records that come back. synchronize is the entry point. It first hashes every item with
 * computeHashSum, caching each hash in crcCache under a list-prefixed uid. It then either sends
 * all items in one body with sendSession and uploads the requested ones with sendChunks, or goes
 * straight to sendChunks. Server records pass through applyRecord, queuePendingUpdate and
 * storeRecord. Updates and deletions wait in pendingUpdates and pendingDeletes until flushPending
 * matches them to local items. Afterwards the hashes are recomputed, sendChanges reports the
 * results, and resetState(true) discards all per-run state. Subclasses supply the per-kind item
 * handling: serialization, uids, revisions, photos and field selection.
 */
package unnamed;

import com.evrozo.client.SyncAgent;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.pim.FieldFullException;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;
import javax.microedition.pim.UnsupportedFieldException;

/**
 * Abstract base for PIM list sync sessions.
 * Handles PIM list I/O, change detection, chunked upload and applying server records.
 */
public abstract class PimSyncBase extends AbstractSyncSession {
    /**
     * Shared PIM instance obtained when the class loads. Every list listing, opening and format
     * query in this class goes through it.
     */
    public static PIM pim = PIM.getInstance();
    /**
     * Open lists keyed by the name the list reports. getOrOpenList fills it, closeList removes
     * single entries, and resetState closes and clears them all.
     */
    private final Hashtable openLists = new Hashtable();
    /**
     * Name of the list that getOrOpenList opened while openLists was empty. getOpenList and
     * closeList fall back to it when given a blank name. resetState does not reset it.
     */
    private String defaultListName = null;
    /**
     * Reset by synchronize and raised once for each item that sendChunks reports as pushed.
     */
    private int sentCount = 0;
    /**
     * Raised when applyRecord creates a new item, and copied to addedCount at the end of
     * synchronize.
     */
    private int addedThisRun = 0;
    /**
     * Raised when applyRecord updates or recreates an existing item, and copied to updatedCount at
     * the end of synchronize.
     */
    private int updatedThisRun = 0;
    /**
     * Copied from synchronize's lastSync argument and sent as the YJ-LastSync header on every
     * request.
     */
    private long lastSyncTime;
    /**
     * Hash sum of all items from the last computeHashSum run. synchronize seeds it with the
     * previous sum.
     */
    public long changeCounter;
    /**
     * Local time of this sync, set once by synchronize and sent as YJ-TimeStamp.
     */
    public long syncTimestamp;
    /** Item hash cache: prefixed uid -> Integer hash */
    public final Hashtable crcCache = new Hashtable(50);
    /** Category hash cache: uid -> hash as String */
    public final Hashtable hashCache = new Hashtable(50);
    /** List index by list name */
    public final Hashtable listIndexByName = new Hashtable();
    /**
     * Inverse of listIndexByName, mapping an index string such as "0" to the list's name.
     * applyRecord uses it to turn a record's list index into a list to open.
     */
    public final Hashtable listNameByIndex = new Hashtable();
    /**
     * Names returned by listPIMLists during the last computeHashSum, in the platform's order; the
     * position in this array is the list index used in keys. resetState(true) sets it back to
     * null.
     */
    public String[] listNames = null;
    /** Pending update records indexed by prefixed uid */
    private final Hashtable pendingUpdates = new Hashtable();
    /** Applied records indexed by prefixed uid */
    private Hashtable recordsByKey = new Hashtable();
    /** Records whose local items are to be deleted, indexed by prefixed uid */
    private final Hashtable pendingDeletes = new Hashtable();
    /** Records deferred for re-adding after their item was deleted */
    private Vector deferredRecords = new Vector();
    public String sessionName = null;
    /**
     * When set, only the first list is processed, and prefixName returns bare uids with no list
     * prefix.
     */
    public boolean singleList = false;
    private final Vector pendingQueue = new Vector();
    /**
     * Set at the start of sendSession and sendChunks, then cleared after the first flushPending.
     * This makes queued deletions and updates run once per exchange: either before the first added
     * record, or after all records are received.
     */
    public boolean needsFlush;
    /** The list kind's first serial format (getSerialFormat), set by the subclasses. */
    public String serialFormat;

    /**
     * kind is the PIM list type passed to PIM calls, and it also indexes the per-kind Messages
     * arrays.
     */
    public PimSyncBase(int kind, String recordType, String tag, String syncUrl, SyncAgent agent) {
        super(kind, recordType, tag, syncUrl, agent);
    }

    /**
     * Returns true when it changed the item; applyRecord then commits the item again, even if it
     * was just created.
     */
    public abstract boolean applyPhoto(PIMItem item, SyncItem record) throws IOException;

    /**
     * The returned status drives sendChunks: 0 means the item was not sent, 2 means it was sent
     * but the current chunk must end, and any other value means it was sent.
     */
    public abstract int pushItem(PIMItem item, boolean compact) throws IOException, SyncException;

    /**
     * Decides which fields copyFields and applyRecord touch when they copy values from server
     * records into local items.
     */
    public abstract boolean isSyncedField(int field);

    /**
     * The result is stored as the applied record's revision and written out by writeUpdated.
     */
    public abstract long revisionOf(PIMList list, PIMItem item, long guid);

    /**
     * A null result makes computeHashSum, sendChunks and flushPending skip the item.
     */
    public abstract String uidOf(PIMList list, PIMItem item, String key);

    /**
     * Each of these accessors casts to EventRecord, so any other SyncItem type throws
     * ClassCastException.
     */
    public static PIMItem getPimItem(SyncItem se) {
        return ((EventRecord)se).item;
    }

    public static String getLuid(SyncItem evt) {
        return ((EventRecord)evt).luid;
    }

    public static long getGuid(SyncItem evt) {
        return ((EventRecord)evt).guid;
    }

    /**
     * Replaces only the three characters &, < and >, leaving quotes unchanged; for example,
     * "a<b&c" becomes "a&lt;b&amp;c". The buffer is borrowed from TextUtil and handed back by
     * toStringAndRelease.
     */
    public static String escapeXml(String text) {
        StringBuffer buffer = TextUtil.borrowStringBuffer();
        int length = text.length();

        for (int i = 0; i < length; ++i) {
            char ch = text.charAt(i);
            switch (ch) {
                case '&':
                    buffer.append("&amp;");
                    break;
                case '<':
                    buffer.append("&lt;");
                    break;
                case '>':
                    buffer.append("&gt;");
                    break;
                default:
                    buffer.append(ch);
            }
        }

        return TextUtil.toStringAndRelease(buffer);
    }

    /**
     * Writes the entries listname, luid, guid and status "deleted", in that order. The
     * EventRecord's listName field holds the list index here, as it does throughout this class.
     */
    public static void writeDeleted(SyncItem evt) throws IOException {
        EventRecord record = (EventRecord) evt;
        writeEntry("listname", record.listName);
        writeEntry("luid", record.luid);
        writeLongEntry("guid", record.guid);
        writeEntry("status", "deleted");
    }

    public abstract String itemKey(PIMItem item);

    public abstract String serializeItem(PIMItem item) throws IOException, PIMException;

    public abstract PIMItem createItem(PIMList pimList, SyncItem syncItem);

    /**
     * The crc entry is written only when the record store is enabled, matching the only mode in
     * which synchronize compares hashes with the server.
     */
    public static void writeUpdated(String listName, long guid, String luid, long revision, int hash) throws IOException {
        writeEntry("listname", listName);
        writeEntry("luid", luid);
        writeLongEntry("guid", guid);
        writeEntry("status", "updated");
        writeLongEntry("revision", revision);
        if (SyncSettings.isRecordStoreEnabled()) {
            writeLongEntry("crc", hash);
        }
    }

    public abstract void removeItem(PIMList pimList, PIMItem item) throws PIMException;

    /**
     * For every item of each list (only the first list when singleList is set), calls logClose and
     * removeItem and counts the item as deleted. A PIMException skips that item or list and the run
     * continues, while a SecurityException ends the run. Each list is closed whatever happens.
     */
    public final void finishSync() throws SyncException {
        try {
            String[] names;
            // A null or empty list array goes to the noLists message. A SecurityException from
            // listPIMLists reaches the outer catch, because openList converts its own
            // SecurityException into a SyncException.
            if (TextUtil.isNotEmpty(names = pim.listPIMLists(this.kind))) {
                int listCount = this.singleList ? 1 : names.length;

                for (int i = 0; i < listCount; ++i) {
                    PIMList list = this.getOrOpenList(names[i]);

                    try {
                        Enumeration items = list.items();

                        while (items.hasMoreElements()) {
                            PIMItem item = (PIMItem) items.nextElement();
                            // The key is taken before removeItem so that logClose and the error
                            // messages can still name the item.
                            String key = this.itemKey(item);

                            try {
                                this.logClose(key);
                                this.removeItem(list, item);
                                // Only removals that succeed are counted.
                                ++this.deletedCount;
                            } catch (PIMException e) {
                                this.logStatus(TextUtil.format(Messages.deleteFailed[this.kind], key));
                                this.recordThrowable(e);
                            } catch (SecurityException e) {
                                this.logStatus(TextUtil.format(Messages.deleteDenied[this.kind], key));
                                throw new SyncException(Messages.deleteDenied[this.kind]);
                            }
                        }
                    } catch (PIMException e) {
                        this.logStatus(TextUtil.format(Messages.listReadFailed[this.kind], names[i]));
                        this.recordThrowable(e);
                    } catch (SecurityException e) {
                        this.logStatus(TextUtil.format(Messages.listAccessDenied[this.kind], names[i]));
                        throw new SyncException(TextUtil.format(Messages.listAccessDenied[this.kind], names[i]));
                    } finally {
                        // Runs after a per-item SecurityException too, so the list is closed
                        // before the SyncException leaves the method.
                        this.closeList(list, names[i]);
                    }
                }
            } else {
                this.logLine(Messages.noLists[this.kind]);
            }
        } catch (SecurityException e) {
            // Keeps the cause, unlike the per-list and per-item SecurityException handlers above.
            throw new SyncException(Messages.listsAccessDenied[this.kind], e);
        }
    }

    public final PIMList getOpenList(String listName) {
        // Returns null when the list has not been opened through getOrOpenList or has since been
        // closed.
        return (PIMList) this.openLists.get(TextUtil.isNotBlank(listName) ? listName : this.defaultListName);
    }

    /**
     * Every failure leaves as a SyncException, so callers need to handle only that type; the
     * SecurityException case carries no cause.
     */
    private final PIMList openList(String listName) throws SyncException {
        try {
            if (TextUtil.isNotBlank(listName)) {
                // A blank name opens the platform's default list of this kind.
                return pim.openPIMList(this.kind, PIM.READ_WRITE, listName);
            } else {
                return pim.openPIMList(this.kind, PIM.READ_WRITE);
            }
        } catch (SecurityException e) {
            throw new SyncException(TextUtil.format(Messages.listAccessDenied[this.kind], listName));
        } catch (IllegalArgumentException e) {
            throw new SyncException(TextUtil.format(Messages.listOpenFailed[this.kind], listName), e);
        } catch (Throwable e) {
            throw new SyncException(TextUtil.format(Messages.listOpenFailed[this.kind], listName), e);
        }
    }

    public final PIMList getOrOpenList(String listName) throws SyncException {
        // The cache lookup uses the requested name, but a list is stored under pl.getName(), so a
        // blank request is found through defaultListName.
        PIMList pl = this.getOpenList(listName);
        if (pl == null) {
            pl = this.openList(listName);
            // The first list opened into an empty cache becomes the default that blank names
            // resolve to, such as the one getOpenList("") returns in copyFields.
            if (this.openLists.isEmpty()) {
                this.defaultListName = pl.getName();
            }

            this.openLists.put(pl.getName(), pl);
        }

        return pl;
    }

    public final void closeList(PIMList list, String listName) {
        // The map entry is removed only after close succeeds. If close throws, the entry stays and
        // resetState tries to close the list again.
        try {
            list.close();
            // Removes by the name the caller gave, or by defaultListName when that name is blank,
            // which matches how getOrOpenList stored it.
            this.openLists.remove(TextUtil.isNotBlank(listName) ? listName : this.defaultListName);
        } catch (PIMException e) {
            e.printStackTrace();
        }
    }

    /**
     * key must be present in both recordsByKey and crcCache. It is a prefixed key of the kind
     * applyRecord and computeHashSum build.
     */
    public final void writeItem(Object key) throws IOException {
        String name = (String) key;
        // The record comes from recordsByKey, which only applyRecord fills, and only for records
        // with a guid of zero or more.
        EventRecord evt = (EventRecord)this.recordsByKey.get(name);
        String luid = getLuid(evt);
        long guid = getGuid(evt);
        long revision = evt.revision;
        String listName = evt.listName;
        Integer crcObj = (Integer)this.crcCache.get(name);
        // A missing crcCache entry makes crcObj null here and throws NullPointerException, hence
        // the precondition above.
        int hash = crcObj.intValue();
        writeUpdated(listName, guid, luid, revision, hash);
    }

    public final void writeDeletedItem(Object evt) throws IOException {
        // Takes a SyncItem, such as the values of pendingDeletes that synchronize passes to
        // sendChanges.
        writeDeleted((SyncItem)evt);
    }

    public final int cachedHash(String listIndex, String uid, String serial) {
        // Looks up crcCache by uid exactly as passed. On a miss, it stores the new hash under
        // prefixName(listIndex, uid); these two keys are the same only when singleList is set.
        Integer crc = uid == null ? null : (Integer)this.crcCache.get(uid);
        if (crc == null) {
            // A null serial hashes to 0; otherwise String.hashCode is used, for example 97 for
            // "a".
            int hash = serial == null ? 0 : serial.hashCode();
            if (uid != null) {
                String key = this.prefixName(listIndex, uid);
                this.crcCache.put(key, new Integer(hash));
            }

            return hash;
        }

        return crc.intValue();
    }

    public final int updateHash(String prefix, String luid, String serial) {
        // Unlike cachedHash, this always replaces the cached value, so crcCache reflects the
        // item's current serialized form.
        int newHash = serial == null ? 0 : serial.hashCode();
        if (luid != null) {
            // Example: prefix "1" and luid "abc" give the key "1.abc" across several lists, or
            // just "abc" when singleList is set.
            String realKey = this.prefixName(prefix, luid);
            this.crcCache.remove(realKey);
            this.crcCache.put(realKey, new Integer(newHash));
        }

        return newHash;
    }

    /**
     * Caches the hash of a category path per uid, stored as a decimal string and parsed back on a
     * hit. A stored value that cannot be parsed reads as 0.
     */
    public final int cachedCategoryHash(String uid, String path) {
        String str = uid == null ? null : (String)this.hashCache.get(uid);
        if (str == null) {
            int hash = path == null ? 0 : path.hashCode();
            if (uid != null) {
                this.hashCache.put(uid, String.valueOf(hash));
            }

            return hash;
        }

        return TextUtil.parseIntOr(str, 0);
    }

    /**
     * Runs one full session: exchange per command, rescan, then report. inputChunkSize and
     * chunkSize scale the chunk limits, and forceRescan rebuilds the list index maps.
     */
    public final void synchronize(String command, long lastSync, long previousSum, int inputChunkSize, int chunkSize, boolean forceRescan) throws SyncException {
        // The counters and error state are reset, and close() runs, before anything is read, so
        // each call reports only its own activity.
        this.sentCount = 0;
        this.addedThisRun = 0;
        this.updatedThisRun = 0;
        this.deletedCount = 0;
        this.close();
        this.resetErrors();
        TimeZone tz = TimeZone.getDefault();
        // Current UTC time plus the zone's raw offset, with no daylight saving adjustment; an
        // offset of +3 hours adds 10,800,000 ms.
        this.syncTimestamp = System.currentTimeMillis() + tz.getRawOffset();

        try {
            // lastSync seeds lastSyncTime, which is sent as YJ-LastSync. previousSum seeds the
            // previous hash sum that computeHashSum compares against.
            this.lastSyncTime = lastSync;
            this.changeCounter = previousSum;
            // Only Sync, Backup and Restore trigger an exchange. Any other command still rescans
            // the lists and calls sendChanges below.
            if (TextUtil.equalsNullSafe(command, "Sync") || TextUtil.equalsNullSafe(command, "Backup")) {
                if (SyncSettings.isRecordStoreEnabled()) {
                    Vector vector = new Vector();
                    int changeState = this.computeHashSum(forceRescan, previousSum);
                    // True only when the hash sum matched previousSum, singleList is set and a
                    // previous sync time is stored; the -1 low-memory result never counts as
                    // unchanged. For Sync this makes sendSession send only a header, while Backup
                    // always sends the full body.
                    boolean unchanged = changeState == 0 && this.singleList && SyncSettings.getLastSyncTime() != 0L;
                    System.gc();
                    // The maximum chunk size is chunkSize * 2048, so 10 gives 20480. vector
                    // receives the uids the server asks for, and sendChunks then uploads them at
                    // chunkSize items per chunk.
                    this.sendSession(command, TextUtil.equalsNullSafe(command, "Backup") ? false : unchanged, true, vector, chunkSize * 2048);
                    System.gc();
                    this.sendChunks(command, vector, chunkSize, inputChunkSize);
                } else {
                    // Without the record store no exchange happens first: the rescan finds the
                    // lists, every item it hashed is sent, and chunks hold up to 4000 items.
                    Vector vector = new Vector();
                    // Every crcCache key is a prefixed uid built by updateHash, the same form
                    // sendChunks builds when it matches items against the vector.
                    this.computeHashSum(forceRescan, previousSum);
                    for (Enumeration keys = this.crcCache.keys(); keys.hasMoreElements();) {
                        vector.addElement(keys.nextElement());
                    }
                    this.sendChunks(command, vector, 4000, inputChunkSize);
                }
            } else if (TextUtil.equalsNullSafe(command, "Restore")) {
                if (SyncSettings.isRecordStoreEnabled()) {
                    // Restore always forces a rescan, so the index maps match the current lists
                    // before server records are resolved through them.
                    this.computeHashSum(true, previousSum);
                    System.gc();
                    // Restore asks for no requested keys and is not sent in batch mode, so only
                    // incoming records matter.
                    this.sendSession(command, false, false, null, chunkSize * 2048);
                    System.gc();
                } else {
                    this.computeHashSum(true, previousSum);
                    // The empty vector makes sendChunks use its Restore branch, which fetches
                    // records and uploads nothing.
                    this.sendChunks(command, new Vector(), chunkSize, inputChunkSize);
                }
            }

            // Closes any lists the exchange left open but keeps the caches, applied records and
            // pending deletions that sendChanges still needs.
            this.resetState(false);
            System.gc();
            long previousTotal = this.changeCounter;
            TextUtil.equalsNullSafe(command, "Restore");
            // The second pass runs without forceRescan, so list indices stay as assigned, and
            // crcCache receives the hashes of items as they stand after applying server records.
            this.computeHashSum(false, previousTotal);

            // The flag tells sendChanges whether this run added, updated or deleted any local
            // item. The keys and deleted records are what writeItem and writeDeletedItem can look
            // up.
            this.sendChanges(this.addedThisRun > 0 || this.updatedThisRun > 0 || this.deletedCount > 0, this.recordsByKey.keys(), this.pendingDeletes.elements(), this.syncTimestamp);
            System.gc();
            this.addedCount = this.addedThisRun;
            this.updatedCount = this.updatedThisRun;
            this.logErrorSummary();
            // Calls the abstract isSingleList, not the singleList field. When it returns true,
            // every list is closed and then read once more through verifyLists.
            if (this.isSingleList()) {
                this.resetState(false);
                this.verifyLists();
            }

        } catch (SecurityException e) {
            // Formats the per-kind denial message with an empty argument and keeps the original
            // exception as the cause.
            throw new SyncException(TextUtil.format(Messages.syncDenied[this.kind], ""), e);
        } catch (SyncException e) {
            throw e;
        } catch (Throwable e) {
            throw new SyncException(Messages.syncFailed[this.kind], e);
        } finally {
            // Runs on every exit, clearing crcCache, recordsByKey, pending records and listNames.
            // A later call therefore starts from empty caches; only hashCache and the index maps
            // carry over.
            this.resetState(true);
        }

    }

    /**
     * Sums the hash of every item's serialized form into changeCounter and refreshes crcCache
     * along the way. It returns 0 when the sum equals previousSum or there are
     * no lists, 1 when it differs, and -1 on low memory. Example: items hashing to 5 and -3 give a
     * sum of 2.
     */
    public final int computeHashSum(boolean forceRescan, long previousSum) throws IOException, PIMException, SyncException {
        this.checkAbort();
        // Clearing the maps makes list indices follow the current order returned by listPIMLists.
        if (forceRescan) {
            this.listIndexByName.clear();
            this.listNameByIndex.clear();
        }

        this.listNames = pim.listPIMLists(this.kind);
        if (TextUtil.isNotEmpty(this.listNames)) {
            int listCount = this.singleList ? 1 : this.listNames.length;
            // The sum is restarted only when lists exist. With no lists, changeCounter keeps its
            // old value and the method returns 0.
            this.changeCounter = 0L;

            for (int i = 0; i < listCount; ++i) {
                // The list index as a decimal string, "0" for the first list. It is used as the
                // key prefix and as the index stored in listNameByIndex.
                String listId = (new StringBuffer()).append(i).toString();
                String listName = this.listNames[i];
                if (!this.listIndexByName.contains(listName)) {
                    this.listIndexByName.put(listName, listId);
                    this.listNameByIndex.put(listId, listName);
                }

                System.gc();
                this.logWarning(Messages.readingItems[this.kind]);
                PIMList pimList = this.getOrOpenList(this.listNames[i]);

                try {
                    int crcSum = 0;
                    Enumeration itemIter = pimList.items();
                    this.logWarning(Messages.readingItems[this.kind]);

                    while (itemIter.hasMoreElements()) {
                        this.checkAbort();
                        PIMItem pimItem = (PIMItem) itemIter.nextElement();
                        // Items without a uid are neither hashed nor cached, so they add nothing
                        // to the sum and cannot be requested by key later.
                        String uid = this.uidOf(pimList, pimItem, this.itemKey(pimItem));
                        if (uid != null) {
                            int crc;
                            try {
                                String data = this.serializeItem(pimItem);
                                // A null serialization is tried once more; if it is still null,
                                // updateHash stores and returns 0.
                                if (data == null) {
                                    data = this.serializeItem(pimItem);
                                }

                                crc = this.updateHash(listId, uid, data);
                            } catch (Throwable e) {
                                this.logStatus(e.getMessage());
                                crc = 0;
                            }

                            this.changeCounter += crc;
                        }

                        this.checkAbort();
                    }
                } catch (EventListException e) {
                    // Passed on unchanged instead of being wrapped in the generic listReadFailed
                    // SyncException below.
                    throw e;
                } catch (SecurityException e) {
                    throw new SyncException(TextUtil.format(Messages.listAccessDenied[this.kind], this.listNames[i]));
                } catch (OutOfMemoryError e) {
                    this.logWarning("OutOfMemoryError");
                    if (pimList != null) {
                        this.closeList(pimList, this.listNames[i]);
                        System.gc();
                        return -1;
                    }
                } catch (Throwable e) {
                    throw new SyncException(TextUtil.format(Messages.listReadFailed[this.kind], this.listNames[i]), e);
                }

                // Lists are closed one by one on the normal path. When an exception leaves this
                // method, the list stays in openLists until resetState closes it.
                if (pimList != null) {
                    this.closeList(pimList, this.listNames[i]);
                }
            }

            if (this.changeCounter == previousSum) {
                return 0;
            } else {
                return 1;
            }
        } else {
            this.logLine(Messages.noLists[this.kind]);
            return 0;
        }
    }

    /**
     * Closes every open list, printing and ignoring close failures. With discardPending it also
     * empties the hash cache, pending and applied records, the deferred and queued vectors, and
     * listNames. hashCache and the index maps are kept either way.
     */
    private void resetState(boolean discardPending) {
        Enumeration openListEnumeration = this.openLists.elements();
        while (true) {
            if (!openListEnumeration.hasMoreElements()) {
                if (discardPending) {
                    this.crcCache.clear();
                    this.openLists.clear();
                    if (this.pendingUpdates != null) {
                        this.pendingUpdates.clear();
                    }

                    if (this.recordsByKey != null) {
                        this.recordsByKey.clear();
                    }

                    if (this.pendingDeletes != null) {
                        this.pendingDeletes.clear();
                    }

                    if (this.deferredRecords != null) {
                        this.deferredRecords.removeAllElements();
                    }

                    if (this.pendingQueue != null) {
                        this.pendingQueue.removeAllElements();
                    }

                    this.listNames = null;
                }

                // Cleared in both modes, because every list was just closed; getOrOpenList must
                // reopen them rather than return closed lists.
                this.openLists.clear();
                return;
            }

            try {
                ((PIMList) openListEnumeration.nextElement()).close();
            } catch (PIMException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the item from the list it belongs to, so the caller does not need to know which list
     * that is.
     */
    private void deleteItem(PIMItem item) throws PIMException {
        this.logClose(this.itemKey(item));
        this.removeItem(item.getPIMList(), item);
    }

    /**
     * Only marks the record's item for deletion. The key is built from the record's list index and
     * luid, the same way flushPending builds keys for local items, which then removes the matching
     * item.
     */
    public final synchronized void storeRecord(SyncItem event) throws SyncException {
        String uid = ((EventRecord)event).luid;
        String key = this.prefixName(((EventRecord)event).listName, uid);
        this.pendingDeletes.put(key, event);
    }

    /**
     * A null item does nothing. Otherwise the item is deleted at once and counted; uid is used
     * only in the failure message.
     */
    public final synchronized void applyItem(PIMItem item, String prefix, String uid) throws SyncException {
        if (item != null) {
            try {
                this.deleteItem(item);
                ++this.deletedCount;
            } catch (PIMException e) {
                throw new SyncException(TextUtil.format(Messages.deleteFailed[this.kind], uid), e);
            }
        }

    }

    private void sendSession(String headerName, boolean headerOnly, boolean batchMode, Vector requestedKeys, long maxChunkSize) throws SyncException {
        SyncHttpClient httpClient = null;
        // listNames is null when no scan has filled it since resetState(true); the session then
        // logs and returns without contacting the server.
        if (this.listNames == null) {
            this.logStatus(Messages.listOpenFailed[this.kind]);
        } else {
            int listCount = this.singleList ? 1 : this.listNames.length;
            // This is a reference comparison, true only when the caller passes the "Restore"
            // literal itself, as synchronize does.
            boolean isRestore = headerName == "Restore";
            // Set before receiving so that the first added record, or the end of a Restore,
            // flushes the queued deletions and updates.
            this.needsFlush = true;

            try {
                try {
                    System.gc();
                    PIMList pimList = null;
                    ImageBuffer buffer = new ImageBuffer(5000);
                    this.logWarning(Messages.preparingData);
                    // With headerOnly, no recordType container is opened and no items are pushed, so
                    // the request holds only a header and a footer.
                    this.writeHeader(null, buffer, headerOnly ? null : this.recordType, this.syncTimestamp);
                    if (!headerOnly) {
                        for (int listIdx = 0; listIdx < listCount; listIdx++) {
                            String listName = this.listNames[listIdx];
                            // A blank list name ends the whole session without sending anything.
                            // The finally block then has no connection to close.
                            if (!TextUtil.isNotBlank(listName)) {
                                this.logStatus(Messages.listOpenFailed[this.kind]);
                                return;
                            }
                            pimList = this.getOrOpenList(listName);
                            if (pimList == null) {
                                this.logStatus(TextUtil.format(Messages.listOpenFailed[this.kind], listName));
                                return;
                            }
                            Enumeration itemEnum = pimList.items();
                            if (itemEnum == null) {
                                this.logStatus(TextUtil.format(Messages.listOpenFailed[this.kind], listName));
                                // Unlike the cases above, this only stops reading lists. The
                                // footer is still written and the request sent.
                                break;
                            }
                            while (true) {
                                if (!itemEnum.hasMoreElements()) {
                                    // Each list is closed as soon as its items are written, then a
                                    // 500 ms pause follows, so only one list is open at a time.
                                    this.closeList(pimList, listName);
                                    System.gc();
                                    Thread.sleep(500L);
                                    break;
                                }
                                PIMItem pimItem = (PIMItem) itemEnum.nextElement();
                                if (pimItem != null) {
                                    // Items go out in compact form here, while sendChunks pushes
                                    // the requested ones in full.
                                    this.pushItem(pimItem, true);
                                }
                            }
                        }
                    }

                    this.writeFooter(null, headerOnly ? null : this.recordType);
                    httpClient = this.openRequest();
                    // The same three timing and size headers are set in sendChunks, so the server
                    // receives them on both paths.
                    httpClient.putLongHeader("YJ-LastSync", this.lastSyncTime);
                    httpClient.putLongHeader("YJ-TimeStamp", this.syncTimestamp);
                    httpClient.putLongHeader("YJ-MaxChunkSize", maxChunkSize);
                    httpClient.putHeader("NextCommand", headerName);
                    // With batchMode the body goes under the "Crc" command, while
                    // NextCommand still names the requested operation.
                    httpClient.sendChunked(batchMode ? "Crc" : headerName, this.syncUrl, buffer.data, buffer.length);
                    // The buffer is released right after sending, before receiveChunks runs, so
                    // the body does not stay in memory while records arrive.
                    buffer.release();
                    this.receiveChunks(httpClient, requestedKeys, batchMode, (int)maxChunkSize, isRestore, false);
                    // For Restore, updates and deletions still queued after receiving are applied
                    // here. This happens only if no added record already flushed them, since that
                    // clears needsFlush.
                    if (isRestore && this.needsFlush && (!this.pendingDeletes.isEmpty() || !this.pendingUpdates.isEmpty())) {
                        this.flushPending(false);
                        this.needsFlush = false;
                    }
                }
                catch (SecurityException ex) {
                    // The message always names the first list, whichever list was being read.
                    throw new SyncException(TextUtil.format(Messages.listAccessDenied[this.kind], this.listNames[0]));
                }
                catch (SyncException ex) {
                    throw ex;
                }
                catch (Throwable ex) {
                    throw new SyncException(Messages.syncFailed[this.kind], ex);
                }
            }
            finally {
                if (httpClient != null) {
                    // Reached on early returns and failures as well, so an opened connection is
                    // always closed.
                    httpClient.closeConnection();
                }
            }
        }
    }

    private void sendChunks(String headerName, Vector requestedKeys, int chunksize, int maxChunkKB) throws SyncException {
        SyncHttpClient client = null;
        this.needsFlush = true;
        // Example: 25 requested keys with chunksize 10 give 2 full chunks plus 1 for the
        // remainder, so 3 chunks; 0 keys still give 1 chunk.
        int totalSize = requestedKeys.size();
        int totalChunks = totalSize < chunksize ? 1 : totalSize / chunksize + (totalSize % chunksize != 0 ? 1 : 0);
        // listNames is indexed without a null check, so a scan must have run before this is
        // called.
        int numLists = this.singleList ? 1 : this.listNames.length;

        try {
            boolean isSync = TextUtil.equalsNullSafe(headerName, "Sync");
            if (isSync || TextUtil.equalsNullSafe(headerName, "Backup")) {
                try {
                    // A single iterator walks all lists in order and carries over between chunks,
                    // so one chunk can hold items from several lists.
                    int listIdx = 0;
                    String listName = this.listNames[listIdx];
                    String listId = (new StringBuffer()).append(0).toString();
                    PIMList pimList = this.getOrOpenList(listName);
                    Enumeration itemIter = pimList.items();
                    int sentItems = 0;
                    // The buffer capacity grows with chunksize, for example (10 + 5) * 2048 =
                    // 30720 for chunks of 10.
                    ImageBuffer chunkBuffer = new ImageBuffer((chunksize + 5) * 2048);
                    this.logWarning(Messages.preparingData);
                    int chunkIdx = 0;
                    // One connection carries every chunk and the final response.
                    client = this.openRequest();
                    while (chunkIdx < totalChunks) {
                        ++chunkIdx;
                        this.writeHeader(null, chunkBuffer, this.recordType, this.syncTimestamp);
                        int itemsInChunk = 0;
                        int pushStatus = 1;
                        // The inner loop ends when the chunk holds chunksize items, pushItem
                        // returns 2, or the last list runs out.
                        while (itemsInChunk < chunksize && pushStatus != 2) {
                            if (itemIter != null && itemIter.hasMoreElements()) {
                                PIMItem pimItem = (PIMItem) itemIter.nextElement();
                                // A null item is skipped without counting toward the chunk.
                                if (pimItem == null) continue;
                                // The key must be built exactly like the crcCache keys from
                                // computeHashSum, or requested items will not match.
                                String luid = this.prefixName(listId, this.uidOf(pimList, pimItem, this.itemKey(pimItem)));
                                // Only items whose prefixed uid appears in requestedKeys are
                                // uploaded. The rest of the list is read but skipped.
                                if (luid != null && requestedKeys.contains(luid)) {
                                    if (SyncSettings.showAlerts) {
                                        this.logWarning(TextUtil.format(Messages.sendingItemCount, Integer.toString(sentItems + 1), Integer.toString(totalSize)));
                                    } else {
                                        this.logWarning(Messages.sendingItem);
                                    }
                                    pushStatus = this.pushItem(pimItem, false);
                                    // A non-zero status counts as sent, including 2, which also
                                    // ends the chunk after this item.
                                    if (pushStatus != 0) {
                                        ++itemsInChunk;
                                        ++sentItems;
                                        ++this.sentCount;
                                    } else {
                                        ++this.notSentCount;
                                        // An item that fails to send is dropped from the total,
                                        // and the chunk count is recomputed; 25 items in chunks of
                                        // 10 become 24 and still need 3 chunks.
                                        totalSize--;
                                        totalChunks = totalSize < chunksize ? 1 : totalSize / chunksize + (totalSize % chunksize != 0 ? 1 : 0);
                                    }
                                }
                                this.checkAbort();
                            } else {
                                // The current list is exhausted: close it and move to the next
                                // list. Past the last list, the loop breaks and leaves the chunk
                                // partly filled.
                                ++listIdx;
                                this.closeList(pimList, listName);
                                if (listIdx >= numLists) break;
                                listName = this.listNames[listIdx];
                                listId = (new StringBuffer()).append(listIdx).toString();
                                pimList = this.getOrOpenList(listName);
                                itemIter = pimList.items();
                            }
                        }
                        System.gc();
                        Thread.sleep(500L);
                        // When a chunk ended early on status 2, one chunk is added if the
                        // remaining items no longer fit. Example: 25 items in 3 chunks of 10,
                        // where chunk 1 stops at 4 items, leave 21 that need 3 chunks with only 2
                        // left, so the total becomes 4.
                        if (pushStatus == 2 && itemsInChunk <= chunksize && sentItems < totalSize) {
                            int remaining = totalSize - sentItems;
                            int neededChunks = remaining < chunksize ? 1 : remaining / chunksize + (remaining % chunksize != 0 ? 1 : 0);
                            if (neededChunks > totalChunks - chunkIdx) {
                                ++totalChunks;
                            }
                        }
                        this.writeFooter(null, this.recordType);
                        System.gc();
                        Thread.sleep(300L);
                        this.checkAbort();
                        client.putLongHeader("YJ-LastSync", this.lastSyncTime);
                        client.putLongHeader("YJ-TimeStamp", this.syncTimestamp);
                        // The total reflects any items dropped so far, so the server sees the
                        // adjusted count.
                        client.putLongHeader("YJ-TotalSize", totalSize);
                        // Offset of this chunk's first item within the whole upload, because
                        // sentItems already counts this chunk's items.
                        client.putLongHeader("YJ-ChunkOffset", sentItems - itemsInChunk);
                        client.putLongHeader("YJ-ChunkSize", itemsInChunk);
                        // Uses the same 2048 multiplier that synchronize applies to chunkSize for
                        // sendSession.
                        client.putLongHeader("YJ-MaxChunkSize", maxChunkKB * 2048);
                        byte[] chunkData = chunkBuffer.data;
                        System.gc();
                        Thread.sleep(300L);
                        // Each chunk is sent with its own header and footer. The buffer is reset
                        // afterwards and reused for the next chunk.
                        client.sendChunked(headerName, this.syncUrl, chunkData, chunkBuffer.length);
                        chunkBuffer.reset();
                        System.gc();
                        Thread.sleep(300L);
                    }
                    chunkBuffer.release();
                    System.gc();
                    Thread.sleep(300L);
                } catch (SecurityException e) {
                    throw new SyncException(TextUtil.format(Messages.listAccessDenied[this.kind], this.listNames[0]));
                }
            } else if (TextUtil.equalsNullSafe(headerName, "Restore")) {
                // Restore uploads nothing; it fetches from the configured server URL with the same
                // timing and size headers.
                client = this.openRequest();
                client.putLongHeader("YJ-LastSync", this.lastSyncTime);
                client.putLongHeader("YJ-TimeStamp", this.syncTimestamp);
                client.putLongHeader("YJ-MaxChunkSize", maxChunkKB * 2048);
                client.fetch(SyncSettings.getServerUrl(), "Restore", this.syncUrl, false);
            }

            // Checks the final response for every command that reached this point.
            client.checkResponse(false, null);
            // Backup only uploads, so only Sync and Restore read records back.
            if (isSync || TextUtil.equalsNullSafe(headerName, "Restore")) {
                // Like sendSession, this compares references, so it detects Restore only when the
                // "Restore" literal was passed in.
                this.receiveChunks(client, requestedKeys, false, maxChunkKB * 2048, headerName == "Restore", false);
            }

            // Applies queued updates and deletions that no added record flushed during the
            // receive.
            if (this.needsFlush && (!this.pendingDeletes.isEmpty() || !this.pendingUpdates.isEmpty())) {
                this.flushPending(false);
                this.needsFlush = false;
            }

        } catch (SecurityException e) {
            throw new SyncException(TextUtil.format(Messages.listAccessDenied[this.kind], this.listNames[0]));
        } catch (SyncException e) {
            throw e;
        } catch (Throwable e) {
            throw new SyncException(Messages.syncFailed[this.kind], e);
        } finally {
            if (client != null) {
                client.closeConnection();
            }
        }
    }

    private static int[] getFieldMap(Hashtable map, int fieldId) {
        // Field maps are keyed by the field id wrapped as an Integer; a field with no entry yields
        // null.
        return (int[])map.get(new Integer(fieldId));
    }

    private static void putFieldMap(Hashtable map, int fieldId, int[] indices) {
        map.put(new Integer(fieldId), indices);
    }

    /**
     * srcIndex -1 removes the destination value at destIndex, and destIndex -1 appends. dataType is
     * one of PIMItem's data types.
     */
    public static void copyValue(PIMList pl, int fieldId, int dataType, PIMItem src, int srcIndex, PIMItem dest, int destIndex) {
        boolean append;
        if (srcIndex == -1) {
            dest.removeValue(fieldId, destIndex);
        } else {
            // destIndex -1 appends, and any other value overwrites the value at that index.
            append = destIndex == -1;
            int att;
            try {
                // If the source attributes cannot be read, the value is appended with ATTR_NONE
                // even when destIndex names a slot.
                att = src.getAttributes(fieldId, srcIndex);
            } catch (Throwable e) {
                append = true;
                att = PIMItem.ATTR_NONE;
            }

            switch (dataType) {
                case PIMItem.BINARY:
                    byte[] bin = src.getBinary(fieldId, srcIndex);
                    int len = bin.length;
                    if (append) {
                        dest.addBinary(fieldId, att, bin, 0, len);
                    } else {
                        dest.setBinary(fieldId, destIndex, att, bin, 0, len);
                    }
                    break;
                case PIMItem.BOOLEAN:
                    boolean flag = src.getBoolean(fieldId, srcIndex);
                    if (append) {
                        dest.addBoolean(fieldId, att, flag);
                    } else {
                        dest.setBoolean(fieldId, destIndex, att, flag);
                    }
                    break;
                case PIMItem.DATE:
                    long date = src.getDate(fieldId, srcIndex);
                    if (append) {
                        dest.addDate(fieldId, att, date);
                    } else {
                        dest.setDate(fieldId, destIndex, att, date);
                    }
                    break;
                case PIMItem.INT:
                    int intVal = src.getInt(fieldId, srcIndex);
                    if (append) {
                        dest.addInt(fieldId, att, intVal);
                    } else {
                        dest.setInt(fieldId, destIndex, att, intVal);
                    }
                    break;
                case PIMItem.STRING:
                    String str = src.getString(fieldId, srcIndex);
                    if (append) {
                        dest.addString(fieldId, att, str);
                    } else {
                        dest.setString(fieldId, destIndex, att, str);
                    }
                    break;
                case PIMItem.STRING_ARRAY:
                    String[] strarr = src.getStringArray(fieldId, srcIndex);
                    // The copy has the size the destination list allows for this field. Elements
                    // the list does not support stay null.
                    String[] filteredarr = new String[pl.stringArraySize(fieldId)];
                    boolean hasSignificantValue = false;
                    int count = strarr.length;

                    for (int idx = 0; idx < count; ++idx) {
                        if (pl.isSupportedArrayElement(fieldId, idx)) {
                            String element = strarr[idx];
                            if (element != null) {
                                filteredarr[idx] = element;
                                hasSignificantValue = true;
                            }
                        }
                    }

                    // If every supported element is null, nothing is written and the destination
                    // keeps its old value. For example, {null, "x"} with only index 1 supported
                    // writes {null, "x"}, while {null, null} writes nothing.
                    if (hasSignificantValue) {
                        if (append) {
                            dest.addStringArray(fieldId, att, filteredarr);
                        } else {
                            dest.setStringArray(fieldId, destIndex, att, filteredarr);
                        }
                    }
            }
        }

    }

    public final void copyFields(PIMItem src, PIMItem dest, boolean allFields, Hashtable fieldMap) {
        PIMList pl = dest.getPIMList();
        if (pl == null) {
            // An item not yet attached to a list falls back to the default open list for type and
            // size queries.
            pl = this.getOpenList("");
        }

        int[] srcfields = src.getFields();

        {
            int srcFieldCount = srcfields.length;

            for (int f = 0; f < srcFieldCount; ++f) {
                int field = srcfields[f];
                // allFields copies every field of the source; otherwise only fields the subclass
                // marks as synced are copied.
                if (allFields || this.isSyncedField(field)) {
                    try {
                        int type = pl.getFieldDataType(field);
                        int srcValueCount = src.countValues(field);
                        int dstValueCount = dest.countValues(field);
                        if (fieldMap != null) {
                            // A field missing from the map, for example one present only on the
                            // source, gets null indices. Its values are then appended, or removed
                            // when the destination has more values.
                            int[] indices = getFieldMap(fieldMap, field);
                            // Here the indices map destination slots to source indices, and -1
                            // removes the slot. Walking down from the top keeps lower indices
                            // valid; with map [-1,0,-1], slot 2 is removed, slot 1 takes source
                            // value 0, and slot 0 is removed.
                            if (dstValueCount > srcValueCount) {
                                for (int i = dstValueCount - 1; i >= 0; --i) {
                                    copyValue(pl, field, type, src, indices == null ? -1 : indices[i], dest, i);
                                }
                            } else {
                                // Here the indices map source values to destination slots, and -1
                                // appends. A negative maxValues means no limit; otherwise at most
                                // that many values are copied, so a limit of 2 with 3 source
                                // values copies 2.
                                int limit = pl.maxValues(field) < 0 ? srcValueCount : Math.min(pl.maxValues(field), srcValueCount);

                                for (int i = 0; i < limit; ++i) {
                                    copyValue(pl, field, type, src, i, dest, indices == null ? -1 : indices[i]);
                                }
                            }
                        } else {
                            // Without a map, values are overwritten position by position and extra
                            // ones appended. Destination values beyond the source count are left
                            // in place.
                            for (int i = 0; i < srcValueCount; ++i) {
                                copyValue(pl, field, type, src, i, dest, i < dstValueCount ? i : -1);
                            }
                        }
                    } catch (UnsupportedFieldException e) {
                    }
                }
            }
        }

    }

    public abstract boolean fillEmptyAddress(PIMItem incoming, PIMItem target);

    public abstract boolean isItemChanged(SyncItem record, PIMItem item);

    /**
     * A null list means the default list. A failed commit is retried up to commitRetries times; if
     * every try fails, the first failure is thrown.
     */
    private PIMItem createAndCommit(PIMList targetList, SyncItem event) throws PIMException {
        if (targetList == null) {
            targetList = this.getOpenList(this.defaultListName);
        }

        // The subclass builds the item from the record inside the target list, and it is committed
        // right away.
        PIMItem created = this.createItem(targetList, event);

        try {
            created.commit();
        } catch (PIMException e) {
            boolean committed = false;

            // With commitRetries of 2, the item is committed at most 3 times; with 0, the first
            // failure is thrown at once.
            for (int retry = 0; retry < SyncSettings.commitRetries && !committed; ++retry) {
                committed = true;

                try {
                    created.commit();
                } catch (PIMException retryError) {
                    committed = false;
                }
            }
            if (!committed) {
                throw e;
            }
        }

        return created;
    }

    /**
     * Every slot starts at -1, meaning the value is not yet paired.
     */
    private static int[] newIndexMap(int size) {
        int[] arr = new int[size];

        for (int i = 0; i < size; ++i) {
            arr[i] = -1;
        }

        return arr;
    }

    /**
     * Sets both directions at once, so the two maps always agree on a pair.
     */
    private static void linkIndex(int[] srcMap, int srcIndex, int[] destMap, int destIndex) {
        srcMap[srcIndex] = destIndex;
        destMap[destIndex] = srcIndex;
    }

    /**
     * An update (UPDATE_STATUS) is queued until its local item is found, while an add (ADD_STATUS) is
     * applied at once. The first add flushes queued deletions and updates so they run before new
     * items appear. Other actions are ignored.
     */
    public final synchronized void applyRecord(SyncItem event, boolean isSingleApply) throws SyncException {
        if (event.status == SyncItem.UPDATE_STATUS) {
            // Updates are only queued here; they run when flushPending finds the local item with
            // the same key.
            this.queuePendingUpdate(event, isSingleApply);
        }

        if (event.status == SyncItem.ADD_STATUS) {
            // Deletions and updates are flushed before the first added record of an exchange;
            // needsFlush then stays false until the next exchange.
            if (this.needsFlush) {
                if (!this.pendingDeletes.isEmpty() || !this.pendingUpdates.isEmpty()) {
                    this.flushPending(isSingleApply);
                }

                this.needsFlush = false;
            }

            // A null existing item makes applyRecord create a new item in the record's list.
            this.applyRecord(event, null);
        }

    }

    public final synchronized void queuePendingUpdate(SyncItem evt, boolean isSingleApply) throws SyncException {
        String luid = ((EventRecord)evt).luid;
        String key;
        // The key combines the record's list index with its luid, matching the keys flushPending
        // builds for local items.
        if ((key = this.prefixName(((EventRecord)evt).listName, String.valueOf(luid))) == null) {
            evt.status = SyncItem.ADD_STATUS;
            this.applyRecord(evt, null);
        } else {
            // A later update with the same key replaces the earlier queued one.
            this.pendingUpdates.put(key, evt);
        }

    }

    /**
     * For each list, deletes items whose key is in pendingDeletes and applies queued updates to the
     * matching items. Updates with no matching item stay queued. Records deferred by deferRecord
     * are then re-added as new items. A failure in one list is counted as an error and the next
     * list still runs.
     */
    public final void flushPending(boolean isSingleApply) {
        int listCount = this.singleList ? 1 : this.listNames.length;

        for (int listIdx = 0; listIdx < listCount; ++listIdx) {
            try {
                String listName = this.listNames[listIdx];
                // The decimal index matches the list index that records carry, so keys built here
                // line up with keys from storeRecord and queuePendingUpdate.
                String listId = String.valueOf(listIdx);
                PIMList list = this.getOrOpenList(listName);
                Enumeration items = list.items();

                while (items.hasMoreElements()) {
                    PIMItem item;
                    String uid;
                    if ((item = (PIMItem)items.nextElement()) != null && (uid = this.uidOf(list, item, this.itemKey(item))) != null) {
                        String key = this.prefixName(listId, uid);
                        // A pending deletion wins over an update with the same key, and that item
                        // is deleted without being updated.
                        if (this.pendingDeletes.get(key) != null) {
                            this.applyItem(item, listName, uid);
                            continue;
                        }
                        SyncItem pending;
                        if ((pending = (SyncItem)this.pendingUpdates.get(key)) != null) {
                            this.applyRecord(pending, item);
                            // The update is removed once applied. Clearing the record's item
                            // reference drops the incoming PIMItem it held.
                            this.pendingUpdates.remove(key);
                            ((EventRecord)pending).item = null;
                        }
                    }
                }

                // The list is closed before deferred records are re-added. Each record reopens its
                // own list through applyRecord.
                this.closeList(list, listName);
                if (!this.deferredRecords.isEmpty()) {
                    Enumeration deferred = this.deferredRecords.elements();
                    PIMList reopened = this.getOrOpenList(listName);

                    while (deferred != null && deferred.hasMoreElements()) {
                        SyncItem deferredRecord;
                        (deferredRecord = (SyncItem)deferred.nextElement()).status = SyncItem.ADD_STATUS;
                        this.applyRecord(deferredRecord, null);
                    }

                    this.closeList(reopened, listName);
                    // The vector is emptied after the re-adds, so each deferred record is added
                    // only once.
                    this.deferredRecords.removeAllElements();
                }
            } catch (PIMException e) {
                this.recordThrowable(e);
            } catch (SyncException e) {
                this.recordThrowable(e);
            }
        }
    }

    public final void applyRecord(SyncItem record, PIMItem existing) throws SyncException {
        // The record's listName field holds a list index. A null index means the first list with
        // index "0". An index missing from listNameByIndex is used directly as a list name.
        String listIndex = ((EventRecord) record).listName;
        String listName;
        if (listIndex == null) {
            listName = this.listNames[0];
            listIndex = "0";
        } else if ((listName = (String)this.listNameByIndex.get(listIndex)) == null) {
            listName = listIndex;
        }

        PIMList list = this.getOrOpenList(listName);
        String luid = getLuid(record);
        long guid = getGuid(record);

        try {
            PIMItem incoming = getPimItem(record);
            PIMItem target = null;
            // The record's item is updated in place only for UPDATE_STATUS with a given existing
            // item; any other case creates a new item.
            if (record.status == SyncItem.UPDATE_STATUS && existing != null) {
                target = existing;
            }

            String[] categories = null;
            int categoryCount = 0;
            boolean created = false;
            if (target == null) {
                target = this.createAndCommit(list, record);
                created = true;
                // New items are committed inside createAndCommit and counted as added.
                ++this.addedThisRun;
            } else {
                if (SyncSettings.categoriesTreatment) {
                    // The item's current categories are saved so they can be restored after its
                    // fields are replaced.
                    categories = target.getCategories();
                    categoryCount = categories.length;
                }

                // When the subclass reports the item as changed, the item is deleted and recreated
                // instead of merged. A null result means the re-add was deferred, so nothing more
                // happens here.
                if (this.isItemChanged(record, target)) {
                    if ((target = this.deferRecord((EventRecord) record, target, list, listName, listIndex, luid, guid)) == null) {
                        return;
                    }
                } else {
                    try {
                        int[] fields = target.getFields();
                        Hashtable fieldMap;
                        // This mode empties every synced field first. With a null map, copyFields
                        // then appends every incoming value into the now empty fields.
                        if (SyncSettings.removeValuesBeforeCopy) {
                            for (int f = 0; f < fields.length; ++f) {
                                int field = fields[f];
                                if (this.isSyncedField(field)) {
                                    try {
                                        for (int v = target.countValues(field) - 1; v >= 0; --v) {
                                            target.removeValue(field, v);
                                        }
                                    } catch (UnsupportedFieldException e) {
                                    }
                                }
                            }

                            fieldMap = null;
                            if (SyncSettings.commitItemAfterRemoveValues) {
                                target.commit();
                            }
                        } else {
                            // The borrowed map is returned to TextUtil after copyFields, and only
                            // in this branch.
                            fieldMap = TextUtil.borrowHashtable();

                            for (int f = 0; f < fields.length; ++f) {
                                int field = fields[f];
                                if (this.isSyncedField(field)) {
                                    int type = list.getFieldDataType(field);
                                    int srcCount = incoming.countValues(field);
                                    int[] srcMap = newIndexMap(srcCount);
                                    int destCount = target.countValues(field);
                                    int[] destMap = newIndexMap(destCount);

                                    // Pair up equal values first
                                    for (int s = 0; s < srcCount; ++s) {
                                        switch (type) {
                                            case PIMItem.BINARY:
                                                byte[] binary = incoming.getBinary(field, s);

                                                for (int d = 0; d < destCount; ++d) {
                                                    if (TextUtil.arraysEqual(binary, target.getBinary(field, d))) {
                                                        linkIndex(srcMap, s, destMap, d);
                                                        break;
                                                    }
                                                }
                                                break;
                                            case PIMItem.BOOLEAN:
                                                boolean flag = incoming.getBoolean(field, s);

                                                for (int d = 0; d < destCount; ++d) {
                                                    if (flag == target.getBoolean(field, d)) {
                                                        linkIndex(srcMap, s, destMap, d);
                                                        break;
                                                    }
                                                }
                                                break;
                                            case PIMItem.DATE:
                                                long date = incoming.getDate(field, s);

                                                for (int d = 0; d < destCount; ++d) {
                                                    if (date == target.getDate(field, d)) {
                                                        linkIndex(srcMap, s, destMap, d);
                                                        break;
                                                    }
                                                }
                                                break;
                                            case PIMItem.INT:
                                                int number = incoming.getInt(field, s);

                                                for (int d = 0; d < destCount; ++d) {
                                                    if (number == target.getInt(field, d)) {
                                                        linkIndex(srcMap, s, destMap, d);
                                                        break;
                                                    }
                                                }
                                                break;
                                            case PIMItem.STRING:
                                                String text = incoming.getString(field, s);

                                                for (int d = 0; d < destCount; ++d) {
                                                    if (TextUtil.equalsNullSafe(text, target.getString(field, d))) {
                                                        linkIndex(srcMap, s, destMap, d);
                                                        break;
                                                    }
                                                }
                                                break;
                                            case PIMItem.STRING_ARRAY:
                                                String[] texts = incoming.getStringArray(field, s);

                                                for (int d = 0; d < destCount; ++d) {
                                                    if (TextUtil.arraysEqual(texts, target.getStringArray(field, d))) {
                                                        linkIndex(srcMap, s, destMap, d);
                                                        break;
                                                    }
                                                }
                                                break;
                                            default:
                                                // An unknown data type ends the update; the generic
                                                // Throwable handler turns it into a SyncException.
                                                throw new IllegalArgumentException();
                                        }
                                    }

                                    // Then pair remaining values with equal attributes
                                    for (int s = 0; s < srcCount; ++s) {
                                        if (srcMap[s] == -1) {
                                            int attributes = incoming.getAttributes(field, s);

                                            for (int d = 0; d < destCount; ++d) {
                                                if (destMap[d] == -1 && attributes == target.getAttributes(field, d)) {
                                                    linkIndex(srcMap, s, destMap, d);
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    // Finally pair whatever is left in order
                                    for (int s = 0; s < srcCount; ++s) {
                                        if (srcMap[s] == -1) {
                                            for (int d = 0; d < destCount; ++d) {
                                                if (destMap[d] == -1) {
                                                    linkIndex(srcMap, s, destMap, d);
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    // Example: incoming strings ["a","b"] and local strings
                                    // ["b","c","d"]. The first pass pairs incoming 1 with local 0,
                                    // and the last pass pairs incoming 0 with local 1. Because 3 >
                                    // 2, the map [1,0,-1] is stored, so copyFields drops "d", sets
                                    // local 1 to "a" and keeps local 0 as "b".
                                    putFieldMap(fieldMap, field, destCount > srcCount ? destMap : srcMap);
                                }
                            }
                        }

                        // Address data is filled before copying, while the target still holds its
                        // old values.
                        this.fillEmptyAddress(incoming, target);
                        this.copyFields(incoming, target, false, fieldMap);
                        if (!SyncSettings.removeValuesBeforeCopy) {
                            TextUtil.releaseHashtable(fieldMap);
                        }
                    } catch (FieldFullException e) {
                        if ((target = this.deferRecord((EventRecord) record, target, list, listName, listIndex, luid, guid)) == null) {
                            return;
                        }
                    }
                }

                // Counted as an update even when deferRecord recreated the item.
                ++this.updatedThisRun;
            }

            // createAndCommit already committed new items. Clearing created forces another commit
            // after applyPhoto or category changes.
            if (this.applyPhoto(target, record)) {
                created = false;
            }

            if (SyncSettings.categoriesTreatment) {
                if (categories != null) {
                    for (int idx = 0; idx < categoryCount; ++idx) {
                        // Puts back the categories the existing item had before its fields were
                        // replaced.
                        target.addToCategory(categories[idx]);
                    }

                    created = false;
                }

                Vector changes;
                // Each group change removes the item from a deleted category, or makes sure the
                // category exists in the list and then adds the item to it.
                if ((changes = ((EventRecord) record).groupChanges) != null) {
                    for (int idx = 0; idx < changes.size(); ++idx) {
                        GroupEntry entry;
                        if ((entry = (GroupEntry)changes.elementAt(idx)).isDeleted()) {
                            target.removeFromCategory(entry.name);
                        } else {
                            PIMList itemList;
                            if ((itemList = target.getPIMList()) == null) {
                                itemList = this.getOpenList("");
                            }

                            itemList.addCategory(entry.name);
                            target.addToCategory(entry.name);
                        }
                    }

                    created = false;
                }
            }

            if (!created) {
                try {
                    // Same retry scheme as createAndCommit: one commit plus up to commitRetries
                    // retries, and the first failure is thrown if all of them fail.
                    target.commit();
                } catch (PIMException e) {
                    boolean committed = false;

                    for (int retry = 0; retry < SyncSettings.commitRetries && !committed; ++retry) {
                        committed = true;

                        try {
                            target.commit();
                        } catch (PIMException retryError) {
                            committed = false;
                        }
                    }
                    if (!committed) {
                        throw e;
                    }
                }
            }

            // The uid, serialization and revision are read from the committed item, so they
            // reflect what the platform stored.
            String uid = this.uidOf(list, target, this.itemKey(target));
            String serial = this.serializeItem(target);
            long revision = this.revisionOf(list, target, guid);
            // Uses the cached hash when there is one, otherwise hashes the new serialization and
            // caches it under the list-prefixed uid.
            int hash = this.cachedHash(listIndex, uid, serial);
            // Only records with a guid of zero or more are remembered for sendChanges, under their
            // list index and local uid.
            if (guid >= 0L) {
                EventRecord applied = new EventRecord(guid, listIndex, uid);
                applied.revision = revision;
                applied.hash = hash;
                String key = this.prefixName(listIndex, uid);
                this.recordsByKey.put(key, applied);
            }

            // The category path hash is cached only with categories treatment in single-list mode,
            // and only for items with a uid and a non-zero hash.
            if (hash != 0 && uid != null && SyncSettings.categoriesTreatment && this.singleList) {
                this.cachedCategoryHash(uid, getCategoriesPath(target));
            }

        } catch (PIMException e) {
            // The PIMException reason code indexes the reason texts, which are logged, counted and
            // placed in the thrown message.
            String reason = Messages.pimErrorReasons[e.getReason()];
            String message = TextUtil.concat(e.toString(), ". ", reason);
            this.logLine(message);
            this.logAndCount(message);
            throw new SyncException(TextUtil.concat(TextUtil.format(Messages.saveItemFailed[this.kind], TextUtil.concat("(", Long.toString(guid), ")")), ". ", reason), e);
        } catch (Throwable e) {
            // Any other failure, including the unknown-type IllegalArgumentException above, is
            // recorded and wrapped with the record's guid in the message.
            this.recordThrowable(e);
            throw new SyncException(TextUtil.format(Messages.saveItemFailed[this.kind], TextUtil.concat("(", Long.toString(guid), ")")), e);
        }
    }

    /**
     * Deletes the item first. Without addItemWhileReimport, a replacement is created at once and
     * returned. With it, a copy marked as an add is queued for flushPending, and null tells the
     * caller to stop.
     */
    public final PIMItem deferRecord(EventRecord record, PIMItem item, PIMList list, String listName, String listIndex, String luid, long guid) throws PIMException {
        // The old item is always deleted before the record is either recreated or deferred.
        this.deleteItem(item);
        if (!SyncSettings.addItemWhileReimport) {
            return this.createAndCommit(list, record);
        } else {
            if (this.deferredRecords == null) {
                this.deferredRecords = new Vector();
            }

            // The deferred copy keeps the guid, list index and luid, reuses the incoming item, and
            // is marked as an add, so flushPending creates a new item from it.
            EventRecord deferred = new EventRecord(guid, listIndex, luid);
            deferred.copyFrom(record);
            deferred.item = getPimItem(record);
            deferred.status = SyncItem.ADD_STATUS;
            this.deferredRecords.addElement(deferred);
            return null;
        }
    }

    public static String getFirstString(PIMItem item, int field) {
        try {
            // Returns null when the field has no values, or when reading it throws, for example
            // because the field is unsupported.
            return item.countValues(field) <= 0 ? null : item.getString(field, 0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each category is followed by '/', so {"Work","Home"} gives "Work/Home/" and no categories
     * gives "". The order is the one the platform returns.
     */
    public static String getCategoriesPath(PIMItem item) {
        String[] categories = item.getCategories();
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < categories.length; ++i) {
            buffer.append(categories[i]);
            buffer.append('/');
        }

        return buffer.toString();
    }

    public final String prefixName(String prefix, String name) {
        // Example: prefix "1" and name "abc" give "1.abc"; when singleList is set, the name is
        // returned unchanged.
        return this.singleList ? name : TextUtil.concat(prefix, ".", name);
    }

    public final void applyBatch(Vector keys, String prefix, String name) {
        // Adds the same key that prefixName would build, bare in single-list mode and prefixed
        // otherwise.
        if (this.singleList) {
            keys.addElement(name);
        } else {
            keys.addElement(this.prefixName(prefix, name));
        }

    }

    public static String getSerialFormat(int type) {
        String[] formats;
        // Returns the first serial format the platform lists for this type, or null when it lists
        // none.
        return TextUtil.isNotEmpty(formats = pim.supportedSerialFormats(type)) ? formats[0] : null;
    }

    /**
     * Queried by synchronize, separately from the singleList field, to decide whether the lists
     * are verified at the end.
     */
    public abstract boolean isSingleList();

    /**
     * Opens each list, reads every item once without using it, and closes it; any failure becomes
     * a SyncException. It calls list.close() directly, so openLists keeps the entry until the next
     * resetState.
     */
    public final void verifyLists() throws SyncException {
        String[] names;
        if (TextUtil.isNotEmpty(names = pim.listPIMLists(this.kind))) {
            this.checkAbort();
            int listCount = this.singleList ? 1 : names.length;

            for (int i = 0; i < listCount; ++i) {
                this.logWarning(TextUtil.format(Messages.openingList[this.kind], names[i]));
                PIMList list = this.getOrOpenList(names[i]);
                this.logWarning(Messages.readingItems[this.kind]);

                try {
                    try {
                        Enumeration items = list.items();

                        while (items.hasMoreElements()) {
                            items.nextElement();
                        }
                    } finally {
                        list.close();
                    }
                } catch (SecurityException e) {
                    throw new SyncException(TextUtil.format(Messages.listAccessDenied[this.kind], names[i]), e);
                } catch (Throwable e) {
                    throw new SyncException(TextUtil.format(Messages.listReadFailed[this.kind], names[i]), e);
                }
            }
        }

        this.checkAbort();
    }
}
