/*
 * Part of the stub sync server (stands in for the operator's SMS centre): the server's end of the SMS loopback of the
 * sms:// stand-in (org.microemu.cldc.sms.Connection, whose header gives the wire format: one TCP connection per
 * message, a line "<text|binary> <address>", then the payload). It receives what the device sends on 127.0.0.1:
 * <sms-gateway> (server.properties, default 15000, 0 = any free port; the device's system property sms.gateway), and
 * delivers messages to the device's sms://:<port> listener on 127.0.0.1:<device-sms-port> (default 5000, the JAD's
 * push port plus the device's sms.portOffset), as sent from sms://<msisdn>.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

final class SmsGateway implements Runnable {
	static final String NUMBER = "+15550100";
	private final SyncServer server;
	private ServerSocket socket;

	SmsGateway(SyncServer server) {
		this.server = server;
	}

	void start() {
		try {
			int port = Integer.parseInt(server.server().getProperty("sms-gateway", "15000"));
			socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
			new Thread(this, "SyncServer-sms").start();
		} catch (IOException e) {
			server.log(null, "no SMS gateway: " + e);
		}
	}

	void stop() {
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {
		}
	}

	int getPort() {
		return socket == null ? -1 : socket.getLocalPort();
	}

	int devicePort() throws IOException {
		return Integer.parseInt(server.server().getProperty("device-sms-port", "5000"));
	}

	public void run() {
		while (true) {
			Socket s;
			try {
				s = socket.accept();
			} catch (IOException closed) {
				return;
			}
			try {
				InputStream in = s.getInputStream();
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				for (int c; (c = in.read()) != -1 && c != '\n';) b.write(c);
				String address = new String(b.toByteArray(), "UTF-8").trim();
				b.reset();
				for (int c; (c = in.read()) != -1;) b.write(c);
				receive(address.substring(address.indexOf(' ') + 1), new String(b.toByteArray(), "UTF-8"));
			} catch (Exception e) {
				server.log(null, "SMS failed: " + e);
			} finally {
				try {
					s.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * The device's identification SMS "IdentifyDevice DID:<id>;UA:<ua>;A:<agent>" (protocol.md §6.3): the secret of
	 * the device with that id (see device) goes back as "Key <secret>".
	 */
	private void receive(String address, String text) throws Exception {
		server.log(null, "SMS to " + address + ": " + text);
		if (!text.startsWith("IdentifyDevice")) return;
		String did = "";
		String[] parts = text.substring(text.indexOf(' ') + 1).split(";");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].startsWith("DID:")) did = parts[i].substring(4);
		}
		sendLater(devicePort(), "Key " + server.load("devices.properties").getProperty(device(did.length() > 0 ? did : "D" + server.token(8)) + ".secret"));
	}

	/**
	 * The UKey of the device with this id (RetrieveServerAccount gives it to a preloaded client), made for the user
	 * named by server.properties sms-user (else a new account) if there is none yet.
	 */
	String device(String did) throws IOException {
		synchronized (server) {
			String ukey = SyncServer.byDevice(server.load("devices.properties"), did), user = server.server().getProperty("sms-user");
			return ukey != null ? ukey : server.newDevice(user == null ? server.newUser() : user, did);
		}
	}

	/**
	 * Delivers a text SMS to the device listening on TCP port devicePort. While nothing listens there (the phone's
	 * program is not running and no push registry holds the port) it tries again every half second for ten minutes.
	 */
	void send(int devicePort, String text) throws IOException, InterruptedException {
		Socket s = null;
		for (int tries = 0; s == null; tries++) {
			try {
				s = new Socket("127.0.0.1", devicePort);
			} catch (ConnectException e) {
				if (tries == 1200) throw e;
				Thread.sleep(500);
			}
		}
		try {
			OutputStream out = s.getOutputStream();
			out.write(("text sms://" + server.server().getProperty("msisdn", NUMBER) + "\n" + text).getBytes("UTF-8"));
			out.flush();
		} finally {
			s.close();
		}
		server.log(null, "SMS to device port " + devicePort + ": " + text);
	}

	/** Sends sms-delay ms (server.properties, default 500) later from a thread of its own, as a network would. */
	void sendLater(final int devicePort, final String text) {
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(Long.parseLong(server.server().getProperty("sms-delay", "500")));
					send(devicePort, text);
				} catch (Exception e) {
					server.log(null, "SMS to device port " + devicePort + " failed: " + e);
				}
			}
		}, "SyncServer-sms-out").start();
	}
}
