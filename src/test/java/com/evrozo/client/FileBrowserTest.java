/*
 * Drives the file browser on seeded phone files and a transfer quota, reading the painted screen
 * and command bar to check sorting, marking, details, preview, the folder and type views and the
 * quota question. The helpers read the file rows, switch the sort order and poll for a command
 * label.
 */
package com.evrozo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The file browser's own commands, on the Upload files list: marking, sorting, views, details, preview, back. */
public class FileBrowserTest {
	/** The file names the browser paints, in row order. */
	static String rows() throws Exception {
		// Rows begin at the third painted line; lines that hold only a size such as "3kB" are
		// dropped, leaving the names joined by spaces.
		String[] lines = Harness.painted().split("\n");
		StringBuffer sb = new StringBuffer();
		for (int i = 2; i < lines.length; i++) {
			sb.append(lines[i].matches("\\d+kB") ? "" : lines[i] + " ");
		}
		return sb.toString().trim();
	}

	static void sort(String by, String expected) throws Exception {
		Harness.fire("Sort");
		Harness.waitFor("Size", 5000);
		Harness.select(by);
		// The "marked" status line being painted again shows that the list redrew after the new
		// order was chosen.
		Harness.waitForPainted("marked", 5000);
		assertEquals(by, expected, rows());
	}

	static void waitCommand(String label) throws Exception {
		// Polls at most 50 times, 100 ms apart (about five seconds), then fails, showing the
		// command bar as it is.
		for (int i = 0; Harness.commands().indexOf("[" + label + "]") < 0; i++) {
			assertTrue("no " + label + " in " + Harness.commands(), i < 50);
			Thread.sleep(100);
		}
	}

	@Test
	public void browses() throws Exception {
		Harness.prepare("files-browser");
		Files.phone("c/photos/a.jpg", 3000, 1000);
		Files.phone("c/photos/b.png", 2000, 3000);
		Files.phone("e/camera/c.gif", 1000, 2000);
		Files.phone("c/music/s.mp3", 5000, 1000);
		Files.phone("c/films").mkdirs();
		// 3L << 30 is 3221225472 bytes, beyond the int range, so any size total that includes it
		// has to be a long.
		new java.io.RandomAccessFile(Files.phone("c/films/film.3gp"), "rw").setLength(3L << 30); // 3 GB, sparse
		Files.phone("e/camera/old").mkdirs();
		System.setProperty("fileconn.dir.memorycard", "file:///e/");
		// traffic=5500 is the transfer quota: all three images together are 3000 + 2000 + 1000 =
		// 6000 bytes, which is over it.
		Harness.write(new java.io.File(Harness.serverData, "server.properties"), "sms-gateway=0\ntraffic=5500\n");
		Harness.start("Stop-On-Quota: false\n");
		Harness.waitFor("Restore", 30000);
		Harness.waitIdle(20000);
		Harness.select("Upload files");
		Harness.waitForPainted("Images", 20000);
		// Key -5 opens the focused row and -2 moves down one row.
		Harness.pressKey(-5);
		Harness.waitForPainted("c.gif", 20000);
		assertEquals("the folders' rows by date", "b.png c.gif a.jpg", rows());
		sort("Name", "a.jpg b.png c.gif");
		sort("Size", "c.gif b.png a.jpg");
		sort("Type", "c.gif a.jpg b.png");
		sort("Date", "b.png c.gif a.jpg"); // newest first
		Harness.fire("Mark");
		Harness.waitForPainted("1 marked, 1 kB", 5000);
		Harness.fire("Unmark");
		Harness.waitForPainted("0 marked", 5000);
		Harness.fire("Mark");
		Harness.waitForPainted("1 marked, 1 kB", 5000);
		Harness.fire("Unmark all");
		Harness.waitForPainted("0 marked", 5000);
		// After the date sort the rows are b.png, c.gif, a.jpg, so one step down focuses c.gif for
		// the details.
		Harness.pressKey(-2);
		Harness.fire("Details");
		String details = Harness.waitFor("File details", 5000);
		assertTrue(details, details.indexOf("c.gif") > 0 && details.indexOf("Memory card") > 0 && details.indexOf("1kB") > 0);
		Harness.fire("Back");
		Harness.waitForPainted("0 marked", 5000);
		Harness.fire("Open");
		Harness.waitFor("c.gif", 5000); // the picture
		Harness.fire("Back");
		Harness.waitForPainted("0 marked", 5000);
		Harness.fire("Back");
		Harness.waitForPainted("Sounds", 5000);
		Harness.pressKey(-2);
		Harness.pressKey(-2);
		Harness.pressKey(-5);
		Harness.waitForPainted("s.mp3", 20000);
		Harness.fire("Open");
		Harness.waitFor("s.mp3", 5000);
		waitCommand("Stop"); // playing through the MMAPI stand-in
		Harness.fire("Stop");
		waitCommand("Play");
		Harness.fire("Back");
		Harness.waitForPainted("s.mp3", 5000);
		Harness.fire("Back");
		Harness.waitForPainted("Sounds", 5000);
		Harness.fire("By folder");
		String roots = Harness.waitForPainted("e/", 20000);
		// c/ adds 3221225472 + 3000 + 2000 + 5000 = 3221235472 bytes; 3221235472 / 1024 =
		// 3145737.77, painted as 3145737kB.
		assertTrue(roots, roots.indexOf("\n3145737kB\n") > 0); // c/ with the film
		Harness.pressKey(-2);
		Harness.pressKey(-5);
		Harness.waitForPainted("camera", 20000);
		Harness.pressKey(-5);
		Harness.waitForPainted("c.gif", 20000);
		Files.moveTo("c.gif");
		Harness.fire("Mark");
		Harness.waitForPainted("1 marked", 5000);
		Harness.fire("Unmark all");
		Harness.waitForPainted("0 marked", 5000);
		Files.moveTo("old");
		// "old" is empty, yet its row still opens and shows the empty list text.
		Harness.pressKey(-5); // the folder row still opens
		Harness.waitForPainted("No files", 20000);
		Harness.fire("Back");
		Harness.waitForPainted("c.gif", 20000);
		Harness.fire("Back");
		Harness.waitForPainted("camera", 20000);
		Harness.fire("Back");
		Harness.waitForPainted("e/", 20000);
		Harness.fire("By type");
		Harness.waitForPainted("Sounds", 20000);
		Harness.pressKey(-5);
		Harness.waitForPainted("c.gif", 20000);
		// the third picture is over the 5500 bytes; the question waits for the answer
		Harness.fire("Mark all");
		Harness.waitFor("The selection exceeds your quota. Continue?", 5000);
		Harness.fire("OK"); // marks it too
		// 6000 bytes / 1024 = 5.86, painted as 5 kB.
		Harness.waitForPainted("3 marked, 5 kB", 5000);
		Harness.fire("Unmark"); // b.png
		// Removing b.png leaves 4000 bytes, which is 3.9 kB and is painted as 3 kB.
		Harness.waitForPainted("2 marked, 3 kB", 5000);
		Harness.fire("Mark");
		Harness.waitFor("The selection exceeds your quota. Continue?", 5000);
		Harness.fire("OK");
		Harness.waitForPainted("3 marked, 5 kB", 5000);
		Harness.fire("Upload");
		// The upload question repeats the count and size of the selection.
		Harness.waitFor("Upload 3 files (5 kB)?", 5000);
	}
}
