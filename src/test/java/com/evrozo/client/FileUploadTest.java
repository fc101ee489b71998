package com.evrozo.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;

/**
 * Upload files (menu): ListUpload marks what the server holds, the file browser lists the phone's pictures of both
 * roots, the storage quota refuses a mark, and the marked file goes up in pieces next to the server's file of that name.
 */
public class FileUploadTest {
	@Test
	public void uploadsMarkedFiles() throws Exception {
		Harness.prepare("files-upload");
		Files.phone("c/photos/a.jpg", 3000, 1000);
		Files.phone("c/photos/b.png", 2000, 2000);
		Files.phone("e/camera/c.gif", 1000, 3000);
		Files.phone("c/photos/big.jpg", 12000, 4000); // over Max-File-Size: not listed
		Files.phone("c/music/s.mp3", 500, 1000);
		Files.server("b.png", 500); // not from this device
		Harness.write(new File(Harness.serverData, "server.properties"), "sms-gateway=0\nstorage=5800\n");
		System.setProperty("fileconn.dir.memorycard", "file:///e/"); // the phone's card
		Harness.start("Max-File-Size: 10\nFile-Chunk-Size: 512\n");
		Harness.waitFor("Restore", 30000);
		Harness.waitIdle(20000);
		Files.onServer("c/photos/a.jpg", 3000, 0); // with b.png 3500 of the 5800 bytes: 2300 left
		Harness.select("Upload files");
		Harness.waitForPainted("Images", 20000);
		Harness.pressKey(-5);
		String rows = Harness.waitForPainted("c.gif", 20000);
		assertFalse(rows, rows.indexOf("big.jpg") >= 0 || rows.indexOf("s.mp3") >= 0);
		Files.moveTo("a.jpg");
		assertFalse("already on the server", Harness.commands().indexOf("[Mark]") >= 0);
		Files.moveTo("b.png");
		Harness.fire("Mark");
		Harness.waitForPainted("1 marked, 1 kB", 5000);
		Files.moveTo("c.gif");
		Harness.fire("Mark");
		Harness.waitFor("c.gif: not enough storage left", 5000);
		Harness.fire("OK");
		Harness.waitForPainted("1 marked, 1 kB", 10000);
		Harness.fire("Upload");
		Harness.waitFor("Upload the marked file (1 kB)?", 5000);
		Harness.fire("OK");
		Harness.waitFor("Restore", 30000);
		Harness.waitIdle(20000);
		File stored = new File(Harness.serverData, "users/user1/Files");
		assertEquals("[a.jpg, b-1.png, b.png]", new java.util.TreeSet(java.util.Arrays.asList(stored.list())).toString());
		assertEquals(500, new File(stored, "b.png").length());
		assertArrayEquals(java.nio.file.Files.readAllBytes(Files.phone("c/photos/b.png").toPath()),
				java.nio.file.Files.readAllBytes(new File(stored, "b-1.png").toPath()));
	}
}
