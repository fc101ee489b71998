/*
 * Checks that commands pushed while the client is closed run when it is launched again, and that
 * it then exits by itself: after a first run and an Exit, two commands are queued, and the
 * relaunch is polled for up to 90 s until the current MIDlet is no longer SyncAgent.
 */
package com.evrozo.client;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start by push: commands that came while the program was not running are run at its start, then it exits. */
public class PushStartTest {
	@Test
	public void runsWaitingCommandsAndExits() throws Exception {
		Harness.pushRegistry = true;
		Harness.prepare("push-start");
		Harness.start(null);
		Harness.waitFor("Restore", 30000);
		Harness.waitIdle(30000);
		Harness.fire("Exit");
		Harness.waitFor("Exit the application", 5000);
		Harness.fire("OK");
		Harness.server.pushCommand(Harness.smsPort, "Sync", new String[0]);
		Harness.server.pushCommand(Harness.smsPort, "Backup1", new String[] {"srv", "Contacts"});
		int from = Harness.serverLog().length();
		Harness.launch();
		for (long end = System.currentTimeMillis() + 90000; MIDletBridge.getCurrentMIDlet().getClass().getName().endsWith("SyncAgent"); Thread.sleep(200)) {
			assertTrue("still running:\n" + Harness.screen(), System.currentTimeMillis() < end);
		}
		String log = Harness.serverLog().substring(from);
		assertTrue(log, log.indexOf("for Sync:") > 0 && log.indexOf("for Backup:Contacts;") > log.lastIndexOf("Sync Todo")
			&& log.trim().endsWith("session completed"));
	}
}
