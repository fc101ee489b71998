// Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.TextMessage, which
// MicroEmulator 2.0.4 lacks; only the members the MIDlet calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    String getPayloadText();

    void setPayloadText(String data);
}
