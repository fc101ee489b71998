package com.evrozo.client;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * A preloaded client identifies by SMS (protocol.md §2.1b, §6.3): RetrieveServerAccount gives the server's number,
 * the IdentifyDevice SMS goes there and the secret comes back as "Key <secret>"; commands before it are dropped.
 */
public class PreloadedClientTest {
	@Test
	public void identifiesBySms() throws Exception {
		Harness.prepare("preloaded");
		Harness.write(new File(Harness.serverData, "server.properties"), "sms-gateway=0\nsms-delay=4000\n");
		Harness.start("Preloaded-Client: true\n");
		Harness.waitFor("Waiting for identification", 20000);
		Harness.server.pushCommand(Harness.smsPort, "Sync", new String[0]); // no secret yet: dropped
		Harness.server.pushCommand(Harness.smsPort, "Restore", new String[] {"Keyes", "Contacts"}); // dropped too, "Key" in it or not
		Harness.waitFor("Restore", 30000);
		Harness.waitIdle(30000);
		String log = Harness.serverLog();
		assertTrue(log, log.contains("RetrieveServerAccount") && log.contains("SMS to sms://+15550100: IdentifyDevice DID:")
			&& log.contains(": Key ") && log.contains("RetrieveSettings Settings") && !log.contains("for Sync:")
			&& !log.contains("for Restore:"));
		Harness.server.pushCommand(Harness.smsPort, "Sync", new String[0]);
		Thread.sleep(1500);
		Harness.waitIdle(60000);
		assertTrue(Harness.serverLog(), Harness.serverLog().contains("for Sync:"));
	}
}
