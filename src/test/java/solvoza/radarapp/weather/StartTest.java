/*
 * Checks what a cold start sets up. After resetting leftover static state,
 * BaseApplication.onCreate must schedule exactly one frequency-update job and no
 * ongoing-notification job, and the launch intent must resolve to SettingActivity with its Done
 * button shown. After two preferences are switched on, a second onCreate must add one
 * ongoing-notification job, one matching pending JobScheduler job and one registered
 * LockScreenReceiver.
 */
package solvoza.radarapp.weather;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;

import com.evernote.android.job.JobManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import solvoza.radarapp.weather.activities.SettingActivity;
import solvoza.radarapp.weather.database.PreferenceHelper;
import solvoza.radarapp.weather.jobs.WeatherJobCreator;
import solvoza.radarapp.weather.receiver.LockScreenReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1, the start: the launcher intent opens the settings inside BaseApplication, which sets up its jobs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensSettingsAndTheAppSchedulesItsWork() throws Exception {
        TestSupport.startStandIns();
        // Robolectric recreates the app per test, but android-job and the other statics keep
        // earlier state. Without this reset, the job counts below could include jobs from other
        // tests.
        TestSupport.resetDevice();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BaseApplication);
        // onCreate is called here explicitly so the job counts are measured right after it runs.
        app.onCreate();
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag(WeatherJobCreator.JOB_FREQUENCY_UPDATE).size());
        assertEquals(0, JobManager.instance().getAllJobRequestsForTag(WeatherJobCreator.JOB_ONGOING_NOTIFICATION).size());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent is passed to a fixed class and then checked against it, confirming the
        // manifest's launcher is SettingActivity.
        Activity activity = Robolectric.buildActivity(SettingActivity.class, launch).setup().get();
        assertEquals(SettingActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(activity.findViewById(R.id.tvDone).isShown());

        // With the ongoing notification and the lock screen on, a new start shows 1122 and listens to the screen.
        PreferenceHelper.saveBooleanSPR("KEY_ONGOING_NOTIFICATION", true, app);
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        // A second onCreate reads the new preferences. The frequency job is not recounted, since
        // the test only checks the new work.
        app.onCreate();
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag(WeatherJobCreator.JOB_ONGOING_NOTIFICATION).size());
        // android-job's request and the platform JobScheduler are both checked, so the job must
        // actually reach the system scheduler.
        assertEquals(1, app.getSystemService(JobScheduler.class).getAllPendingJobs().stream()
                .filter(job -> job.getService().getClassName().endsWith("OngoingNotificationService")).count());
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.broadcastReceiver instanceof LockScreenReceiver).count());
    }
}
