/*
 * Periodic job that keeps the ongoing notification service running while the user has the ongoing
 * notification enabled. scheduleOngoing registers it under a fixed tag that WeatherJobCreator maps
 * back to this class, and cancelOngoing removes every job with that tag.
 */
package solvoza.radarapp.weather.jobs;

import android.content.Intent;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;

import solvoza.radarapp.weather.service.OngoingNotificationService;
import solvoza.radarapp.weather.utils.AppUtils;

import java.util.concurrent.TimeUnit;

public class OngoingNotificationJob extends Job {
    @Override
    protected Result onRunJob(Params params) {
        // Reports FAILURE without starting the service when the setting is off.
        if(AppUtils.isOngoingNotificationEnabled(getContext())){
            OngoingNotificationService.startService(getContext(), new Intent());
            return Result.SUCCESS;
        }else{
            return Result.FAILURE;
        }
    }

    public static void scheduleOngoing() {
        try {
            // setUpdateCurrent(true) replaces an existing job with the same tag, so calling this
            // repeatedly leaves a single periodic job.
            new JobRequest.Builder(WeatherJobCreator.JOB_ONGOING_NOTIFICATION)
                    .setPeriodic(TimeUnit.MINUTES.toMillis(15), TimeUnit.MINUTES.toMillis(5))
                    .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                    .setRequirementsEnforced(true)
                    .setUpdateCurrent(true)
                    .build()
                    .schedule();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void cancelOngoing() {
        JobManager.instance().cancelAllForTag(WeatherJobCreator.JOB_ONGOING_NOTIFICATION);
    }
}
