/*
 * Calls AlarmReceiver and BootReceiver directly with built intents and reads the results from
 * Robolectric's notification and alarm shadows. Moon events use negative ids as both notification
 * id and request code (-101 moon day, -102 sign, -110 new moon, -120 full moon, -130 Ekadashi);
 * note reminders use the note id. The base class puts the run in UTC, so the time of day, the
 * wake-time arithmetic and the data-file stamps all share one zone. Preferences in "dara" are
 * written with commit before each receiver call so it reads them at once.
 */
package ru.nortetia.dara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Moon-event alarms, note reminders and their registration at boot.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest extends CalculatorTestBase {

	/**
	 * Field initializers run per test instance, after Robolectric has set up the application for
	 * that test.
	 */
	Context context = RuntimeEnvironment.getApplication();
	NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	SharedPreferences.Editor prefs = context.getSharedPreferences("dara", Context.MODE_PRIVATE).edit();

	/**
	 * The intent carries alarmMoonEvent, which sends AlarmReceiver down the moon-event path, with
	 * fixed header, text and time that a postponed alarm must carry over unchanged.
	 */
	Intent moonEvent(int nid) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("alarmMoonEvent", true);
		intent.putExtra("nid", nid);
		intent.putExtra("time", 1234L);
		intent.putExtra("header", "Moon header");
		intent.putExtra("text", "Moon text");
		return intent;
	}

	/** Scheduled alarms by request code. */
	Map<Integer, ShadowAlarmManager.ScheduledAlarm> scheduled() {
		Map<Integer, ShadowAlarmManager.ScheduledAlarm> out = new HashMap<Integer, ShadowAlarmManager.ScheduledAlarm>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			if (!shadowOf(alarm.operation).isCanceled()) out.put(shadowOf(alarm.operation).getRequestCode(), alarm);
		return out;
	}

	static Bundle extras(ShadowAlarmManager.ScheduledAlarm alarm) {
		return shadowOf(alarm.operation).getSavedIntent().getExtras();
	}

	static int nowSeconds() {
		Date now = new Date();
		// Seconds since local midnight with seconds dropped, so a value can be up to 59 s behind
		// the clock.
		return now.getHours() * 3600 + now.getMinutes() * 60;
	}

	/** The first moment after now in nvl.ast or pnl.ast (UT). */
	static long nextInTable(String file) throws Exception {
		// Stamps are ddMMyyyyHHmm read as UT, taken from the first 12 characters of each record.
		SimpleDateFormat stamp = new SimpleDateFormat("ddMMyyyyHHmm");
		stamp.setTimeZone(TimeZone.getTimeZone("UTC"));
		for (String record : new String(Files.readAllBytes(Paths.get("src/main/assets/" + file)), StandardCharsets.UTF_8).split("#")) {
			// Empty pieces, such as one before a leading '#', are skipped.
			if (record.isEmpty()) continue;
			long time = stamp.parse(record.substring(0, 12)).getTime();
			if (time > System.currentTimeMillis()) return time;
		}
		// -1 means no moment in the table lies after now.
		return -1;
	}

	/** The screen lock taken for the notification lets go by itself. */
	static void assertLetsGoOfTheScreen() {
		PowerManager.WakeLock lock = AlarmReceiver.wl;
		assertTrue(lock.isHeld());
		// Advancing the shadow clock 11 s must release the lock, so it was taken with a timeout of
		// no more than that.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
		assertFalse(lock.isHeld());
	}

	@Test
	public void moonEventNotifiesAndRegistersTheNextEvents() {
		// A sleep start of 86400 s and a wake time of 0 leave no part of the day inside the sleep
		// window, so the notice shows now.
		prefs.putBoolean("alarmMoonday", true).putInt("alarmSleepTime", 86400).putInt("alarmWakeTime", 0).commit();
		new AlarmReceiver().onReceive(context, moonEvent(-101));
		Notification shown = shadowOf(notifications).getNotification(-101);
		assertEquals("Moon header", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Moon text", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertLetsGoOfTheScreen();

		Map<Integer, ShadowAlarmManager.ScheduledAlarm> next = scheduled();
		// Only alarmMoonday is on, so only the moon-day alarm is set again, under the same id
		// -101.
		assertEquals(1, next.size());
		Bundle extras = extras(next.get(-101));
		assertTrue(extras.getBoolean("alarmMoonEvent"));
		long time = next.get(-101).triggerAtTime;
		assertEquals(time, extras.getLong("time"));
		// The next moon day starts within two days of now, and the alarm carries its own trigger
		// time in the extras.
		assertTrue(time > System.currentTimeMillis() && time < System.currentTimeMillis() + 2 * 86400000L);
		assertTrue(extras.getString("header").endsWith(" moon day"));
	}

	@Test
	public void moonEventSwitchedOffDoesNothing() {
		// No preference is set, so the full-moon event (-120) is off: nothing is shown and nothing
		// is scheduled.
		new AlarmReceiver().onReceive(context, moonEvent(-120));
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
		assertEquals(0, scheduled().size());
	}

	/** Sends a moon-day alarm with this sleep window; true when it was put off to the wake time. */
	boolean postponed(int sleep, int wake) {
		notifications.cancelAll();
		prefs.putBoolean("alarmMoonday", true).putInt("alarmSleepTime", sleep).putInt("alarmWakeTime", wake).commit();
		new AlarmReceiver().onReceive(context, moonEvent(-101));
		// A notice shown now means the sleep window did not apply.
		if (shadowOf(notifications).getNotification(-101) != null) return false;

		ShadowAlarmManager.ScheduledAlarm alarm = scheduled().get(-101);
		assertEquals("Moon header", extras(alarm).getString("header"));
		assertEquals("Moon text", extras(alarm).getString("text"));
		assertEquals(1234L, extras(alarm).getLong("time"));
		// the wake time today, or tomorrow when it is past 15:00
		Calendar wakeAt = Calendar.getInstance();
		wakeAt.set(Calendar.HOUR_OF_DAY, 0);
		wakeAt.set(Calendar.MINUTE, 0);
		wakeAt.set(Calendar.SECOND, 0);
		wakeAt.set(Calendar.MILLISECOND, 0);
		// 54000 s is 15:00.
		if (nowSeconds() > 54000) wakeAt.add(Calendar.DATE, 1);
		// 61 s of slack covers the seconds that nowSeconds drops.
		assertEquals(wakeAt.getTimeInMillis() + wake * 1000L, alarm.triggerAtTime, 61000.0);
		return true;
	}

	@Test
	public void sleepWindowPutsTheNotificationOffUntilWakeTime() {
		int now = nowSeconds();
		// a window that starts before 07:00 ends the same day
		assertTrue(postponed(Math.min(now - 120, 25199), now + 120));
		assertTrue(!postponed(Math.min(now - 120, 25199), now - 60));
		// a later start runs across midnight
		assertTrue(postponed(Math.max(now - 120, 25200), now + 120));
		// With the start two minutes ahead and the wake time a minute past, now falls between
		// them, outside the window.
		assertTrue(!postponed(Math.max(now + 120, 25200), now - 60));
	}

	@Test
	public void noteReminderNotifiesWithTheNoteText() {
		// No alarmMoonEvent extra, so the receiver takes the note path and uses id as the
		// notification id.
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("time", 1234L);
		intent.putExtra("text", "Call the dentist");
		intent.putExtra("id", 7);
		new AlarmReceiver().onReceive(context, intent);
		Notification shown = shadowOf(notifications).getNotification(7);
		assertEquals("Note reminder", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Call the dentist", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertLetsGoOfTheScreen();
	}

	@Test
	public void bootRegistersMoonEventsAndFutureNoteReminders() throws Exception {
		prefs.putBoolean("alarmMoonday", true).putBoolean("alarmZodiak", true).putInt("alarmNewMoon", 1)
				.putInt("alarmFullMoon", 1).putInt("alarmEkadashi", 1).commit();
		Database db = new Database(context);
		Date today = new Date();
		// Time is in minutes and alarm is minutes before: 600 - 15 is 585, so 09:45 tomorrow.
		Note future = new Note(context, new Date(today.getYear(), today.getMonth(), today.getDate() + 1));
		future.text = "Dentist";
		future.time = 600;
		future.alarm = 15;
		db.saveNote(future);
		Note past = new Note(context, new Date(today.getYear(), today.getMonth(), today.getDate()));
		past.text = "Gone";
		// Midnight today less 15 minutes is already past, so boot schedules nothing for this note.
		past.time = 0;
		past.alarm = 15;
		db.saveNote(past);

		new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Map<Integer, ShadowAlarmManager.ScheduledAlarm> next = scheduled();
		// Five moon events and the future note make six alarms.
		assertEquals(6, next.size());
		assertNull(next.get(past.id));
		assertEquals(new Date(today.getYear(), today.getMonth(), today.getDate() + 1, 9, 45).getTime(), next.get(future.id).triggerAtTime);
		assertEquals("Dentist", extras(next.get(future.id)).getString("text"));

		// The new-moon and full-moon alarms land exactly on the first table moment after now.
		assertEquals(nextInTable("nvl.ast"), next.get(-110).triggerAtTime);
		assertEquals("New Moon", extras(next.get(-110)).getString("header"));
		assertEquals(nextInTable("pnl.ast"), next.get(-120).triggerAtTime);
		assertEquals("Full Moon", extras(next.get(-120)).getString("header"));
		String sign = extras(next.get(-102)).getString("header");
		assertTrue(sign, sign.startsWith("Moon in "));
		assertTrue(next.get(-102).triggerAtTime < System.currentTimeMillis() + 3 * 86400000L);
		assertEquals("Ekadashi", extras(next.get(-130)).getString("header"));
		String text = extras(next.get(-130)).getString("text");
		// Ekadashi falls on moon day 11 or 26, whichever comes first.
		assertTrue(text, text.equals(AstroCalendar.getLentaMoondayStr(11)) || text.equals(AstroCalendar.getLentaMoondayStr(26)));
		assertNotNull(next.get(-101));
	}
}
