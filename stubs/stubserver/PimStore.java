/*
 * Part of the stub sync server (stands in for the server's PIM store): the data commands Crc, Sync, Backup, Restore,
 * GetChunk and Map (protocol.md §3.9-3.14, §4) for one user's contacts, events or to-dos, kept in
 * users/<user>/<Contacts|Events|Todo>/ as
 *   <guid>.txt       the vCard or vCalendar text (a seeded item is any <number>.txt)
 *   <guid>.groups    a contact's groups, one a line;   <guid>.jpg  a contact's photo
 *   map.properties   <guid>=<device crc[/groupsCrc]> <hash of the server copy the device has> <luid>
 * An item with no luid is new to the device; one whose hash differs from its files' was changed on the server; a map
 * entry without files is a server deletion the device has not confirmed yet.
 */
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class PimStore {
	static final String[] KINDS = {"Contacts", "Events", "Todo"};
	static final String[] LISTS = {"contact-list", "event-list", "todo-list"};
	static final String[] TAGS = {"contact", "event", "todo"};

	private final SyncServer server;
	private final SyncServer.Request req;
	private final int kind;
	private final File dir;
	private final Properties map;
	private Hashtable crcs; // luid -> crc of the session's last Crc listing: events and to-dos upload without crc

	PimStore(SyncServer server, File userDir, SyncServer.Request req) throws Exception {
		this.server = server;
		this.req = req;
		kind = kindOf(req);
		dir = new File(userDir, KINDS[kind]);
		map = SyncServer.load(new File(dir, "map.properties"));
	}

	/** The kind from YJ-CommandType, else from the item elements of the body. */
	private static int kindOf(SyncServer.Request req) throws Exception {
		String body = req.body == null ? "" : new String(req.body, "UTF-8");
		for (int k = 0; k < 3; k++) {
			if (KINDS[k].equals(req.type)) return k;
		}
		for (int k = 0; k < 3; k++) {
			if (body.indexOf("<" + TAGS[k]) >= 0) return k;
		}
		throw new SyncServer.Failure("UnknownType", "Unknown data type " + req.type);
	}

	static Document parse(byte[] body) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
	}

	void handle(SyncServer.Session s, SyncServer.Response resp) throws Exception {
		String cmd = req.command;
		Element root = req.body == null || req.body.length == 0 ? null : parse(req.body).getDocumentElement();
		NodeList items = root == null ? null : root.getElementsByTagName(TAGS[kind]);
		int count = items == null ? 0 : items.getLength();
		crcs = (Hashtable) s.pages.get("crc " + kind);
		if (crcs == null) s.pages.put("crc " + kind, crcs = new Hashtable());
		if (cmd.equals("Crc")) {
			crc(root, items, resp);
		} else if (cmd.equals("Sync") || cmd.equals("Backup")) {
			for (int i = 0; i < count; i++) store((Element) items.item(i));
			server.log(s.id, KINDS[kind] + ": " + count + " items stored");
			if (cmd.equals("Sync") && req.getInt("YJ-ChunkOffset") + req.getInt("YJ-ChunkSize") >= req.getInt("YJ-TotalSize")) {
				page(s, resp, changes(null), 0);
			}
		} else if (cmd.equals("Restore")) {
			Hashtable device = new Hashtable();
			for (int i = 0; i < count; i++) device.put(attr((Element) items.item(i), "luid"), attr((Element) items.item(i), "crc") + "");
			page(s, resp, changes(device), 0);
		} else if (cmd.equals("GetChunk")) {
			Vector pending = (Vector) s.pages.get(KINDS[kind]);
			if (pending == null) throw new SyncServer.Failure("NoChunk", "Nothing to page for " + KINDS[kind]);
			page(s, resp, pending, req.getInt("YJ-ChunkOffset"));
		} else if (cmd.equals("Map")) {
			for (int i = 0; i < count; i++) map((Element) items.item(i));
			server.log(s.id, KINDS[kind] + ": " + count + " map entries");
		}
		SyncServer.save(map, new File(dir, "map.properties"));
	}

	/**
	 * Asks for the items that are new or whose crc changed (for a Backup also those changed on the server); a full
	 * listing also tells the device's deletions.
	 */
	private void crc(Element root, NodeList items, SyncServer.Response resp) throws Exception {
		boolean backup = "Backup".equals(req.get("NextCommand", null));
		StringBuffer want = new StringBuffer();
		Hashtable listed = new Hashtable();
		for (int i = 0; items != null && i < items.getLength(); i++) {
			Element e = (Element) items.item(i);
			String luid = attr(e, "luid"), g = guidOf(luid);
			listed.put(luid, luid);
			if (attr(e, "crc") != null) crcs.put(luid, attr(e, "crc"));
			if (g == null || !sameCrc(g, attr(e, "crc"), attr(e, "groupsCrc")) || backup && !hash(g).equals(field(g, 1))) {
				want.append('<').append(TAGS[kind]).append(" listname=\"").append(SyncServer.esc(String.valueOf(attr(e, "listname"))))
						.append("\" luid=\"").append(SyncServer.esc(luid)).append("\"/>");
			}
		}
		if (root != null && root.getElementsByTagName("*").getLength() > 0) {
			for (Enumeration e = map.propertyNames(); e.hasMoreElements();) {
				String g = (String) e.nextElement();
				if (luid(g) != null && !listed.containsKey(luid(g)) && inWindow(g)) remove(g);
			}
		}
		if (want.length() > 0) resp.body.append("<YJSync><").append(LISTS[kind]).append('>').append(want).append("</").append(LISTS[kind]).append("></YJSync>");
	}

	/** Keeps an uploaded item under the guid its luid is mapped to, or a new one. */
	private void store(Element e) throws Exception {
		String luid = attr(e, "luid"), g = guidOf(luid);
		if (g == null) g = newGuid();
		NodeList t = e.getElementsByTagName(kind == 0 ? "vcard" : "vcal");
		String text = "";
		if (t.getLength() > 0) {
			text = t.item(0).getTextContent();
		} else {
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.TEXT_NODE) text += n.getNodeValue();
			}
		}
		SyncServer.write(file(g, ".txt"), unesc(text).replace("\r\n", "\n").getBytes("UTF-8"));
		if (e.getElementsByTagName("groups-list").getLength() > 0) {
			NodeList groups = e.getElementsByTagName("group");
			StringBuffer b = new StringBuffer();
			for (int i = 0; i < groups.getLength(); i++) b.append(attr((Element) groups.item(i), "name")).append('\n');
			SyncServer.write(file(g, ".groups"), b.toString().getBytes("UTF-8"));
		}
		NodeList photo = e.getElementsByTagName("photo");
		if (photo.getLength() > 0) {
			SyncServer.write(file(g, ".jpg"), Base64.getMimeDecoder().decode(photo.item(0).getTextContent().trim()));
		} else {
			file(g, ".jpg").delete();
		}
		String groupsCrc = attr(e, "groupsCrc");
		map.setProperty(g, (attr(e, "crc") != null ? attr(e, "crc") : crcs.get(luid)) + (groupsCrc == null ? "" : "/" + groupsCrc) + " " + hash(g) + " " + luid);
	}

	/** Records the luid the device gave a server item, and confirms deletions. */
	private void map(Element e) throws Exception {
		String g = attr(e, "guid"), luid = attr(e, "luid");
		if (g == null || g.startsWith("-") || luid == null) return;
		if (!file(g, ".txt").exists() || "deleted".equals(attr(e, "status"))) {
			map.remove(g);
			return;
		}
		String old = guidOf(luid);
		if (old != null && !old.equals(g)) map.setProperty(old, field(old, 0) + " " + field(old, 1) + " ");
		map.setProperty(g, attr(e, "crc") + " " + hash(g) + " " + luid);
	}

	/**
	 * The change set for the device: for Sync (device == null) the items added, changed and deleted on the server;
	 * for Restore (device = the device's luid -> crc) every server item the device lacks or has in another state, and
	 * a deletion for each device item the server does not have. Additions come last: the client applies the deletions
	 * and updates it has queued when the first addition arrives, or at the end only if no addition came.
	 */
	private Vector changes(Hashtable device) throws Exception {
		Vector out = new Vector(), added = new Vector();
		Hashtable kept = new Hashtable();
		for (java.util.Iterator it = guids().iterator(); it.hasNext();) {
			String g = it.next().toString(), luid = luid(g);
			if (device != null && luid != null && !device.containsKey(luid)) {
				if (!inWindow(g)) continue;
				luid = null;
			}
			if (!file(g, ".txt").exists()) {
				if (device == null && luid != null) out.addElement(item(g, luid, "deleted"));
			} else if (luid == null) {
				added.addElement(item(g, null, "added"));
			} else {
				kept.put(luid, g);
				if (!hash(g).equals(field(g, 1)) || device != null && !sameCrc(g, (String) device.get(luid), null)) out.addElement(item(g, luid, "updated"));
			}
		}
		for (Enumeration e = device == null ? null : device.keys(); e != null && e.hasMoreElements();) {
			String luid = (String) e.nextElement();
			if (!kept.containsKey(luid)) out.addElement(item(guidOf(luid), luid, "deleted"));
		}
		for (int i = 0; i < added.size(); i++) out.addElement(added.elementAt(i));
		return out;
	}

	private String item(String g, String luid, String status) throws Exception {
		String tag = TAGS[kind], text = kind == 0 ? "vcard" : "vcal";
		StringBuffer b = new StringBuffer("<").append(tag);
		if (g != null) b.append(" guid=\"").append(g).append('"');
		if (luid != null) b.append(" listname=\"0\" luid=\"").append(SyncServer.esc(luid)).append('"');
		b.append(" status=\"").append(status).append('"');
		if (status.equals("deleted")) return b.append("/>").toString();
		b.append("><").append(text).append('>').append(SyncServer.esc(SyncServer.read(file(g, ".txt")))).append("</").append(text).append('>');
		if (file(g, ".groups").exists()) {
			b.append("<groups-list>");
			String[] groups = SyncServer.read(file(g, ".groups")).split("\n");
			for (int i = 0; i < groups.length; i++) {
				if (groups[i].trim().length() > 0) b.append("<group name=\"").append(SyncServer.esc(groups[i].trim())).append("\"/>");
			}
			b.append("</groups-list>");
		}
		byte[] photo = SyncServer.readBytes(file(g, ".jpg"));
		if (photo != null) b.append("<photo>").append(Base64.getEncoder().encodeToString(photo)).append("</photo>");
		return b.append("</").append(tag).append('>').toString();
	}

	/**
	 * Answers one page of items: as many as fit in YJ-MaxChunkSize bytes (at least one), with YJ-TotalSize (items),
	 * YJ-ChunkSize (items in this page) and YJ-ChunkOffset (where the next page starts, echoed back by GetChunk).
	 */
	private void page(SyncServer.Session s, SyncServer.Response resp, Vector items, int offset) throws Exception {
		int max = req.getInt("YJ-MaxChunkSize"), size = 200, n = 0;
		StringBuffer b = new StringBuffer();
		for (; offset + n < items.size(); n++) {
			String it = (String) items.elementAt(offset + n);
			size += it.getBytes("UTF-8").length;
			if (n > 0 && max > 0 && size > max) break;
			b.append(it);
		}
		s.pages.put(KINDS[kind], items);
		server.log(s.id, KINDS[kind] + ": items " + offset + "-" + (offset + n) + " of " + items.size() + " sent");
		if (items.size() > 0) resp.header("YJ-TotalSize", items.size()).header("YJ-ChunkSize", n).header("YJ-ChunkOffset", offset + n);
		resp.body.append("<YJSync><").append(LISTS[kind]).append(" size=\"").append(items.size()).append("\">").append(b)
				.append("</").append(LISTS[kind]).append("></YJSync>");
	}

	/**
	 * Whether the device lists the item: not an event outside its window (it ended more than Calendar-Timeframe-Back
	 * days ago or starts more than Calendar-Timeframe-Fwd days ahead, config.properties, defaults 30 and 60), unless
	 * it repeats.
	 */
	private boolean inWindow(String g) throws Exception {
		String text = SyncServer.read(file(g, ".txt"));
		if (kind != 1 || text.indexOf("RRULE") >= 0) return true;
		Properties config = server.load("config.properties");
		long day = 86400000L, now = System.currentTimeMillis();
		long back = Long.parseLong(config.getProperty("Calendar-Timeframe-Back", "30"));
		long fwd = Long.parseLong(config.getProperty("Calendar-Timeframe-Fwd", "60"));
		long end = date(text, "DTEND"), start = date(text, "DTSTART");
		return !(back >= 0 && end > 0 && end < now - back * day) && !(fwd >= 0 && start > now + fwd * day);
	}

	private static long date(String text, String field) throws Exception {
		Matcher m = Pattern.compile(field + "[^:\n]*:(\\d{8}T\\d{6})").matcher(text);
		if (!m.find()) return 0;
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.parse(m.group(1)).getTime();
	}

	private void remove(String g) {
		file(g, ".txt").delete();
		file(g, ".groups").delete();
		file(g, ".jpg").delete();
		map.remove(g);
		server.log(null, KINDS[kind] + ": item " + g + " deleted on the device");
	}

	/** Guids of the map and of the <number>.txt files, in order. */
	private TreeSet guids() {
		TreeSet set = new TreeSet();
		for (Enumeration e = map.propertyNames(); e.hasMoreElements();) set.add(Long.valueOf((String) e.nextElement()));
		String[] names = dir.list();
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].matches("\\d+\\.txt")) set.add(Long.valueOf(names[i].substring(0, names[i].length() - 4)));
		}
		return set;
	}

	private String newGuid() {
		TreeSet set = guids();
		return String.valueOf(set.isEmpty() ? 1 : ((Long) set.last()).longValue() + 1);
	}

	private String guidOf(String luid) {
		for (Enumeration e = map.propertyNames(); luid != null && e.hasMoreElements();) {
			String g = (String) e.nextElement();
			if (luid.equals(luid(g))) return g;
		}
		return null;
	}

	/** Field 0 crc, 1 hash, 2 luid of a map entry. */
	private String field(String g, int i) {
		String[] f = map.getProperty(g, "- - ").split(" ", 3);
		return i < f.length ? f[i] : "";
	}

	private String luid(String g) {
		String luid = field(g, 2);
		return luid.length() == 0 ? null : luid;
	}

	private boolean sameCrc(String g, String crc, String groupsCrc) {
		String[] stored = field(g, 0).split("/");
		return stored[0].equals(crc) && (groupsCrc == null || stored.length < 2 || stored[1].equals(groupsCrc));
	}

	/** Hash of the server copy: text, groups and photo. */
	private String hash(String g) throws Exception {
		byte[] photo = SyncServer.readBytes(file(g, ".jpg"));
		return Integer.toHexString((SyncServer.read(file(g, ".txt")) + "|" + SyncServer.read(file(g, ".groups")) + "|" + Arrays.hashCode(photo)).hashCode());
	}

	private File file(String g, String ext) {
		return new File(dir, g + ext);
	}

	/** An attribute of an uploaded item; the client escapes values before its serializer escapes them again. */
	private static String attr(Element e, String name) {
		return e.hasAttribute(name) ? unesc(e.getAttribute(name)) : null;
	}

	private static String unesc(String s) {
		if (s.indexOf('&') < 0) return s;
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}
}
