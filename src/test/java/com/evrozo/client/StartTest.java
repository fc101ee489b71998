package com.evrozo.client;

import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start: splash, first-run identification and settings (action 12), then the main menu; the next start's splash. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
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

	/** The next start shows the splash; a tap leaves it at once, and the screen the user then opens stays. */
	@Test
	public void splashTappedAwayStaysAway() throws Exception {
		Harness.waitFor("Restore", 30000);
		Harness.waitIdle(30000);
		Harness.fire("Exit");
		Harness.waitFor("Exit the application", 5000);
		Harness.fire("OK");
		Harness.waitFor("Launcher", 5000);
		Harness.launch();
		for (long end = System.currentTimeMillis() + 10000; !Harness.current().getClass().getName().endsWith("SplashScreen"); Thread.sleep(50)) {
			assertTrue(Harness.screen(), System.currentTimeMillis() < end);
		}
		Harness.serially(new Runnable() {
			public void run() {
				Harness.access().pointerPressed(10, 10);
			}
		});
		Harness.waitFor("Restore", 5000);
		Harness.fire("Settings");
		Harness.waitFor("Automatic sync", 5000);
		Thread.sleep(3500); // past the splash's own 3 s
		assertTrue(Harness.screen(), Harness.screen().indexOf("Automatic sync") >= 0);
	}
}
