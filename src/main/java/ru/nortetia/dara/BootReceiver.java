/*
 * After boot, reloads settings, calls Settings.makeAlarmSet and re-registers a wake-up
 * AlarmReceiver broadcast for each note from Database.getBootList whose time is still ahead, since
 * AlarmManager alarms do not survive a reboot.
 */
package ru.nortetia.dara;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

public class BootReceiver extends BroadcastReceiver {

	private final String BOOT_ACTION=Intent.ACTION_BOOT_COMPLETED;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equalsIgnoreCase(BOOT_ACTION)) {


            Settings.sPref=context.getSharedPreferences("dara", Context.MODE_PRIVATE);
			Settings.loadSettings();
			Settings.makeAlarmSet(context);

			Database db= new Database(context);
			Cursor cursor = db.getBootList();
            cursor.moveToFirst();
			for (int index = 0; index < cursor.getCount(); index++) {

				Note note = new Note(context, cursor);
				long time=note.getTime();
				// note.alarm is a lead in minutes: 15 gives 900000 ms, so the reminder fires 15
				// minutes before the note time.
				long alarm=note.alarm*60*1000;


				// Only the note time must be in the future; if the lead puts the trigger in the
				// past, AlarmManager delivers it at once.
				if(time>System.currentTimeMillis())
				{
					AlarmManager alarmManager = (AlarmManager) context
							.getSystemService(Context.ALARM_SERVICE);
					Intent alarmIntent = new Intent(context, AlarmReceiver.class);
					alarmIntent.putExtra("time", time);
					alarmIntent.putExtra("text", note.text);
					alarmIntent.putExtra("id", note.id);
					// Request code note.id with FLAG_CANCEL_CURRENT keeps one pending alarm per
					// note. No "alarmMoonEvent" extra is set, so AlarmReceiver takes its note path
					// with these three extras.
					PendingIntent pendingIntent = PendingIntent.getBroadcast(context, note.id, alarmIntent,
							PendingIntent.FLAG_CANCEL_CURRENT);
					alarmManager.set(AlarmManager.RTC_WAKEUP, time-alarm, pendingIntent);
				}
				cursor.moveToNext();
			}
			cursor.close();
			db.close();
		} 
	}
}
