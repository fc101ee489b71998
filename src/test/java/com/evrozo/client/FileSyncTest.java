/*
 * Runs Synchronise, Restore and Back up in turn on one program start and checks, after each, the
 * server's stored files and the phone's files. Each later step relies on what the earlier jobs
 * left.
 */
package com.evrozo.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/**
 * Synchronise, Restore and Back up with the media types on: the device's new or changed files of both roots go up
 * (not those over Max-File-Size, not those the server holds unchanged), the server's new files come down, and a
 * Restore brings back only the uploaded files the phone lost.
 */
public class FileSyncTest {
	static String serverFiles() {
		return new java.util.TreeSet(java.util.Arrays.asList(new File(Harness.serverData, "users/user1/Files").list())).toString();
	}

	static byte[] bytes(File f) throws Exception {
		return java.nio.file.Files.readAllBytes(f.toPath());
	}

	/**
	 * The one-second sleep gives the selected job time to set the busy flag; without it the final
	 * waitIdle could return before the job has started.
	 */
	static void run(String action) throws Exception {
		Harness.waitFor("Restore", 30000);
		Harness.waitIdle(20000);
		Harness.select(action);
		Thread.sleep(1000);
		Harness.waitIdle(60000);
	}

	@Test
	public void syncRestoreBackup() throws Exception {
		Harness.prepare("files-sync");
		Harness.write(new File(Harness.serverData, "users/user1/settings.properties"),
				"Sync-Images=true\nSync-Video=true\nSync-Audio=true\nSync-Other=true\n");
		Files.server("n.png", 73);
		Files.phone("c/photos/a.jpg", 3000, 1000);
		Files.phone("c/photos/old.jpg", 1500, 1000);
		Files.phone("c/photos/changed.jpg", 800, 1000);
		// 12000 bytes exceeds the Max-File-Size given at start, so big.jpg must be missing from
		// the server list.
		Files.phone("c/photos/big.jpg", 12000, 1000);
		Files.phone("e/camera/c.gif", 1000, 1000);
		Files.phone("e/videos/v.3gp", 2500, 1000);
		Files.phone("c/music/s.mp3", 500, 1000);
		Files.phone("e/docs/t.txt", 100, 1000);
		System.setProperty("fileconn.dir.memorycard", "file:///e/");
		Harness.start("Max-File-Size: 10\nImage-Download-Dir: /c/photos/\n");
		// onServer reads the device id that the server recorded, which exists only once the
		// program has reached its menu.
		Harness.waitFor("Restore", 30000);
		Files.onServer("c/photos/old.jpg", 10, 0);
		// A recorded time 60 s off the phone's counts as changed, so the server's 10 bytes are
		// replaced by the phone's 800. old.jpg, recorded with the same time, keeps its 10 bytes.
		Files.onServer("c/photos/changed.jpg", 10, 60000);
		run("Synchronise");
		assertEquals("[a.jpg, c.gif, changed.jpg, n.png, old.jpg, s.mp3, t.txt, v.3gp]", serverFiles());
		assertEquals(10, new File(Harness.serverData, "users/user1/Files/old.jpg").length());
		assertEquals(800, new File(Harness.serverData, "users/user1/Files/changed.jpg").length());
		// n.png comes down into c/photos because Image-Download-Dir names that folder.
		assertArrayEquals(bytes(new File(Harness.serverData, "users/user1/Files/n.png")), bytes(Files.phone("c/photos/n.png")));

		byte[] a = bytes(Files.phone("c/photos/a.jpg"));
		Files.phone("c/photos/a.jpg").delete();
		run("Restore");
		assertArrayEquals(a, bytes(Files.phone("c/photos/a.jpg")));
		// 1000000 ms is the 1000 s set when old.jpg was created, so Restore left this file
		// untouched.
		assertEquals("not fetched again", 1000000L, Files.phone("c/photos/old.jpg").lastModified());

		Files.phone("c/photos/d.jpg", 700, 5000);
		run("Back up");
		assertArrayEquals(bytes(Files.phone("c/photos/d.jpg")), bytes(new File(Harness.serverData, "users/user1/Files/d.jpg")));
	}
}
