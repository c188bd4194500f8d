/*
 * The tests cover time providers with fixed offsets, a controlled clock driving an accelerated
 * clock, an offset taken from a system property, interrupted sleeps, UTC timestamp parsing and
 * formatting, and duration parsing and humanizing.
 */
package com.dorsavia.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorsavia.util.TimeHelper;
import com.dorsavia.util.TimeProvider;

import java.text.ParseException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TimeSourcesTest {

	@Test
	public void providersClocksAndOffsets() throws Exception {
		TimeProvider off = TimeProviders.systemWithOffset(1, TimeUnit.HOURS);
		// After the expected 3,600,000 ms is removed, the remaining difference must be under 1 s,
		// which allows for time passing between the two reads.
		long d = off.currentTimeMillis() - System.currentTimeMillis() - 3_600_000;
		assertTrue(d + "", Math.abs(d) < 1000);

		Instant t0 = Instant.parse("2024-01-01T00:00:00Z");
		ControlledClock c = new ControlledClock(t0, ZoneOffset.UTC);
		// Acceleration is anchored at t0 with factor 10, so 3 s on the underlying clock after t0
		// maps to 30 s.
		AcceleratedClock fast = new AcceleratedClock(c, t0, 10);
		c.setInstant(t0.plusSeconds(3));
		assertEquals(t0.plusSeconds(30), fast.instant());
		try {
			// A factor of 0 is rejected.
			new AcceleratedClock(c, t0, 0);
			fail();
		} catch (IllegalArgumentException expected) {
		}

		String old = System.getProperty("time.offset");
		// "-2h" should shift the provider back by 7,200,000 ms, which the skew calculation adds
		// back.
		System.setProperty("time.offset", "-2h");
		try {
			long skew = new OffsetableTimeProvider().currentTimeMillis() - System.currentTimeMillis() + 7_200_000;
			assertTrue(skew + "", Math.abs(skew) < 1000);
		} finally {
			// The property's previous state is restored, clearing it if it was unset, so later
			// tests see no offset.
			if (old == null)
				System.clearProperty("time.offset");
			else
				System.setProperty("time.offset", old);
		}

		// The interrupt flag is set beforehand, so sleepNanos throws at once instead of sleeping 5
		// s.
		Thread.currentThread().interrupt();
		try {
			TimeProviders.system().sleepNanos(5_000_000_000L);
			fail();
		} catch (InterruptedException expected) {
		}
	}

	@Test
	public void utcCodecsAndDurationParsing() throws Exception {
		// Result is epoch milliseconds times 1,000,000 plus the fraction .001002003, which is
		// 1,002,003 ns.
		long nanos = UTCNanoTimeCodec.readUTCDate("20240229-23:59:58.001002003", TimeFormat.TS_WITH_NANO);
		assertEquals(Instant.parse("2024-02-29T23:59:58Z").toEpochMilli() * 1_000_000 + 1_002_003, nanos);
		assertEquals("20240229-23:59:58.001002003", UTCNanoTimeCodec.writeUTCDate(nanos, TimeFormat.TS_WITH_NANO));
		assertEquals(Instant.parse("2024-02-29T23:59:58Z").toEpochMilli(), TimeFormat.TS_WITH_MILLI.parse("20240229-23:59:58"));
		long micro = Instant.parse("2024-02-29T23:59:58.001Z").toEpochMilli();
		// Microsecond input is kept to whole milliseconds, so .001002 parses to .001, and
		// formatting writes the fraction back as 001000.
		assertEquals(micro, TimeFormat.TS_WITH_MICRO.parse("20240229-23:59:58.001002"));
		assertEquals("20240229-23:59:58.001000", TimeFormat.TS_WITH_MICRO.format(micro));
		try {
			// Month 13 makes parsing fail with a ParseException.
			UTCNanoTimeCodec.readUTCDate("20241301-10:00:00.000000000", TimeFormat.TS_WITH_NANO);
			fail();
		} catch (ParseException expected) {
		}

		// 1h30m is 5,400,000 ms, or 90 minutes. A bare number is read as milliseconds, so "5000"
		// gives 5 seconds.
		assertEquals(5_400_000, TimeHelper.MILLISECONDS.parse("1h30m"));
		assertEquals(5, TimeHelper.SECONDS.parse("5000"));
		assertEquals(90, TimeHelper.MINUTES.parse("1h30m"));
		// 90061 s = 86400 + 3600 + 60 + 1, which is one each of days, hours, minutes and seconds.
		assertEquals("1d1h1m1s", TimeHelper.SECONDS.humanize(90061));
		// An unknown unit, an inner space and an uppercase unit are each rejected.
		for (String bad : new String[] { "1x", "1h 30m", "1H" }) {
			try {
				TimeHelper.MILLISECONDS.parse(bad);
				fail(bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
