/*
 * Part of the stub sync server (stands in for the server's file store): the file commands of file-protocol.md (beside this file)
 * (ListUpload, ListServer, ListDownload, ListNew, ListDevice, List, PutFile, GetFile) for one user, kept in
 *   users/<user>/Files/<name>    the files (a file put there by hand is on the server too: it gets a handle)
 *   users/<user>/files.properties   next=<next handle>; <handle>.name, <handle>.modified (ms),
 *                                   <handle>.path.<device id> (uploaded by that device from that path),
 *                                   <handle>.fetched.<device id>=true (GetFile served to that device)
 */
package stubserver;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.util.Base64;
import java.util.Properties;
import java.util.TreeMap;

final class FileStore {
	private static final String MIME = " 3gp=video/3gpp avi=video/x-msvideo amr=audio/amr mid=audio/midi ";

	private final SyncServer server;
	private final File dir, indexFile;
	private final String device;
	private final Properties index;

	FileStore(SyncServer server, File userDir, String device) throws Exception {
		this.server = server;
		this.device = device;
		dir = new File(userDir, "Files");
		indexFile = new File(userDir, "files.properties");
		index = SyncServer.load(indexFile);
		for (String k : index.stringPropertyNames()) { // a file deleted by hand leaves the server
			if (k.indexOf('.') > 0 && !new File(dir, index.getProperty(k.substring(0, k.indexOf('.')) + ".name", "")).isFile()) index.remove(k);
		}
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (handleOf(files[i].getName()) == null) add(files[i].getName(), files[i].lastModified());
		}
	}

	void handle(SyncServer.Session s, SyncServer.Request req, SyncServer.Response resp) throws Exception {
		String cmd = req.command;
		if (cmd.equals("PutFile")) {
			put(s, req);
		} else if (cmd.equals("GetFile")) {
			String h = req.get("YJ-FileHandle", "");
			if (index.getProperty(h + ".name") == null) throw new SyncServer.Failure("UnknownFile", "No file " + h);
			byte[] all = SyncServer.readBytes(file(h));
			int from = Math.min(all.length, req.getInt("YJ-ChunkOffset"));
			int to = Math.min(all.length, from + Integer.parseInt(req.get("YJ-MaxChunkSize", "1500000")));
			resp.data = new byte[to - from];
			System.arraycopy(all, from, resp.data, 0, to - from);
			resp.header("YJ-TotalSize", all.length);
			index.setProperty(h + ".fetched." + device, "true");
		} else if (" ListUpload ListServer ListDownload ListNew ListDevice List ".indexOf(" " + cmd + " ") >= 0) {
			StringBuffer b = new StringBuffer();
			int n = 0;
			for (String h : handles()) {
				String path = index.getProperty(h + ".path." + device);
				boolean mine = path != null, fetched = index.getProperty(h + ".fetched." + device) != null;
				if (cmd.equals("ListNew") ? mine || fetched : !mine && " ListUpload ListDevice List ".indexOf(" " + cmd + " ") >= 0) continue;
				list(b, h, path, cmd.equals("ListServer"));
				n++;
			}
			resp.body.append("<YJSync><file-list size=\"").append(n).append("\">").append(b).append("</file-list></YJSync>");
			server.log(s.id, cmd + ": " + n + " files listed");
		} else {
			throw new SyncServer.Failure("UnknownCommand", "Unsupported command " + cmd);
		}
		SyncServer.save(index, indexFile);
	}

	/** A piece of an upload: the first one (offset 0) chooses the file, the rest find it by the device's path. */
	private void put(SyncServer.Session s, SyncServer.Request req) throws Exception {
		String path = decode(req.get("YJ-FilePath", ""));
		long offset = Long.parseLong(req.get("YJ-ChunkOffset", "0")), total = Long.parseLong(req.get("YJ-TotalSize", "0"));
		String h = byPath(path);
		if (offset == 0) {
			String name = path.substring(path.lastIndexOf('/') + 1);
			if (h != null) index.remove(h + ".path." + device);
			h = handleOf(name);
			if (h != null && !"true".equals(req.get("YJ-Replace", "false"))) {
				int dot = name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.');
				String base = name.substring(0, dot), ext = name.substring(dot);
				for (int i = 1; handleOf(name) != null; i++) name = base + "-" + i + ext;
				h = null;
			}
			long quota = Long.parseLong(server.server().getProperty("storage", "-1"));
			if (quota >= 0 && used() - (h == null ? 0 : file(h).length()) + total > quota) throw new SyncServer.Failure("QuotaExceeded", "Storage quota exceeded");
			if (h == null) h = add(name, 0);
			index.setProperty(h + ".path." + device, path);
			index.setProperty(h + ".modified", req.get("YJ-FileModified", "0"));
		} else if (h == null) {
			throw new SyncServer.Failure("NoUpload", "No upload of " + path + " started");
		}
		dir.mkdirs();
		RandomAccessFile f = new RandomAccessFile(file(h), "rw");
		if (offset == 0) f.setLength(0);
		f.seek(offset);
		f.write(req.body == null ? new byte[0] : req.body);
		f.close();
		if (offset + (req.body == null ? 0 : req.body.length) >= total) server.log(s.id, "PutFile " + path + " stored as " + file(h).getName() + " (" + total + " bytes)");
	}

	private void list(StringBuffer b, String h, String path, boolean thumbnail) throws Exception {
		String name = index.getProperty(h + ".name"), mime = mime(name);
		File f = file(h);
		b.append("<file handle=\"").append(h).append("\" name=\"").append(SyncServer.esc(name)).append("\" mime=\"").append(mime)
				.append("\" size=\"").append(f.length()).append("\" modified=\"").append(index.getProperty(h + ".modified"));
		if (path != null) b.append("\" path=\"").append(SyncServer.esc(path));
		if (thumbnail && mime.startsWith("image/") && f.length() <= 16384) {
			b.append("\">").append(Base64.getEncoder().encodeToString(SyncServer.readBytes(f))).append("</file>");
		} else {
			b.append("\"/>");
		}
	}

	/** The bytes of the user's files: the storage quota (server.properties "storage") is checked against it. */
	long used() {
		long n = 0;
		for (String h : handles()) n += file(h).length();
		return n;
	}

	static String mime(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		int i = MIME.indexOf(" " + ext + "=");
		String m = i >= 0 ? MIME.substring(MIME.indexOf('=', i) + 1, MIME.indexOf(' ', i + 1)) : URLConnection.getFileNameMap().getContentTypeFor(name);
		return m == null ? "application/octet-stream" : m;
	}

	/** Undoes TextUtil.urlEncode: "=" and two hex digits is one byte; the bytes are UTF-8. */
	static String decode(String s) throws Exception {
		byte[] b = new byte[s.length()];
		int n = 0;
		for (int i = 0; i < s.length(); i++) {
			boolean hex = s.charAt(i) == '=' && i + 2 < s.length();
			b[n++] = hex ? (byte) Integer.parseInt(s.substring(i + 1, i + 3), 16) : (byte) s.charAt(i);
			if (hex) i += 2;
		}
		return new String(b, 0, n, "UTF-8");
	}

	private String add(String name, long modified) {
		String h = index.getProperty("next", "1");
		index.setProperty("next", String.valueOf(Long.parseLong(h) + 1));
		index.setProperty(h + ".name", name);
		index.setProperty(h + ".modified", String.valueOf(modified));
		return h;
	}

	private File file(String h) {
		return new File(dir, index.getProperty(h + ".name"));
	}

	/** The handles in number order. */
	private Iterable<String> handles() {
		TreeMap<Long, String> m = new TreeMap<Long, String>();
		for (String k : index.stringPropertyNames()) {
			if (k.endsWith(".name")) m.put(Long.valueOf(k.substring(0, k.length() - 5)), k.substring(0, k.length() - 5));
		}
		return m.values();
	}

	private String handleOf(String name) {
		for (String h : handles()) {
			if (name.equals(index.getProperty(h + ".name"))) return h;
		}
		return null;
	}

	private String byPath(String path) {
		for (String h : handles()) {
			if (path.equals(index.getProperty(h + ".path." + device))) return h;
		}
		return null;
	}
}
