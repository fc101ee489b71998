package com.evrozo.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;

/**
 * Download files (menu): ListServer in the file browser, where Max-File-Size and the transfer quota refuse marks, the
 * marked files come down in pieces into the download folder; then the pushed Download command (SMS) fetches the rest.
 */
public class FileDownloadTest {
	static byte[] bytes(File f) throws Exception {
		return java.nio.file.Files.readAllBytes(f.toPath());
	}

	@Test
	public void downloadsMarkedFiles() throws Exception {
		Harness.prepare("files-download");
		File p = Files.server("p.png", 73);
		File r = Files.server("r.jpg", 2000);
		File q = Files.server("q.jpg", 4000);
		Files.server("huge.jpg", 12000);
		File song = Files.server("song.mp3", 3000);
		File notes = Files.server("notes.txt", 100);
		Files.phone("c/photos").mkdirs();
		Files.phone("e/docs").mkdirs();
		Harness.write(new File(Harness.serverData, "server.properties"), "sms-gateway=0\ntraffic=5000\n");
		Harness.start("Max-File-Size: 10\nFile-Download-Chunk-Size: 1000\nImage-Download-Dir: /c/photos/\nOther-Download-Dir: /e/docs/\n");
		Harness.waitFor("Restore", 30000);
		Harness.waitIdle(20000);
		Harness.select("Download files");
		Harness.waitForPainted("Images", 20000);
		Harness.pressKey(-5);
		Harness.waitForPainted("huge.jpg", 20000);
		Files.moveTo("huge.jpg");
		Harness.fire("Mark");
		Harness.waitFor("huge.jpg is too large", 5000);
		Harness.fire("OK");
		Harness.waitForPainted("0 marked", 5000);
		Harness.fire("Mark all"); // by size: p.png, r.jpg, then q.jpg is over the 5000 bytes
		Harness.waitFor("exceeds your transfer quota", 5000);
		Harness.fire("OK");
		Harness.waitForPainted("2 marked, 2 kB", 5000);
		Harness.fire("Download");
		Harness.waitFor("Download 2 files (2 kB)?", 5000);
		Harness.fire("OK");
		Harness.waitFor("Restore", 30000);
		Harness.waitIdle(20000);
		assertEquals("[p.png, r.jpg]", new java.util.TreeSet(java.util.Arrays.asList(Files.phone("c/photos").list())).toString());
		assertArrayEquals(bytes(r), bytes(Files.phone("c/photos/r.jpg")));
		assertArrayEquals(bytes(p), bytes(Files.phone("c/photos/p.png")));

		long kept = Files.phone("c/photos/p.png").lastModified() - 5000;
		Files.phone("c/photos/p.png").setLastModified(kept);
		Harness.server.pushCommand(Harness.smsPort, "Download", new String[0]);
		for (int i = 0; i < 300 && !Files.phone("c/song.mp3").exists(); i++) {
			Thread.sleep(100);
		}
		Harness.waitIdle(20000);
		assertArrayEquals(bytes(q), bytes(Files.phone("c/photos/q.jpg")));
		assertArrayEquals(bytes(notes), bytes(Files.phone("e/docs/notes.txt")));
		assertArrayEquals(bytes(song), bytes(Files.phone("c/song.mp3"))); // no audio folder set: the first root
		assertEquals("not fetched again", kept, Files.phone("c/photos/p.png").lastModified());
	}
}
