/*
 * Robolectric tests for the DaraWidget home-screen widget and the AstroCalculator data it shows.
 * The Launcher shadow sends provider-wide updates on to every placed widget, so the test can read
 * back what the widget draws. assertShowsToday checks a rendered widget's texts and images against
 * today's DayModel. The tests place a widget, blank it, resend the update action and click it;
 * then they check time parsing and the calculator's lists around a new moon, which live in static
 * fields of AstroCalculator.
 */
package ru.nortetia.dara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home-screen widget, and the rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.Launcher.class)
public class WidgetTest extends CalculatorTestBase {

	/**
	 * The launcher's part that Robolectric leaves out: an update for the whole provider reaches every
	 * placed widget.
	 */
	@Implements(AppWidgetManager.class)
	public static class Launcher extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Gets every id placed for the provider and hands the update to the per-id overload.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	Context context = RuntimeEnvironment.getApplication();

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	int image(View root, int id) {
		// Robolectric's drawable shadow gives back the resource id the image was loaded from, so
		// images can be compared with drawable ids.
		return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	int drawable(String name) {
		// getIdentifier returns 0 for an unknown name.
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	void assertShowsToday(View widget) {
		DayModel model = AstroCalculator.getDayModel(new Date());
		String moonday = text(widget, R.id.moonDay);
		// The number comes before the first hyphen: "2-nd moon day" gives 2.
		int day = Integer.parseInt(moonday.substring(0, moonday.indexOf('-')));
		// the day after today's rise, or the one still running before it
		assertTrue(day == model.moonDay || day == model.secondMoonDay || day == model.moonDay - 1 || day == 29);
		assertEquals(AstroCalendar.getMoondayStr(day), moonday);
		assertEquals(AstroCalendar.getMoonSymbol(day), text(widget, R.id.symbol));
		assertEquals(drawable("moon" + day), image(widget, R.id.moonImage));
		// On a double day showing the second moon day, its own rise is expected; the start_at
		// prefix is removed so only the clock part is matched against the end of moonTime.
		String rise = (model.doubleDay && day == model.secondMoonDay ? model.secondMoonRise : model.moonRise).replace(context.getString(R.string.start_at), "").trim();
		// Day 1 is exempt from the rise check; the shown time is the failure message.
		assertTrue(text(widget, R.id.moonTime), day == 1 || text(widget, R.id.moonTime).endsWith(rise));

		int sign = 0;
		// sign stays 0 if no name matches, which fails the next check.
		for (int k = 1; k <= 12; k++) if (AstroCalendar.getZodiakStr(k).equals(text(widget, R.id.zodiak))) sign = k;
		// The second choice is the previous sign, with wrap-around: zodiak 1 gives 11 % 12 + 1 =
		// 12, and zodiak 5 gives 4.
		assertTrue(sign == model.zodiak || sign == (model.zodiak + 10) % 12 + 1);
		assertEquals(drawable("zdk" + sign), image(widget, R.id.zodiakImage));
	}

	@Test
	public void widgetShowsTodaysMoonDayAndSignAndOpensTheApp() {
		ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(context));
		int id = launcher.createWidget(DaraWidget.class, R.layout.wdgt);
		assertEquals(55.7558f, Settings.latitude, 0);
		assertEquals(37.6173f, Settings.longitude, 0);
		assertShowsToday(launcher.getViewFor(id));

		// Each update now rebuilds the view from the layout, so an empty layout really blanks the
		// text the next assertion reads.
		launcher.setAlwaysRecreateViewsDuringUpdate(true);
		AppWidgetManager.getInstance(context).updateAppWidget(id, new RemoteViews(context.getPackageName(), R.layout.wdgt));
		assertEquals("", text(launcher.getViewFor(id), R.id.moonDay));
		// the system hands the broadcast to a new receiver
		new DaraWidget().onReceive(context, new Intent(DaraWidget.ACTION_WIDGET_RECEIVER));
		View widget = launcher.getViewFor(id);
		assertShowsToday(widget);

		widget.findViewById(R.id.widgetFrame).performClick();
		// Throws if the click started no activity, since the result would be null.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void afterTimeReadsTwelveAndTwentyFourHourClocks() {
		DaraWidget widget = new DaraWidget();
		Date now = new Date();
		// Minutes since local midnight. 12:30 AM is 30, 12:30 PM is 750, and both 1:30 PM and
		// 13:30 are 810.
		int minutes = now.getHours() * 60 + now.getMinutes();
		// Text with no clock time counts as already started.
		assertTrue(widget.afterTime(context, "since morning"));
		assertEquals(minutes >= 30, widget.afterTime(context, "starts at 12:30 AM"));
		assertEquals(minutes >= 750, widget.afterTime(context, "starts at 12:30 PM"));
		assertEquals(minutes >= 810, widget.afterTime(context, "starts at 1:30 PM"));
		assertEquals(minutes >= 810, widget.afterTime(context, "starts at 13:30"));
	}

	@Test
	public void calculatorMarksPhasesAndMoonDaysAroundANewMoon() {
		new DaraWidget().initCldr(context);
		// nvl.ast: #091120260703 (UT); pnl.ast: #241120261454
		AstroCalculator.initCldr(new Date(126, 10, 8));
		assertEquals(3, AstroCalculator.phaseList[0]);
		assertEquals(4, AstroCalculator.phaseList[1]);
		assertEquals(1, AstroCalculator.phaseList[2]);
		assertEquals(2, AstroCalculator.phaseList[16]);
		assertEquals(3, AstroCalculator.phaseList[17]);
		assertEquals("New Moon – 7:03 AM", AstroCalculator.dayList[1].phase);
		assertEquals("Full Moon – 2:54 PM", AstroCalculator.dayList[16].phase);

		// the Moon rises in Moscow before the new moon: moon day 30, then day 1 from 7:03
		DayModel newMoon = AstroCalculator.dayList[1];
		assertEquals(30, newMoon.moonDay);
		assertEquals(1, newMoon.secondMoonDay);
		assertEquals("starts at 7:03 AM", newMoon.secondMoonRise);
		// From the new-moon day, moonDayList counts 1, 2, 3 on the following days.
		assertEquals(1, AstroCalculator.moonDayList[1]);
		assertEquals(2, AstroCalculator.moonDayList[2]);
		assertEquals(3, AstroCalculator.moonDayList[3]);

		// a day after the spring clock change is found under its own date
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
		AstroCalculator.initCldr(new Date(127, 2, 21));
		// Noon on 29 March 2027 must map to the model whose day is that date's local midnight.
		assertEquals(new Date(127, 2, 29), AstroCalculator.getDayModel(new Date(127, 2, 29, 12, 0)).day);
	}

	@Test
	public void secondMoonDayShowsItsOwnStart() {
		new DaraWidget().initCldr(context);
		// the new moon comes before the day's moonrise: day 1 from the new moon, day 2 from the rise
		DayModel model = AstroCalculator.getDayModel(new Date());
		// The test relies on getDayModel handing back the stored model, so these edits reach
		// updateWidget.
		model.doubleDay = true;
		model.moonDay = 1;
		model.moonRise = "starts at 12:00 AM";
		model.secondMoonDay = 2;
		model.secondMoonRise = "starts at 12:00 AM";
		// apply with a null parent inflates the RemoteViews as a standalone view.
		View widget = new DaraWidget().updateWidget(context).apply(context, null);
		assertEquals("2-nd moon day", text(widget, R.id.moonDay));
		assertEquals("starts at 12:00 AM", text(widget, R.id.moonTime));
	}
}
