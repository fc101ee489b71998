// Stand-in for JSR-75 (PIM optional package) javax.microedition.pim.ContactList, which
// MicroEmulator 2.0.4 lacks; only the members the MIDlet calls.
package javax.microedition.pim;

public interface ContactList extends PIMList {
    Contact createContact();

    Contact importContact(Contact contact);

    void removeContact(Contact contact) throws PIMException;
}
