/*
 * Checks per-field cron expression validation: lists, ranges and steps within each field's bounds
 * pass, while out-of-range numbers and malformed or blank tokens are rejected, not thrown.
 */
package com.elsatia.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CronValidatorTest {

	@Test
	public void testValidatesListsRangesAndSteps() {
		assertTrue(CronValidator.MINUTE.isValid("0,15,30,45"));
		assertTrue(CronValidator.HOUR.isValid("9-17"));
		assertTrue(CronValidator.MINUTE.isValid("*/5"));
		// A space after a comma is allowed in a list.
		assertTrue(CronValidator.DAY_OF_MONTH.isValid("1-31/2, 15"));
		assertTrue(CronValidator.YEARS.isValid("*"));
	}

	@Test
	public void testRejectsValuesOutsideTheFieldBounds() {
		assertFalse(CronValidator.MINUTE.isValid("60"));
		assertFalse(CronValidator.HOUR.isValid("0-24"));
		// Day of week starts at 1, so 0 is out of bounds.
		assertFalse(CronValidator.DAY_OF_WEEK.isValid("0"));
		assertFalse(CronValidator.MONTH.isValid("1,13"));
		// A step is checked against the field bounds too: 32 exceeds any day of month.
		assertFalse(CronValidator.DAY_OF_MONTH.isValid("*/32"));
	}

	@Test
	public void testRejectsMalformedTokens() {
		assertFalse(CronValidator.MINUTE.isValid("a"));
		assertFalse(CronValidator.MINUTE.isValid(""));
		assertFalse(CronValidator.MINUTE.isValid(","));
		assertFalse(CronValidator.MINUTE.isValid(",1"));
		assertFalse(CronValidator.MINUTE.isValid("-5"));
		assertFalse(CronValidator.MINUTE.isValid("1--5"));
		// blank tokens are rejected rather than failing
		assertFalse(CronValidator.MINUTE.isValid(" "));
		assertFalse(CronValidator.HOUR.isValid("1, "));
	}
}
