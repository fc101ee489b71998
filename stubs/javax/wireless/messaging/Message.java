// Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.Message, which
// MicroEmulator 2.0.4 lacks. The sms:// connection behind it is org.microemu.cldc.sms.Connection.
package javax.wireless.messaging;

public interface Message {
    /** sms://<number>[:<port>]: the sender of a received message, the destination of one to send. */
    String getAddress();

    void setAddress(String address);
}
