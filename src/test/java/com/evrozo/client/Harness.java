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
		File props = new File(serverData, "server.properties"); // the server's SMS to the device go to its push port
		write(props, read(props) + "\ndevice-sms-port=" + smsPort + "\n");
		String jad = new String(Files.readAllBytes(new File("jad/SyncAgent.jad").toPath()), "UTF-8")
			.replaceAll("Server-URL: .*", "Server-URL: http://127.0.0.1:" + server.getPort() + "/sync");
		File jadFile = new File(run, "SyncAgent.jad");
		write(jadFile, jad + (jadExtra == null ? "" : jadExtra));
		launch();
	}

	/** Set before the first start: the phone's push registry (org.microemu.cldc.sms.SmsPushRegistry) is in use. */
	public static boolean pushRegistry;

	/** Starts the program (again) with the descriptor of the last start, as the phone does when a push message waits. */
	public static void launch() {
		java.util.List<String> args = new java.util.ArrayList<String>(java.util.Arrays.asList("--logCallLocation", "false", "--rms", "file",
			"--impl", "org.microemu.cldc.file.SteppingFileSystem", "com.evrozo.client.SyncAgent", "--propertiesjad", new File(run, "SyncAgent.jad").getPath()));
		if (pushRegistry) {
			args.addAll(4, java.util.Arrays.asList("--impl", "org.microemu.cldc.sms.SmsPushRegistry"));
		}
		Headless.main(args.toArray(new String[0]));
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

	/** The texts the current Canvas paints, in painting order, one per line (title first). */
	public static String painted() throws Exception {
		final StringBuffer sb = new StringBuffer(String.valueOf(current().getTitle())).append('\n');
		javax.microedition.lcdui.Graphics g = new javax.microedition.lcdui.Graphics() {
			public void drawString(String s, int x, int y, int anchor) {
				sb.append(s).append('\n');
			}
			public void setClip(int x, int y, int w, int h) {
			}
			public void setColor(int rgb) {
			}
			public void setFont(javax.microedition.lcdui.Font f) {
			}
			public void fillRect(int x, int y, int w, int h) {
			}
			public void drawLine(int x1, int y1, int x2, int y2) {
			}
			public void drawImage(javax.microedition.lcdui.Image i, int x, int y, int anchor) {
			}
		};
		final java.lang.reflect.Method paint = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
		paint.setAccessible(true);
		final Displayable canvas = current();
		serially(new Runnable() {
			public void run() {
				try {
					paint.invoke(canvas, g);
				} catch (Exception e) {
					sb.append(e);
				}
			}
		});
		return sb.toString();
	}

	/**
	 * Runs r on the host's event thread, where it paints and delivers keys and commands, and waits for it: a test's keys
	 * and commands then come one at a time between paints, as a user's do.
	 */
	public static void serially(final Runnable r) throws InterruptedException {
		final Throwable[] done = new Throwable[2];
		Runnable w = new Runnable() {
			public void run() {
				eventThread = Thread.currentThread();
				try {
					r.run();
				} catch (Throwable t) {
					done[1] = t;
				}
				synchronized (done) {
					done[0] = new Throwable();
					done.notifyAll();
				}
			}
		};
		javax.microedition.lcdui.Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(w);
		synchronized (done) {
			for (long end = System.currentTimeMillis() + 20000; done[0] == null && System.currentTimeMillis() < end;) {
				done.wait(100);
			}
		}
		if (done[1] instanceof Error) {
			throw (Error) done[1];
		} else if (done[1] != null) {
			throw new RuntimeException(done[1]);
		}
	}

	static Thread eventThread;

	/** Runs r on the event thread and returns true, unless this is the event thread. */
	static boolean onEventThread(Runnable r) {
		if (Thread.currentThread() == eventThread) {
			return false;
		}
		try {
			serially(r);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		return true;
	}

	/** The labels of the current screen's commands, each in brackets: "[Mark] [Back] ". */
	public static String commands() {
		Vector v = access().getCurrentUI().getCommandsUI();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < v.size(); i++) {
			sb.append('[').append(((CommandUI) v.elementAt(i)).getCommand().getLabel()).append("] ");
		}
		return sb.toString();
	}

	/** Presses and releases a key on the event thread (-1 up, -2 down, -5 select). */
	public static void pressKey(final int keyCode) throws InterruptedException {
		serially(new Runnable() {
			public void run() {
				access().keyPressed(keyCode);
				access().keyReleased(keyCode);
			}
		});
	}

	/** Waits until the current Canvas paints text and has finished loading, and returns what it paints. */
	public static String waitForPainted(String text, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		String s;
		while ((s = current() instanceof javax.microedition.lcdui.Canvas ? painted() : screen()).indexOf(text) < 0 || loading()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no '" + text + "' painted, the screen shows:\n" + s);
			}
			Thread.sleep(100);
		}
		return s;
	}

	/** True while the current screen is the file browser and its background loader runs (keys then race with it). */
	static boolean loading() throws Exception {
		Displayable d = current();
		return d != null && d.getClass().getName().equals("unnamed.FileBrowser") // the MIDlet's class loader's copy
			&& ((Boolean) field(d.getClass(), d, "started")).booleanValue();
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

	/** Waits until the program is not busy with a job (SyncAgent.busy), so that the main menu takes a selection. */
	public static void waitIdle(long ms) throws Exception {
		Object midlet = MIDletBridge.getCurrentMIDlet();
		long end = System.currentTimeMillis() + ms;
		Thread.sleep(300);
		while (midlet.getClass().getField("busy").getBoolean(midlet)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("still busy, the screen shows:\n" + screen());
			}
			Thread.sleep(100);
		}
	}

	/** Fires the command of the current screen with this label, on the event thread as its key does. */
	public static void fire(final String label) {
		if (onEventThread(new Runnable() {
			public void run() {
				fire(label);
			}
		})) {
			return;
		}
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
	public static void select(final String text) {
		if (onEventThread(new Runnable() {
			public void run() {
				select(text);
			}
		})) {
			return;
		}
		List l = (List) current();
		for (int i = 0; i < l.size(); i++) {
			if (l.getString(i).startsWith(text)) {
				l.setSelectedIndex(i, true);
				Command c = List.SELECT_COMMAND; // the key fires the list's own select command, if it has one
				try {
					java.lang.reflect.Field f = List.class.getDeclaredField("selCommand");
					f.setAccessible(true);
					c = f.get(l) != null ? (Command) f.get(l) : c;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				access().commandAction(c, l);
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

	/** Fires the item command (or default command) with this label of the current Form's item itemLabel, as its key does. */
	public static void fireItem(final String itemLabel, final String label) throws Exception {
		if (onEventThread(new Runnable() {
			public void run() {
				try {
					fireItem(itemLabel, label);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		})) {
			return;
		}
		Item it = item(itemLabel);
		Vector v = new Vector((Vector) field(Item.class, it, "commands"));
		v.addElement(field(Item.class, it, "defaultCommand"));
		for (int i = 0; i < v.size(); i++) {
			Command c = (Command) v.elementAt(i);
			if (c != null && c.getLabel().equals(label)) {
				((javax.microedition.lcdui.ItemCommandListener) field(Item.class, it, "commandListener")).commandAction(c, it);
				return;
			}
		}
		throw new AssertionError("no item command '" + label + "' on " + itemLabel);
	}

	/** The row names of the current file browser (FileBrowser's entries), one per line. */
	public static String rows() throws Exception {
		Vector v = (Vector) field(current().getClass(), current(), "items");
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < v.size(); i++) {
			Object e = v.elementAt(i);
			sb.append(field(e.getClass(), e, "fileName")).append('\n');
		}
		return sb.toString();
	}

	static Object field(Class c, Object o, String name) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Delivers a text SMS to the program's push port as the stub server's SMS gateway does (no signature added). */
	public static void sms(String text) throws IOException {
		java.net.Socket s = new java.net.Socket("127.0.0.1", smsPort);
		s.getOutputStream().write(("text sms://+15550100\n" + text).getBytes("UTF-8"));
		s.close();
	}

	/** The stub server's sessions.log. */
	public static String serverLog() throws IOException {
		return read(new File(serverData, "sessions.log"));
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
