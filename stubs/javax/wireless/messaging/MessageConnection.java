// Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.MessageConnection, which
// MicroEmulator 2.0.4 lacks; only the members the MIDlet calls. Connector.open("sms://...") returns
// org.microemu.cldc.sms.Connection, which implements it over loopback TCP.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";
    String BINARY_MESSAGE = "binary";

    Message newMessage(String type);

    void send(Message msg) throws IOException;

    Message receive() throws IOException;

    void setMessageListener(MessageListener listener) throws IOException;
}
