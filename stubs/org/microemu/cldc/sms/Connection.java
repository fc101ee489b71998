// Stand-in for an sms:// (JSR-120 Wireless Messaging API) connection, which MicroEmulator 2.0.4
// lacks. MicroEmulator's Connector loads this class by name (org.microemu.cldc.<scheme>.Connection)
// from the JVM classpath and calls openConnection; the result is a
// javax.wireless.messaging.MessageConnection that carries messages over loopback TCP.
//
// Server connection "sms://:<port>": listens on 127.0.0.1:<port + sms.portOffset> (system property
//   sms.portOffset, default 0, so sms://:5000 listens on TCP 5000). Messages arrive there; receive()
//   takes them in order (blocking) and a MessageListener is told of each one. While it is open, another
//   open of the same port gets the same connection (SmsPushRegistry holds it while no MIDlet runs).
// Client connection "sms://<number>[:<port>]": send() connects to the gateway named by the system
//   property sms.gateway ("host:port", default 127.0.0.1:15000) and hands the message over.
//
// Wire format, the same in both directions: one TCP connection per message, no reply.
//   line 1 (UTF-8, ended by "\n"):  <type> <address>
//       type     "text" or "binary"
//       address  sms://<number>[:<port>]: for a message to the phone, its sender; for a message from
//                the phone (to the gateway), its destination as the MIDlet gave it
//   then, up to the end of the stream: the payload, UTF-8 text for "text", raw bytes for "binary".
//   The sender closes the connection after the payload.
package org.microemu.cldc.sms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
    /** the name given to Connector.open */
    private String url;
    private ServerSocket server;
    private Thread accept;
    private final Vector inbox = new Vector();
    private MessageListener listener;
    private boolean closed;
    /** the open server connections by TCP port */
    private static final Hashtable servers = new Hashtable();

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        url = name;
        String target = name.substring("sms://".length());
        if (target.indexOf(';') >= 0) target = target.substring(0, target.indexOf(';'));
        if (target.startsWith(":")) synchronized (servers) {
            Integer port = Integer.valueOf(Integer.parseInt(target.substring(1)) + Integer.getInteger("sms.portOffset", 0).intValue());
            if (servers.get(port) != null) return (Connection) servers.get(port);
            server = new ServerSocket(port.intValue(), 50, InetAddress.getLoopbackAddress());
            servers.put(port, this);
            accept = new Thread("sms inbox " + name) {
                public void run() {
                    acceptLoop();
                }
            };
            accept.setDaemon(true);
            accept.start();
        }
        return this;
    }

    private void acceptLoop() {
        while (true) {
            Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                return; // closed
            }
            try {
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream head = new ByteArrayOutputStream();
                for (int b; (b = in.read()) != -1 && b != '\n'; ) head.write(b);
                String line = new String(head.toByteArray(), "UTF-8").trim();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
                int space = line.indexOf(' ');
                String type = space < 0 ? line : line.substring(0, space);
                String address = space < 0 ? null : line.substring(space + 1).trim();
                Message message = BINARY_MESSAGE.equals(type) ? (Message) new Binary(address, body.toByteArray())
                    : new Text(address, new String(body.toByteArray(), "UTF-8"));
                MessageListener notify;
                synchronized (inbox) {
                    inbox.addElement(message);
                    inbox.notifyAll();
                    notify = listener;
                }
                if (notify != null) tell(notify);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    /** Tells the listener in a thread of its own, so it may call receive() at once. */
    private void tell(final MessageListener notify) {
        new Thread("sms listener " + url) {
            public void run() {
                notify.notifyIncomingMessage(Connection.this);
            }
        }.start();
    }

    public Message newMessage(String type) {
        String address = server == null ? url : null;
        if (TEXT_MESSAGE.equals(type)) return new Text(address, null);
        if (BINARY_MESSAGE.equals(type)) return new Binary(address, null);
        throw new IllegalArgumentException("message type " + type);
    }

    public void send(Message msg) throws IOException {
        if (closed) throw new IOException("connection closed");
        if (msg.getAddress() == null) throw new IllegalArgumentException("message has no address");
        boolean text = msg instanceof TextMessage;
        byte[] payload = text ? (((TextMessage) msg).getPayloadText() == null ? null : ((TextMessage) msg).getPayloadText().getBytes("UTF-8"))
            : ((BinaryMessage) msg).getPayloadData();
        String gateway = System.getProperty("sms.gateway", "127.0.0.1:15000");
        int colon = gateway.lastIndexOf(':');
        Socket socket = new Socket(gateway.substring(0, colon), Integer.parseInt(gateway.substring(colon + 1)));
        try {
            OutputStream out = socket.getOutputStream();
            out.write(((text ? TEXT_MESSAGE : BINARY_MESSAGE) + " " + msg.getAddress() + "\n").getBytes("UTF-8"));
            if (payload != null) out.write(payload);
            out.flush();
        } finally {
            socket.close();
        }
    }

    public Message receive() throws IOException {
        if (server == null) throw new IOException("receive on a client connection: " + url);
        synchronized (inbox) {
            while (inbox.isEmpty()) {
                if (closed) throw new InterruptedIOException("connection closed");
                try {
                    inbox.wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException(e.toString());
                }
            }
            Message message = (Message) inbox.elementAt(0);
            inbox.removeElementAt(0);
            return message;
        }
    }

    /** A new listener is told at once of each message already waiting. */
    public void setMessageListener(MessageListener l) throws IOException {
        int waiting;
        synchronized (inbox) {
            if (closed) throw new IOException("connection closed");
            listener = l;
            waiting = inbox.size();
        }
        for (int i = 0; l != null && i < waiting; i++) tell(l);
    }

    public void close() throws IOException {
        synchronized (inbox) {
            closed = true;
            listener = null;
            inbox.notifyAll();
        }
        if (server != null) {
            servers.remove(Integer.valueOf(server.getLocalPort()));
            server.close();
            try {
                accept.join(); // the port is free only once the thread in accept() has let go of it
            } catch (InterruptedException e) {
                throw new InterruptedIOException(e.toString());
            }
        }
    }

    /** The open server connection of url (opened now if none), as the push registry holds it. */
    static Connection hold(String url) throws IOException {
        return (Connection) new Connection().openConnection(url, 1, false);
    }

    /** Waits up to ms for a message to arrive; true if one is waiting. */
    boolean waitForMessage(long ms) throws InterruptedException {
        synchronized (inbox) {
            if (inbox.isEmpty()) inbox.wait(ms);
            return !inbox.isEmpty();
        }
    }

    private static class Envelope implements Message {
        private String address;

        Envelope(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }
    }

    private static final class Text extends Envelope implements TextMessage {
        private String payload;

        Text(String address, String payload) {
            super(address);
            this.payload = payload;
        }

        public String getPayloadText() {
            return payload;
        }

        public void setPayloadText(String data) {
            payload = data;
        }

        public String toString() {
            return "text message " + getAddress() + ": " + payload;
        }
    }

    private static final class Binary extends Envelope implements BinaryMessage {
        private final byte[] payload;

        Binary(String address, byte[] payload) {
            super(address);
            this.payload = payload;
        }

        public byte[] getPayloadData() {
            return payload;
        }

        public String toString() {
            return "binary message " + getAddress() + ": " + (payload == null ? 0 : payload.length) + " bytes";
        }
    }
}
