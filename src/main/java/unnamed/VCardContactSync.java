/*
 * Converts device address-book contacts to and from vCard text for a sync exchange, building on
 * PimSyncBase. Outgoing, pushItem calls serializeItem and writes one record element holding list
 * index, luid, revision, optional hashes, the vCard, the group names and sometimes a base64 photo.
 * Incoming, createRecord parses a contact element into an EventRecord and saves any received photo
 * as a file whose URL stays on the record; createItem imports the contact and applyPhoto later
 * attaches that file or URL to it. The vcardText field is shared state that serializeItem
 * overwrites and pushItem then reads.
 */
package unnamed;

import com.evrozo.client.SyncAgent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;
import javax.microedition.pim.UnsupportedFieldException;

public final class VCardContactSync extends PimSyncBase {

    /**
     * Marker looked for in serialized text when stripping an inline photo. The strip drops the
     * marker plus two further characters: with "PHOTO:" (six characters) found at position p, the
     * kept text resumes at p + 8.
     */
    public static String photoPrefix = "PHOTO:";
    /**
     * Result of the latest serialization. serializeItem resets it to null on each call, and
     * pushItem reads it after serializing and again when writing the vcard and photo elements.
     */
    public String vcardText;

    static {
        new Vector();
        new Vector();
    }

    /**
     * Setting singleList to true makes needsConfirmation inspect only the first list name returned
     * by the PIM.
     */
    public VCardContactSync(SyncAgent client) {
        super(PIM.CONTACT_LIST, "contact-list", "contact", "Contacts", client);
        singleList = true;
    }

    /**
     * Always passes appendPhotoUrl=true, so when an inline photo is stripped its URL is appended
     * in its place.
     */
    public final String serializeItem(PIMItem item) {
        return serializeItem(item, true);
    }

    /**
     * Builds the vCard text in up to three tiers: serialize with photos, then again after removing
     * the photo URL, external URL and photo values, and finally from a field copy in a fresh
     * contact. Returns null when the item is null, when no serial format is available, or when SIM
     * filtering finds the SIM_CONTACT marker. appendPhotoUrl decides whether the URL of a stripped
     * inline photo is appended.
     */
    private String serializeItem(PIMItem item, boolean appendPhotoUrl) {
        if (serialFormat == null) {
            serialFormat = getSerialFormat(PIM.CONTACT_LIST);
        }
        if (item == null) return null;
        Contact contact = (Contact) item;
        ContactList list = (ContactList) item.getPIMList();
        boolean allowPhotoInFile = false, allowPhoto = false, allowUrl = false, skipSimContact = false;
        // An item not attached to a list is checked against the default open list instead, so the
        // support checks below still have a list to ask.
        if (list == null) list = (ContactList) getOpenList("");
        if (list != null) {
            // All four conditions must hold. For example, a maximum photo size of 0 turns off the
            // file-photo path even when the contact has a photo URL.
            allowPhotoInFile = SyncSettings.getMaxPhotoSize() > 0 && list.isSupportedField(Contact.PHOTO_URL) && SyncSettings.isSupportFileSystem() && item.countValues(Contact.PHOTO_URL) > 0;
            allowPhoto = list.isSupportedField(Contact.PHOTO) && item.countValues(Contact.PHOTO) > 0;
            // extended field 16777217 holds an external photo url
            allowUrl = SyncSettings.useExternalUrl && list.isSupportedField(16777217) && item.countValues(16777217) > 0;
            // extended field 16777216 marks SIM contacts
            skipSimContact = SyncSettings.filterSimContacts && list.isSupportedField(16777216);
        }

        // The format is fetched lazily and checked a second time. If it is still null, the method
        // gives up and returns null.
        if (serialFormat == null) {
            serialFormat = getSerialFormat(PIM.CONTACT_LIST);
        }
        if (serialFormat == null) return null;
        // Cleared so a failure in every tier below cannot return text left over from an earlier
        // contact.
        vcardText = null;
        try {
            if (!allowPhotoInFile)
                vcardText = EventRecord.serialize(contact, serialFormat);
            else {
                // The URL is read before any value is removed, so it can still be appended after
                // the photo URL field has been dropped.
                String url = contact.getString(Contact.PHOTO_URL, 0);
                try {
                    serialize: {
                        // Only a non-blank photo URL is opened and checked for size. A blank one goes
                        // straight to the plain serialization below the labeled block.
                        if (TextUtil.isNotBlank(url)) {
                            FileConnection conn;
                            try {
                                // If the URL cannot be opened, the contact is serialized,
                                // optionally without its photo URL, and returned straight from
                                // this handler. The SIM_CONTACT check at the end of the method is
                                // not reached on this path.
                                conn = (FileConnection) Connector.open(url, Connector.READ);
                            } catch (Throwable t) {
                                if (SyncSettings.removePhotoUrl)
                                    contact.removeValue(Contact.PHOTO_URL, 0);
                                vcardText = EventRecord.serialize(contact, serialFormat);
                                int pos;
                                if (SyncSettings.exportContactPhoto && (pos = vcardText.indexOf(photoPrefix)) != -1) {
                                    StringBuffer buffer = TextUtil.borrowStringBuffer();
                                    buffer.append(vcardText.substring(0, pos));
                                    // Skips the marker and the two characters after it. The rest
                                    // of the text is kept as is, and the photo URL can be appended
                                    // at the end.
                                    buffer.append(vcardText.substring(pos + photoPrefix.length() + 2));
                                    if (appendPhotoUrl && url != null)
                                        buffer.append(url);
                                    vcardText = buffer.toString();
                                    TextUtil.releaseStringBuffer(buffer);
                                }
                                return vcardText;
                            }
                            int fileSize;
                            try {
                                // The size is cast to int, and the connection is closed in the
                                // finally block even when fileSize throws.
                                fileSize = (int) conn.fileSize();
                            } finally {
                                conn.close();
                            }
                            // The limit is strict. With a maximum of 50000, a file of exactly
                            // 50000 bytes takes the else branch and its URL is removed.
                            if (fileSize < SyncSettings.getMaxPhotoSize()) {
                                try {
                                    vcardText = EventRecord.serialize(contact, serialFormat);
                                    // Leaves the labeled block and skips the plain
                                    // re-serialization, but still runs the photo strip below it.
                                    break serialize;
                                } catch (Throwable t) {
                                    // If serializing with the URL fails, the URL is removed and
                                    // allowPhotoInFile is recomputed, so the outer catch removes a
                                    // URL only if one is still there.
                                    contact.removeValue(Contact.PHOTO_URL, 0);
                                    allowPhotoInFile = (list.isSupportedField(Contact.PHOTO_URL) && item.countValues(Contact.PHOTO_URL) > 0);
                                }
                            } else {
                                contact.removeValue(Contact.PHOTO_URL, 0);
                                allowPhotoInFile = (list.isSupportedField(Contact.PHOTO_URL) && item.countValues(Contact.PHOTO_URL) > 0);
                            }
                        }
                        // Reached for blank URLs and after the photo URL was dropped.
                        vcardText = EventRecord.serialize(contact, serialFormat);
                    }
                    // drop the inline photo and optionally append the photo url instead
                    int pos;
                    if (SyncSettings.exportContactPhoto && (pos = vcardText.indexOf(photoPrefix)) != -1) {
                        StringBuffer buffer = TextUtil.borrowStringBuffer();
                        buffer.append(vcardText.substring(0, pos));
                        buffer.append(vcardText.substring(pos + photoPrefix.length() + 2));
                        if (appendPhotoUrl && url != null)
                            buffer.append(url);
                        vcardText = buffer.toString();
                        TextUtil.releaseStringBuffer(buffer);
                    }
                    // Like the early return above, this exit also skips the SIM_CONTACT check at
                    // the end of the method.
                    return vcardText;
                } catch (Exception ex) {
                    // Passed on to the fallbacks below, which serialize without the photos.
                    throw ex;
                }
            }
        } catch (Throwable t) {
            // Second tier. It removes the first value of each photo-related field that was present
            // when the flags were computed, changing the passed contact itself, and then retries.
            try {
                if (allowPhotoInFile)
                    contact.removeValue(Contact.PHOTO_URL, 0);
                if (allowUrl)
                    contact.removeValue(16777217, 0);
                if (allowPhoto)
                    contact.removeValue(Contact.PHOTO, 0);
                vcardText = EventRecord.serialize(contact, serialFormat);
            } catch (Throwable t2) {
                // Third tier. The fields are copied into a new contact from the same list, and the
                // text is made from that copy. If both attempts fail, vcardText stays null and the
                // error is recorded.
                Contact simple = list.createContact();
                copyFields(contact, simple, true, null);
                try {
                    vcardText = EventRecord.serialize(simple, serialFormat);
                } catch (Exception ex) {
                    try {
                        vcardText = EventRecord.serialize(simple, serialFormat);
                    } catch (Exception ex2) {
                        recordThrowable(ex2);
                    }
                }
            }
        }

        // With SIM filtering on, any text containing SIM_CONTACT is dropped, so the caller gets
        // null and treats the contact as absent.
        if (vcardText != null) {
            if (skipSimContact) {
                if (vcardText.indexOf("SIM_CONTACT") != -1) vcardText = null;
            }
        }
        return vcardText;
    }

    /**
     * Writes one record element for a contact. Returns 0 when it is skipped and nothing is
     * written, 2 when a photo was read from a file, and 1 otherwise. With metaDataOnly set, only
     * list index, luid, revision and hashes are written.
     */
    public final int pushItem(PIMItem item, boolean metaDataOnly) throws IOException, SyncException {
        boolean photoInserted = false;
        Contact contact = (Contact) item;
        ContactList list = (ContactList) item.getPIMList();
        if (list == null) list = (ContactList) getOpenList("");
        String name = itemKey(contact);
        String luid = uidOf(list, item, name);
        String photoUrl = null;
        // The external URL field takes priority: when present, its value replaces the PHOTO_URL
        // value and forces the file-photo path on.
        boolean allowPhotoInFile = SyncSettings.getMaxPhotoSize() > 0 && list.isSupportedField(Contact.PHOTO_URL) && SyncSettings.isSupportFileSystem() && item.countValues(Contact.PHOTO_URL) > 0;
        boolean allowUrl = SyncSettings.useExternalUrl && list.isSupportedField(16777217) && item.countValues(16777217) > 0;

        if (allowPhotoInFile)
            photoUrl = item.getString(Contact.PHOTO_URL, 0);
        if (allowUrl) {
            allowPhotoInFile = true;
            photoUrl = item.getString(16777217, 0);
        }

        boolean skipSimContact = SyncSettings.filterSimContacts && list.isSupportedField(16777216);
        if (skipSimContact) {
            // With SIM filtering on, uidOf returns null for SIM contacts, so they are skipped
            // before anything is written.
            if (luid == null) return 0;
        }
        if (!metaDataOnly) {
            // metaDataOnly is false inside this branch, so the stripped photo URL is not appended
            // here. A contact that yields no vCard is skipped before any element is written.
            vcardText = serializeItem(contact, metaDataOnly);
            if (vcardText == null) return 0;
            if (skipSimContact) {
                if (vcardText.indexOf("SIM_CONTACT") != -1) {
                    return 0;
                }
            }
        }
        //start the message
        writeElement(tag);
        // The numeric list index is used both as the listname entry and as the key for the cached
        // hash.
        String index = (String) this.listIndexByName.get(list.getName());
        writeEntry("listname", (String) this.listIndexByName.get(list.getName()));
        writeEntry("luid", luid);
        writeLongEntry("revision", revisionOf(list, item, syncTimestamp));
        if (SyncSettings.isRecordStoreEnabled()) {
            // The crc comes from the cached hash for this list index and luid. groupsCrc is added
            // only when categories are handled.
            writeEntry("crc", Integer.toString(cachedHash(index, luid, null)));
            if (SyncSettings.categoriesTreatment)
                writeEntry("groupsCrc", Integer.toString(cachedCategoryHash(luid, getCategoriesPath(contact))));
        }
        //start the contact
        if (!metaDataOnly) {
            // Text is XML-escaped only when the record store is off. The record store path writes
            // through writeEncodedText instead.
            if (!SyncSettings.isRecordStoreEnabled())
                vcardText = escapeXml(vcardText);
            writeElement("vcard");
            if (SyncSettings.isRecordStoreEnabled())
                writeEncodedText(vcardText);
            else
                writeEncodedRawText(vcardText);
            endElement("vcard");

            if (SyncSettings.categoriesTreatment) {
                String[] groups = item.getCategories();
                writeElement("groups-list");
                for (int i = 0; i < groups.length; ++i) {
                    writeElement("group");
                    writeEntry("name", groups[i]);
                    endElement("group");
                }
                endElement("groups-list");
            }
        }

        // A photo element is added only for full records whose vCard has no inline encoded photo,
        // and only when a file photo exists or photos are exported in their own tag.
        if (!metaDataOnly && (allowPhotoInFile || SyncSettings.exportPhotoInPhotoTag) && vcardText.indexOf("PHOTO;ENCODING") == -1) {

            byte[] photoImage = null;
            ImageBuffer buffer = null;
            int length;
            if (SyncSettings.exportPhotoInPhotoTag) {
                // In this mode the photo bytes come straight from the contact's PHOTO value. No
                // value gives a length of 0 and no photo element.
                photoImage = contact.countValues(Contact.PHOTO) > 0 ? contact.getBinary(Contact.PHOTO, 0) : null;
                if (photoImage == null) length = 0;
                else length = photoImage.length;
            } else {
                FileConnection fc;
                try {
                    // If the photo file cannot be opened, the record is closed without a photo and
                    // counted as a plain write (1).
                    fc = (FileConnection) Connector.open(photoUrl, Connector.READ);
                } catch (Throwable t) {
                    endElement(tag);
                    return 1;
                }
                try {
                    length = (int) fc.fileSize();
                    // Only files below the size limit that exist are read. The buffer gets 100
                    // bytes of headroom over the file size.
                    if (length < SyncSettings.getMaxPhotoSize() && fc.exists()) {
                        if (!fc.canRead()) fc.setReadable(true);
                        buffer = new ImageBuffer(length + 100);
                        InputStream is = fc.openInputStream();
                        String extension;
                        // Resizing to the thumbnail size is tried only when a MIME type is known
                        // for the URL and the JSR-234 setting is on. A SyncException from the
                        // resize falls back to a plain copy through transferStream.
                        if ((extension = TextUtil.mimeTypeOf(photoUrl)) != null && SyncSettings.useJsr234) {
                            try {
                                TextUtil.resizeImage(buffer, is, extension, SyncSettings.contactThumbnailWidth, SyncSettings.contactThumbnailHeight);
                            } catch (SyncException ex) {
                                this.transferStream(is, buffer, Messages.photoLabel, name, 0L, fc.fileSize(), fc.fileSize());
                            } finally {
                                is.close();
                            }
                        } else {
                            try {
                                this.transferStream(is, buffer, Messages.photoLabel, name, 0L, fc.fileSize(), fc.fileSize());
                            } finally {
                                is.close();
                            }
                        }
                        logWarning(TextUtil.format(Messages.photoSavedMessage, name));
                        photoImage = buffer.data;
                        length = buffer.length;
                        photoInserted = true;
                    }
                } finally {
                    fc.close();
                    if (!SyncSettings.exportPhotoInPhotoTag && buffer != null) {
                        buffer.release();
                        // Garbage collection plus a short pause, used here and after the photo
                        // element to free memory between large images.
                        System.gc();
                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
            if (photoImage != null) {
                // The length is passed explicitly because the buffer can be larger than the photo
                // it holds.
                String base64 = TextUtil.encodeBase64(photoImage, length);
                writeElement("photo");
                writeEncodedRawText(base64);
                endElement("photo");
            }

            System.gc();
            try {
                Thread.sleep(200L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        endElement(tag);
        if (photoInserted) return 2;
        return 1;
    }

    private static String photoPath(String fileName) {
        return TextUtil.concat("file://", SyncSettings.getDownloadDir(0), fileName, ".jpg");
    }

    /**
     * Opens a read-write connection to a new, empty file and returns it open, so the caller must
     * close it.
     */
    private static FileConnection createPhotoConnection() throws IOException {
        // time-based name to avoid clashing with an existing file
        FileConnection fc;
        // Each pass builds a name from the current time in milliseconds and closes the connection
        // if that file exists. The loop ends at the first name that is free.
        while ((fc = (FileConnection) Connector.open(photoPath("contact_photo" + Long.toString(System.currentTimeMillis())), Connector.READ_WRITE)).exists()) {
            fc.close();
        }
        fc.create();
        return fc;
    }

    /**
     * Builds an EventRecord from the current element's attributes. guid becomes -1 when absent,
     * and authorization, status and photoChanged are set only when given. Each contact child is
     * then parsed, along with its photo and groups-list children.
     */
    public final SyncItem createRecord() throws SyncProtocolException, IOException, SyncException {
        //need a new contact record
        String value = getAttribute("guid");
        long guid = value == null ? -1L : Long.parseLong(value);
        EventRecord record = new EventRecord(guid, getAttribute("listname"), getAttribute("luid"));
        String auth = getAttribute("authorization");
        if (auth != null) record.setAccessLevel(auth);
        String status = getAttribute("status");
        if (status != null) record.setStatus(status);
        value = getAttribute("photoChanged");
        if (value != null) record.photoChanged = TextUtil.parseBoolean(value);
        while (this.advanceTo(parser, "contact")) {
            // With the record store on, the contact element's whole value is read. Otherwise the
            // text of its vcard child is taken.
            String vcardText = SyncSettings.isRecordStoreEnabled() ? readValue(parser, "contact") : findValueAfter(parser, "vcard", "contact");

            if (vcardText != null) {
                // Anything before BEGIN:VCARD is dropped, and line endings are normalized before
                // parsing. Text without that marker ends the whole read with a SyncException.
                int pos = vcardText.indexOf("BEGIN:VCARD");
                if (pos < 0) throw new SyncException(Messages.missingVcard);
                record.parse(TextUtil.normalizeNewlines(vcardText.substring(pos)));
                // Scans the rest of the contact element. A photo becomes a file, and a groups-list
                // is read into the record's groups.
                while (advanceTo(parser, "contact")) {
                    if (this.isTag(parser, "photo")) {
                        String base64 = parser.nextText();
                        if (base64 != null) {
                            //create a file
                            byte[] photoBytes = TextUtil.decodeBase64(base64);
                            // Each received photo is written to a new file, and its URL is kept on
                            // the record for applyPhoto.
                            FileConnection fc = createPhotoConnection();
                            try {
                                // Checks free space for the decoded size before writing. Too
                                // little space ends the read with a SyncException naming the item.
                                if (hasLowSpace(fc, photoBytes.length))
                                    throw new SyncException(TextUtil.format(Messages.photoTooLarge, record.item));
                                OutputStream os = fc.openOutputStream();
                                try {
                                    os.write(photoBytes);
                                } finally {
                                    os.close();
                                }
                                // Only one URL is kept per record, so a later photo element
                                // replaces the URL of an earlier one.
                                record.photoUrl = fc.getURL();
                            } finally {
                                fc.close();
                                System.gc();
                                try {
                                    Thread.sleep(100L);
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                        continue;
                    }
                    if (this.isTag(parser, "groups-list")) {
                        readGroups(record);
                    }
                }
            }
            // For new records, an inline photo is moved to a file and removed from the contact.
            // applyPhoto reads it back later and deletes the file.
            if (record.status == SyncItem.ADD_STATUS && SyncSettings.addNewPhotoFromFile) {
                Contact contact = (Contact) record.item;
                if (contact.countValues(Contact.PHOTO) > 0) {
                    byte[] binary = contact.getBinary(Contact.PHOTO, 0);
                    if (binary != null) {
                        FileConnection fc = createPhotoConnection();
                        try {
                            if (hasLowSpace(fc, binary.length))
                                throw new SyncException(TextUtil.format(Messages.photoTooLarge, record.item));
                            OutputStream os = fc.openOutputStream();
                            try {
                                os.write(binary);
                            } finally {
                                os.close();
                            }
                            record.photoUrl = fc.getURL();
                            contact.removeValue(Contact.PHOTO, 0);
                        } finally {
                            fc.close();
                            System.gc();
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        return record;
    }

    /**
     * Adds a GroupEntry, with its optional status, for each group element until the groups-list
     * closes. EventListException is passed on. Any other error is logged at level 2, and reading
     * continues with the next group.
     */
    private void readGroups(EventRecord rec) throws SyncProtocolException, IOException, SyncException {
        String groupName;
        while (this.advanceTo(parser, "groups-list")) {
            if (this.isTag(parser, "group")) {
                try {
                    checkAbort();
                    groupName = this.getAttribute("name");
                    GroupEntry group = new GroupEntry(groupName);
                    String status = getAttribute("status");
                    if (status != null) group.setStatus(status);
                    rec.addGroup(group);
                } catch (EventListException ex) {
                    throw ex;
                } catch (Throwable t) {
                    String message = TextUtil.format(Messages.groupFailed, "group");
                    logWithLevel(message, 2);
                    logThrowable(t);
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the formatted name if there is one, otherwise given and family names joined by a
     * space. For example, "Ann" and "Lee" give "Ann Lee", and only "Lee" gives "Lee". No name
     * value or an unsupported field gives "Unknown". A name array with both parts null gives an
     * empty string.
     */
    public final String itemKey(PIMItem item) {
        if (item != null) {
            String name = getFirstString(item, Contact.FORMATTED_NAME);
            if (name != null) return name;
            try {
                if (item.countValues(Contact.NAME) <= 0) return "Unknown";
                String[] names = item.getStringArray(Contact.NAME, 0);
                if (names == null) return "Unknown";
                StringBuffer buffer = TextUtil.borrowStringBuffer();
                if (names[Contact.NAME_GIVEN] != null) buffer.append(names[Contact.NAME_GIVEN]);
                if (names[Contact.NAME_FAMILY] != null) {
                    if (buffer.length() > 0) buffer.append(' ');
                    buffer.append(names[Contact.NAME_FAMILY]);
                }
                return TextUtil.toStringAndRelease(buffer);
            } catch (UnsupportedFieldException ex) {
                return "Unknown";
            }
        }
        return "Unknown";
    }

    public final void removeItem(PIMList db, PIMItem item) throws PIMException {
        ((ContactList) db).removeContact((Contact) item);
    }

    /**
     * Imports a copy of the record's contact into the target list and stores the imported contact
     * back on the record, so later steps such as applyPhoto work on the device item.
     */
    public final PIMItem createItem(PIMList itemList, SyncItem syncItem) {
        Contact sourceContact = (Contact) getPimItem(syncItem);
        Contact imported = ((ContactList) itemList).importContact(sourceContact);
        ((EventRecord) syncItem).item = imported;
        return imported;
    }

    /**
     * Attaches a photo to an imported contact and returns whether the item was changed. When new
     * photos come from files, the file is read into PHOTO and then deleted. Otherwise the URL is
     * stored in PHOTO_URL or in the extended URL field, after the file has been renamed to a fixed
     * per-contact name.
     */
    public final boolean applyPhoto(PIMItem item, SyncItem record) throws IOException {
        PIMList list = item.getPIMList();
        if (list == null) return false;
        boolean supportUrl = SyncSettings.getMaxPhotoSize() > 0 && list.isSupportedField(Contact.PHOTO_URL);
        boolean allowUrl = SyncSettings.useExternalUrl && list.isSupportedField(16777217);
        String url = ((EventRecord) record).photoUrl;
        if (SyncSettings.addNewPhotoFromFile && url != null) {
            FileConnection fc = (FileConnection) Connector.open(url, Connector.READ_WRITE);
            try {
                InputStream is = fc.openInputStream();
                int length = (int) fc.fileSize();
                byte[] buffer = new byte[length];
                int count = 0, read;
                try {
                    while (count < length && (read = is.read(buffer, count, length - count)) > 0) count += read;
                } finally {
                    is.close();
                }
                item.addBinary(Contact.PHOTO, PIMItem.ATTR_NONE, buffer, 0, count);
                ((EventRecord) record).photoUrl = null;
                fc.setWritable(true);
                fc.delete();
            } finally {
                fc.close();
            }
            return true;
        } else {
            // Returns false when neither URL field is supported or when there is no file-system
            // support.
            if (!supportUrl && !allowUrl || !SyncSettings.isSupportFileSystem()) {
                return false;
            } else {
                boolean supportPhotoUrl = supportUrl;
                // For new records without a URL there is nothing to do. For updates, the empty URL
                // clears an existing PHOTO_URL at the setString below. If there is no PHOTO_URL
                // value, false is returned.
                if (url == null) {
                    if (record.status == SyncItem.ADD_STATUS) return false;
                    url = "";
                } else if (!allowUrl) {
                    // Gives a stable name per contact, contact_photo_<uid>. An older file with
                    // that name is deleted first so the rename can take its place.
                    String photoFileName = TextUtil.concat("contact_photo", "_", uidOf(list, item, ""));
                    FileConnection filenew = (FileConnection) Connector.open(photoPath(photoFileName), Connector.READ_WRITE);
                    try {
                        if (filenew.exists()) {
                            filenew.setWritable(true);
                            filenew.delete();
                        }
                    } finally {
                        filenew.close();
                    }

                    FileConnection fc = (FileConnection) Connector.open(url, Connector.READ_WRITE);
                    try {
                        // rename takes a bare file name in the same directory, for example
                        // contact_photo_42.jpg. The URL is then read back from the connection.
                        fc.rename(TextUtil.concat(photoFileName, ".jpg"));
                        url = fc.getURL();
                    } finally {
                        fc.close();
                    }
                }
                if (supportPhotoUrl) {
                    if (item.countValues(Contact.PHOTO_URL) == 0) {
                        if (url != null && url.length() > 0) {
                            item.addString(Contact.PHOTO_URL, PIMItem.ATTR_NONE, url);
                            return true;
                        } else return false;

                    } else {
                        item.setString(Contact.PHOTO_URL, 0, PIMItem.ATTR_NONE, url);
                        return true;
                    }
                } else if (SyncSettings.useExternalUrl && allowUrl) {
                    if (url != null && url.length() > 0) {
                        if (item.countValues(16777217) == 0) {
                            item.addString(16777217, PIMItem.ATTR_NONE, url);
                        } else {
                            item.removeValue(16777217, 0);
                            item.addString(16777217, PIMItem.ATTR_NONE, url);
                        }
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * Returns true when target was modified. The placeholder address carries " " in ADDR_EXTRA
     * only, and is added to target when incoming has an address and target has none.
     */
    public final boolean fillEmptyAddress(PIMItem incoming, PIMItem target) {
        PIMList list = target.getPIMList();
        if (list == null) list = getOpenList("");
        // give the target an address placeholder when the source has an address
        if (list.isSupportedField(Contact.ADDR) && incoming.countValues(Contact.ADDR) > 0 && target.countValues(Contact.ADDR) == 0
                && list.isSupportedArrayElement(Contact.ADDR, Contact.ADDR_EXTRA)) {
            // The array is sized to the list's address layout. Only ADDR_EXTRA holds a single
            // space, and all other elements stay null.
            String[] addressFields = new String[list.stringArraySize(Contact.ADDR)];
            addressFields[Contact.ADDR_EXTRA] = " ";
            target.addStringArray(Contact.ADDR, PIMItem.ATTR_NONE, addressFields);
            return true;
        }
        return false;
    }

    /**
     * The first matching rule decides. Always reimport, or a changed photo with
     * reimport-on-photo-change, gives true. A list with the SIM marker field gives false.
     * Exporting photos gives true. A changed photo on a list without PHOTO gives true unless the
     * item can take a PHOTO_URL it does not have yet.
     */
    public final boolean isItemChanged(SyncItem serverItem, PIMItem deviceItem) {
        if (SyncSettings.alwaysReimportContacts) return true;
        EventRecord record = (EventRecord) serverItem;
        PIMList list = deviceItem.getPIMList();
        if (list == null) list = getOpenList("");
        if (record.photoChanged && SyncSettings.reimportContactIfPhotoChanged) return true;
        if (list != null && list.isSupportedField(16777216)) return false;
        if (SyncSettings.exportContactPhoto) return true;
        if (list == null) return false;
        if (record.photoChanged && !list.isSupportedField(Contact.PHOTO)) {
            if (list.isSupportedField(Contact.PHOTO_URL) && SyncSettings.isSupportFileSystem() && deviceItem.countValues(Contact.PHOTO_URL) == 0) return false;
            return true;
        }
        return false;
    }

    public final boolean isSyncedField(int tag) {
        // && binds before ||, so fields 16777223 and 16777220 are always excluded, while 16777216
        // is excluded only when SIM filtering is on.
        if (SyncSettings.filterSimContacts && tag == 16777216 || tag == 16777223 || tag == 16777220) return false;
        // REVISION and UID are never synced because they are reported separately through
        // revisionOf and uidOf.
        if (tag != Contact.REVISION && tag != Contact.UID) return true;
        return false;
    }

    /**
     * Returns the item's revision date, or dflt if it has none.
     */
    public final long revisionOf(final PIMList list, final PIMItem item, final long dflt) {
        if (list.isSupportedField(Contact.REVISION) && item.countValues(Contact.REVISION) > 0) {
            return item.getDate(Contact.REVISION, 0);
        } else return dflt;
    }

    /**
     * Returns null for SIM contacts (marker value 1) when filtering is on. Otherwise it returns
     * the UID as a string, converting an int UID with its decimal digits, or dflt when the list
     * has no UID or the item has no value.
     */
    public final String uidOf(final PIMList list, final PIMItem item, String dflt) {
        if (SyncSettings.filterSimContacts && list.isSupportedField(16777216) && item.countValues(16777216) > 0) {
            if (item.getInt(16777216, 0) == 1) return null; // SIM contacts get no uid
        }
        if (list.isSupportedField(Contact.UID)) {
            if (list.getFieldDataType(Contact.UID) == Contact.STRING && item.countValues(Contact.UID) > 0) {
                return item.getString(Contact.UID, 0);
            }
            if (list.getFieldDataType(Contact.UID) == Contact.INT && item.countValues(Contact.UID) > 0) {
                return "" + item.getInt(Contact.UID, 0);
            }
        }
        return dflt;
    }

    /**
     * Returns false whatever the singleList field holds.
     */
    public final boolean isSingleList() {
        return false;
    }

    /**
     * Returns true only when every inspected list has no first item that counts. Along the way,
     * each list name is recorded in both index maps, keyed by its position. A SecurityException
     * becomes a SyncException with the message for this list kind.
     */
    public final boolean needsConfirmation() throws IOException, PIMException, SyncException {
        boolean editable = true;
        try {
            listNames = pim.listPIMLists(kind);
            if (TextUtil.isNotEmpty(listNames)) {
                int count = singleList ? 1 : listNames.length;
                for (int i = 0; i < count; ++i) {
                    if (!this.listIndexByName.contains(this.listNames[i])) {
                        this.listIndexByName.put(this.listNames[i], i + "");
                        this.listNameByIndex.put(i + "", this.listNames[i]);
                    }
                    PIMList list = this.getOrOpenList(listNames[i]);
                    try {
                        Enumeration e = list.items();
                        if (e.hasMoreElements()) {
                            PIMItem item = (PIMItem) e.nextElement();
                            if (item != null) {
                                boolean skipSimContact = SyncSettings.filterSimContacts && list.isSupportedField(16777216);
                                // Only the first item of each list is checked. It counts unless
                                // SIM filtering is on and it serializes to null, and the first
                                // list that has one stops the loop.
                                if (!(skipSimContact && this.serializeItem(item, false) == null)) editable = false;
                            }
                        }
                    } finally {
                        // Each list is closed in the finally block even when reading its items
                        // fails.
                        this.closeList(list, listNames[i]);
                    }
                    if (!editable) break;
                }
            }
        } catch (SecurityException e) {
            throw new SyncException(TextUtil.format(Messages.listErrors[kind], ""));
        }
        return editable;
    }
}
