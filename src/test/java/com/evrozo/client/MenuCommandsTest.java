/*
 * Checks the main menu's commands on one program start shared by five tests. They run in name
 * order because each leaves the screen the next one expects. t1 dismisses the permissions notice,
 * t4 stops the server, and t5 exits the program, so t5 must come last.
 */
package com.evrozo.client;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The permissions notice on the first start, About, Help on each screen, Log and Back after a failed job, Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuCommandsTest {
	/**
	 * Newlines on both sides make the two rows match as whole, adjacent lines of the main menu
	 * list as screen prints it.
	 */
	static final String MENU = "\nBack up\nRestore\n";

	@BeforeClass
	public static void start() throws Exception {
		Harness.prepare("menu");
		// Display-Permissions and Permissions-Message make the notice that t1 expects appear
		// before the menu.
		Harness.start("Display-Permissions: true\nPermissions-Message: Allow the accesses when asked.\n");
	}

	@Test
	public void t1PermissionsNoticeOnFirstStart() throws Exception {
		// The notice is a Form whose item has no label, which screen prints as null.
		Harness.waitFor("Permissions\nnull: Allow the accesses when asked.", 30000);
		Harness.fire("OK");
		Harness.waitFor(MENU, 5000);
	}

	@Test
	public void t2About() throws Exception {
		Harness.waitFor(MENU, 5000);
		Harness.fire("About");
		Harness.waitFor("SyncAgent\nVersion 1.0.0\nPlatform: MicroEmulator-2.0\nLocale: en\nEncoding: UTF-8", 5000);
		Harness.fire("OK");
		Harness.waitFor(MENU, 5000);
	}

	/** Help shows the page of the screen it is called from, then returns to that screen. */
	@Test
	public void t3HelpPerScreen() throws Exception {
		// Menu selections are only taken while the program is not busy with a job.
		Harness.waitIdle(10000);
		help("Synchronise keeps the contacts", MENU);
		Harness.fire("Settings");
		help("Mark the data to synchronise", "Automatic sync");
		Harness.fire("Folders");
		Harness.waitFor("Save to", 5000);
		Harness.fireItem("Images", "Browse");
		help("Open the folder where files should be saved", "Choose folder for Images");
		Harness.fire("OK");
		Harness.waitFor("Save to", 5000);
		Harness.fire("Cancel");
		Harness.waitFor("Automatic sync", 5000);
		Harness.fire("Cancel");
		Harness.waitFor(MENU, 5000);
		Harness.select("Upload files");
		help("Mark the files to send", "Files");
		Harness.fire("Back");
		Harness.waitFor(MENU, 5000);
		Harness.waitIdle(10000);
		Harness.select("Download files");
		help("Mark the files to fetch", "Files");
		Harness.fire("Back");
		Harness.waitFor(MENU, 5000);
	}

	/**
	 * Fires Help on the given screen and expects the help page with its unlabelled text item. It
	 * then checks that OK returns to that same screen.
	 */
	static void help(String text, String screen) throws Exception {
		Harness.waitFor(screen, 10000);
		Harness.fire("Help");
		Harness.waitFor("Help\nnull: " + text, 5000);
		Harness.fire("OK");
		Harness.waitFor(screen, 5000);
	}

	/** A job fails (no server): Log lists the queued error, the menu then offers Log and Back, Back shows the results. */
	@Test
	public void t4LogAndBackAfterFailedJob() throws Exception {
		Harness.waitIdle(10000);
		// With the server stopped, the Back up job fails with Connection refused.
		Harness.server.stop();
		Harness.select("Back up");
		Harness.waitFor("Connection refused", 30000);
		Harness.waitIdle(30000);
		Harness.fire("Log");
		Harness.waitFor("java.net.ConnectException: Connection refused", 5000);
		Harness.fire("OK");
		Harness.waitFor(MENU, 5000);
		Harness.fire("Back");
		String s = Harness.waitFor("Connection refused", 5000);
		// The results screen reached by Back shows the message without the exception class that
		// Log shows.
		assertTrue(s, s.indexOf("ConnectException") < 0);
		Harness.fire("OK");
		Harness.waitFor(MENU, 5000);
	}

	@Test
	public void t5ExitAfterConfirmation() throws Exception {
		Harness.waitFor(MENU, 5000);
		Harness.fire("Exit");
		Harness.waitFor("Confirm\nExit the application?", 5000);
		Harness.fire("Cancel");
		Harness.waitFor(MENU, 5000);
		Harness.fire("Exit");
		Harness.waitFor("Confirm", 5000);
		Harness.fire("OK");
		// After OK the program ends and the host shows its Launcher screen.
		Harness.waitFor("Launcher", 5000);
	}
}
