/*
 * Turns alarm broadcasts into high-priority notifications that open MainActivity when tapped.
 * Intents whose "alarmMoonEvent" extra is true are moon events. For these, stored settings are
 * reloaded and events the user switched off are dropped. Events falling in the sleep window are
 * rescheduled through Settings.setMoonAlarm for wake-up time, and the rest are shown and followed
 * by Settings.makeAlarmSet. Other intents, such as the note reminders BootReceiver schedules, are
 * shown at once from their "time", "text" and "id" extras, and both paths briefly wake the screen
 * and use channel "1".
 */
package ru.nortetia.dara;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.PowerManager;

import java.util.Date;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Each broadcast that shows a notification replaces this reference with a newly acquired lock,
     * which lets go by itself after 10 seconds.
     */
    public static PowerManager.WakeLock wl;

    /**
     * Works in seconds since midnight, with seconds dropped, and both bounds are exclusive. A
     * sleep start below 25200 (07:00) is read as a window inside one day; otherwise the window
     * wraps past midnight. Example: sleep 82800 (23:00), wake 25200, now 02:30 gives 9000, which
     * is not above 82800 but is below 25200, so it returns true.
     */
    private boolean sleepTime() {
        Date now = new Date();
        int hour = now.getHours();
        int minut = now.getMinutes();
        if (Settings.alarmSleepTime < 25200) {    // sleep starts after midnight
            if ((hour * 60 * 60) + (minut * 60) > Settings.alarmSleepTime
                    && (hour * 60 * 60) + (minut * 60) < Settings.alarmWakeTime) {
                return true;
            }
            return false;
        } else {  // sleep spans midnight
            if ((hour * 60 * 60) + (minut * 60) > Settings.alarmSleepTime) {
                return true;
            }
            if ((hour * 60 * 60) + (minut * 60) < Settings.alarmWakeTime) {
                return true;
            }
            return false;
        }
    }

    /**
     * Seconds until the wake time, again from hours and minutes only. After 15:00 (54000 s) the
     * wake time is taken as tomorrow: at 22:00 (79200) with wake 25200 it gives 86400 - 79200 +
     * 25200 = 32400 s. Otherwise it is taken as today: at 02:00 (7200) it gives 18000 s.
     */
    private long timeBeforeWake() {
        Date now = new Date();
        int nowSeconds = (now.getHours() * 60 * 60) + (now.getMinutes() * 60);

        if (nowSeconds > 54000) {
            return (24 * 60 * 60 - nowSeconds) + Settings.alarmWakeTime;
        } else {
            return Settings.alarmWakeTime - nowSeconds;
        }
    }


    /**
     * The code expects every intent to carry extras; a missing "alarmMoonEvent" reads as false and
     * sends the intent down the note path.
     */
    @SuppressLint("InvalidWakeLockTag")
    public void onReceive(Context context, Intent intent) {

        if (intent.getExtras().getBoolean("alarmMoonEvent")) {
            Settings.sPref = context.getSharedPreferences("dara", Context.MODE_PRIVATE);
            Settings.loadSettings();
            int nid = intent.getExtras().getInt("nid");
            // Each event id is tied to its own switch: the two booleans mean off when false, the
            // three ints when 0. A switched-off event returns here with neither a notification nor
            // a reschedule.
            if (nid == -101 && Settings.alarmMoonday == false)
                return;
            if (nid == -102 && Settings.alarmZodiak == false)
                return;
            if (nid == -110 && Settings.alarmNewMoon == 0)
                return;
            if (nid == -120 && Settings.alarmFullMoon == 0)
                return;
            if (nid == -130 && Settings.alarmEkadashi == 0)
                return;

            // Inside the sleep window the same id, time, header and text go back to
            // Settings.setMoonAlarm with a trigger of now plus timeBeforeWake in milliseconds, and
            // nothing is shown now.
            if (sleepTime()) {
                Settings.setMoonAlarm(context, nid, intent.getExtras().getLong("time"),
                        intent.getExtras().getString("header"), intent.getExtras().getString("text"),
                        System.currentTimeMillis() + timeBeforeWake() * 1000);
            } else {

                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Dara");
                wl.acquire(10 * 1000L);
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(nid);

                Intent intentPendingActivity = new Intent(context, MainActivity.class);
                // Request code 1 with FLAG_CANCEL_CURRENT means each moon notification cancels the
                // PendingIntent made for the previous one; the note path uses code 0, so the two
                // kinds never cancel each other's.
                PendingIntent pendingActivity = PendingIntent.getActivity(context, 1,
                        intentPendingActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                Notification.Builder builder = null;
                String NOTIFICATION_CHANNEL_ID = "1";
                // API 26 and later require a channel; creating an existing channel again keeps the
                // importance the user set for it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, context.getResources().getString(R.string.alarm_channel), NotificationManager.IMPORTANCE_HIGH);
                    nm.createNotificationChannel(notificationChannel);
                    builder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID);
                } else {
                    builder = new Notification.Builder(context);
                }
                // The "time" extra, not the current time, is shown as the notification time, and
                // the header serves as both ticker and title.
                builder
                        .setContentIntent(pendingActivity)
                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND)
                        .setSmallIcon(R.drawable.push_small)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
                        .setTicker(intent.getExtras().getString("header"))
                        .setWhen(intent.getExtras().getLong("time"))
                        .setAutoCancel(true)
                        .setContentTitle(intent.getExtras().getString("header"))
                        .setContentText(intent.getExtras().getString("text"));

                Notification notification = builder.build();
                nm.notify(nid, notification);

                // Reached only after a moon notification is posted; dropped and postponed events
                // skip it.
                Settings.makeAlarmSet(context);
            }
        } else {
            // Note reminders skip the settings reload, the switches and the sleep-window check, so
            // they sound at any hour. The "id" extra names both the new notification and the one
            // it replaces.
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Dara");
            wl.acquire(10 * 1000L);

            long timeStamp = intent.getExtras().getLong("time");
            String title = context.getString(R.string.hd_notification);
            String text = intent.getExtras().getString("text");
            int id = intent.getExtras().getInt("id");

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(id);

            Intent intentPendingActivity = new Intent(context, MainActivity.class);
            PendingIntent pendingActivity = PendingIntent.getActivity(context, 0, intentPendingActivity, PendingIntent.FLAG_CANCEL_CURRENT);
            Notification.Builder builder = null;
            String NOTIFICATION_CHANNEL_ID = "1";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, context.getResources().getString(R.string.alarm_channel), NotificationManager.IMPORTANCE_HIGH);
                nm.createNotificationChannel(notificationChannel);
                builder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }
            builder
                    .setContentIntent(pendingActivity)
                    .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND)
                    .setSmallIcon(R.drawable.push_small)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
                    .setTicker(title)
                    .setWhen(timeStamp)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(text);

            Notification notification = builder.build();
            nm.notify(id, notification);
        }
    }
}
