/*
 * Puts every test that extends it in UTC, with the cached moon-day list cleared and both
 * coordinates at zero, then gives back the default zone that was captured when the test instance
 * was built.
 */
package ru.nortetia.dara;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;

/**
 * Widget and reminder tests run in UT, as nvl.ast and pnl.ast are written, with AstroCalculator
 * and the region's coordinates loaded anew.
 */
public abstract class CalculatorTestBase {

	TimeZone zone = TimeZone.getDefault();

	@Before
	public void fresh() {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		AstroCalculator.moonDayList = null;
		Settings.latitude = 0;
		Settings.longitude = 0;
	}

	@After
	public void restore() {
		TimeZone.setDefault(zone);
	}
}
