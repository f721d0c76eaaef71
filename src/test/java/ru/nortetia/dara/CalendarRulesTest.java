/*
 * Checks the calendar's static rules without any screen: advice scores, void-of-course strings,
 * how DayModel parses a day record, moon-day suffixes, the week start, the borders of the data
 * range and a polar-night sunrise. Region and calendar data are set up once per test in init.
 * Several tests write static state (crsList, the default time zone, Settings coordinates), so each
 * puts it back when it ends.
 */
package ru.nortetia.dara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the main screen rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarRulesTest {

	/**
	 * Region 1 is set before init, so init runs with it; init gets the application context and a
	 * null second argument.
	 */
	@Before
	public void init() {
		Settings.region = 1;
		AstroCalendar.init(RuntimeEnvironment.getApplication(), null);
	}

	@Test
	public void adviceScoresEachCategoryByItsOwnRule() {
		// 11: Leo +3, waxing +1; Aries -3, new moon -3, moon day 9 -2
		assertEquals(4, AstroCalendar.getAdvice(5, 5, 11, 1, AstroCalendar.GROW_MOON));
		// Category 11 with only unfavourable terms: -3 - 3 - 2 gives -8, so the terms add up with
		// no floor.
		assertEquals(-8, AstroCalendar.getAdvice(9, 1, 11, 1, AstroCalendar.NEW_MOON));
		// 16 reads the weekday column: Capricorn +1, column 5 +1, column 6 -1
		assertEquals(2, AstroCalendar.getAdvice(1, 10, 16, 5, AstroCalendar.RED_MOON));
		// With column 6 the weekday term cancels the Capricorn point: 1 - 1 = 0.
		assertEquals(0, AstroCalendar.getAdvice(1, 10, 16, 6, AstroCalendar.RED_MOON));
		// 23: moon day over 24 +1, Pisces +1
		assertEquals(2, AstroCalendar.getAdvice(25, 12, 23, 1, AstroCalendar.RED_MOON));
		// 35: Scorpio +1, moon day 13 +1
		assertEquals(2, AstroCalendar.getAdvice(13, 8, 35, 1, AstroCalendar.GROW_MOON));
		// 44: moon day 16 -7, after day 15 +3
		assertEquals(-4, AstroCalendar.getAdvice(16, 2, 44, 1, AstroCalendar.RED_MOON));
		// A category number with no rule scores 0 rather than failing.
		assertEquals(0, AstroCalendar.getAdvice(5, 5, 99, 1, AstroCalendar.GROW_MOON));
		// The text follows the sign of the score, checked here at 4, -4 and 0.
		assertEquals("favourable", AstroCalendar.getAdviceStr(4));
		assertEquals("unfavourable", AstroCalendar.getAdviceStr(-4));
		assertEquals("neutral", AstroCalendar.getAdviceStr(0));
	}

	@Test
	public void courseStringCoversEachKindOfDay() {
		// Each period is start-end, both as ddMMyyyyHHmm: one inside a single day, one running
		// from the 3rd over the whole 4th into the 5th, a short one across the next midnight, and
		// one from the 8th ending at 02:00 on the 9th.
		String[] periods = {"010320270900-010320271800", "030320272200-050320270600", "050320272300-060320270100",
				"080320271000-090320270200"};
		// crsList is static, so the test fills it by hand here and sets it back to null at the end
		// so later tests do not see these periods.
		AstroCalendar.crsList = new AstroCalendar.CourseRec[periods.length];
		for (int i = 0; i < periods.length; i++) {
			AstroCalendar.crsList[i] = new AstroCalendar.CourseRec();
			// The boolean tells getStampFromStr which end of the record to fill: true for the
			// start, false for the end.
			AstroCalendar.getStampFromStr(periods[i].split("-")[0], AstroCalendar.crsList[i], true);
			AstroCalendar.getStampFromStr(periods[i].split("-")[1], AstroCalendar.crsList[i], false);
		}
		assertEquals("Void of course from 09:00 to 18:00", AstroCalendar.getCourseString(20270301));
		// A day that no period touches gives an empty string.
		assertEquals("", AstroCalendar.getCourseString(20270302));
		assertEquals("Void of course from 22:00", AstroCalendar.getCourseString(20270303));
		assertEquals("Void of course all day", AstroCalendar.getCourseString(20270304));
		// The 5th holds the end of one period and the start of the next, so both parts go into one
		// string.
		assertEquals("Void of course until 06:00 and again from 23:00", AstroCalendar.getCourseString(20270305));
		assertEquals("Void of course until 01:00", AstroCalendar.getCourseString(20270306));
		// Only the part after midnight shows on the 9th: 00:00 to 02:00 reads as "until 02:00".
		assertEquals("Void of course until 02:00", AstroCalendar.getCourseString(20270309));
		AstroCalendar.crsList = null;
	}

	@Test
	public void dayModelReadsMoonDaySignAndSecondMoonDayBlocks() {
		// The record is read as date 01112026, moon-day block 23 at 22:27, then Z block sign 5 at
		// 07:18; cldr_md 22 and cldr_zd 4 are the values that hold since morning, one less than
		// the values that begin later that day.
		DayModel day = new DayModel(new Date(126, 10, 1), "01112026232227Z050718");
		assertEquals(22, day.cldr_md);
		assertEquals(23, day.moonDay);
		assertEquals("starts at 22:27", day.moonRise);
		assertEquals(4, day.cldr_zd);
		assertEquals(5, day.zodiak);
		assertEquals("starts at 07:18", day.ingress);
		assertFalse(day.doubleDay);

		// With no moon-day block, moonDay keeps the morning value and moonRise reads "since
		// morning".
		day = new DayModel(new Date(126, 10, 3), "03112026Z061128");
		assertEquals(day.cldr_md, day.moonDay);
		assertEquals("since morning", day.moonRise);
		assertEquals(6, day.zodiak);

		// Block 30 at 08:25 and M block 1 at 10:03 make a day with two moon days; with no Z block
		// the sign stays at cldr_zd, and the new moon takes its time from the second moon day.
		day = new DayModel(new Date(126, 10, 9), "09112026300825M011003");
		assertEquals(30, day.moonDay);
		assertTrue(day.doubleDay);
		assertEquals(1, day.secondMoonDay);
		assertEquals("starts at 10:03", day.secondMoonRise);
		assertEquals(day.cldr_zd, day.zodiak);
		assertEquals("New Moon – starts at 10:03", day.phase);

		// pnl1: #241120261754
		assertEquals("Full Moon – 17:54", new DayModel(new Date(126, 10, 24), "24112026").phase);
	}

	@Test
	public void moondayNamesTakeTheirSuffixes() {
		assertEquals("1-st moon day", AstroCalendar.getMoondayStr(1));
		assertEquals("2-nd moon day", AstroCalendar.getMoondayStr(2));
		assertEquals("3-d moon day", AstroCalendar.getMoondayStr(3));
		// 21 takes "th": only 1, 2 and 3 have suffixes of their own.
		assertEquals("21-th moon day", AstroCalendar.getMoondayStr(21));
	}

	@Test
	public void weekStartsOnSundayAndTheCalendarHasItsBorders() {
		// Wednesday 15:00; going back three days reaches Sunday, which shows that weeks here start
		// on Sunday.
		Date wednesday = new Date(126, 11, 16, 15, 0);
		// getCloseMonday returns the number of days back to Sunday and also moves the Date it was
		// given, keeping the hour.
		assertEquals(3, AstroCalendar.getCloseMonday(wednesday));
		assertEquals(new Date(126, 11, 13, 15, 0), wednesday);

		// The range opens on the first day of November in year 126 (2026 in Date terms) and closes
		// on the last day of December a year later.
		assertTrue(AstroCalendar.downDateBorder(new Date(126, 10, 1)));
		assertFalse(AstroCalendar.downDateBorder(new Date(126, 10, 2)));
		assertTrue(AstroCalendar.upDateBorder(new Date(127, 11, 31)));
		assertFalse(AstroCalendar.upDateBorder(new Date(127, 11, 30)));
		assertEquals(0, AstroCalendar.getArrMarker(new Date(126, 10, 1)));
		// Markers count days from the first day: 61 days to the end of the first year plus 364
		// gives 425, and 23:00 still falls on that day.
		assertEquals(425, AstroCalendar.getArrMarker(new Date(127, 11, 31, 23, 0)));

		// a summer midnight in a zone with daylight saving is still its own day
		TimeZone zone = TimeZone.getDefault();
		// The default zone is JVM-wide, so finally puts it back even when an assertion fails.
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
			// Local midnight in summer London is 23:00 UT the day before, yet the marker is 242
			// (61 + 181 days), the local day.
			assertEquals(242, AstroCalendar.getArrMarker(new Date(127, 6, 1)));
			// a day's step across a clock change keeps the time of day
			assertEquals(new Date(127, 10, 1), AstroCalendar.getWeekData(new Date(127, 9, 31)).get(1).day);
			// Monday 00:30 just after the spring clock change still counts one day back to Sunday.
			assertEquals(1, AstroCalendar.getCloseMonday(new Date(127, 2, 29, 0, 30)));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void polarNightHasNoDaylightAtLocalNoon() {
		TimeZone zone = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
			// At 70° N on the winter solstice the sun does not rise, the case where the code
			// returns rise and set as one time.
			Settings.latitude = 70;
			Settings.longitude = 25;
			int[] riseSet = SunCalculator.getSunRiseSet(new Date(126, 11, 21));
			// rise and set meet at noon, about 10:22 UT at 25° E
			assertEquals(riseSet[0], riseSet[1]);
			// Values are seconds after midnight UT: 37300 s is 10:21:40, allowed 600 s either way.
			assertEquals(37300, riseSet[0], 600);
		} finally {
			TimeZone.setDefault(zone);
			// Settings is static, so the coordinates go back to zero for the tests that follow.
			Settings.latitude = 0;
			Settings.longitude = 0;
		}
	}
}
