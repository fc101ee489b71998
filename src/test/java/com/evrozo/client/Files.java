package com.evrozo.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

/** Phone and server files for the file tests, and moving the file browser's cursor. */
class Files {
	static File phone(String path) {
		return new File(Harness.phone, ".microemulator/filesystem/" + path);
	}

	/** A phone file of size bytes, last modified at second seconds. */
	static File phone(String path, int size, long second) throws Exception {
		File f = write(phone(path), size, 251);
		f.setLastModified(second * 1000L);
		return f;
	}

	/** A file on the server (users/user1/Files/name) of size bytes; p.png is a real 4x4 picture. */
	static File server(String name, int size) throws Exception {
		return write(new File(Harness.serverData, "users/user1/Files/" + name), name.equals("p.png") ? -1 : size, 253);
	}

	/** Writes size bytes (byte i is i % modulus), or the 4x4 PNG for size -1. */
	static File write(File f, int size, int modulus) throws Exception {
		f.getParentFile().mkdirs();
		byte[] b = new byte[Math.max(size, 0)];
		for (int i = 0; i < size; i++) {
			b[i] = (byte) (i % modulus);
		}
		if (size < 0) {
			b = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGP4z8AARwzEcQCukw/x0F8jngAAAABJRU5ErkJggg==");
		}
		FileOutputStream out = new FileOutputStream(f);
		out.write(b);
		out.close();
		return f;
	}

	/**
	 * Puts a file of size bytes on the server as uploaded by this device from the phone file's path, with the phone
	 * file's modification time plus late ms.
	 */
	static void onServer(String path, int size, long late) throws Exception {
		Properties devices = new Properties();
		devices.load(new StringReader(Harness.read(new File(Harness.serverData, "devices.properties"))));
		String device = devices.getProperty(devices.getProperty("last") + ".device");
		File index = new File(Harness.serverData, "users/user1/files.properties");
		Properties p = new Properties();
		p.load(new StringReader(Harness.read(index)));
		String h = p.getProperty("next", "1");
		p.setProperty("next", String.valueOf(Integer.parseInt(h) + 1));
		p.setProperty(h + ".name", server(phone(path).getName(), size).getName());
		p.setProperty(h + ".modified", String.valueOf(phone(path).lastModified() + late));
		p.setProperty(h + ".path." + device, "/" + path);
		StringWriter w = new StringWriter();
		p.store(w, null);
		Harness.write(index, w.toString());
	}

	/**
	 * Moves the file browser's cursor up to the first row, then down to the row named name, and returns once the host
	 * has handled the keys (it queues them).
	 */
	static void moveTo(String name) throws Exception {
		String[] lines = Harness.painted().split("\n");
		int row = 0;
		for (int i = 2; i < lines.length && !lines[i].equals(name); i++) {
			row += lines[i].matches("\\d+kB") ? 0 : 1;
		}
		for (int i = 2; i < lines.length; i++) {
			Harness.pressKey(-1);
		}
		for (int i = 0; i < row; i++) {
			Harness.pressKey(-2);
		}
		Harness.serially(new Runnable() {
			public void run() {
			}
		});
	}
}
