/*
 * Checks that each settings screen reached from the main menu stores its change on the server. The
 * tests share one client started with Manual-Authentication and run in name order, t1 to t5, each
 * building on the last: t4 moves the account to a second server, and t5 relaunches and expects the
 * Daily choice t4 saved. After each OK, stored() polls the server's per-user settings files until
 * the new value appears.
 */
package com.evrozo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.util.Properties;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubserver.SyncServer;

/** Settings, Options, Folders and Account from the main menu: each change reaches the server (StoreSettings). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
	@BeforeClass
	public static void start() throws Exception {
		Harness.prepare("settings");
		new File(Harness.phone, ".microemulator/filesystem/c/Pictures").mkdirs();
		Harness.start("Manual-Authentication: true\n");
	}

	/** Opens Settings from the main menu, once the last job (StoreSettings) is over. */
	static void openSettings() throws Exception {
		// Restore marks the main menu; waiting for idle lets the StoreSettings started by the
		// previous OK finish before Settings is opened.
		Harness.waitFor("Restore", 20000);
		Harness.waitIdle(20000);
		Harness.fire("Settings");
		Harness.waitFor("Automatic sync", 5000);
	}

	/** Waits until a user's setting-list on the server (data folder dir) holds key=value, and returns it. */
	static Properties stored(File dir, String key, String value) throws Exception {
		Properties p = new Properties();
		// Polls every 200 ms for up to 20 s; listFiles is null until a users folder exists, and
		// the first user whose file holds the value wins.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			File[] users = new File(dir, "users").listFiles();
			for (int i = 0; users != null && i < users.length; i++) {
				p = new Properties();
				p.load(new StringReader(Harness.read(new File(users[i], "settings.properties"))));
				if (value.equals(p.getProperty(key))) {
					return p;
				}
			}
		}
		throw new AssertionError(key + "=" + value + " not stored on the server: " + p);
	}

	@Test
	public void t1SettingsItemsAndFrequency() throws Exception {
		openSettings();
		ChoiceGroup items = (ChoiceGroup) Harness.item("Synchronise:");
		// Indices 1 and 2 are Calendar and Images, as the later screen check reads [ ]Calendar
		// [x]Images.
		items.setSelectedIndex(1, false);
		items.setSelectedIndex(2, true);
		((ChoiceGroup) Harness.item("Automatic sync:")).setSelectedIndex(2, true);
		Harness.fire("OK");
		// Choice 2 of Automatic sync is stored as Sync-Period 7 and shown again as Weekly.
		Properties p = stored(Harness.serverData, "Sync-Period", "7");
		assertEquals("false", p.getProperty("Sync-Events"));
		assertEquals("true", p.getProperty("Sync-Images"));
		assertEquals("/c/", p.getProperty("Video-Download-Dir")); // the first run's default folder, not ""
		openSettings();
		String s = Harness.screen();
		assertTrue(s, s.indexOf("[ ]Calendar [x]Images") >= 0 && s.indexOf("[x]Weekly") >= 0);
		Harness.fire("Cancel");
	}

	@Test
	public void t2OptionsDirectionPerMediaType() throws Exception {
		openSettings();
		Harness.fire("Options");
		Harness.waitFor("Sync direction", 5000);
		Harness.fireItem("Videos", "Change");
		Harness.waitFor("Direction", 5000);
		((ChoiceGroup) Harness.item("Direction")).setSelectedIndex(1, true);
		Harness.fire("OK");
		String s = Harness.waitFor("Sync direction", 5000);
		assertTrue(s, s.indexOf("Videos: Upload only") >= 0 && s.indexOf("Images: Two-way") >= 0);
		Harness.fire("OK");
		// Direction choice 1 shows as Upload only and is stored as Sync-Direction-Video=false,
		// while Images stay two-way (true).
		assertEquals("true", stored(Harness.serverData, "Sync-Direction-Video", "false").getProperty("Sync-Direction-Images"));
	}

	/** The folder picker opens on the roots (folder mode) and returns the folder under the cursor. */
	@Test
	public void t3FoldersWithFolderPicker() throws Exception {
		openSettings();
		Harness.fire("Folders");
		Harness.waitFor("Save to", 5000);
		((ChoiceGroup) Harness.item("Save to:")).setSelectedIndex(1, true);
		Harness.fireItem("Images", "Browse");
		Harness.waitFor("Choose folder for Images", 5000);
		// The picker starts on the roots c/ and e/; the Pictures folder made in start() is the
		// only row after the key press.
		waitRows("c/\ne/\n");
		Harness.pressKey(-5);
		waitRows("Pictures\n");
		Harness.fire("OK");
		String s = Harness.waitFor("Save to", 5000);
		assertTrue(s, s.indexOf("Images: /c/Pictures/") >= 0);
		Harness.fire("OK");
		assertEquals("/c/Pictures/", stored(Harness.serverData, "Sync-Card", "true").getProperty("Image-Download-Dir"));
	}

	static void waitRows(String rows) throws Exception {
		// The rows must match exactly, trailing newline included; polls every 100 ms for up to 5
		// s.
		for (long end = System.currentTimeMillis() + 5000; !Harness.rows().equals(rows); Thread.sleep(100)) {
			assertTrue("rows:\n" + Harness.rows(), System.currentTimeMillis() < end);
		}
	}

	/** A new server address and user id, then the next job identifies anew there. */
	@Test
	public void t4AccountThenNewIdentification() throws Exception {
		File data2 = new File(Harness.run, "server2");
		Harness.write(new File(data2, "accounts.properties"), "alice=\n");
		// The second server gets its own data folder, with alice as its only account, and its port
		// is read back for the address.
		SyncServer server2 = new SyncServer(0, data2).start();
		openSettings();
		Harness.fire("Account");
		Harness.waitFor("Server address", 5000);
		((TextField) Harness.item("Server address")).setString("http://127.0.0.1:" + server2.getPort() + "/sync");
		((TextField) Harness.item("User ID")).setString("alice");
		Harness.fire("OK");
		Harness.waitFor("Automatic sync", 5000);
		((ChoiceGroup) Harness.item("Automatic sync:")).setSelectedIndex(1, true);
		Harness.fire("OK");
		// Changing Automatic sync starts a StoreSettings job; it must land on the second server,
		// whose devices file and session log then show alice identified.
		stored(data2, "Sync-Period", "1");
		String devices = Harness.read(new File(data2, "devices.properties"));
		assertTrue(devices, devices.indexOf(".user=alice") >= 0);
		assertTrue(Harness.read(new File(data2, "sessions.log")).indexOf("IdentifyDevice") >= 0);
	}

	/** The saved settings are read back at the next start, also when the descriptor turns file sync off. */
	@Test
	public void t5SettingsKeptWithFoldersOff() throws Exception {
		Harness.waitFor("Restore", 20000);
		Harness.waitIdle(20000);
		Harness.fire("Exit");
		Harness.waitFor("Exit the application", 5000);
		Harness.fire("OK");
		Harness.waitFor("Launcher", 5000);
		File jad = new File(Harness.run, "SyncAgent.jad");
		Harness.write(jad, Harness.read(jad) + "Enable-Sync-Folders: false\n");
		Harness.launch();
		openSettings();
		// Daily is the choice t4 saved (Sync-Period 1), so the value must come back from the
		// stored settings after the relaunch.
		assertEquals("Daily", ((ChoiceGroup) Harness.item("Automatic sync:")).getString(((ChoiceGroup) Harness.item("Automatic sync:")).getSelectedIndex()));
		Harness.fire("Cancel");
	}
}
