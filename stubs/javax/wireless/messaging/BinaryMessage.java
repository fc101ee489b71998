// Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.BinaryMessage, which
// MicroEmulator 2.0.4 lacks; only the members the MIDlet calls.
package javax.wireless.messaging;

public interface BinaryMessage extends Message {
    byte[] getPayloadData();
}
