package com.evrozo.client;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Seeds for the contacts, calendar and to-do jobs. Phone: Ann (group Family), Bob (photo file), Carl; Dentist
 * tomorrow, Standup daily since ten days; to-do Buy milk. Server, user ann: Zoe (group Work, photo), Party in two
 * days, to-do Call back.
 */
class PimSeed {
	static final String LOGIN = "User-ID: ann\nPassword: secret\n";
	static File user, contacts, events, todo;

	static void prepare(String name) throws Exception {
		Harness.prepare(name);
		contacts = new File(Harness.pim, "contacts/Contacts.vcf");
		events = new File(Harness.pim, "events/Events.vcs");
		todo = new File(Harness.pim, "todo/ToDo.vcs");
		Harness.write(contacts, card("Lee;Ann", "TEL;CELL:+3312345\r\nCATEGORIES:Family\r\n")
			+ card("Smith;Bob", "TEL;HOME:+3399999\r\nPHOTO;VALUE=URL:file:///c/bob.jpg\r\n") + card("Moe;Carl", "EMAIL;INTERNET:carl@example.org\r\n"));
		Files.write(new File(Harness.phone, ".microemulator/filesystem/c/bob.jpg").toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2});
		Harness.write(events, cal("VEVENT", "SUMMARY:Dentist\r\nDTSTART:" + day(1) + "\r\nDTEND:" + day(1.1))
			+ cal("VEVENT", "SUMMARY:Standup\r\nDTSTART:" + day(-10) + "\r\nDTEND:" + day(-9.9) + "\r\nRRULE:D1"));
		Harness.write(todo, cal("VTODO", "SUMMARY:Buy milk\r\nPRIORITY:1"));
		user = new File(Harness.serverData, "users/ann");
		Harness.write(new File(Harness.serverData, "accounts.properties"), "ann=secret\n");
		Harness.write(new File(user, "Contacts/1.txt"), card("Zed;Zoe", "TEL;WORK:+4411111\r\n"));
		Harness.write(new File(user, "Contacts/1.groups"), "Work\n");
		Files.write(new File(user, "Contacts/1.jpg").toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 3, 4});
		Harness.write(new File(user, "Events/1.txt"), cal("VEVENT", "SUMMARY:Party\r\nDTSTART:" + day(2) + "\r\nDTEND:" + day(2.1)));
		Harness.write(new File(user, "Todo/1.txt"), cal("VTODO", "SUMMARY:Call back"));
	}

	/** Starts the program as ann and waits for the main menu. */
	static void start(String jadExtra) throws Exception {
		Harness.start(LOGIN + (jadExtra == null ? "" : jadExtra));
		Harness.waitFor("Restore", 30000);
		Harness.waitIdle(30000);
	}

	/** Runs a main menu job to its end. */
	static void run(String job) throws Exception {
		Harness.select(job);
		Thread.sleep(1000);
		Harness.waitIdle(90000);
	}

	static String card(String name, String lines) {
		return "BEGIN:VCARD\r\nVERSION:2.1\r\nN:" + name + "\r\n" + lines + "END:VCARD\r\n";
	}

	static String cal(String kind, String lines) {
		return "BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:" + kind + "\r\n" + lines + "\r\nEND:" + kind + "\r\nEND:VCALENDAR\r\n";
	}

	static String day(double days) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(System.currentTimeMillis() + (long) (days * 86400000L)));
	}

	/** Every item file of a server list, one after the other. */
	static String server(String kind) throws Exception {
		StringBuffer sb = new StringBuffer();
		File[] files = new File(user, kind).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			sb.append(files[i].getName()).append(":\n").append(Harness.read(files[i])).append('\n');
		}
		return sb.toString();
	}
}
