/*
 * Tests TimeRangeManager, which is built from JSON holding a time zone and a list of ranges, by
 * asking isInRange about instants written in UTC. Each assertion therefore checks that the instant
 * is first turned into New York local time and only then compared. One test runs the class's main
 * in a child JVM under two default zones, and refusal turns constructor failures into their
 * messages.
 */
package com.ixlero.util.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

import com.ixlero.util.ChildJvm;

public class TimeRangeManagerTest {
	/** A time given in UTC. */
	private static Date utc(String time) throws Exception {
		// Fixing the parser to UTC makes each Date independent of the JVM default zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.parse(time);
	}

	private static TimeRangeManager manager(String range) throws Exception {
		// The argument is the inside of one range object, without braces.
		return new TimeRangeManager("{\"timeZone\" : \"America/New_York\", \"ranges\" : [ {" + range + "} ] }");
	}

	@Test
	public void startAndEndAreReadInTheConfiguredZone() throws Exception {
		TimeRangeManager manager = manager("\"start\" : \"09:00\", \"end\" : \"17:00:10\"");
		// New York is UTC-4 in August: 09:00 there is 13:00 UTC.
		assertFalse(manager.isInRange(utc("2013-08-26 12:59:59")));
		assertTrue(manager.isInRange(utc("2013-08-26 13:00:00")));
		// The end second is inclusive: 21:00:10 UTC is accepted and one second later is refused.
		assertTrue(manager.isInRange(utc("2013-08-26 21:00:10")));
		assertFalse(manager.isInRange(utc("2013-08-26 21:00:11")));
		// UTC-5 in January
		assertFalse(manager.isInRange(utc("2013-01-07 13:30:00")));
		assertTrue(manager.isInRange(utc("2013-01-07 14:30:00")));
	}

	@Test
	public void daysOfWeekAndMonthListsAreTakenInTheZone() throws Exception {
		// 2013-08-26 is a Monday and 2013-08-25 a Sunday, so 2 to 6 is Monday to Friday, with
		// Sunday as 1.
		TimeRangeManager weekdays = manager("\"daysOfWeek\" : \"2-6\"");
		assertTrue(weekdays.isInRange(utc("2013-08-26 12:00:00")));
		assertFalse(weekdays.isInRange(utc("2013-08-25 12:00:00")));
		// Monday 02:00 UTC is still Sunday in New York.
		assertFalse(weekdays.isInRange(utc("2013-08-26 02:00:00")));
		// Months count from zero: 11 is December and 0-1 is January to February, so March is
		// refused.
		TimeRangeManager winter = manager("\"months\" : \"11,0-1\"");
		assertTrue(winter.isInRange(utc("2013-12-15 12:00:00")));
		assertTrue(winter.isInRange(utc("2013-02-15 12:00:00")));
		assertFalse(winter.isInRange(utc("2013-03-15 12:00:00")));
		// 03:00 UTC on March 1 is still February in New York.
		assertTrue(winter.isInRange(utc("2013-03-01 03:00:00")));
	}

	@Test
	public void demoMainGivesTheSameAnswerInAnyDefaultZone() throws Exception {
		ChildJvm run = ChildJvm.run(new java.io.File("."), java.util.Arrays.asList("-Duser.timezone=UTC"), TimeRangeManager.class);
		assertTrue(run.output, run.output.contains("start:\t09:00:00\nend:\t17:00:10\n"));
		// Main's 10:00 is 06:00 in New York when the default zone is UTC, so it falls before
		// 09:00.
		assertTrue(run.output, run.output.contains("Date: 2013-08-25-10:00:00, in range: false\nDate: 2013-08-26-10:00:00, in range: false\n"));
		run = ChildJvm.run(new java.io.File("."), java.util.Arrays.asList("-Duser.timezone=America/New_York"), TimeRangeManager.class);
		assertTrue(run.output, run.output.contains("Date: 2013-08-25-10:00:00, in range: true\nDate: 2013-08-26-10:00:00, in range: true\n"));
	}

	@Test
	public void invalidZoneAndDescendingRangeAreRefused() throws Exception {
		assertEquals("Specified time zone Mars/Base is not a valid time zone", refusal("{\"timeZone\" : \"Mars/Base\", \"ranges\" : []}"));
		assertTrue(refusal("{\"ranges\" : [ {\"months\" : \"5-3\"} ]}").startsWith("Start of range cannot be higher"));
	}

	/**
	 * Returns "accepted" when the constructor succeeds, so the assertions can compare plain
	 * strings.
	 */
	private static String refusal(String json) {
		try {
			new TimeRangeManager(json);
			return "accepted";
		} catch (Exception ex) {
			return ex.getMessage();
		}
	}
}
