/*
 * Stand-in for the YJSync server the client talks to (../shared/notes/protocol.md): a small HTTP/1.1 server on
 * 127.0.0.1 (any path; the command is the YJ-Command header, the session the ";<id>" end of the URL) that keeps what it
 * is told as plain files in a data folder, and the server's end of the SMS loopback (SmsGateway).
 *   java -cp target/classes stubserver.SyncServer <port> <data folder>          serve (port 0: any free port)
 *   java -cp target/classes stubserver.SyncServer push <data folder> <device sms port> <Action>[<seq>] [<initiator> <items>]
 *                         (waits until the device's port takes it: start the program by push meanwhile)
 * Data folder (all optional; seed by hand, inspect after a run):
 *   accounts.properties   <user id>=<password> (empty: none). IdentifyDevice without a user id adds user<n>.
 *   server.properties     traffic, storage (quotas, default -1), msisdn (RetrieveServerAccount), key-by-sms=true (the
 *                         key goes by SMS, not in YJ-Key), cir-timeout, sms-gateway, device-sms-port, sms-user,
 *                         sms-delay (ms before the server's SMS replies, default 500)
 *   config.properties     the config-list of RetrieveSettings (JAD overrides); its content gives the config version
 *   dialog.xml, dialog-<Command>.xml   a <gd> element sent once with the next dialog-capable reply, then *.sent
 *   push-device           the UKey pushCommand signs for (default: the device identified last)
 *   devices.properties    issued: <UKey>.user / .secret / .device
 *   users/<user>/settings.properties   the setting-list (StoreSettings keeps it)
 *   users/<user>/<Contacts|Events|Todo>/   the items (PimStore)
 *   users/<user>/Files/, files.properties  the files and their handles (FileStore); server.properties storage = quota
 *   sessions.log, dialog-answers.log (GDOperation bodies), last/<Command>[-<type>].xml (the last body of each)
 */
package stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;

import static java.nio.file.StandardOpenOption.APPEND;
import static java.nio.file.StandardOpenOption.CREATE;

public class SyncServer implements Runnable {
	/** Replies that may carry a server dialog (protocol.md §5.1). */
	static final String DIALOG_COMMANDS = " IdentifyDevice IdentifyPCDevice RetrieveServerAccount StartNegotiation StartPCNegotiation CompleteNegotiation ";
	static final String PIM_COMMANDS = " Crc Sync Backup Restore GetChunk Map ";

	final File dir;
	private final int requestedPort;
	private ServerSocket server;
	final SmsGateway sms;
	private final Hashtable sessions = new Hashtable();
	private final Hashtable pieces = new Hashtable(); // request bodies sent in pieces (Packet-Size), by session and command
	private final Random random = new Random();
	private int sessionCount;

	public SyncServer(int port, File dataDir) {
		requestedPort = port;
		dir = dataDir;
		sms = new SmsGateway(this);
	}

	public static void main(String[] args) throws Exception {
		if (args.length >= 4 && args[0].equals("push")) {
			SyncServer s = new SyncServer(0, new File(args[1]));
			String[] rest = new String[args.length - 4];
			System.arraycopy(args, 4, rest, 0, rest.length);
			System.out.println("sent: " + s.pushCommand(Integer.parseInt(args[2]), args[3], rest));
		} else if (args.length == 2) {
			SyncServer s = new SyncServer(Integer.parseInt(args[0]), new File(args[1])).start();
			System.out.println("SyncServer: Server-URL http://127.0.0.1:" + s.getPort() + "/sync, SMS gateway 127.0.0.1:" + s.getSmsPort() + ", data in " + s.dir.getAbsolutePath());
		} else {
			System.err.println("usage: SyncServer <port> <data folder> | SyncServer push <data folder> <device sms port> <Action> [<initiator> <items>]");
			System.exit(2);
		}
	}

	public SyncServer start() throws IOException {
		dir.mkdirs();
		server = new ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(this, "SyncServer").start();
		sms.start();
		return this;
	}

	public void stop() {
		sms.stop();
		try {
			server.close();
		} catch (IOException e) {
		}
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** The TCP port of the SMS gateway (the device's system property sms.gateway = 127.0.0.1:<this>), -1 if none. */
	public int getSmsPort() {
		return sms.getPort();
	}

	public void run() {
		try {
			while (true) {
				final Socket socket = server.accept();
				new Thread(new Runnable() {
					public void run() {
						serve(socket);
					}
				}, "SyncServer-connection").start();
			}
		} catch (IOException closed) {
		}
	}

	// ---- HTTP: one request per connection; a body is read only for POST (GETs may carry a stale Content-Length)

	void serve(Socket socket) {
		try {
			socket.setSoTimeout(60000);
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String line = readLine(in);
			if (line == null || line.length() == 0) return;
			String[] first = line.split(" ");
			Hashtable headers = new Hashtable();
			while ((line = readLine(in)) != null && line.length() > 0) {
				int c = line.indexOf(':');
				if (c > 0) headers.put(line.substring(0, c).trim().toLowerCase(), line.substring(c + 1).trim());
			}
			Request req = new Request(first[1], headers);
			if (first[0].equals("POST")) {
				req.body = new byte[Integer.parseInt(req.get("Content-Length", "0"))];
				new DataInputStream(in).readFully(req.body);
			}
			Response resp = handle(req);
			byte[] body = resp.data != null ? resp.data : resp.body.toString().getBytes("UTF-8");
			StringBuffer head = new StringBuffer("HTTP/1.1 200 OK\r\n");
			for (Enumeration e = resp.headers.keys(); e.hasMoreElements();) {
				String k = (String) e.nextElement();
				head.append(k).append(": ").append(resp.headers.get(k)).append("\r\n");
			}
			head.append("Content-Type: application/octet-stream\r\nContent-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
			OutputStream out = socket.getOutputStream();
			out.write(head.toString().getBytes("ISO-8859-1"));
			out.write(body);
			out.flush();
		} catch (Exception e) {
			log("-", "connection failed: " + e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuffer b = new StringBuffer();
		int c;
		while ((c = in.read()) != -1 && c != '\n') b.append((char) c);
		return c == -1 && b.length() == 0 ? null : b.toString().trim();
	}

	static class Request {
		final String sid, command, type;
		final Hashtable headers;
		byte[] body;

		Request(String uri, Hashtable headers) {
			this.headers = headers;
			String last = uri.substring(uri.lastIndexOf('/') + 1);
			sid = last.indexOf(';') < 0 ? null : last.substring(last.indexOf(';') + 1);
			command = get("YJ-Command", "");
			type = get("YJ-CommandType", null);
		}

		String get(String name, String dflt) {
			String v = (String) headers.get(name.toLowerCase());
			return v == null || v.length() == 0 ? dflt : v;
		}

		int getInt(String name) {
			return Integer.parseInt(get(name, "0"));
		}
	}

	static class Response {
		final Hashtable headers = new Hashtable();
		final StringBuffer body = new StringBuffer();
		byte[] data; // a raw body instead of the text (GetFile)

		Response header(String k, Object v) {
			headers.put(k, String.valueOf(v));
			return this;
		}
	}

	/** Raised to answer with YJ-ErrorCode / YJ-ErrorMessage / YJ-ErrorLevel 1. */
	static class Failure extends Exception {
		final String code;

		Failure(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** State of one negotiated session (the ";<id>" suffix of the URL). */
	static class Session {
		String id, ukey, user, challenge, operation;
		boolean negotiated;
		final Hashtable pages = new Hashtable(); // kind name -> Vector of item elements still to page out (GetChunk)
	}

	synchronized Response handle(Request req) {
		Response resp = new Response();
		String cmd = req.command;
		log(req.sid, cmd + (req.type != null ? " " + req.type : "") + (req.body != null ? " (" + req.body.length + " bytes)" : ""));
		try {
			if (!joinPieces(req)) {
				resp.body.append("<YJSync/>");
				return resp;
			}
			if (req.body != null && req.body.length > 0) write(new File(dir, "last/" + cmd + (req.type != null ? "-" + req.type : "") + ".xml"), req.body);
			Session s = req.sid == null ? null : (Session) sessions.get(req.sid);
			if (cmd.equals("IdentifyDevice") || cmd.equals("IdentifyPCDevice")) {
				identify(req, resp);
			} else if (cmd.equals("RetrieveServerAccount")) { // a preloaded client: the UKey of its device now, the secret by SMS
				resp.header("YJ-MSISDN", server().getProperty("msisdn", SmsGateway.NUMBER)).header("YJ-UKey", sms.device(req.get("YJ-DeviceID", "D" + token(8))));
			} else if (cmd.equals("StartNegotiation") || cmd.equals("StartPCNegotiation")) {
				startNegotiation(req, resp);
			} else if (cmd.equals("CompleteNegotiation")) {
				completeNegotiation(req, resp, s);
			} else if (cmd.equals("SessionCompleted")) {
				String msg = req.get("YJ-ErrorMessage", null);
				log(req.sid, "session completed" + (msg == null ? "" : ", error level " + req.get("YJ-ErrorLevel", "?") + ": " + new String(Base64.getMimeDecoder().decode(msg), "UTF-8")));
				if (req.sid != null) sessions.remove(req.sid);
			} else if (cmd.equals("GDOperation")) {
				write(new File(dir, "dialog-answers.log"), (stamp() + " " + req.type + " " + new String(req.body, "UTF-8") + "\n").getBytes("UTF-8"), CREATE, APPEND);
			} else {
				if (s == null || !s.negotiated) throw new Failure("NoSession", "No negotiated session");
				if (cmd.equals("RetrieveSettings")) {
					retrieveSettings(s, resp);
				} else if (cmd.equals("StoreSettings")) {
					storeSettings(s, req);
				} else if (PIM_COMMANDS.indexOf(" " + cmd + " ") >= 0) {
					new PimStore(this, userDir(s.user), req).handle(s, resp);
				} else {
					fileCommand(s, req, resp);
				}
			}
			if (DIALOG_COMMANDS.indexOf(" " + cmd + " ") >= 0) addDialog(cmd, resp);
		} catch (Exception e) {
			resp = new Response();
			String code = e instanceof Failure ? ((Failure) e).code : "ServerError";
			log(req.sid, "error " + code + ": " + e.getMessage());
			if (!(e instanceof Failure)) e.printStackTrace();
			try {
				resp.header("YJ-ErrorCode", code).header("YJ-ErrorLevel", "1").header("YJ-ErrorMessage",
						Base64.getEncoder().encodeToString(String.valueOf(e.getMessage()).getBytes("UTF-8")));
			} catch (IOException never) {
			}
		}
		if (resp.body.length() == 0) resp.body.append("<YJSync/>");
		return resp;
	}

	/** The file commands (file-protocol.md): ListNew, List, ListDevice, ListDownload, ListUpload, ListServer, PutFile, GetFile. */
	void fileCommand(Session s, Request req, Response resp) throws Exception {
		new FileStore(this, userDir(s.user), load("devices.properties").getProperty(s.ukey + ".device", s.ukey)).handle(s, req, resp);
	}

	/** Bodies split by the client's Packet-Size (protocol.md §1.9): false until the last piece is in. */
	private boolean joinPieces(Request req) throws IOException {
		if (req.get("YJ-ChunkedDataTotal", null) == null) return true;
		String key = req.sid + " " + req.command;
		ByteArrayOutputStream b = (ByteArrayOutputStream) pieces.get(key);
		if (b == null || req.getInt("YJ-ChunkedDataOffset") == 0) pieces.put(key, b = new ByteArrayOutputStream());
		b.write(req.body);
		if (b.size() < req.getInt("YJ-ChunkedDataTotal")) return false;
		pieces.remove(key);
		req.body = b.toByteArray();
		return true;
	}

	// ---- identification and negotiation

	private void identify(Request req, Response resp) throws Exception {
		Properties accounts = load("accounts.properties");
		String user = req.get("YJ-UserID", null);
		if (user == null) accounts.setProperty(user = newUser(), ""); // no user id: a new account
		String password = accounts.getProperty(user);
		if (password == null) throw new Failure("UnknownUser", "Unknown user " + user);
		if (!password.equals(req.get("YJ-Password", ""))) throw new Failure("BadPassword", "Wrong user id or password");
		String ukey = newDevice(user, "D" + token(8));
		Properties devices = load("devices.properties");
		resp.header("YJ-UserID", user).header("YJ-UKey", ukey).header("YJ-DeviceID", devices.getProperty(ukey + ".device"));
		String secret = devices.getProperty(ukey + ".secret");
		if (!"true".equals(server().getProperty("key-by-sms"))) {
			resp.header("YJ-Key", secret);
		} else { // the key goes by SMS to the device's push port
			resp.header("YJ-IdentificationCirTimeout", server().getProperty("cir-timeout", "40000"));
			sms.sendLater(sms.devicePort(), "Key " + secret);
		}
	}

	/** A new account user<n> without password. */
	String newUser() throws IOException {
		Properties accounts = load("accounts.properties");
		String user;
		for (int n = accounts.size() + 1; accounts.getProperty(user = "user" + n) != null; n++) {
		}
		accounts.setProperty(user, "");
		save(accounts, "accounts.properties");
		return user;
	}

	/** Issues a UKey and a secret for a device of the user, replacing any earlier entry of that device id; returns the UKey. */
	String newDevice(String user, String deviceId) throws IOException {
		Properties devices = load("devices.properties");
		for (String old; (old = byDevice(devices, deviceId)) != null;) {
			devices.remove(old + ".user");
			devices.remove(old + ".secret");
			devices.remove(old + ".device");
		}
		String ukey = "U" + token(10);
		devices.setProperty(ukey + ".user", user);
		devices.setProperty(ukey + ".secret", token(12));
		devices.setProperty(ukey + ".device", deviceId);
		devices.setProperty("last", ukey);
		save(devices, "devices.properties");
		userDir(user).mkdirs();
		log(null, "device " + deviceId + " of " + user + ": UKey " + ukey);
		return ukey;
	}

	/** The device's UKey, found by YJ-UKey or else by YJ-DeviceID (a client identified by SMS may have no UKey). */
	private String ukeyOf(Request req) throws Exception {
		Properties devices = load("devices.properties");
		String ukey = req.get("YJ-UKey", null), device = req.get("YJ-DeviceID", null);
		if (ukey != null && devices.getProperty(ukey + ".user") != null) return ukey;
		if ((ukey = byDevice(devices, device)) != null) return ukey;
		throw new Failure("UnknownDevice", "Device not identified");
	}

	static String byDevice(Properties devices, String deviceId) {
		for (Enumeration e = devices.propertyNames(); e.hasMoreElements();) {
			String k = (String) e.nextElement();
			if (k.endsWith(".device") && devices.getProperty(k).equals(deviceId)) return k.substring(0, k.length() - 7);
		}
		return null;
	}

	private void startNegotiation(Request req, Response resp) throws Exception {
		Session s = new Session();
		s.ukey = ukeyOf(req);
		s.user = load("devices.properties").getProperty(s.ukey + ".user");
		s.id = "S" + (++sessionCount) + token(6);
		s.challenge = token(16);
		s.operation = req.get("YJ-Operation", "");
		sessions.put(s.id, s);
		resp.header("YJ-SessionID", s.id).header("YJ-Challenge", s.challenge).header("YJ-UKey", s.ukey);
		boolean stale = !configVersion().equals(req.get("YJ-ConfigVersion", ""));
		if (stale) resp.header("YJ-RetrieveSettings", "true");
		log(s.id, "session of " + s.user + " for " + s.operation + (stale ? ", settings to retrieve" : ""));
	}

	private void completeNegotiation(Request req, Response resp, Session s) throws Exception {
		if (s == null) throw new Failure("NoSession", "Unknown session");
		String secret = load("devices.properties").getProperty(s.ukey + ".secret");
		if (!digest(s.challenge + secret).equals(req.get("YJ-Challenge", ""))) throw new Failure("BadChallenge", "Authentication failed");
		s.negotiated = true;
		log(s.id, "negotiated, initiator " + req.get("YJ-Initiator", "-"));
		long storage = Long.parseLong(server().getProperty("storage", "-1")); // what is left of it
		resp.header("YJ-Traffic", server().getProperty("traffic", "-1")).header("YJ-Storage", storage < 0 ? storage : Math.max(0, storage - new FileStore(this, userDir(s.user), s.ukey).used()));
	}

	/** Base64(MD5(text)): the negotiation digest and the SMS command signature. */
	static String digest(String text) throws Exception {
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(text.getBytes("ISO-8859-1")));
	}

	// ---- settings: config.properties (JAD overrides for every client) and users/<user>/settings.properties

	private String configVersion() throws IOException {
		return "c" + Integer.toHexString(read(new File(dir, "config.properties")).hashCode());
	}

	private void retrieveSettings(Session s, Response resp) throws IOException {
		resp.header("YJ-ConfigVersion", configVersion());
		resp.body.append("<YJSync>");
		list(resp.body, "config", load("config.properties"));
		list(resp.body, "setting", load(new File(userDir(s.user), "settings.properties")));
		resp.body.append("</YJSync>");
	}

	private static void list(StringBuffer b, String tag, Properties p) {
		b.append('<').append(tag).append("-list>");
		for (Enumeration e = p.propertyNames(); e.hasMoreElements();) {
			String k = (String) e.nextElement();
			b.append('<').append(tag).append(" name=\"").append(esc(k)).append("\" value=\"").append(esc(p.getProperty(k))).append("\"/>");
		}
		b.append("</").append(tag).append("-list>");
	}

	private void storeSettings(Session s, Request req) throws Exception {
		File f = new File(userDir(s.user), "settings.properties");
		Properties p = load(f);
		org.w3c.dom.NodeList l = PimStore.parse(req.body).getElementsByTagName("*");
		for (int i = 0; i < l.getLength(); i++) {
			org.w3c.dom.Element e = (org.w3c.dom.Element) l.item(i);
			if (e.hasAttribute("name") && e.hasAttribute("value")) p.setProperty(e.getAttribute("name"), e.getAttribute("value"));
		}
		save(p, f);
	}

	/** A dialog waiting in dialog-<Command>.xml or dialog.xml (the gd element) goes out once, then becomes *.sent. */
	private void addDialog(String cmd, Response resp) throws IOException {
		File f = new File(dir, "dialog-" + cmd + ".xml");
		if (!f.exists()) f = new File(dir, "dialog.xml");
		if (!f.exists()) return;
		String gd = read(f).trim().replaceAll(">\\s+<", "><");
		File sent = new File(f.getPath() + ".sent");
		sent.delete();
		f.renameTo(sent);
		resp.header("YJ-GenericDialog", "true");
		resp.body.setLength(0);
		resp.body.append(gd.startsWith("<YJSync") ? gd : "<YJSync>" + gd + "</YJSync>");
		log(null, "dialog " + f.getName() + " sent with " + cmd);
	}

	// ---- SMS commands (protocol.md §6.1): "<Action><seq> <initiator> <items> <signature>", signature Base64(MD5(first word + secret))

	/**
	 * Sends a signed command SMS to the device listening on the loopback SMS port. The device is the one identified
	 * last (devices.properties), or the one named by the data folder's file "push-device" (a UKey). action may carry
	 * a sequence suffix (Sync17); without one the time is added so that each command differs. Returns the text sent.
	 */
	public String pushCommand(int devicePort, String action, String[] initiatorAndItems) throws Exception {
		Properties devices = load("devices.properties");
		String ukey = read(new File(dir, "push-device")).trim();
		String secret = devices.getProperty((ukey.length() > 0 ? ukey : devices.getProperty("last")) + ".secret");
		if (secret == null) throw new Failure("UnknownDevice", "No identified device in " + dir);
		String first = action.matches(".*\\d$") ? action : action + (System.currentTimeMillis() / 1000 % 100000);
		StringBuffer text = new StringBuffer(first);
		for (int i = 0; i < initiatorAndItems.length; i++) text.append(' ').append(initiatorAndItems[i]);
		text.append(' ').append(digest(first + secret));
		sms.send(devicePort, text.toString());
		return text.toString();
	}

	// ---- files

	Properties server() throws IOException {
		return load("server.properties");
	}

	File userDir(String user) {
		return new File(dir, "users/" + user.replaceAll("[^A-Za-z0-9@._-]", "_"));
	}

	Properties load(String name) throws IOException {
		return load(new File(dir, name));
	}

	static Properties load(File f) throws IOException {
		Properties p = new Properties();
		p.load(new StringReader(read(f)));
		return p;
	}

	void save(Properties p, String name) throws IOException {
		save(p, new File(dir, name));
	}

	static void save(Properties p, File f) throws IOException {
		StringWriter w = new StringWriter();
		p.store(w, null);
		write(f, w.toString().getBytes("UTF-8"));
	}

	static String read(File f) throws IOException {
		return f.exists() ? new String(readBytes(f), "UTF-8") : "";
	}

	static byte[] readBytes(File f) throws IOException {
		return f.exists() ? Files.readAllBytes(f.toPath()) : null;
	}

	static void write(File f, byte[] data, OpenOption... options) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data, options);
	}

	synchronized void log(String sid, String text) {
		try {
			write(new File(dir, "sessions.log"), (stamp() + " " + (sid == null ? "-" : sid) + " " + text + "\n").getBytes("UTF-8"), CREATE, APPEND);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String stamp() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}

	String token(int length) {
		StringBuffer b = new StringBuffer();
		while (b.length() < length) b.append("ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789".charAt(random.nextInt(56)));
		return b.toString();
	}

	/** XML escape for attribute values and text; line ends go out as CRLF (the CR as a reference, so it survives parsing). */
	static String esc(String s) {
		StringBuffer b = new StringBuffer();
		s = s.replace("\r\n", "\n");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			b.append(c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '"' ? "&quot;" : c == '\r' || c == '\n' ? "&#13;\n" : String.valueOf(c));
		}
		return b.toString();
	}
}
