package com.evrozo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Back up: the phone's contacts (group, photo file), events (one repeating) and to-dos go to the server, one item per
 * chunk; again with photos from the PHOTO field only, a changed contact without one still goes.
 */
public class BackupTest {
	@Test
	public void phoneItemsArriveOnTheServer() throws Exception {
		PimSeed.prepare("backup");
		PimSeed.start("Pim-Chunk-Size: 2048\n");
		PimSeed.run("Back up");
		String contacts = PimSeed.server("Contacts"), events = PimSeed.server("Events"), log = Harness.read(new File(Harness.serverData, "sessions.log"));
		assertTrue(contacts, contacts.indexOf("N:Lee;Ann") > 0 && contacts.indexOf("N:Smith;Bob") > 0 && contacts.indexOf("N:Moe;Carl") > 0);
		assertTrue(contacts, contacts.indexOf(".groups:\nFamily") > 0);
		assertEquals(contacts, 3, contacts.split(".jpg:").length); // Bob's photo file beside Zoe's
		assertTrue(events, events.indexOf("SUMMARY:Dentist") > 0 && events.indexOf("SUMMARY:Standup") > 0 && events.indexOf("RRULE:D1") > 0);
		assertTrue(PimSeed.server("Todo").indexOf("SUMMARY:Buy milk") > 0);
		assertEquals(log, 3, log.split("Backup Contacts").length - 1); // Pim-Chunk-Size 2048: one contact a request
		assertTrue(Harness.read(PimSeed.contacts).indexOf("Zed") < 0); // nothing comes back

		// photos from the PHOTO field only (a setting from the server): Ann, who has none, still goes
		Harness.write(new File(Harness.serverData, "config.properties"), "Export-Photo-In-Photo-Tag=true\n");
		Harness.write(PimSeed.contacts, Harness.read(PimSeed.contacts).replace("+3312345", "+3300000"));
		PimSeed.run("Back up");
		assertTrue(PimSeed.server("Contacts").indexOf("+3300000") > 0);
	}
}
