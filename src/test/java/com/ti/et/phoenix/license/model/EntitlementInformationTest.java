/*
 * Checks EntitlementInformation's date formatting, refresh period and remaining-time arithmetic,
 * with fixed epoch seconds.
 */
package com.ti.et.phoenix.license.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.time.Instant;

import org.junit.Test;

public class EntitlementInformationTest {

	private final EntitlementInformation info = new EntitlementInformation();

	@Test
	public void zeroTimeGivesAnEmptyDate() {
		assertEquals("", info.getFormattedDate(0));
	}

	@Test
	public void refreshPeriodRoundsUpToThreeDecimals() {
		// 100 s is 1.6667 minutes, rounded up to 1.667; equal times give -1.
		assertEquals(1.667, info.calculateRefreshPeriodInMinutes(1100, 1000), 0);
		assertEquals(-1, info.calculateRefreshPeriodInMinutes(1000, 1000), 0);
	}

	@Test
	public void remainingTimeSplitsIntoDaysHoursMinutesAndStaysZeroOnceExpired() {
		Instant now = Instant.ofEpochSecond(1000);
		// 90,061 s is 86,400 + 3,600 + 60 + 1, so the last second is dropped.
		assertArrayEquals(new int[] { 1, 1, 1 }, info.calculateSessionRemainingTime(1000 + 90_061, now));
		assertArrayEquals(new int[3], info.calculateSessionRemainingTime(1000, now));
	}
}
