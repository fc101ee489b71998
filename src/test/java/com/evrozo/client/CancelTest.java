package com.evrozo.client;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Cancel on the progress alert stops a sync (the connections are shut); the next sync runs to its end. */
public class CancelTest {
	@Test
	public void cancelStopsSyncAndNextRunWorks() throws Exception {
		Harness.prepare("cancel");
		Harness.start(null);
		Harness.waitFor("Restore", 30000);
		Harness.waitIdle(30000);
		Harness.select("Synchronise");
		Harness.waitFor("Connecting", 10000);
		Harness.fire("Cancel");
		Harness.waitFor("Cancelled by user", 10000);
		Harness.waitIdle(10000);
		String log = Harness.serverLog();
		assertTrue(log, !log.contains("Crc"));
		Harness.fire("OK");
		Harness.waitFor("Restore", 5000);
		Harness.select("Synchronise");
		Harness.waitFor("Synchronisation complete", 60000);
		assertTrue(Harness.serverLog(), Harness.serverLog().contains("Sync Todo"));
	}
}
