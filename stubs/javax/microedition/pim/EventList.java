// Stand-in for JSR-75 (PIM optional package) javax.microedition.pim.EventList, which
// MicroEmulator 2.0.4 lacks; only the members the MIDlet calls.
package javax.microedition.pim;

public interface EventList extends PIMList {
    Event createEvent();

    Event importEvent(Event event);

    void removeEvent(Event event) throws PIMException;
}
