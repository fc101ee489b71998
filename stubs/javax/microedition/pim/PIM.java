// Stand-in for JSR-75 (PIM optional package) javax.microedition.pim.PIM, which MicroEmulator 2.0.4
// lacks; only the members the MIDlet calls. Lists are kept in files under the folder named by the
// system property "pim.dir" (default ${user.home}/pim): see ListImpl for the layout. Serial formats:
// "VCARD/2.1" for contacts, "VCALENDAR/1.0" for events and to-dos (see Serial).
package javax.microedition.pim;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int EVENT_LIST = 2;
    public static final int TODO_LIST = 3;
    public static final int READ_ONLY = 1;
    public static final int WRITE_ONLY = 2;
    public static final int READ_WRITE = 3;

    private static final PIM instance = new PIM();

    protected PIM() {
    }

    public static PIM getInstance() {
        return instance;
    }

    private static void checkType(int pimListType) {
        if (pimListType < CONTACT_LIST || pimListType > TODO_LIST) throw new IllegalArgumentException("list type " + pimListType);
    }

    /** The names of the lists of a kind; the first is the default list. */
    public String[] listPIMLists(int pimListType) {
        checkType(pimListType);
        return ListImpl.names(pimListType);
    }

    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        return openPIMList(pimListType, mode, listPIMLists(pimListType)[0]);
    }

    public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
        checkType(pimListType);
        if (mode < READ_ONLY || mode > READ_WRITE) throw new IllegalArgumentException("mode " + mode);
        if (name == null) throw new NullPointerException();
        String[] names = ListImpl.names(pimListType);
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) return ListImpl.open(pimListType, name);
        }
        throw new PIMException("no list named " + name, PIMException.LIST_NOT_ACCESSIBLE);
    }

    public String[] supportedSerialFormats(int pimListType) {
        checkType(pimListType);
        return new String[] {pimListType == CONTACT_LIST ? Serial.VCARD : Serial.VCALENDAR};
    }

    /** Writes one item; enc null means UTF-8. */
    public void toSerialFormat(PIMItem item, OutputStream os, String enc, String dataFormat) throws PIMException, UnsupportedEncodingException {
        if (item == null || os == null || dataFormat == null) throw new NullPointerException();
        if (!supportedSerialFormats(((ItemImpl) item).type)[0].equals(dataFormat)) throw new IllegalArgumentException("format " + dataFormat);
        byte[] data = Serial.write((ItemImpl) item).getBytes(enc == null ? "UTF-8" : enc);
        try {
            os.write(data);
            os.flush();
        } catch (IOException e) {
            throw new PIMException(e.toString());
        }
    }

    /**
     * Reads every vCard or vCalendar entry the stream holds, up to its end; enc null means UTF-8.
     * The items belong to no list.
     */
    public PIMItem[] fromSerialFormat(InputStream is, String enc) throws PIMException, UnsupportedEncodingException {
        if (is == null) throw new NullPointerException();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            for (int n; (n = is.read(buffer)) > 0; ) data.write(buffer, 0, n);
        } catch (IOException e) {
            throw new PIMException(e.toString());
        }
        Vector items = Serial.read(new String(data.toByteArray(), enc == null ? "UTF-8" : enc));
        if (items.isEmpty()) throw new PIMException("no vCard or vCalendar entry in the data", PIMException.UNSUPPORTED_VERSION);
        PIMItem[] result = new PIMItem[items.size()];
        items.copyInto(result);
        return result;
    }
}
