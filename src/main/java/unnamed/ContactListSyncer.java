/*
 * Turns device contacts into vCard text and XML sync entries, and turns incoming entries back into
 * contact records, keeping photos in files along the way. buildVCard produces the vCard through
 * the shared converter, and falls back to photo-free and copied-contact conversions when
 * conversion throws. writeContact calls buildVCard, then emits entry attributes, the vCard, groups
 * and an optional base64 photo element. readContact parses an entry and writes any photo to a
 * fresh file from createPhotoFile; applyPhoto later moves that file's bytes or URL into the stored
 * contact. The field lastVCard is shared state: each buildVCard call overwrites it, and
 * writeContact reads it afterwards.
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

/**
 * Contact-list syncer whose behaviour is steered throughout by SyncSettings flags and by whether
 * the device list supports particular field ids.
 */
public final class ContactListSyncer extends PimSyncBase {
    /**
     * Marker searched for in the generated vCard when sendPhotoReference is set; the text from the
     * marker through the two characters after it is cut out. It is public, static and mutable, so
     * changing it changes what is removed for every instance.
     */
    public static String photoPrefix = "PHOTO:";
    /**
     * Result of the latest buildVCard call, or null after a failure or SIM filtering. writeContact
     * reads it right after calling buildVCard, so the two calls must not interleave on one
     * instance.
     */
    public String lastVCard;

    static {
        new Vector();
        new Vector();
    }

    /**
     * Registers this syncer for PIM.CONTACT_LIST with its entry tag names; singleList = true makes
     * scanLists examine only the first contact list.
     */
    public ContactListSyncer(SyncAgent syncAgent) {
        super(PIM.CONTACT_LIST, "contact-list", "contact", "Contacts", syncAgent);
        singleList = true;
    }

    /**
     * Always passes metaDataOnly as true, so when sendPhotoReference is set the photo URL is
     * appended after the photo marker is removed.
     */
    public final String getVCard(PIMItem contact) {
        return buildVCard(contact, true);
    }

    /**
     * Converts a contact to vCard text and stores it in lastVCard. It tries a direct conversion
     * first, handling a size-checked photo URL when one is present. If that throws, it removes the
     * photo fields and converts again. If that also throws, it copies the fields into a new
     * contact and tries once more. A SIM-marked result is discarded at the end.
     */
    private String buildVCard(PIMItem item, boolean metaDataOnly) {
        Contact contact = (Contact) item;
        // The converter is a lazily created field shared with the base class, so it is built on
        // first use even when the contact turns out to be null.
        if (converter == null) {
            converter = PimSyncBase.createConverter(PIM.CONTACT_LIST);
        }
        if (contact == null) {
            return null;
        }
        // A contact not attached to a list falls back to the list that findList("") returns; if
        // none is found, every photo flag below stays false and the plain conversion path is
        // taken.
        ContactList list = (ContactList) item.getPIMList();
        boolean isPhotoUri = false;
        boolean isBinaryPhoto = false;
        boolean sendPhotoUri = false;
        boolean hideSimContacts = false;
        if (list == null) {
            list = (ContactList) findList("");
        }
        if (list != null) {

            /*
             * send the PHOTO_URL field when a photo size limit is set, the list
             * supports the field, photos are enabled and the field is set
             */
            sendPhotoUri = SyncSettings.maxPhotoSize() > 0 && list.isSupportedField(Contact.PHOTO_URL) &&
                    SyncSettings.photosEnabled() && item.countValues(Contact.PHOTO_URL) > 0;

            /*
             * the list supports PHOTO and the contact carries one
             */
            isBinaryPhoto = (list.isSupportedField(Contact.PHOTO) && item.countValues(Contact.PHOTO) > 0);

            // isPhotoUri is read only in the fallback below, where it causes field 16777217 to be
            // removed before the retry.
            isPhotoUri = SyncSettings.usePhotoIdField && list.isSupportedField(16777217) &&
                    item.countValues(16777217) > 0;
            // When set, a vCard containing "SIM_CONTACT" is replaced by null at the end of this
            // method.
            hideSimContacts = SyncSettings.hideSimContacts &&
                    list.isSupportedField(16777216);

        }

        // Tries to create the converter again in case the first attempt returned null.
        if (converter == null) {
            converter = PimSyncBase.createConverter(PIM.CONTACT_LIST);
        }

        if (converter == null) {
            /*
             * a converter is needed to produce the vCard
             */
            return null;
        }

        // Cleared first so that a conversion that throws in every fallback leaves null rather than
        // the previous contact's vCard.
        lastVCard = null;

        try {
            /*
             * no photo URL to send
             */
            if (!sendPhotoUri) {
                lastVCard = ContactRecord.toVCard(contact, converter);
            } else {
                String photoUri = contact.getString(Contact.PHOTO_URL, 0);
                try {
                    boolean sendPhoto = StringUtil.hasText(photoUri);
                    if (sendPhoto) {
                        FileConnection photoFC = null;
                        try {
                            // The file is opened only to check that it is reachable and to read
                            // its size. If opening throws, the broken URL is optionally removed
                            // and the contact is converted; photoFC stays null, so the size branch
                            // below is skipped.
                            photoFC = (FileConnection) Connector.open(photoUri, Connector.READ);
                        } catch (Throwable e1) {
                            if (SyncSettings.dropBrokenPhotoUrl) {
                                contact.removeValue(Contact.PHOTO_URL, 0);
                            }
                            lastVCard = ContactRecord.toVCard(contact, converter);
                        }
                        if (photoFC != null) {
                            int photoSize;
                            try {
                                // Only the size is needed, so the connection is closed in finally,
                                // right after fileSize.
                                photoSize = (int) photoFC.fileSize();
                            } finally {
                                photoFC.close();
                            }
                            // Example: with maxPhotoSize 50000, a 40000-byte file is converted
                            // with its URL, while a 60000-byte file takes the else branch, where
                            // PHOTO_URL index 0 is removed before converting.
                            if (photoSize < SyncSettings.maxPhotoSize()) {
                                try {
                                    lastVCard = ContactRecord.toVCard(contact, converter);
                                } catch (Throwable e) {
                                    contact.removeValue(Contact.PHOTO_URL, 0);
                                    // After index 0 is removed, sendPhotoUri stays true only if
                                    // further PHOTO_URL values remain, which makes the outer
                                    // fallback remove one more value if conversion throws again.
                                    if (list.isSupportedField(Contact.PHOTO_URL) &&
                                            item.countValues(Contact.PHOTO_URL) > 0) {
                                        sendPhotoUri = true;
                                    } else {
                                        sendPhotoUri = false;
                                    }

                                    lastVCard = ContactRecord.toVCard(contact, converter);
                                }
                            } else {
                                contact.removeValue(Contact.PHOTO_URL, 0);
                                if (list.isSupportedField(Contact.PHOTO_URL) &&
                                        item.countValues(Contact.PHOTO_URL) > 0) {
                                    sendPhotoUri = true;
                                } else {
                                    sendPhotoUri = false;
                                }


                                lastVCard = ContactRecord.toVCard(contact, converter);
                            }
                        }
                    } else {
                        lastVCard = ContactRecord.toVCard(contact, converter);
                    }

                    if (SyncSettings.sendPhotoReference) {
                        // Example: for "NAME\nPHOTO:abcdef" the marker is at 5, so 5 + 6 + 2 = 13
                        // and the result is "NAME\n" followed by "cdef".
                        int photoIndex = lastVCard.indexOf(photoPrefix);
                        if (photoIndex != -1) {
                            // replace the photo data with a reference
                            StringBuffer buffer = StringUtil.obtainBuffer();
                            buffer.append(lastVCard.substring(0, photoIndex)); // photo data removed
                            buffer.append(lastVCard
                                    .substring(photoIndex + photoPrefix.length() + 2));
                            // append the photo URL
                            if (metaDataOnly && photoUri != null) {
                                // writeContact passes false here, so only getVCard callers get the
                                // photo URL appended to the end of the vCard.
                                buffer.append(photoUri);
                            }
                            lastVCard = buffer.toString();
                            StringUtil.releaseBuffer(buffer);
                        }
                    }

                    // This success path returns before the SIM_CONTACT check at the end of the
                    // method; writeContact applies the same check itself.
                    return lastVCard;
                } catch (Exception e) {
                    // passed on to the fallbacks below, which convert without the photos
                    throw e;
                }
            }
        } catch (Throwable e) {
            // First fallback: removes value 0 of each photo field that was detected as present and
            // converts again. The removals change the contact object that was passed in.
            try {

                if (sendPhotoUri) {
                    /*
                     * send profile without photo - remove the photo URL field
                     */
                    contact.removeValue(Contact.PHOTO_URL, 0);
                }

                if (isPhotoUri) {
                    /*
                     * send profile without photo - remove the photo id field
                     */
                    contact.removeValue(16777217, 0);
                }

                if (isBinaryPhoto) {
                    /*
                     * send profile without photo - remove the binary photo field
                     */
                    contact.removeValue(Contact.PHOTO, 0);
                }

                lastVCard = ContactRecord.toVCard(contact, converter);
            } catch (Throwable f) {
                // copy the fields into a new contact, then reconstruct
                Contact in = contact;
                // Second fallback: copyFields moves the fields, including groups, into a fresh
                // contact from the same list, and the copy is converted instead.
                Contact out = list.createContact();
                boolean storeGroups = true;

                PimSyncBase.copyFields(in, out, storeGroups, null);

                // retry
                try {
                    lastVCard = ContactRecord.toVCard(out, converter);
                } catch (Exception g) {
                    // A second conversion of the copy is tried; if it also throws, the error is
                    // logged and lastVCard keeps whatever it held.
                    try {
                        lastVCard = ContactRecord.toVCard(out, converter);
                    } catch (Exception h) {
                        logError(h);
                    }
                }
            }
        }

        /*
         * drop SIM contacts
         */
        if (lastVCard != null && hideSimContacts && lastVCard.indexOf("SIM_CONTACT") != -1) {
            // The converter output is assumed to contain the text "SIM_CONTACT" for contacts that
            // should be hidden.
            lastVCard = null;
        }

        return lastVCard;
    }

    /**
     * Writes one contact entry to xml. It returns 0 when the contact is skipped and nothing is
     * written, 2 when a photo was loaded from a file, and 1 otherwise, including when a binary
     * photo was sent. With metaDataOnly set, only the entry attributes are written.
     */
    public final int writeContact(PIMItem item, boolean metaDataOnly)
            throws IOException, ProtocolException {
        Contact contact = (Contact) item;
        boolean hasPhoto = false;

        // Unlike buildVCard, the list from findList("") is used below without a null check.
        ContactList list = (ContactList) item.getPIMList();
        if (list == null) {
            list = (ContactList) findList("");
        }

        String name = getDisplayName(contact);
        // The display name is the fallback uid; getUid returns null for a contact whose field
        // 16777216 is 1 while SIM contacts are hidden.
        String luid = getUid(list, item, name);
        boolean sendPhotoUri = false;
        boolean sendPhotoByValue = false;
        boolean hideSimContacts = false;
        String photoId = null;

        sendPhotoUri = SyncSettings.maxPhotoSize() > 0 && list.isSupportedField(Contact.PHOTO_URL) &&
                SyncSettings.photosEnabled() && item.countValues(Contact.PHOTO_URL) > 0;

        // When field 16777217 holds a value, that value replaces the PHOTO_URL value as photoId,
        // and sendPhotoUri is forced on so the photo section below runs.
        sendPhotoByValue = SyncSettings.usePhotoIdField &&
                list.isSupportedField(16777217) &&
                item.countValues(16777217) > 0;

        if (sendPhotoUri) {
            photoId = item.getString(Contact.PHOTO_URL, 0);
        }

        if (sendPhotoByValue) {
            photoId = item.getString(16777217, 0);
            sendPhotoUri = true;
        }

        hideSimContacts = SyncSettings.hideSimContacts &&
                list.isSupportedField(16777216);
        // A null uid here means getUid filtered a SIM contact, which is dropped before any XML is
        // written.
        if (hideSimContacts && luid == null) {
            // do not send SIM profiles to the server
            return 0;
        }
        // in metadata only mode do not send contact details; a contact without a vCard is skipped
        // before its entry is started
        if (!metaDataOnly) {
            // Called with false, so no photo URL is appended. A null result or a SIM-marked vCard
            // returns 0 before startTag, so a skipped contact leaves no partial entry.
            lastVCard = buildVCard(contact, metaDataOnly);
            if (lastVCard == null) {
                return 0;
            }

            // check that simcontacts are not being exported
            if (hideSimContacts && lastVCard.indexOf("SIM_CONTACT") != -1) {
                return 0;
            }
        }
        // From here on, every exit closes entryTag before returning, including the early return
        // when the photo file cannot be opened.
        xml.startTag(entryTag);

        // contact properties
        String listId = (String) listNameIndex.get(list.getName());
        xml.attribute("listname", listId);
        xml.attribute("luid", luid);
        long revision = getRevision(list, item, defaultRevision);
        xml.longAttribute("revision", revision);

        // compute and send crc's
        if (SyncSettings.extendedProtocol()) {
            // The CRC attributes are written only under the extended protocol; a group CRC is
            // added when groups are synced.
            int crc = computeCrc(listId, luid, null);
            xml.attribute("crc", Integer.toString(crc));

            if (SyncSettings.syncGroups) {
                int groupsCrc = computeGroupsCrc(luid, PimSyncBase
                        .categoriesOf(contact));
                xml.attribute("groupsCrc", Integer.toString(groupsCrc));
            }
        }

        if (!metaDataOnly) {
            // Unsupported content is stripped only for the plain protocol, and only when SIM
            // contacts are not being hidden.
            if (!hideSimContacts && !SyncSettings.extendedProtocol()) {
                // remove any traces of information not supported by this client
                lastVCard = PimSyncBase.stripUnsupported(lastVCard);
            }

            xml.startTag("vcard");

            // The extended protocol wraps the vCard in CDATA; the plain protocol writes it as
            // text.
            if (SyncSettings.extendedProtocol()) {
                xml.cdata(lastVCard);
            } else {
                xml.text(lastVCard);
            }

            xml.endTag("vcard");

            /*
             * send classifications as groups
             */
            if (SyncSettings.syncGroups) {
                // Each category of the contact becomes one group element carrying a name
                // attribute.
                String[] groups = item.getCategories();
                xml.startTag("groups-list");
                for (int i = 0; i < groups.length; i++) {
                    xml.startTag("group");
                    xml.attribute("name", groups[i]);
                    xml.endTag("group");
                }
                xml.endTag("groups-list");
            }
        }

        /*
         * send the photo separately when there is a photo URL or binary photos are sent
         */
        if (!metaDataOnly && (sendPhotoUri || SyncSettings.sendBinaryPhoto)) {
            // A separate photo element is sent only when the vCard does not already embed a photo.
            if (lastVCard.indexOf("PHOTO;ENCODING") == -1) {
                String photoData = null;
                // vcard does not contain an embedded photo
                byte[] photoImage = null;
                int photoSize = 0;

                GrowableBuffer image = null;
                // In binary mode the photo comes from the contact's PHOTO field; otherwise it is
                // read from the file named by photoId.
                if (SyncSettings.sendBinaryPhoto) {
                    photoImage = contact.countValues(Contact.PHOTO) > 0 ? contact.getBinary(Contact.PHOTO, 0) : null;
                    if (photoImage == null) {
                        photoSize = 0;
                    } else {
                        photoSize = photoImage.length;
                    }
                } else {
                    FileConnection photoFC = null;
                    try {
                        // If the photo file cannot be opened, the entry is closed and 1 is
                        // returned without a photo.
                        photoFC = (FileConnection) Connector.open(photoId, Connector.READ);
                    } catch (Throwable e1) {
                        xml.endTag(entryTag);
                        return 1;
                    }
                    try {
                        photoSize = (int) photoFC.fileSize();
                        // Example: with maxPhotoSize 50000, a 60000-byte file is not read,
                        // photoImage stays null, and no photo element is written.
                        if (photoSize < SyncSettings.maxPhotoSize() &&
                                photoFC.exists()) {
                            if (!photoFC.canRead()) {
                                photoFC.setReadable(true);
                            }
                            // The buffer is sized to the file plus 100 bytes of headroom.
                            image = new GrowableBuffer(photoSize + 100);

                            InputStream io = photoFC
                                    .openInputStream();

                            String contentType = null;
                            // Scaling is used only when a content type can be derived from photoId
                            // and scalePhotos is set; a ProtocolException from scaling falls back
                            // to reading the stream unscaled.
                            if ((contentType = StringUtil
                                    .contentType(photoId)) != null
                                    && SyncSettings.scalePhotos) {
                                try {
                                    StringUtil.scaleImage(image, io,
                                            contentType, SyncSettings.photoWidth,
                                            SyncSettings.photoHeight);
                                } catch (ProtocolException p) {
                                    /*
                                     * scaling failed, so send image as is
                                     */
                                    readWithProgress(io, image,
                                            Messages.loadingPhoto,
                                            name, 0, photoFC.fileSize(), photoFC.fileSize());

                                } finally {
                                    io.close();
                                }
                            } else {
                                try {
                                    readWithProgress(io, image, Messages.loadingPhoto,
                                            name, 0, photoFC.fileSize(), photoFC.fileSize());
                                } finally {
                                    io.close();
                                }
                            }
                            // display progress message
                            showProgress(StringUtil.format(Messages.photoLoaded, name));
                            // photoSize becomes the number of bytes actually in the buffer, which
                            // can differ from the file size after scaling.
                            photoImage = image.data;
                            photoSize = image.length;
                            hasPhoto = true;
                        }
                    } finally {
                        // The file connection is closed in every case; in file mode the buffer is
                        // released and a garbage collection is requested, followed by a 200 ms
                        // pause.
                        photoFC.close();
                        // free this memory
                        if (!SyncSettings.sendBinaryPhoto && image != null) {
                            image.release();
                            System.gc();
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } // give gc time to do its internal house-keeping
                        }

                    }
                }
                // Only the first photoSize bytes are base64-encoded into the photo element.
                if (photoImage != null) {
                    // base 64 encode buffer
                    photoData = StringUtil.base64Encode(photoImage, photoSize);

                    // send the photo as its own element
                    xml.startTag("photo");
                    xml.text(photoData);
                    xml.endTag("photo");
                }
                // A collection and a 200 ms pause follow every photo attempt, even when no photo
                // element was written.
                System.gc();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        xml.endTag(entryTag);

        // hasPhoto is set only on the file path, so binary photos still return 1.
        if (hasPhoto) {
            return 2;
        } else {
            return 1;
        }
    }

    private static String photoUri(String photoId) {
        return StringUtil.concatFour("file://", SyncSettings.storageRoot(0), photoId, ".jpg");
    }

    /**
     * Names the file "contact_photo" followed by the current millisecond count, for example
     * contact_photo123456.jpg. While that name exists, it closes the connection and retries with a
     * fresh timestamp. It then creates the file and returns the connection still open, so the
     * caller must close it.
     */
    private static FileConnection createPhotoFile() throws IOException {
        FileConnection fc = null;
        String photoId = null;
        photoId = new StringBuffer("contact_photo").append(Long.toString(System.currentTimeMillis())).toString();
        fc = (FileConnection) Connector.open(photoUri(photoId), Connector.READ_WRITE);
        while (fc.exists()) {
            fc.close();
            photoId = new StringBuffer("contact_photo").append(Long.toString(System.currentTimeMillis())).toString();
            fc = (FileConnection) Connector.open(photoUri(photoId), Connector.READ_WRITE);
        }
        fc.create();
        return fc;
    }

    /**
     * Reads one contact entry into a ContactRecord. The guid is -1 when absent, and a non-numeric
     * guid makes parseLong throw. The vCard and groups are read from the children, and photos are
     * written to new files whose URL goes to rec.photoUrl for applyPhoto.
     */
    public final SyncRecord readContact() throws SyncException, IOException, ProtocolException {
        ContactRecord rec = null;
        String val;
        long idAsLong = ((val = xml
                .getAttribute("guid")) == null ? -1 : Long.parseLong(val));
        rec = new ContactRecord(idAsLong, xml.getAttribute("listname"),
                xml.getAttribute("luid"));
        // status properties
        if ((val = xml.getAttribute("authorization")) != null) {
            rec.setAuthorization(val);
        }

        // status properties
        if ((val = xml.getAttribute("status")) != null) {
            rec.setStatus(val);
        }

        if ((val = xml.getAttribute("photoChanged")) != null) {
            rec.photoChanged = StringUtil.parseBoolean(val);
        }

        String text = null;

        // process contact details
        while (xml.hasMoreChildren(xml.parser, "contact")) {
            // The extended protocol reads the whole content of the contact element; the plain
            // protocol reads the text of its vcard child.
            if (SyncSettings.extendedProtocol()) {
                text = xml.readContent(xml.parser, "contact");
            } else {
                text = xml.readElementText(xml.parser, "vcard", "contact");
            }

            if (text != null) {
                int vcardIndex = -1;

                // Text before BEGIN:VCARD is dropped; text without that marker is rejected as an
                // invalid vCard.
                if ((vcardIndex = text.indexOf("BEGIN:VCARD")) < 0) {
                    throw new ProtocolException(Messages.invalidVCard);
                }
                text = StringUtil.normalize(text.substring(vcardIndex));

                rec.setVCard(text);
                // The remaining children are scanned: photo elements are decoded into new files,
                // and groups-list elements are handed to readGroups.
                while (xml.hasMoreChildren(xml.parser, "contact")) {
                    if (xml.atStartTag(xml.parser, "photo")) {
                        if ((text = xml.parser.readText()) != null) {

                            byte[] decodeBuffer = StringUtil.base64Decode(text);

                            // photo
                            FileConnection photoFC = createPhotoFile();

                            try {
                                // The free-space check runs before writing, so a photo too large
                                // for the device raises a ProtocolException naming the contact,
                                // and no data is written.
                                if (xml.isOutOfSpace(photoFC, decodeBuffer.length)) {
                                    throw new ProtocolException(StringUtil
                                            .format(Messages.noSpaceForPhoto, (Contact) rec.item));
                                }

                                OutputStream os = photoFC.openOutputStream();
                                try {
                                    os.write(decodeBuffer);
                                } finally {
                                    os.close();
                                }
                                // If an entry has several photo elements, each goes to its own
                                // file and only the last URL is kept.
                                rec.photoUrl = photoFC.getURL();
                            } finally {
                                photoFC.close();
                                System.gc();
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        continue;
                    }
                    if (xml.atStartTag(xml.parser, "groups-list")) {
                        readGroups(rec);
                    }
                }
            }

            /*
             * move an embedded photo into a file
             */
            if (rec.action == SyncItem.ADD_STATUS
                    && SyncSettings.photosAsFiles) {
                Contact contact = (Contact) rec.item;
                if (contact.countValues(Contact.PHOTO) > 0) {
                    byte[] decodeBuffer = contact.getBinary(
                            Contact.PHOTO, 0);
                    if (decodeBuffer != null) {

                        // photo
                        FileConnection photoFC = createPhotoFile();

                        try {
                            if (xml.isOutOfSpace(photoFC, decodeBuffer.length)) {
                                throw new ProtocolException(StringUtil
                                        .format(Messages.noSpaceForPhoto, (Contact) rec.item));
                            }

                            OutputStream os = photoFC.openOutputStream();
                            try {
                                os.write(decodeBuffer);
                            } finally {
                                os.close();
                            }

                            rec.photoUrl = photoFC.getURL();
                            // The binary value is removed once the file holds it, so the contact
                            // no longer carries the bytes.
                            contact.removeValue(Contact.PHOTO, 0);
                        } finally {
                            photoFC.close();
                            System.gc();
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }
            }
        }
        return rec;
    }

    /**
     * Adds one ContactGroup per group element, with its name and an optional status. A
     * SyncAbortException is rethrown to stop the sync; any other failure is logged and the loop
     * moves on to the next group.
     */
    private void readGroups(ContactRecord baseRecord) throws SyncException, IOException,
            ProtocolException {
        ContactGroup group;
        String val;

        while (xml.hasMoreChildren(xml.parser, "groups-list")) {
            if (xml.atStartTag(xml.parser, "group")) {
                try {
                    xml.nextTag();

                    group = new ContactGroup(xml.getAttribute("name"));

                    if ((val = xml.getAttribute("status")) != null) {
                        group.setStatus(val);
                    }
                    baseRecord.addGroup(group);
                } catch (SyncAbortException sae) {
                    throw sae;
                } catch (Throwable thr) {
                    // process next entry
                    log(StringUtil.format(Messages.entryFailed,
                            "group"), 2);
                    logThrowable(thr);
                    thr.printStackTrace();
                }
            }
        }
    }

    /**
     * Uses FORMATTED_NAME when it is set. Otherwise it joins the given and family parts of NAME
     * with a space, for example "Ann" and "Lee" give "Ann Lee", and a family part alone gives
     * "Lee". "Unknown" is returned when there is no contact, no NAME value, or NAME is
     * unsupported.
     */
    public final String getDisplayName(PIMItem contact) {
        if (contact != null) {
            String displayName = PimSyncBase.getStringValue(contact, Contact.FORMATTED_NAME);
            if (displayName != null) {
                return displayName;
            }

            try {
                if (contact.countValues(Contact.NAME) <= 0) {
                    return "Unknown";
                }

                String[] val = contact.getStringArray(Contact.NAME, 0);

                if (val == null) {
                    return "Unknown";
                }

                StringBuffer sb = StringUtil
                        .obtainBuffer();

                String family = val[Contact.NAME_FAMILY];
                String given = val[Contact.NAME_GIVEN];

                if (given != null) {
                    sb.append(given);
                }

                if (family != null) {
                    if (sb.length() > 0) {
                        sb.append(' ');
                    }
                    sb.append(family);
                }

                return StringUtil.bufferToString(sb);
            } catch (UnsupportedFieldException ufe) {
                // this occurs when the supported contact fields do not contain "name"
                return "Unknown";
            }
        }

        return "Unknown";

    }

    /**
     * Deletes the contact from the given list, which must be a ContactList.
     */
    public final void removeItem(PIMList list, PIMItem contact) throws PIMException {
        ((ContactList) list).removeContact((Contact) contact);
    }

    /**
     * Builds a standalone contact from the record, imports it into the list, and points
     * record.item at the imported copy so later steps such as applyPhoto act on it.
     */
    public final PIMItem createItem(PIMList list, SyncRecord srecord) {
        final ContactRecord record = (ContactRecord) srecord;
        final ContactList impList = (ContactList) list;
        Contact source = (Contact) PimSyncBase.toPimItem(record);
        Contact importContact = impList.importContact(source);
        record.item = importContact;
        return importContact;
    }

    /**
     * Puts a received photo into a stored contact. With photosAsFiles, the file bytes go into
     * PHOTO and the file is deleted. Otherwise the file URL, moved to a uid-based name for
     * PHOTO_URL, is stored in PHOTO_URL or in field 16777217. It returns true only when the
     * contact was changed.
     */
    public final boolean applyPhoto(PIMItem item, SyncRecord srecord) throws IOException {
        PIMList list = item.getPIMList();
        if (list == null) {
            return false;
        }
        boolean sendPhotoUri = SyncSettings.maxPhotoSize() > 0 && list.isSupportedField(Contact.PHOTO_URL);
        boolean isBinaryPhoto = SyncSettings.usePhotoIdField && list.isSupportedField(16777217);

        ContactRecord record = (ContactRecord) srecord;
        final String photoUri = record.photoUrl;

        if (SyncSettings.photosAsFiles &&
                photoUri != null) {
            FileConnection fc = (FileConnection) Connector.open(photoUri, Connector.READ_WRITE);
            try {
                InputStream is = fc.openInputStream();
                byte[] photo = new byte[(int) fc.fileSize()];
                int count = 0, read;
                try {
                    // Reads until the array is full or read returns no more bytes, then adds only
                    // the count bytes actually read.
                    while (count < photo.length && (read = is.read(photo, count, photo.length - count)) > 0) {
                        count += read;
                    }
                } finally {
                    is.close();
                }
                item.addBinary(Contact.PHOTO, PIMItem.ATTR_NONE, photo, 0, count);
                record.photoUrl = null;
                // delete the photo file once it is in the contact
                fc.setWritable(true);
                fc.delete();
            } finally {
                fc.close();
            }
            return true;
        }

        // mode (1)
        if (!sendPhotoUri && !isBinaryPhoto) {
            return false;
        } else
        /*
         * mode (2)
         */
        if ((sendPhotoUri || isBinaryPhoto) && !SyncSettings.photosEnabled()) {
            return false;
        } else
        /*
         * mode (3)
         */
        if ((sendPhotoUri || isBinaryPhoto) && SyncSettings.photosEnabled()) {
            String id = null;
            String photoId = null;
            String idUidPart = null;

            // An added record without a photo file stores nothing. An update without one uses an
            // empty id, so an existing PHOTO_URL value is overwritten with the empty string, while
            // a missing value is left missing.
            if (photoUri == null && record.action == SyncItem.ADD_STATUS) {
                return false;
            } else {

                id = "";
                if (photoUri == null) {
                    id = "";
                } else if (!isBinaryPhoto) {
                    // move the photo file to a name derived from the uid
                    idUidPart = getUid(list, item, "");
                    photoId = StringUtil.concatThree("contact_photo", "_", idUidPart);
                    FileConnection fc = (FileConnection) Connector.open(photoUri(photoId),
                            (Connector.READ_WRITE));
                    try {
                        if (fc.exists()) {
                            fc.setWritable(true);
                            fc.delete();
                        }
                    } finally {
                        fc.close();
                    }
                    fc = (FileConnection) Connector.open(photoUri, Connector.READ_WRITE);
                    try {
                        fc.rename(StringUtil.concat(photoId, ".jpg"));
                        id = fc.getURL();
                    } finally {
                        fc.close();
                    }
                } else {
                    // When field 16777217 is supported, the file URL is stored as it stands,
                    // without renaming.
                    id = photoUri;
                }
            }

            // PHOTO_URL takes precedence when both fields are supported; field 16777217 is used
            // only when PHOTO_URL is not.
            if (sendPhotoUri) {
                if (item.countValues(Contact.PHOTO_URL) == 0) {
                    if (id != null && id.length() > 0) {
                        item.addString(Contact.PHOTO_URL, PIMItem.ATTR_NONE, id);
                        return true;
                    }
                } else {
                    item.setString(Contact.PHOTO_URL, 0, PIMItem.ATTR_NONE, id);
                    return true;
                }
            } else {
                if (SyncSettings.usePhotoIdField &&
                        isBinaryPhoto) {
                    if (id != null && id.length() > 0) {
                        if (item.countValues(16777217) == 0) {
                            item.addString(16777217, PIMItem.ATTR_NONE, id);
                        } else {
                            item.removeValue(16777217, 0);
                            item.addString(16777217, PIMItem.ATTR_NONE, id);
                        }
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Gives target a blank address only when incoming has one, target has none and the list
     * supports ADDR_EXTRA. Returns true only when one was added.
     */
    public final boolean fillEmptyAddress(PIMItem incoming, PIMItem target) {
        PIMList list = target.getPIMList();
        if (list == null) {
            // A target not attached to a list is checked against the list from findList("").
            list = (ContactList) findList("");
        }
        if (list.isSupportedField(Contact.ADDR) && incoming.countValues(Contact.ADDR) > 0) {
            // give the target a blank address when it has none
            if (target.countValues(Contact.ADDR) == 0
                    && list.isSupportedArrayElement(Contact.ADDR, Contact.ADDR_EXTRA)) {
                // The array is sized by the list's element count for ADDR; every element except
                // ADDR_EXTRA stays null.
                String[] address = new String[list.stringArraySize(Contact.ADDR)];
                address[Contact.ADDR_EXTRA] = " ";
                target.addStringArray(Contact.ADDR, PIMItem.ATTR_NONE, address);
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether a received record is sent back. Checks run in order: sendAll, a changed
     * photo with forwardChangedPhotos, lists supporting field 16777216 (never sent),
     * sendPhotoReference, and finally the rule for lists without a PHOTO field.
     */
    public final boolean shouldSend(SyncRecord srecord, PIMItem item) {
        if (SyncSettings.sendAll) {
            return true;
        }

        ContactRecord record = (ContactRecord) srecord;
        PIMList outListObj = item.getPIMList();
        if (outListObj == null) {
            outListObj = (ContactList) findList("");
        }

        boolean newPhotoRecord = record.photoChanged
                && SyncSettings.forwardChangedPhotos;

        if (newPhotoRecord) {
            // new/amended records with photos
            return true;
        }

        if (outListObj.isSupportedField(16777216)) {
            // sim file
            return false;
        }

        if (SyncSettings.sendPhotoReference) {
            return true;
        }

        if (outListObj == null) {
            return false;
        }

        /*
         * records with changed photos on lists without a PHOTO field are sent,
         * unless photos are enabled and the photo URL field is supported but unset
         */
        if (record.photoChanged && !outListObj.isSupportedField(Contact.PHOTO)) {
            if (outListObj.isSupportedField(Contact.PHOTO_URL)
                    && SyncSettings.photosEnabled()
                    && item.countValues(Contact.PHOTO_URL) == 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Because && binds before ||, field 16777216 is excluded only while SIM contacts are hidden,
     * whereas fields 16777223 and 16777220, REVISION and UID are always excluded.
     */
    public final boolean isSyncedField(int field) {
        if (field == 16777216 && SyncSettings.hideSimContacts || (field == 16777223)
                || (field == 16777220)) {
            return false;
        }
        if (field == Contact.REVISION || field == Contact.UID) {
            return false;
        }
        return true;
    }

    /**
     * Returns the first REVISION date value when the list supports the field and the item has one,
     * otherwise defaultValue.
     */
    public final long getRevision(PIMList list, PIMItem item, long defaultValue) {
        if (list.isSupportedField(Contact.REVISION) && item.countValues(Contact.REVISION) > 0) {
            return item.getDate(Contact.REVISION, 0);
        }
        return defaultValue;
    }

    /**
     * Returns null for a contact whose field 16777216 equals 1 while SIM contacts are hidden.
     * Otherwise it returns the first UID value, taken as a string for STRING fields or converted
     * for INT fields (for example 42 gives "42"), falling back to defaultUid.
     */
    public final String getUid(PIMList list, PIMItem item, String defaultUid) {
        if (SyncSettings.hideSimContacts && list.isSupportedField(16777216)
                && item.countValues(16777216) > 0) {
            int value = item.getInt(16777216, 0);
            if (value == 1) {
                // filter all sim contacts
                return null;
            }
        }
        if (list.isSupportedField(Contact.UID)) {
            if (list.getFieldDataType(Contact.UID) == PIMItem.STRING
                    && item.countValues(Contact.UID) > 0) {
                return item.getString(Contact.UID, 0);
            }
            if (list.getFieldDataType(Contact.UID) == PIMItem.INT
                    && item.countValues(Contact.UID) > 0) {
                StringBuffer buffer = new StringBuffer();
                buffer.append(item.getInt(Contact.UID, 0));
                return buffer.toString();
            }
        }
        return defaultUid;
    }

    public final boolean isIncremental() {
        return false;
    }

    /**
     * Returns true when no lists exist, or when every examined list is empty or has a first item
     * dropped by SIM filtering. It returns false as soon as a list has a first item that is kept.
     * It also fills listNameIndex and indexToList, mapping each name to its position as a string.
     */
    public final boolean scanLists() throws IOException, PIMException, ProtocolException {
        try {
            lists = PimSyncBase.pimManager.listPIMLists(listCategory);
            if (!StringUtil.hasElements(lists)) {
                return true;
            }

            // With singleList set by the constructor, only the first list is examined.
            int len = singleList ? 1 : lists.length;

            for (int i = 0; i < len; i++) {
                if (!listNameIndex.contains(lists[i])) {
                    // populate indexed values if they do not exist
                    listNameIndex.put(lists[i], "" + i);
                    indexToList.put("" + i, lists[i]);
                }
                PIMList list = openList(lists[i]);
                try {
                    Enumeration enumeration = list.items();
                    boolean first = false;

                    /*
                     * check the first item of the list
                     */
                    PIMItem item = null;
                    if (enumeration.hasMoreElements()) {
                        item = (PIMItem) enumeration.nextElement();
                        if (item != null) {
                            // if sim profiles are not to be sent to server

                            boolean hideSimContacts = SyncSettings.hideSimContacts &&
                                    list.isSupportedField(16777216);
                            if (hideSimContacts) {
                                // Only hidden SIM contacts are probed through buildVCard, which
                                // also overwrites lastVCard. A null result skips to the next list,
                                // and the finally block still closes this one.
                                if (buildVCard(item, first) == null) {
                                    // discard
                                    continue;
                                }
                            }
                            return false;
                        }
                    }
                } finally {
                    /*
                     * close the pim list
                     */
                    closeList(list, lists[i]);
                }
            }
        } catch (SecurityException e) {
            // A denied PIM access is reported as a ProtocolException carrying the access-denied
            // message for this list category.
            throw new ProtocolException(StringUtil.format(Messages.accessDenied[listCategory],
                    ""));
        }
        return true;
    }
}
