package com.evrozo.client;

import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Setup mode (UI-Mode other than Agent): the intro text, the settings form with Save, then a backup of the chosen items. */
public class SetupModeTest {
	@Test
	public void introSettingsThenBackup() throws Exception {
		Harness.prepare("setup");
		Harness.write(new File(Harness.pim, "contacts/Contacts.vcf"), "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Lee;Ann\r\nEND:VCARD\r\n");
		Harness.start("UI-Mode: Setup\n");
		Harness.waitFor("Choose what to back up", 30000);
		Harness.waitIdle(30000);
		Harness.fire("Save");
		Harness.waitFor("Back up:", 5000);
		ChoiceGroup items = (ChoiceGroup) Harness.item("Back up:");
		for (int i = 2; i < items.size(); i++) {
			items.setSelectedIndex(i, false); // files off: contacts and calendar only
		}
		((ChoiceGroup) ((Form) Harness.current()).get(1)).setSelectedIndex(1, true); // storage: memory card too
		Harness.fire("Save");
		Harness.waitFor("Backup complete", 60000);
		String log = Harness.read(new File(Harness.serverData, "sessions.log"));
		assertTrue(log, log.indexOf("for Backup:Contacts;Events;\n") >= 0 && log.indexOf("error") < 0);
		assertTrue(Harness.read(new File(Harness.serverData, "users/user1/Contacts/1.txt")).indexOf("Lee") >= 0);
	}
}
