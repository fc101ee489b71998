// Stand-in for JSR-75 (PIM optional package) javax.microedition.pim.PIMList, which MicroEmulator
// 2.0.4 lacks; only the members the MIDlet calls. Implemented by ListImpl.
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    void close() throws PIMException;

    String getName();

    Enumeration items() throws PIMException;

    boolean isSupportedField(int field);

    int getFieldDataType(int field);

    int maxValues(int field);

    int stringArraySize(int stringArrayField);

    boolean isSupportedArrayElement(int stringArrayField, int arrayElement);

    void addCategory(String category) throws PIMException;
}
