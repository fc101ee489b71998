// Stand-in for the push registry of a phone's application manager, which MicroEmulator 2.0.4 lacks (its
// PushRegistryImpl lists nothing). Enabled with the Headless option --impl org.microemu.cldc.sms.SmsPushRegistry.
// The registered connections are the descriptor's MIDlet-Push-<n> entries. Their sms:// server connections are
// held while no MIDlet runs: when the MIDlet is destroyed, its open connection stays open without a listener, so
// messages wait in it; one not open yet is opened at the first listConnections and given up to 2 s for a message
// (an SMS centre delivers again what it could not deliver: stubserver.SmsGateway). listConnections(true) lists those
// with a message waiting; the MIDlet's Connector.open of one gets the held connection with its messages.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Map;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.Implementation;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.PushRegistryDelegate;

public class SmsPushRegistry implements ImplementationInitialization, PushRegistryDelegate, Implementation {
    /** the sms:// connections of the running MIDlet's descriptor (static: PushRegistry keeps the first delegate) */
    private static final Vector held = new Vector();

    public void registerImplementation(Map parameters) {
        ImplFactory.register(PushRegistryDelegate.class, this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
        for (int i = 0; i < held.size(); i++) {
            try {
                ((Connection) held.elementAt(i)).setMessageListener(null);
            } catch (IOException closed) {
                // the MIDlet closed it: nothing to hold
            }
        }
    }

    public String[] listConnections(boolean available) {
        Vector list = new Vector();
        held.removeAllElements();
        for (int n = 1; MIDletBridge.getAppProperty("MIDlet-Push-" + n) != null; n++) {
            String entry = MIDletBridge.getAppProperty("MIDlet-Push-" + n);
            String url = entry.substring(0, entry.indexOf(',')).trim();
            boolean waiting = false;
            if (url.startsWith("sms://")) {
                try {
                    Connection c = Connection.hold(url);
                    held.addElement(c);
                    waiting = c.waitForMessage(2000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!available || waiting) list.addElement(url);
        }
        String[] names = new String[list.size()];
        list.copyInto(names);
        return names;
    }

    public void registerConnection(String connection, String midlet, String filter) throws IOException {
        throw new IOException("only the descriptor's MIDlet-Push entries are registered");
    }

    public boolean unregisterConnection(String connection) {
        return false;
    }

    public String getMIDlet(String connection) {
        return null;
    }

    public String getFilter(String connection) {
        return null;
    }

    public long registerAlarm(String midlet, long time) {
        return 0;
    }
}
