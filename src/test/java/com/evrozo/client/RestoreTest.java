package com.evrozo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Restore: the server's items replace the phone's. The change set adds the server's contacts (group, photo), updates
 * Ann (mapped to the phone's luid 1; reimported: deleted and added again at once, the new copy is the one mapped) and
 * deletes what the server lacks; the long reply comes in pages (GetChunk).
 */
public class RestoreTest {
	@Test
	public void serverItemsReplaceThePhones() throws Exception {
		PimSeed.prepare("restore");
		String note = "NOTE:" + new String(new char[900]).replace('\0', 'x') + "\r\n";
		Harness.write(new File(PimSeed.user, "Contacts/2.txt"), PimSeed.card("Roe;Rita", note));
		Harness.write(new File(PimSeed.user, "Contacts/3.txt"), PimSeed.card("Poe;Paul", note));
		Harness.write(new File(PimSeed.user, "Contacts/5.txt"), PimSeed.card("Lee;Ann", "TEL;CELL:+3300000\r\n"));
		Harness.write(new File(PimSeed.user, "Contacts/map.properties"), "5=0 0 1\n"); // guid 5 is the phone's luid 1 (Ann), sent before
		PimSeed.start("Pim-Chunk-Size: 2048\nAlways-Reimport-Contacts: true\nAdd-Item-While-Reimport: false\n");
		PimSeed.run("Restore");
		String contacts = Harness.read(PimSeed.contacts), log = Harness.read(new File(Harness.serverData, "sessions.log"));
		assertTrue(contacts, contacts.indexOf("N:Zed;Zoe") > 0 && contacts.indexOf("CATEGORIES:Work") > 0 && contacts.indexOf("PHOTO;VALUE=URL:") > 0);
		assertTrue(contacts, contacts.indexOf("N:Roe;Rita") > 0 && contacts.indexOf("N:Poe;Paul") > 0 && log.indexOf("GetChunk Contacts") > 0);
		assertTrue(contacts, contacts.indexOf("+3300000") > 0 && contacts.indexOf("Bob") < 0 && contacts.indexOf("Carl") < 0);
		String ann = contacts.substring(contacts.indexOf("N:Lee;Ann")), uid = ann.substring(ann.indexOf("UID:") + 4, ann.indexOf("\r\n", ann.indexOf("UID:")));
		String map = Harness.read(new File(PimSeed.user, "Contacts/map.properties"));
		assertTrue(map, map.matches("(?s).*\\n5=\\S* \\S* " + uid + "\\s.*"));
		String photo = contacts.substring(contacts.indexOf("contact_photo"), contacts.indexOf(".jpg", contacts.indexOf("contact_photo")) + 4);
		assertEquals(4, new File(Harness.phone, ".microemulator/filesystem/c/" + photo).length()); // Zoe's photo file
		String events = Harness.read(PimSeed.events), todo = Harness.read(PimSeed.todo);
		assertTrue(events, events.indexOf("SUMMARY:Party") > 0 && events.indexOf("Dentist") < 0);
		assertTrue(todo, todo.indexOf("SUMMARY:Call back") > 0 && todo.indexOf("Buy milk") < 0);
	}
}
