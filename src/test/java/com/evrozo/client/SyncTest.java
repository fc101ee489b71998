package com.evrozo.client;

import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;

/**
 * Synchronise: first nothing selected (the program says so); then both ways with groups and photos; an unchanged
 * second run sends nothing (CRC); changes and deletions on both sides are applied; a phone whose contacts are gone
 * gets the choice dialog, and "Replace" restores the server's contacts. Bodies over 400 bytes go in pieces (Packet-Size),
 * so the contacts go as a split chunk and then a whole one.
 */
public class SyncTest {
	@Test
	public void twoWaySync() throws Exception {
		PimSeed.prepare("sync");
		PimSeed.start("Packet-Size: 400\n");
		selectTypes(false);
		Harness.select("Synchronise");
		Harness.waitFor("Nothing is selected for synchronisation", 10000);
		Harness.waitIdle(10000);
		Harness.fire("OK");
		Harness.waitFor("Restore", 5000);
		selectTypes(true);

		PimSeed.run("Synchronise");
		String contacts = Harness.read(PimSeed.contacts), server = PimSeed.server("Contacts");
		assertTrue(contacts, contacts.indexOf("N:Zed;Zoe") > 0 && contacts.indexOf("CATEGORIES:Work") > 0 && contacts.indexOf("contact_photo") > 0);
		assertTrue(server, server.indexOf("N:Lee;Ann") > 0 && server.indexOf(".groups:\nFamily") > 0 && server.split(".jpg:").length == 3);
		assertTrue(Harness.read(PimSeed.events).indexOf("Party") > 0 && PimSeed.server("Events").indexOf("Standup") > 0);

		PimSeed.run("Synchronise"); // nothing changed: an empty CRC list for contacts, no item uploaded
		File last = new File(Harness.serverData, "last");
		assertTrue(Harness.read(new File(last, "Crc-Contacts.xml")).indexOf("<contact ") < 0);
		assertTrue(Harness.read(new File(last, "Sync-Contacts.xml")).indexOf("<contact ") < 0);
		assertTrue(Harness.read(new File(last, "Sync-Events.xml")).indexOf("<event ") < 0);

		// phone: Ann's number changes, Carl goes; server: Zoe changes, Bob goes, Dan comes
		contacts = Harness.read(PimSeed.contacts).replace("+3312345", "+3300000");
		Harness.write(PimSeed.contacts, contacts.substring(0, contacts.indexOf("BEGIN:VCARD\r\nVERSION:2.1\r\nN:Moe"))
			+ contacts.substring(contacts.indexOf("BEGIN:VCARD\r\nVERSION:2.1\r\nN:Zed")));
		Harness.write(new File(PimSeed.user, "Contacts/1.txt"), PimSeed.card("Zed;Zoe", "TEL;WORK:+4422222\r\n"));
		new File(PimSeed.user, "Contacts/" + guid("Smith;Bob") + ".txt").delete();
		Harness.write(new File(PimSeed.user, "Contacts/9.txt"), PimSeed.card("Doe;Dan", "TEL;CELL:+4433333\r\n"));
		PimSeed.run("Synchronise");
		contacts = Harness.read(PimSeed.contacts);
		server = PimSeed.server("Contacts");
		assertTrue(contacts, contacts.indexOf("N:Doe;Dan") > 0 && contacts.indexOf("+4422222") > 0 && contacts.indexOf("Bob") < 0);
		assertTrue(server, server.indexOf("+3300000") > 0 && server.indexOf("Carl") < 0);

		Harness.write(PimSeed.contacts, ""); // the phone lost its contacts
		Harness.select("Synchronise");
		Harness.waitFor("Replace the phone's contacts", 30000);
		Harness.fire("OK");
		Thread.sleep(1000);
		Harness.waitIdle(60000);
		contacts = Harness.read(PimSeed.contacts);
		assertTrue(contacts, contacts.indexOf("N:Zed;Zoe") > 0 && contacts.indexOf("N:Lee;Ann") > 0 && contacts.indexOf("N:Doe;Dan") > 0);
	}

	/** Settings: ticks contacts and calendar, or nothing, and saves. */
	static void selectTypes(boolean on) throws Exception {
		Harness.fire("Settings");
		Harness.waitFor("Synchronise:", 5000);
		ChoiceGroup c = (ChoiceGroup) Harness.item("Synchronise:");
		c.setSelectedFlags(new boolean[c.size()]);
		c.setSelectedIndex(0, on);
		c.setSelectedIndex(1, on);
		Harness.fire("OK");
		Thread.sleep(1000);
		Harness.waitIdle(30000);
	}

	/** The server's guid of the contact with this name. */
	static String guid(String name) throws Exception {
		File[] files = new File(PimSeed.user, "Contacts").listFiles();
		for (int i = 0; i < files.length; i++) {
			if (Harness.read(files[i]).indexOf(name) > 0) return files[i].getName().replace(".txt", "");
		}
		throw new AssertionError(name);
	}
}
