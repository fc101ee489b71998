package com.evrozo.client;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start: splash, first-run identification and settings (action 12), then the main menu. */
public class StartTest {
	@Test
	public void firstStartIdentifiesAndShowsMainMenu() throws Exception {
		Harness.prepare("start");
		Harness.start(null);
		String menu = Harness.waitFor("Restore", 30000);
		assertTrue(menu, menu.indexOf("Synchronise") >= 0 && menu.indexOf("Upload files") >= 0);
		String log = Harness.read(new java.io.File(Harness.serverData, "sessions.log"));
		assertTrue(log, log.indexOf("IdentifyDevice") >= 0 && log.indexOf("RetrieveSettings") >= 0);
	}
}
