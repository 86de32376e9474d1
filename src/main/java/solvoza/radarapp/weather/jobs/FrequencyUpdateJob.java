/*
 * Periodic job that refreshes home-screen widgets every 15 minutes while a network is available.
 * It first redraws all widgets, then asks for their data to be refreshed.
 */
package solvoza.radarapp.weather.jobs;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

import solvoza.radarapp.weather.widgets.WidgetHelper;

import java.util.concurrent.TimeUnit;

public class FrequencyUpdateJob extends Job {


    public static void scheduleFrequencyUpdate(){
        try {
            // The job recurs every 15 minutes with a 5-minute flex. Build or scheduling exceptions
            // are printed and swallowed, so callers cannot tell whether scheduling worked.
            new JobRequest.Builder(WeatherJobCreator.JOB_FREQUENCY_UPDATE)
                    .setPeriodic(TimeUnit.MINUTES.toMillis(15), TimeUnit.MINUTES.toMillis(5))
                    .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                    .setRequirementsEnforced(true)
                    .build()
                    .schedule();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Result onRunJob(Params params) {

        // The application context is used so the widget helpers do not hold the job's context.
        WidgetHelper.updateAllWidgets(getContext().getApplicationContext());
        WidgetHelper.refreshWidgetData(getContext().getApplicationContext());

        return Result.SUCCESS;
    }
}
