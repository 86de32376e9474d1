/*
 * Turns the app's two notification features on and off. Daily notifications are three tagged jobs,
 * and stopping cancels them by those same tags. The ongoing notification is shown at once through
 * OngoingNotificationService, then kept fresh by a job and a repeating alarm, and stopping undoes
 * all three.
 */
package solvoza.radarapp.weather.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.NotificationManagerCompat;

import com.evernote.android.job.JobManager;

import solvoza.radarapp.weather.jobs.DailyNotificationJob;
import solvoza.radarapp.weather.jobs.OngoingNotificationJob;
import solvoza.radarapp.weather.receiver.AlarmOngoingNotification;
import solvoza.radarapp.weather.service.OngoingNotificationService;

/**
 * Switches the daily notification (three daily jobs at 6, 12 and 18 h) and the ongoing
 * notification (id 1122, refreshed by OngoingNotificationJob and an AlarmOngoingNotification
 * alarm at the job's 15 minute interval) on and off.
 */
public class NotificationHelper {

    public static void startDailyNotification(Context context) {
        // Each call pairs a tag with an hour. stopDailyNotification cancels by these tags, so a
        // new time slot needs its tag added there too.
        DailyNotificationJob.schedule(DailyNotificationJob.TAG_DAILY_NOTIFICATION_1, 6);
        DailyNotificationJob.schedule(DailyNotificationJob.TAG_DAILY_NOTIFICATION_2, 12);
        DailyNotificationJob.schedule(DailyNotificationJob.TAG_DAILY_NOTIFICATION_3, 18);
    }

    public static void enableDailyNotification(Context context) {
        startDailyNotification(context);
    }

    public static void scheduleDailyNotification(Context context) {
        startDailyNotification(context);
    }

    public static void stopDailyNotification(Context context) {
        JobManager.instance().cancelAllForTag(DailyNotificationJob.TAG_DAILY_NOTIFICATION_1);
        JobManager.instance().cancelAllForTag(DailyNotificationJob.TAG_DAILY_NOTIFICATION_2);
        JobManager.instance().cancelAllForTag(DailyNotificationJob.TAG_DAILY_NOTIFICATION_3);
    }

    public static void disableDailyNotification(Context context) {
        stopDailyNotification(context);
    }

    /**
     * Shows the notification now rather than waiting for the first job or alarm. The alarm first
     * fires 15 minutes later, then repeats every 15 minutes. The elapsed-realtime type does not
     * wake the device, and inexact repeating lets the system batch it.
     */
    public static void startOngoingNotification(Context context) {
        showOngoing(context);
        OngoingNotificationJob.scheduleOngoing();
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, ongoingAlarm(context));
    }

    public static void enableOngoingNotification(Context context) {
        startOngoingNotification(context);
    }

    public static void stopOngoingNotification(Context context) {
        OngoingNotificationJob.cancelOngoing();
        // 1122 must match the id the service posts under, or the notification stays after
        // stopping.
        NotificationManagerCompat.from(context).cancel(1122);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(ongoingAlarm(context));
    }

    private static PendingIntent ongoingAlarm(Context context) {
        // Built the same way each time, with request code 0 and the same receiver, so the
        // PendingIntent made in stop matches the one given at start and the cancel finds the
        // alarm.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmOngoingNotification.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void disableOngoingNotification(Context context) {
        stopOngoingNotification(context);
    }

    public static void showOngoing(Context context) {
        OngoingNotificationService.startService(context, new Intent());
    }

    public static void refreshOngoing(Context context) {
        showOngoing(context);
    }
}
