/*
 * Maps job tags to job instances for the job library. The tag constants here and in
 * DailyNotificationJob must match the tags used when scheduling, or the scheduled job cannot be
 * created.
 */
package solvoza.radarapp.weather.jobs;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class WeatherJobCreator implements JobCreator {
    public static final String JOB_ONGOING_NOTIFICATION = "job_ongoing_notification_tag";
    public static final String JOB_FREQUENCY_UPDATE = "job_frequency_update_tag";

    @Override
    public Job create(String tag) {
        // All three daily tags build the same class; the job reads its own tag at run time to pick
        // the hour.
        switch (tag) {
            case DailyNotificationJob.TAG_DAILY_NOTIFICATION_1:
            case DailyNotificationJob.TAG_DAILY_NOTIFICATION_2:
            case DailyNotificationJob.TAG_DAILY_NOTIFICATION_3:
                return new DailyNotificationJob();
            case JOB_ONGOING_NOTIFICATION:
                return new OngoingNotificationJob();
            case JOB_FREQUENCY_UPDATE:
                return new FrequencyUpdateJob();
            default:
                // Under the JobCreator contract, null means this creator does not handle the tag.
                return null;
        }
    }
}
