/*
 * Checks DateConstraint day arithmetic across month, year and leap-day boundaries. It also checks
 * range qualification, which excludes the from day and includes the to day. Last come exact-day
 * matching, which ignores the time of day, and the effect of validDate(false).
 */
package com.taldaro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.GregorianCalendar;

import org.junit.Test;

public class DateConstraintTest {
	private final DateConstraint dc = new DateConstraint();

	@Test
	public void daysAreAddedAcrossMonthAndYearEnds() {
		// The time part is dropped, and adding 0 days returns the bare date.
		assertEquals("2026-03-07", dc.addOrSubtractADays("2026-03-07 10:00:00", 0));
		assertEquals("2027-01-01", dc.addOrSubtractADays("2026-12-31", 1));
		assertEquals("2024-02-29", dc.addOrSubtractADays("2024-03-01", -1));
	}

	@Test
	public void rangeIsOpenAtFromAndClosedAtTo() {
		dc.setRange(true);
		dc.setFrom(new GregorianCalendar(2026, 0, 10));
		dc.setTo(new GregorianCalendar(2026, 0, 20));
		assertFalse(dc.qualifies(new GregorianCalendar(2026, 0, 10)));
		assertTrue(dc.qualifies(new GregorianCalendar(2026, 0, 15)));
		assertTrue(dc.qualifies(new GregorianCalendar(2026, 0, 20)));
		assertFalse(dc.qualifies(new GregorianCalendar(2026, 0, 21)));
	}

	@Test
	public void exactDayIgnoresTimeOfDay() {
		dc.setExactDate("2026-05-04");
		assertTrue(dc.qualifies("2026-05-04 23:10:00"));
		assertFalse(dc.qualifies("2026-05-05"));
		dc.setExactDate("2024-02-29");
		assertFalse(dc.qualifies("2024-03-01"));
		// With validDate(false), a date other than the exact day is expected to qualify.
		dc.validDate(false);
		assertTrue(dc.qualifies("2026-05-05"));
	}
}
