// Part of the JSR-75 PIM stand-in (javax.microedition.pim, which MicroEmulator 2.0.4 lacks): the
// contact, event and to-do lists, kept across runs in files.
//
// Storage: folder = system property "pim.dir" (default ${user.home}/pim), then
//   contacts/<list name>.vcf   vCards (VCARD/2.1; 3.0 is read too), one after the other
//   events/<list name>.vcs     vCalendar 1.0 (BEGIN:VCALENDAR ... VEVENT ... END:VCALENDAR blocks)
//   todo/<list name>.vcs       vCalendar 1.0 with VTODO entries
// Each file is one list; the lists of a kind are its files in name order. With no file, the kind has
// one empty list ("Contacts", "Events", "ToDo") whose file is written on the first commit. Seed a
// phone by putting such files there before the run; a file changed on disk is read again on the
// next openPIMList or items(). Every commit or removal rewrites the whole file. Items without a
// UID get the next free number as UID when read; commit sets REVISION to the current time and gives
// new items a UID. List categories are those the items carry plus those added since the list was
// read (a category no item carries is not kept in the file).
package javax.microedition.pim;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class ListImpl implements PIMList {
    /** Per list type: rows of {field, data type, maxValues (-1 = unlimited), string array size}. */
    static final int[][][] FIELDS = {
        null,
        {
            {Contact.NAME, PIMItem.STRING_ARRAY, 1, 5},
            {Contact.FORMATTED_NAME, PIMItem.STRING, 1, 0},
            {Contact.NICKNAME, PIMItem.STRING, 1, 0},
            {Contact.ORG, PIMItem.STRING, 1, 0},
            {Contact.TITLE, PIMItem.STRING, 1, 0},
            {Contact.TEL, PIMItem.STRING, -1, 0},
            {Contact.EMAIL, PIMItem.STRING, -1, 0},
            {Contact.ADDR, PIMItem.STRING_ARRAY, -1, 7},
            {Contact.URL, PIMItem.STRING, -1, 0},
            {Contact.BIRTHDAY, PIMItem.DATE, 1, 0},
            {Contact.NOTE, PIMItem.STRING, 1, 0},
            {Contact.CLASS, PIMItem.INT, 1, 0},
            {Contact.PHOTO, PIMItem.BINARY, 1, 0},
            {Contact.PHOTO_URL, PIMItem.STRING, 1, 0},
            {Contact.UID, PIMItem.STRING, 1, 0},
            {Contact.REVISION, PIMItem.DATE, 1, 0},
        },
        {
            {Event.SUMMARY, PIMItem.STRING, 1, 0},
            {Event.LOCATION, PIMItem.STRING, 1, 0},
            {Event.NOTE, PIMItem.STRING, 1, 0},
            {Event.START, PIMItem.DATE, 1, 0},
            {Event.END, PIMItem.DATE, 1, 0},
            {Event.ALARM, PIMItem.INT, 1, 0},
            {Event.CLASS, PIMItem.INT, 1, 0},
            {Event.UID, PIMItem.STRING, 1, 0},
            {Event.REVISION, PIMItem.DATE, 1, 0},
        },
        {
            {ToDo.SUMMARY, PIMItem.STRING, 1, 0},
            {ToDo.NOTE, PIMItem.STRING, 1, 0},
            {ToDo.DUE, PIMItem.DATE, 1, 0},
            {ToDo.PRIORITY, PIMItem.INT, 1, 0},
            {ToDo.COMPLETED, PIMItem.BOOLEAN, 1, 0},
            {ToDo.COMPLETION_DATE, PIMItem.DATE, 1, 0},
            {ToDo.CLASS, PIMItem.INT, 1, 0},
            {ToDo.UID, PIMItem.STRING, 1, 0},
            {ToDo.REVISION, PIMItem.DATE, 1, 0},
        },
    };
    /** Per list type: the UID and the REVISION field. */
    static final int[] UID = {0, Contact.UID, Event.UID, ToDo.UID};
    static final int[] REVISION = {0, Contact.REVISION, Event.REVISION, ToDo.REVISION};
    private static final String[] FOLDERS = {null, "contacts", "events", "todo"};
    private static final String[] EXTENSIONS = {null, ".vcf", ".vcs", ".vcs"};
    private static final String[] DEFAULT_NAMES = {null, "Contacts", "Events", "ToDo"};
    /** "type/name" -> Store, shared by every open view of a list */
    private static final Hashtable stores = new Hashtable();

    final int type;
    private final String name;
    private final Store store;
    private boolean closed;

    ListImpl(int type, String name, Store store) {
        this.type = type;
        this.name = name;
        this.store = store;
    }

    /** {data type, maxValues, string array size} of a supported field, else null. */
    static int[] describe(int type, int field) {
        int[][] rows = FIELDS[type];
        for (int i = 0; i < rows.length; i++) {
            if (rows[i][0] == field) return new int[] {rows[i][1], rows[i][2], rows[i][3]};
        }
        return null;
    }

    private static File folder(int type) {
        String dir = System.getProperty("pim.dir");
        return new File(dir != null ? new File(dir) : new File(System.getProperty("user.home"), "pim"), FOLDERS[type]);
    }

    static String[] names(int type) {
        Vector names = new Vector();
        File[] files = folder(type).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String file = files[i].getName();
            if (files[i].isFile() && file.endsWith(EXTENSIONS[type]) && file.length() > EXTENSIONS[type].length()) {
                names.addElement(file.substring(0, file.length() - EXTENSIONS[type].length()));
            }
        }
        if (names.isEmpty()) names.addElement(DEFAULT_NAMES[type]);
        String[] result = new String[names.size()];
        names.copyInto(result);
        Arrays.sort(result);
        return result;
    }

    static ListImpl open(int type, String name) throws PIMException {
        Store store;
        synchronized (stores) {
            String key = type + "/" + name;
            store = (Store) stores.get(key);
            if (store == null) {
                store = new Store(type, new File(folder(type), name + EXTENSIONS[type]));
                stores.put(key, store);
            }
        }
        store.refresh();
        if (type == PIM.CONTACT_LIST) return new Contacts(name, store);
        if (type == PIM.EVENT_LIST) return new Events(name, store);
        return new ToDos(name, store);
    }

    private void checkOpen() throws PIMException {
        if (closed) throw new PIMException("list " + name + " is closed", PIMException.LIST_CLOSED);
    }

    /** Closing a closed list does nothing. */
    public void close() {
        closed = true;
    }

    public String getName() {
        return name;
    }

    /** Fresh copies of the committed items, so the list may change while the enumeration runs. */
    public Enumeration items() throws PIMException {
        checkOpen();
        store.refresh();
        Vector copies = new Vector();
        synchronized (store) {
            for (int i = 0; i < store.items.size(); i++) {
                copies.addElement(((ItemImpl) store.items.elementAt(i)).copy(this, true));
            }
        }
        return copies.elements();
    }

    public boolean isSupportedField(int field) {
        return describe(type, field) != null;
    }

    public int getFieldDataType(int field) {
        int[] info = describe(type, field);
        if (info == null) throw new UnsupportedFieldException("field " + field + " is not supported");
        return info[0];
    }

    /** 0 for an unsupported field, -1 for no limit. */
    public int maxValues(int field) {
        int[] info = describe(type, field);
        return info == null ? 0 : info[1];
    }

    public int stringArraySize(int stringArrayField) {
        if (getFieldDataType(stringArrayField) != PIMItem.STRING_ARRAY) throw new IllegalArgumentException("not a string array field");
        return describe(type, stringArrayField)[2];
    }

    public boolean isSupportedArrayElement(int stringArrayField, int arrayElement) {
        int[] info = describe(type, stringArrayField);
        return info != null && info[0] == PIMItem.STRING_ARRAY && arrayElement >= 0 && arrayElement < info[2];
    }

    public void addCategory(String category) throws PIMException {
        if (category == null) throw new NullPointerException();
        synchronized (store) {
            if (!store.categories.contains(category)) store.categories.addElement(category);
        }
    }

    ItemImpl importItem(PIMItem source) {
        ItemImpl item = ((ItemImpl) source).copy(this, false);
        // the list gives the item its own UID and REVISION when it is committed
        while (item.countValues(UID[type]) > 0) item.removeValue(UID[type], 0);
        while (item.countValues(REVISION[type]) > 0) item.removeValue(REVISION[type], 0);
        return item;
    }

    void remove(PIMItem pimItem) throws PIMException {
        checkOpen();
        ItemImpl item = (ItemImpl) pimItem;
        synchronized (store) {
            int index = store.indexOf(item.key);
            if (item.list == null || item.list.store != store || index < 0) throw new PIMException("item is not in list " + name);
            store.items.removeElementAt(index);
            store.save();
        }
    }

    void commit(ItemImpl item) throws PIMException {
        checkOpen();
        synchronized (store) {
            int index = store.indexOf(item.key);
            if (item.key != null && index < 0) throw new PIMException("item was removed from list " + name, PIMException.UPDATE_ERROR);
            long now = System.currentTimeMillis();
            if (item.countValues(REVISION[type]) > 0) item.setDate(REVISION[type], 0, PIMItem.ATTR_NONE, now);
            else item.addDate(REVISION[type], PIMItem.ATTR_NONE, now);
            if (item.countValues(UID[type]) == 0) item.addString(UID[type], PIMItem.ATTR_NONE, store.nextUid());
            for (int i = 0; i < item.categories.size(); i++) {
                if (!store.categories.contains(item.categories.elementAt(i))) store.categories.addElement(item.categories.elementAt(i));
            }
            if (item.key == null) {
                item.key = new Integer(store.nextKey++);
                store.items.addElement(item.copy(null, true));
            } else {
                store.items.setElementAt(item.copy(null, true), index);
            }
            store.save();
        }
    }

    /** The committed items of one list and its file. */
    static final class Store {
        final int type;
        final File file;
        final Vector items = new Vector();
        final Vector categories = new Vector();
        int nextKey;
        private long stampTime = -1;
        private long stampLength = -1;

        Store(int type, File file) {
            this.type = type;
            this.file = file;
        }

        int indexOf(Integer key) {
            for (int i = 0; key != null && i < items.size(); i++) {
                if (key.equals(((ItemImpl) items.elementAt(i)).key)) return i;
            }
            return -1;
        }

        /** The next number above every numeric UID of the list. */
        String nextUid() {
            long max = 0;
            for (int i = 0; i < items.size(); i++) {
                ItemImpl item = (ItemImpl) items.elementAt(i);
                try {
                    if (item.countValues(UID[type]) > 0) max = Math.max(max, Long.parseLong(item.getString(UID[type], 0)));
                } catch (NumberFormatException e) {
                    // a seeded UID that is not a number
                }
            }
            return Long.toString(max + 1);
        }

        /** Reads the file again when it changed since it was last read or written. */
        synchronized void refresh() throws PIMException {
            if (file.lastModified() == stampTime && file.length() == stampLength) return;
            items.removeAllElements();
            categories.removeAllElements();
            if (file.isFile()) {
                Vector read;
                try {
                    read = Serial.read(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
                } catch (IOException e) {
                    throw new PIMException("cannot read " + file + ": " + e, PIMException.LIST_NOT_ACCESSIBLE);
                }
                for (int i = 0; i < read.size(); i++) {
                    ItemImpl item = (ItemImpl) read.elementAt(i);
                    if (item.type != type) continue;
                    item.key = new Integer(nextKey++);
                    if (item.countValues(UID[type]) == 0) item.addString(UID[type], PIMItem.ATTR_NONE, nextUid());
                    for (int c = 0; c < item.categories.size(); c++) {
                        if (!categories.contains(item.categories.elementAt(c))) categories.addElement(item.categories.elementAt(c));
                    }
                    items.addElement(item);
                }
            }
            stampTime = file.lastModified();
            stampLength = file.length();
        }

        /** Writes all items to a temporary file that then replaces the list's file. */
        synchronized void save() throws PIMException {
            try {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                for (int i = 0; i < items.size(); i++) {
                    data.write(Serial.write((ItemImpl) items.elementAt(i)).getBytes("UTF-8"));
                }
                file.getParentFile().mkdirs();
                File temp = new File(file.getPath() + ".tmp");
                OutputStream out = new FileOutputStream(temp);
                try {
                    data.writeTo(out);
                } finally {
                    out.close();
                }
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new PIMException("cannot write " + file + ": " + e, PIMException.UPDATE_ERROR);
            }
            stampTime = file.lastModified();
            stampLength = file.length();
        }
    }

    static final class Contacts extends ListImpl implements ContactList {
        Contacts(String name, Store store) {
            super(PIM.CONTACT_LIST, name, store);
        }

        public Contact createContact() {
            return (Contact) ItemImpl.create(type, this);
        }

        public Contact importContact(Contact contact) {
            return (Contact) importItem(contact);
        }

        public void removeContact(Contact contact) throws PIMException {
            remove(contact);
        }
    }

    static final class Events extends ListImpl implements EventList {
        Events(String name, Store store) {
            super(PIM.EVENT_LIST, name, store);
        }

        public Event createEvent() {
            return (Event) ItemImpl.create(type, this);
        }

        public Event importEvent(Event event) {
            return (Event) importItem(event);
        }

        public void removeEvent(Event event) throws PIMException {
            remove(event);
        }
    }

    static final class ToDos extends ListImpl implements ToDoList {
        ToDos(String name, Store store) {
            super(PIM.TODO_LIST, name, store);
        }

        public ToDo createToDo() {
            return (ToDo) ItemImpl.create(type, this);
        }

        public ToDo importToDo(ToDo todo) {
            return (ToDo) importItem(todo);
        }

        public void removeToDo(ToDo todo) throws PIMException {
            remove(todo);
        }
    }
}
