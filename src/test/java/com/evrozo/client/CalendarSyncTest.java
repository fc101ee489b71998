/*
 * Seeds both sides, adds one event far in the past, runs one calendar sync and checks what crossed
 * in each direction and that contacts stayed where they were.
 */
package com.evrozo.client;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Synchronise calendar: events and to-dos both ways, within the time window (the repeating one counts); contacts stay. */
public class CalendarSyncTest {
	@Test
	public void eventsAndTodosGoBothWays() throws Exception {
		PimSeed.prepare("calendar");
		Harness.write(PimSeed.events, Harness.read(PimSeed.events) + PimSeed.cal("VEVENT", "SUMMARY:Old\r\nDTSTART:" + PimSeed.day(-41) + "\r\nDTEND:" + PimSeed.day(-40)));
		PimSeed.start(null);
		PimSeed.run("Synchronise calendar");
		String events = PimSeed.server("Events"), phoneEvents = Harness.read(PimSeed.events);
		// RRULE:D1 shows that the repeating event goes up with its rule.
		assertTrue(events, events.indexOf("SUMMARY:Dentist") > 0 && events.indexOf("RRULE:D1") > 0 && events.indexOf("Old") < 0);
		assertTrue(PimSeed.server("Todo").indexOf("SUMMARY:Buy milk") > 0);
		assertTrue(phoneEvents, phoneEvents.indexOf("SUMMARY:Party") > 0 && Harness.read(PimSeed.todo).indexOf("SUMMARY:Call back") > 0);
		assertTrue(Harness.read(PimSeed.contacts).indexOf("Zoe") < 0 && PimSeed.server("Contacts").indexOf("Ann") < 0);
	}
}
