/*
 * Drives the running client with server commands sent as SMS and checks the part of the server log
 * each command produces. start() seeds a contact, an event, a to-do and a photo, turns image sync
 * on in the user's server settings, waits out the first run, then pauses and resumes the MIDlet.
 * commandsRunTheirJobs depends on its order: LastCommand1 repeats the Backup8 that the dialog
 * ended, and Wipeout comes last because it clears the seeded data. shapesAndSignature calls
 * resolveAction by reflection, signing with the secret the server stored.
 */
package com.evrozo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Server commands by SMS (protocol.md §6.1): each signed command runs its job; Wipeout clears the phone offline. */
public class PushCommandTest {
	@BeforeClass
	public static void start() throws Exception {
		Harness.prepare("push");
		Harness.write(new File(Harness.pim, "contacts/Contacts.vcf"), PimSeed.card("Lee;Ann", "TEL;CELL:+3312345\r\n"));
		Harness.write(new File(Harness.pim, "events/Events.vcs"), PimSeed.cal("VEVENT", "SUMMARY:Dentist\r\nDTSTART:"
			+ PimSeed.day(1) + "\r\nDTEND:" + PimSeed.day(1.1)));
		Harness.write(new File(Harness.pim, "todo/ToDo.vcs"), PimSeed.cal("VTODO", "SUMMARY:Buy milk"));
		Harness.write(new File(Harness.serverData, "users/user1/settings.properties"), "Sync-Images=true\n");
		Files.phone("c/photos/a.jpg", 100, 1000);
		Harness.start(null);
		Harness.waitFor("Restore", 30000);
		Harness.waitIdle(30000);
		MIDletBridge.getMIDletAccess().pauseApp(); // commands still run after a pause and resume
		MIDletBridge.getMIDletAccess().startApp();
		Harness.waitFor("Restore", 10000);
	}

	/** Sends the SMS text (signed by the server when rest is given) and returns what the server logged meanwhile. */
	static String push(String text, String... rest) throws Exception {
		// The log length is taken before sending, so the returned substring holds only what this
		// command logged.
		int from = Harness.serverLog().length();
		// Only an explicit (String[]) null takes this branch; a call with no extra words, such as
		// push("Sync"), passes an empty array and goes through pushCommand.
		if (rest == null) {
			Harness.sms(text);
		} else {
			Harness.server.pushCommand(Harness.smsPort, text, rest);
		}
		// The pause lets the SMS start its job before waitIdle is asked, and waitIdle then allows
		// the job up to 60 s.
		Thread.sleep(1500);
		Harness.waitIdle(60000);
		return Harness.serverLog().substring(from);
	}

	@Test
	public void commandsRunTheirJobs() throws Exception {
		String log = push("Sync");
		assertTrue(log, log.contains("for Sync:Contacts;Events;Files;") && log.contains("initiator Manual")
			&& log.contains("Contacts: 1 items stored") && log.contains("PutFile"));
		log = push("Backup7", "srv", "Contacts;Events");
		assertTrue(log, log.contains("for Backup:Contacts;Events;") && log.contains("initiator srv") && log.contains("Backup Todo"));
		log = push("SyncCalendar");
		assertTrue(log, log.contains("for SyncCalendar:") && log.contains("Sync Events") && !log.contains("Sync Contacts"));
		log = push("Restore3", "srv", "Contacts");
		assertTrue(log, log.contains("for Restore:Contacts;") && log.contains("Restore Contacts") && !log.contains("Restore Events"));
		assertTrue(log, push("Restore4 srv Contacts", (String[]) null).contains("Invalid request signature")); // no signature
		push("Key abcdef", (String[]) null); // ignored: a secret is stored, so the next signed command still passes
		assertTrue(push("DSearch1", "srv", "Files").contains("for Download:Files;"));
		assertTrue(push("USearch1", "srv", "Files").contains("ListUpload"));
		log = push("Upload1", "srv", "Files") + push("Download1", "srv", "Files");
		assertTrue(log, log.contains("for Upload:Files;") && log.contains("ListDownload"));
		assertTrue(push("StoreSettings1", "srv", "Settings").contains("StoreSettings Settings"));
		Harness.write(new File(Harness.serverData, "config.properties"), "Line-Size=30\n");
		assertTrue(push("RetrieveSettings1", "srv", "Settings").contains("RetrieveSettings Settings"));
		// a session the server ended (dialog) is repeated by LastCommand, unsigned
		Harness.write(new File(Harness.serverData, "dialog.xml"), "<gd code=\"E\"><message>End</message><title>T</title>"
			+ "<yes><label>End</label><action type=\"EndSession\"/></yes></gd>");
		// dialog.xml is written first, so the server answers Backup8 with a dialog whose End
		// button carries EndSession; the test taps it and waits for idle.
		Harness.server.pushCommand(Harness.smsPort, "Backup8", new String[] {"srv", "Contacts"});
		Harness.waitFor("End", 20000);
		Harness.fire("End");
		Harness.waitIdle(20000); // a command that comes while busy waits 5 s
		// LastCommand1 names no items, yet the log must show a Contacts backup: the one Backup8
		// began before the dialog ended it.
		log = push("LastCommand1", new String[0]);
		assertTrue(log, log.contains("for Backup:Contacts;") && log.contains("Backup Contacts"));
		// Wipeout works on the phone alone: no StartNegotiation reaches the server, yet the seeded
		// names leave all three PIM files and the photo is deleted.
		log = push("Wipeout1", "srv", "Contacts;Events;Files");
		assertFalse(log, log.contains("StartNegotiation"));
		String pim = Harness.read(new File(Harness.pim, "contacts/Contacts.vcf")) + Harness.read(new File(Harness.pim, "events/Events.vcs"))
			+ Harness.read(new File(Harness.pim, "todo/ToDo.vcs"));
		assertFalse(pim, pim.contains("Ann") || pim.contains("Dentist") || pim.contains("milk"));
		assertFalse(Files.phone("c/photos/a.jpg").exists());
	}

	/** The command shapes (2, 3 or 4 words) and the signature Base64(MD5(first word + secret)), on the running program. */
	@Test
	public void shapesAndSignature() throws Exception {
		Properties devices = new Properties();
		devices.load(new java.io.StringReader(Harness.read(new File(Harness.serverData, "devices.properties"))));
		// The secret is found in two steps: the device id stored under last, then that id's
		// .secret entry.
		String secret = devices.getProperty(devices.getProperty("last") + ".secret");
		// Expected strings read action, initiator, operation, items; the item flags are Contacts,
		// Events, Files, so Files;Contacts gives [true, false, true], and the two-word Sync12
		// keeps the default initiator Manual.
		assertEquals("1 Manual Sync:Contacts;Events;Files; [true, true, true]", resolve("Sync12 " + sign("Sync12" + secret)));
		assertEquals("8 srv Download:Files;Contacts; [true, false, true]", resolve("DSearch3 srv Files;Contacts " + sign("DSearch3" + secret)));
		assertEquals("9 srv Upload:Files; [false, false, true]", resolve("USearch3 srv Files " + sign("USearch3" + secret)));
		assertEquals("7 srv Wipeout:Contacts;Events; [true, true, false]", resolve("Wipeout2 srv Contacts;Events " + sign("Wipeout2" + secret)));
		// A signature made for Sync12 fails on Sync13, because the number is part of the signed
		// first word.
		assertEquals("Invalid request signature", resolve("Sync13 " + sign("Sync12" + secret)));
		assertEquals("Invalid request signature", resolve("Backup3 srv Contacts"));
		assertEquals("0 Manual  [false, false, false]", resolve("Key abcdef")); // a secret is stored
		assertTrue(resolve("Sync").startsWith("unnamed.SyncException"));
		assertTrue(resolve("Bogus1 x").contains("Bogus1 x"));
	}

	static String sign(String text) throws Exception {
		// ISO-8859-1 gives one byte per character; the 16-byte MD5 digest encodes to 24 Base64
		// characters.
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(text.getBytes("ISO-8859-1")));
	}

	/** SyncAgent.resolveAction of the text: "<action> <initiator> <operation> <items>", or the message it throws. */
	static String resolve(String text) throws Exception {
		Object agent = MIDletBridge.getCurrentMIDlet();
		// items and details are filled in by resolveAction; whatever it leaves keeps these
		// defaults, so Key abcdef yields Manual, an empty operation and no flags.
		boolean[] items = new boolean[3];
		String[] details = {"Manual", ""};
		try {
			Object action = agent.getClass().getMethod("resolveAction", String.class, boolean[].class, String[].class).invoke(agent, text, items, details);
			return action + " " + details[0] + " " + details[1] + " " + java.util.Arrays.toString(items);
		} catch (InvocationTargetException e) {
			// invoke wraps what resolveAction throws; its message is returned, or its toString
			// when the message is null or empty, as for a bare Sync.
			return e.getCause().getMessage() == null || e.getCause().getMessage().length() == 0 ? e.getCause().toString() : e.getCause().getMessage();
		}
	}
}
