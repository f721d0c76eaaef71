package ru.nortetia.dara;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import java.util.Date;

public class Settings {

public static SharedPreferences sPref = null;
public static int region = 0;
/**
 * Degrees, east positive; 0/0 means not set, and DaraWidget then takes the region's.
 */
public static float latitude = 0;
public static float longitude = 0;
/**
 * 2 is Russian; anything else is English.
 */
public static int language = 0;
public static boolean userLentaInfo = false;

public static boolean alarmMoonday = false;
public static boolean alarmZodiak = false;
/**
 * 0 is off.
 */
public static int alarmNewMoon = 0;
public static int alarmFullMoon = 0;
public static int alarmEkadashi = 0;
/**
 * Seconds since midnight.
 */
public static int alarmSleepTime = 82800;
public static int alarmWakeTime = 25200;

/**
 * sPref must be set first. Region defaults to 1 when never saved; every alarm is off by default.
 */
public static void loadSettings()
{
		region = sPref.getInt("region", 1);
		alarmMoonday = sPref.getBoolean("alarmMoonday", false);
		alarmZodiak = sPref.getBoolean("alarmZodiak", false);
		alarmNewMoon = sPref.getInt("alarmNewMoon", 0);
		alarmFullMoon = sPref.getInt("alarmFullMoon", 0);
		alarmEkadashi = sPref.getInt("alarmEkadashi", 0);
		alarmSleepTime = sPref.getInt("alarmSleepTime", 82800);
		alarmWakeTime = sPref.getInt("alarmWakeTime", 25200);
}

public static void saveSettings()
{
	SharedPreferences.Editor ed = sPref.edit();
	ed.putInt("region", region);
	ed.commit();
}

/**
 * Minutes as Date.getTimezoneOffset gives them: UTC minus local time, so -180 for UTC+3.
 */
public static int timeZoneOffset(Date date)
{
	return date.getTimezoneOffset();
}

/**
 * time is "H:mm". Russian keeps it; otherwise it becomes "h:mm AM" or "h:mm PM".
 */
public static String timeFormatted(String time)
{
	if (language == 2) return time;
	int index = time.indexOf(":");
	int hour = Integer.parseInt(time.substring(0, index));
	String half = (hour % 24) < 12 ? " AM" : " PM";
	hour = hour % 12;
	if (hour == 0) hour = 12;
	return Integer.toString(hour) + time.substring(index) + half;
}

/**
 * Registers the next moment after now of each moon event switched on, one pending alarm per
 * event. The moments come from AstroCalculator as DaraWidget loads it, for the current week.
 */
public static void makeAlarmSet(Context context)
{
	if (AstroCalculator.moonDayList == null) new DaraWidget().initCldr(context);
	else {
		Date date = new Date();
		AstroCalendar.getCloseMonday(date);
		AstroCalculator.initCldr(date);
	}
	long now = System.currentTimeMillis();
	long moondayTime = -1, zodiakTime = -1, ekadashiTime = -1;
	int moonday = 0, zodiak = 0, ekadashi = 0;
	for (int i = AstroCalculator.getArrIndex(new Date()); i < 28; i++)
	{
		DayModel dm = AstroCalculator.dayList[i];
		long[] times = {eventTime(context, dm, dm.moonRise), eventTime(context, dm, dm.secondMoonRise)};
		int[] days = {dm.moonDay, dm.secondMoonDay};
		for (int k = 0; k < 2; k++)
		{
			if (times[k] <= now) continue;
			if (moondayTime == -1) { moondayTime = times[k]; moonday = days[k]; }
			// Ekadashi: the 11th and 26th moon days.
			if (ekadashiTime == -1 && (days[k] == 11 || days[k] == 26)) { ekadashiTime = times[k]; ekadashi = days[k]; }
		}
		long time = eventTime(context, dm, dm.ingress);
		if (zodiakTime == -1 && time > now) { zodiakTime = time; zodiak = dm.zodiak; }
	}
	if (alarmMoonday && moondayTime != -1)
		setMoonAlarm(context, -101, moondayTime, AstroCalendar.getMoondayStr(moonday), AstroCalendar.getLentaMoondayStr(moonday), moondayTime);
	if (alarmZodiak && zodiakTime != -1)
		setMoonAlarm(context, -102, zodiakTime, AstroCalendar.getZodiakStr(zodiak), AstroCalendar.getLentaZodiakStr(zodiak), zodiakTime);
	if (alarmEkadashi != 0 && ekadashiTime != -1)
		setMoonAlarm(context, -130, ekadashiTime, context.getString(R.string.ekadashi), AstroCalendar.getLentaMoondayStr(ekadashi), ekadashiTime);
	long time = nextPhaseTime(AstroCalculator.nvlDateArray, AstroCalculator.nvlTimeArray, now);
	if (alarmNewMoon != 0 && time != -1)
		setMoonAlarm(context, -110, time, AstroCalendar.getPhaseStr(AstroCalendar.NEW_MOON), AstroCalendar.getPhaseDetailText(AstroCalendar.NEW_MOON), time);
	time = nextPhaseTime(AstroCalculator.pnlDateArray, AstroCalculator.pnlTimeArray, now);
	if (alarmFullMoon != 0 && time != -1)
		setMoonAlarm(context, -120, time, AstroCalendar.getPhaseStr(AstroCalendar.FULL_MOON), AstroCalendar.getPhaseDetailText(AstroCalendar.FULL_MOON), time);
}

/**
 * The moment of a "start_at h:mm" time on the model's day, -1 for a time without start_at.
 */
private static long eventTime(Context context, DayModel dm, String time)
{
	int minutes = DaraWidget.startMinutes(context, time);
	if (minutes == -1) return -1;
	return new Date(dm.day.getYear(), dm.day.getMonth(), dm.day.getDate(), minutes / 60, minutes % 60).getTime();
}

/**
 * The first moment after now in AstroCalculator's date int and minute arrays, -1 when none is.
 */
private static long nextPhaseTime(int[] dates, int[] times, long now)
{
	for (int i = 0; i < dates.length; i++)
	{
		long time = new Date(dates[i] / 10000, dates[i] / 100 % 100, dates[i] % 100, times[i] / 60, times[i] % 60).getTime();
		if (time > now) return time;
	}
	return -1;
}

/**
 * One AlarmReceiver alarm at atTime for moon event nid, with its moment, header and text.
 * Request code nid with FLAG_CANCEL_CURRENT makes a later alarm for the same event replace the
 * earlier one.
 */
public static void setMoonAlarm(Context context, int nid, long time, String header, String text, long atTime)
{
	Intent alarmIntent = new Intent(context, AlarmReceiver.class);
	Bundle extras = new Bundle();
	extras.putBoolean("alarmMoonEvent", true);
	extras.putInt("nid", nid);
	extras.putLong("time", time);
	extras.putString("header", header);
	extras.putString("text", text);
	alarmIntent.putExtras(extras);
	PendingIntent pendingIntent = PendingIntent.getBroadcast(context, nid, alarmIntent,
			PendingIntent.FLAG_CANCEL_CURRENT);
	AlarmManager alarmManager = (AlarmManager) context
			.getSystemService(Context.ALARM_SERVICE);
	// setAndAllowWhileIdle lets the alarm fire in Doze on API 23+. setExact is used
	// from API 19, because plain set() is inexact there.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atTime, pendingIntent);
	else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		alarmManager.setExact(AlarmManager.RTC_WAKEUP, atTime, pendingIntent);
	else alarmManager.set(AlarmManager.RTC_WAKEUP, atTime, pendingIntent);
}

}
