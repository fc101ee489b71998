package com.evrozo.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import stubserver.SyncServer;

/**
 * Runs the program as a user would: the stub sync server on a free loopback port, the MIDlet in MicroEmulator's
 * Headless host in this JVM (one program start per test class: surefire forks a JVM per class), and a driver that
 * reads the current screen and fires its commands.
 */
public class Harness {
	public static File run, serverData, phone, pim;
	public static SyncServer server;
	public static int smsPort;

	/** A fresh run folder <build dir>/runs/name: server data, phone home (RMS, file roots c/ and e/), PIM lists. */
	public static void prepare(String name) throws Exception {
		run = new File(System.getProperty("runs.dir", "target/runs"), name).getAbsoluteFile();
		delete(run);
		serverData = new File(run, "server");
		phone = new File(run, "phone");
		pim = new File(run, "pim");
		new File(phone, ".microemulator/filesystem/c").mkdirs();
		new File(phone, ".microemulator/filesystem/e").mkdirs();
		pim.mkdirs();
		write(new File(serverData, "server.properties"), "sms-gateway=0\n");
	}

	/** Starts the server and the program with the project's descriptor, plus extra "Key: value" lines. */
	public static void start(String jadExtra) throws Exception {
		server = new SyncServer(0, serverData).start();
		smsPort = freePort();
		System.setProperty("user.home", phone.getPath());
		System.setProperty("pim.dir", pim.getPath());
		System.setProperty("sms.gateway", "127.0.0.1:" + server.getSmsPort());
		System.setProperty("sms.portOffset", String.valueOf(smsPort - 5000));
		String jad = new String(Files.readAllBytes(new File("jad/SyncAgent.jad").toPath()), "UTF-8")
			.replaceAll("Server-URL: .*", "Server-URL: http://127.0.0.1:" + server.getPort() + "/sync");
		File jadFile = new File(run, "SyncAgent.jad");
		write(jadFile, jad + (jadExtra == null ? "" : jadExtra));
		Headless.main(new String[] {"--logCallLocation", "false", "--rms", "file",
			"com.evrozo.client.SyncAgent", "--propertiesjad", jadFile.getPath()});
	}

	public static DisplayAccess access() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Displayable current() {
		return access().getCurrent();
	}

	/** The title and every text of the current screen, one per line. */
	public static String screen() {
		Displayable d = current();
		if (d == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer(String.valueOf(d.getTitle())).append('\n');
		if (d.getTicker() != null) {
			sb.append(d.getTicker().getString()).append('\n');
		}
		if (d instanceof Alert) {
			sb.append(((Alert) d).getString()).append('\n');
		} else if (d instanceof List) {
			List l = (List) d;
			for (int i = 0; i < l.size(); i++) {
				sb.append(l.getString(i)).append('\n');
			}
		} else if (d instanceof Form) {
			Form f = (Form) d;
			for (int i = 0; i < f.size(); i++) {
				Item it = f.get(i);
				sb.append(it.getLabel()).append(": ");
				if (it instanceof StringItem) {
					sb.append(((StringItem) it).getText());
				} else if (it instanceof TextField) {
					sb.append(((TextField) it).getString());
				} else if (it instanceof ChoiceGroup) {
					ChoiceGroup c = (ChoiceGroup) it;
					for (int j = 0; j < c.size(); j++) {
						sb.append(c.isSelected(j) ? "[x]" : "[ ]").append(c.getString(j)).append(' ');
					}
				}
				sb.append('\n');
			}
		}
		return sb.toString();
	}

	/** Waits until the current screen shows text, and returns the screen. */
	public static String waitFor(String text, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		String s = screen();
		while (s.indexOf(text) < 0) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no '" + text + "' on the screen, which shows:\n" + s);
			}
			Thread.sleep(100);
			s = screen();
		}
		return s;
	}

	/** Fires the command of the current screen with this label. */
	public static void fire(String label) {
		Displayable d = current();
		Vector v = access().getCurrentUI().getCommandsUI();
		String all = "";
		for (int i = 0; i < v.size(); i++) {
			Command c = ((CommandUI) v.elementAt(i)).getCommand();
			if (c.getLabel().equals(label)) {
				access().commandAction(c, d);
				return;
			}
			all += " [" + c.getLabel() + "]";
		}
		throw new AssertionError("no command '" + label + "' on " + d.getTitle() + ", only" + all);
	}

	/** Selects the row of the current List that starts with text, as the select key does. */
	public static void select(String text) {
		List l = (List) current();
		for (int i = 0; i < l.size(); i++) {
			if (l.getString(i).startsWith(text)) {
				l.setSelectedIndex(i, true);
				access().commandAction(List.SELECT_COMMAND, l);
				return;
			}
		}
		throw new AssertionError("no row '" + text + "' in:\n" + screen());
	}

	/** The item of the current Form with this label. */
	public static Item item(String label) {
		Form f = (Form) current();
		for (int i = 0; i < f.size(); i++) {
			if (label.equals(f.get(i).getLabel())) {
				return f.get(i);
			}
		}
		throw new AssertionError("no item '" + label + "' in:\n" + screen());
	}

	public static String read(File f) throws IOException {
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
	}

	public static void write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	static void delete(File f) {
		File[] list = f.listFiles();
		for (int i = 0; list != null && i < list.length; i++) {
			delete(list[i]);
		}
		f.delete();
	}
}
