/*
 * Sets up process-wide state when Android creates the app process: it stores itself as the static
 * instance, schedules background jobs, prepares news and widgets, and turns on the ongoing
 * notification and lock-screen listening when the settings allow them. A Volley queue on the same
 * instance is built on first use and serves network requests for the rest of the app. Startup
 * stops early, killing the process, when resources are unavailable. The static running flag
 * changes only when callers invoke markRunning or markStopped.
 */
package solvoza.radarapp.weather;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Process;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.evernote.android.job.JobManager;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import solvoza.radarapp.weather.jobs.FrequencyUpdateJob;
import solvoza.radarapp.weather.jobs.WeatherJobCreator;
import solvoza.radarapp.weather.jobs.OngoingNotificationJob;
import solvoza.radarapp.weather.news.WeatherNewsHelper;
import solvoza.radarapp.weather.utils.AppContextProvider;
import solvoza.radarapp.weather.utils.NotificationHelper;
import solvoza.radarapp.weather.utils.AppUtils;
import solvoza.radarapp.weather.receiver.LockScreenReceiver;
import solvoza.radarapp.weather.service.CheckScreenStateService;
import solvoza.radarapp.weather.widgets.WidgetHelper;

public class BaseApplication extends MultiDexApplication {
    public static final String TAG = BaseApplication.class.getSimpleName();
    public static boolean sessionFlag;
    private static boolean running = false;

    public static boolean isRunning() {
        return running;
    }

    public static void markRunning() {
        running = true;
    }

    public static void markStopped() {
        running = false;
    }

    private RequestQueue requestQueue;
    private static BaseApplication instance;

    /**
     * Returns the object assigned in onCreate; only when called before onCreate does it build a
     * new, separate instance.
     */
    public static synchronized BaseApplication getInstance() {
        if (instance == null)
            instance = new BaseApplication();
        return instance;
    }

    public RequestQueue getRequestQueue() {
        // Built on first use and reused afterwards, with the application context so the queue does
        // not hold on to an activity.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // A null or empty tag falls back to TAG, so untagged requests share one tag that Volley
        // can cancel together.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        DebugLog.DEBUG = false;


        if (isReplacingApp()) {
            return;
        }


        try {
            // The job creator must be registered before any job is scheduled, since JobManager
            // builds jobs through its creators; a failure here is logged and the remaining setup
            // still runs.
            JobManager.create(this)
                    .addJobCreator(new WeatherJobCreator());

            FrequencyUpdateJob.scheduleFrequencyUpdate();
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        SharedPreference.setPreferenceMode(this, SharedPreference.PreferenceMode.MODE_DEFAULT);

        WeatherNewsHelper.init(this);

        WeatherNewsHelper.prepare(this);
        //init widget
        WidgetHelper.initWidgets(this);
        WidgetHelper.updateWidgets(this);

        // Periodic widget work is only scheduled on API 21 and newer; older devices get just the
        // initial update above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WidgetHelper.scheduleWidgetUpdate(this);
            WidgetHelper.scheduleWidgetRefresh(this);
        }

        //notification
        if (AppUtils.isOngoingNotificationEnabled(this)) {
            NotificationHelper.showOngoing(this);

            OngoingNotificationJob.scheduleOngoing();
        }


        if (AppUtils.isLockScreenEnabled(this)) {
            registerScreenReceiver(this);
        }

    }

    public static void registerScreenReceiver(Context context) {
        try {
            // Below Android 8.0 a background service watches the screen; from 8.0 on, screen
            // on/off broadcasts reach only receivers registered at runtime, so one is registered
            // on the application context, which lives as long as the process.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                context.startService(new Intent(context, CheckScreenStateService.class));
                return;
            }

            IntentFilter filter = null;
            try {
                filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                filter.addAction(Intent.ACTION_USER_PRESENT);
                LockScreenReceiver mRecipientReceiver = new LockScreenReceiver();
                context.getApplicationContext().registerReceiver(mRecipientReceiver, filter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    private boolean isReplacingApp() {
        // Null resources mean the process cannot be used, so it is killed and returning true makes
        // onCreate stop before any setup.
        if (getResources() == null) {
            DebugLog.loge("app is replacing...kill");
            Process.killProcess(Process.myPid());
            return true;
        }
        return false;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        AppContextProvider.update(this);
    }


}
