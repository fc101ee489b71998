// Part of the JSR-75 PIM stand-in (javax.microedition.pim, which MicroEmulator 2.0.4 lacks): the
// PIMItem implementation behind Contact, Event and ToDo. An item keeps its values in memory; commit()
// hands a copy to its list (ListImpl), which writes the list's file. Items made by
// PIM.fromSerialFormat belong to no list (getPIMList() is null) until a list imports them.
package javax.microedition.pim;

import java.util.Hashtable;
import java.util.Vector;

/**
 * JSR-75's PIMItem also declares isModified() and maxCategories(), which this class does not have,
 * so an item keeps no changed-since-commit flag and addToCategory puts no limit on the number of
 * categories.
 */
class ItemImpl implements PIMItem {
    /** PIM.CONTACT_LIST, EVENT_LIST or TODO_LIST */
    final int type;
    /** the list this item belongs to, or null */
    ListImpl list;
    /** key of the committed copy in the list's store, or null before the first commit */
    Integer key;
    /** Integer field ids in the order their first value was added */
    final Vector fields = new Vector();
    /** Integer field id -> Vector of Object[] {Integer attributes, value} */
    final Hashtable values = new Hashtable();
    final Vector categories = new Vector();
    RepeatRule repeat;

    ItemImpl(int type, ListImpl list) {
        this.type = type;
        this.list = list;
    }

    static ItemImpl create(int type, ListImpl list) {
        if (type == PIM.CONTACT_LIST) return new ContactImpl(list);
        if (type == PIM.EVENT_LIST) return new EventImpl(list);
        return new ToDoImpl(list);
    }

    /** A deep copy belonging to the given list (or to none). */
    ItemImpl copy(ListImpl owner, boolean withKey) {
        ItemImpl item = create(type, owner);
        if (withKey) item.key = key;
        for (int f = 0; f < fields.size(); f++) {
            Integer field = (Integer) fields.elementAt(f);
            Vector source = (Vector) values.get(field);
            Vector target = new Vector();
            for (int i = 0; i < source.size(); i++) {
                Object[] entry = (Object[]) source.elementAt(i);
                Object value = entry[1];
                if (value instanceof byte[]) value = ((byte[]) value).clone();
                if (value instanceof String[]) value = ((String[]) value).clone();
                target.addElement(new Object[] {entry[0], value});
            }
            item.fields.addElement(field);
            item.values.put(field, target);
        }
        item.categories.addAll(categories);
        item.repeat = repeat == null ? null : repeat.copy();
        return item;
    }

    /** The field's {type, maxValues, stringArraySize}; throws UnsupportedFieldException when unsupported. */
    private int[] describe(int field, int dataType) {
        int[] info = ListImpl.describe(type, field);
        if (info == null) throw new UnsupportedFieldException("field " + field + " is not supported");
        if (dataType >= 0 && info[0] != dataType) throw new IllegalArgumentException("field " + field + " is not of data type " + dataType);
        return info;
    }

    private Vector valuesOf(int field) {
        Vector v = (Vector) values.get(new Integer(field));
        return v == null ? new Vector() : v;
    }

    private Object get(int field, int index, int dataType) {
        describe(field, dataType);
        return ((Object[]) valuesOf(field).elementAt(index))[1];
    }

    void add(int field, int dataType, int attributes, Object value) {
        int[] info = describe(field, dataType);
        if (value == null) throw new NullPointerException();
        Integer id = new Integer(field);
        Vector v = (Vector) values.get(id);
        if (v == null) {
            v = new Vector();
            values.put(id, v);
            fields.addElement(id);
        }
        if (info[1] >= 0 && v.size() >= info[1]) throw new FieldFullException("field " + field + " holds " + info[1] + " values");
        v.addElement(new Object[] {new Integer(attributes), value});
    }

    private void set(int field, int index, int dataType, int attributes, Object value) {
        describe(field, dataType);
        if (value == null) throw new NullPointerException();
        Vector v = valuesOf(field);
        if (index < 0 || index >= v.size()) throw new IndexOutOfBoundsException("index " + index);
        v.setElementAt(new Object[] {new Integer(attributes), value}, index);
    }

    private String[] checkArray(int field, String[] value) {
        int[] info = describe(field, STRING_ARRAY);
        if (value == null) throw new NullPointerException();
        if (value.length != info[2]) throw new IllegalArgumentException("array of field " + field + " must have " + info[2] + " elements");
        for (int i = 0; i < value.length; i++) {
            if (value[i] != null) return (String[]) value.clone();
        }
        throw new IllegalArgumentException("array has no element");
    }

    private static byte[] range(byte[] value, int offset, int length) {
        byte[] data = new byte[length];
        System.arraycopy(value, offset, data, 0, length);
        return data;
    }

    public PIMList getPIMList() {
        return list;
    }

    public void commit() throws PIMException {
        if (list == null) throw new PIMException("item does not belong to a list");
        list.commit(this);
    }

    public int[] getFields() {
        int[] result = new int[fields.size()];
        for (int i = 0; i < result.length; i++) result[i] = ((Integer) fields.elementAt(i)).intValue();
        return result;
    }

    public int countValues(int field) {
        describe(field, -1);
        return valuesOf(field).size();
    }

    public int getAttributes(int field, int index) {
        describe(field, -1);
        return ((Integer) ((Object[]) valuesOf(field).elementAt(index))[0]).intValue();
    }

    public void removeValue(int field, int index) {
        describe(field, -1);
        Vector v = valuesOf(field);
        v.removeElementAt(index);
        if (v.isEmpty()) {
            values.remove(new Integer(field));
            fields.removeElement(new Integer(field));
        }
    }

    public byte[] getBinary(int field, int index) {
        return (byte[]) ((byte[]) get(field, index, BINARY)).clone();
    }

    public void addBinary(int field, int attributes, byte[] value, int offset, int length) {
        add(field, BINARY, attributes, value == null ? null : range(value, offset, length));
    }

    public void setBinary(int field, int index, int attributes, byte[] value, int offset, int length) {
        set(field, index, BINARY, attributes, value == null ? null : range(value, offset, length));
    }

    public long getDate(int field, int index) {
        return ((Long) get(field, index, DATE)).longValue();
    }

    public void addDate(int field, int attributes, long value) {
        add(field, DATE, attributes, new Long(value));
    }

    public void setDate(int field, int index, int attributes, long value) {
        set(field, index, DATE, attributes, new Long(value));
    }

    public int getInt(int field, int index) {
        return ((Integer) get(field, index, INT)).intValue();
    }

    public void addInt(int field, int attributes, int value) {
        add(field, INT, attributes, new Integer(value));
    }

    public void setInt(int field, int index, int attributes, int value) {
        set(field, index, INT, attributes, new Integer(value));
    }

    public String getString(int field, int index) {
        return (String) get(field, index, STRING);
    }

    public void addString(int field, int attributes, String value) {
        add(field, STRING, attributes, value);
    }

    public void setString(int field, int index, int attributes, String value) {
        set(field, index, STRING, attributes, value);
    }

    public boolean getBoolean(int field, int index) {
        return ((Boolean) get(field, index, BOOLEAN)).booleanValue();
    }

    public void addBoolean(int field, int attributes, boolean value) {
        add(field, BOOLEAN, attributes, Boolean.valueOf(value));
    }

    public void setBoolean(int field, int index, int attributes, boolean value) {
        set(field, index, BOOLEAN, attributes, Boolean.valueOf(value));
    }

    public String[] getStringArray(int field, int index) {
        return (String[]) ((String[]) get(field, index, STRING_ARRAY)).clone();
    }

    public void addStringArray(int field, int attributes, String[] value) {
        add(field, STRING_ARRAY, attributes, checkArray(field, value));
    }

    public void setStringArray(int field, int index, int attributes, String[] value) {
        set(field, index, STRING_ARRAY, attributes, checkArray(field, value));
    }

    public String[] getCategories() {
        String[] result = new String[categories.size()];
        categories.copyInto(result);
        return result;
    }

    /** A category the list does not know yet is added to the list. */
    public void addToCategory(String category) throws PIMException {
        if (category == null) throw new NullPointerException();
        if (list != null) list.addCategory(category);
        if (!categories.contains(category)) categories.addElement(category);
    }

    public void removeFromCategory(String category) {
        categories.removeElement(category);
    }

    static final class ContactImpl extends ItemImpl implements Contact {
        ContactImpl(ListImpl list) {
            super(PIM.CONTACT_LIST, list);
        }
    }

    static final class EventImpl extends ItemImpl implements Event {
        EventImpl(ListImpl list) {
            super(PIM.EVENT_LIST, list);
        }

        public RepeatRule getRepeat() {
            return repeat;
        }

        public void setRepeat(RepeatRule value) {
            repeat = value;
        }
    }

    static final class ToDoImpl extends ItemImpl implements ToDo {
        ToDoImpl(ListImpl list) {
            super(PIM.TODO_LIST, list);
        }
    }
}
