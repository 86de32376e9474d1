/*
 * Runs a daily job that starts DailyNotificationService with an hour-of-day extra. It uses one job
 * class for three schedules told apart by tag. schedule registers a tag with a five-minute daily
 * window that needs a network connection. onRunDailyJob maps the tag back to 6, 12 or 18 and
 * passes that hour on.
 */
package solvoza.radarapp.weather.jobs;

import android.content.Intent;

import com.evernote.android.job.DailyJob;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

import solvoza.radarapp.weather.service.DailyNotificationService;

import java.util.concurrent.TimeUnit;

public class DailyNotificationJob extends DailyJob {
    public static final String TAG_DAILY_NOTIFICATION_1 = "DailyNotificationJob_1";
    public static final String TAG_DAILY_NOTIFICATION_2 = "DailyNotificationJob_2";
    public static final String TAG_DAILY_NOTIFICATION_3 = "DailyNotificationJob_3";

    /**
     * The hour is measured from midnight, e.g. hourOfDay 12 gives a window from 43,200,000 ms to
     * 43,500,000 ms. Enforced requirements mean the job waits for connectivity instead of running
     * without it.
     */
    public static void schedule(String tag, int hourOfDay) {
        JobRequest.Builder builder = new JobRequest.Builder(tag)
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setRequirementsEnforced(true);
        // Daily run window: from the given hour to five minutes after it
        DailyJob.schedule(builder, TimeUnit.HOURS.toMillis(hourOfDay),
                TimeUnit.HOURS.toMillis(hourOfDay) + TimeUnit.MINUTES.toMillis(5));
    }

    @Override
    protected DailyJobResult onRunDailyJob(Job.Params params) {
        // Tag 1, and any tag not matched below, falls through to 6.
        int hour = 6;
        switch (params.getTag()) {
            case TAG_DAILY_NOTIFICATION_2:
                hour = 12;
                break;

            case TAG_DAILY_NOTIFICATION_3:
                hour = 18;
                break;
        }
        // The intent carries only the hour extra; the service decides what to show from it.
        Intent intent = new Intent();
        intent.putExtra("HOUR_OF_DAY", hour);

        DailyNotificationService.startService(getContext(), intent);
        return DailyJobResult.SUCCESS;
    }
}
