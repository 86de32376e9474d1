/*
 * Exercises the app's background features under Robolectric: the ongoing notification, daily
 * notifications, boot handling, the lock-screen overlay with audio focus, screen-on triggers and
 * the weather news window. A JobSchedulerImpl shadow records every enqueued JobIntentService work
 * item. work() then claims and counts the items per service, and run() executes a service's
 * onHandleWork on a separate thread while finish() idles the main looper until it completes.
 * Helpers read the posted notifications and overlay views back as text and resource names. Each
 * test starts from reset static state, and the default time zone is restored afterwards.
 */
package solvoza.radarapp.weather.background;

import android.app.*;
import android.app.job.*;
import android.content.*;
import android.media.AudioManager;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.evernote.android.job.*;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;
import com.utility.SharedPreference;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.util.*;
import java.util.concurrent.*;

import solvoza.radarapp.weather.*;
import solvoza.radarapp.weather.activities.*;
import solvoza.radarapp.weather.database.*;
import solvoza.radarapp.weather.jobs.*;
import solvoza.radarapp.weather.models.Location.*;
import solvoza.radarapp.weather.news.*;
import solvoza.radarapp.weather.receiver.*;
import solvoza.radarapp.weather.service.*;
import solvoza.radarapp.weather.utils.*;

import static android.content.Intent.*;
import static android.media.AudioManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static solvoza.radarapp.weather.jobs.DailyNotificationJob.*;

/**
 * The shadow is installed for every test in this class, so all JobIntentService enqueues pass
 * through WorkQueue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackgroundTest.WorkQueue.class)
public class BackgroundTest {
    /** Keeps enqueued JobIntentService work. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkQueue extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Intent> WORK = new ArrayList<>();

        @Implementation
        public int enqueue(JobInfo job, JobWorkItem item) {
            // The copy gets the job's service as its component, so work() can filter items by the
            // service class that will handle them.
            WORK.add(new Intent(item.getIntent()).setComponent(job.getService()));
            return super.enqueue(job, item);
        }
    }

    /**
     * These are the three daily-notification job tags, in the order dailyNotification expects: 6,
     * 12 and 18 hours.
     */
    private static final String[] TAGS = {TAG_DAILY_NOTIFICATION_1, TAG_DAILY_NOTIFICATION_2, TAG_DAILY_NOTIFICATION_3};
    private static final Class<?> ONGOING = OngoingNotificationService.class, NEWS = GetDataNewsService.class;
    private static final String ONGOING_TAG = WeatherJobCreator.JOB_ONGOING_NOTIFICATION, LOCK = LockScreenService.class.getName();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is captured before any test runs, because newsWindow replaces the default zone and
     * tearDown puts this one back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        TestSupport.startStandIns();
        TestSupport.resetDevice();
        // WORK is static, so it is cleared here to keep items from an earlier test out of this
        // test's counts.
        WorkQueue.WORK.clear();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void ongoingNotification() throws Exception {
        firstRun(R.id.tg_notifi_second_settings);
        // Turning the ongoing switch on must set an alarm that targets AlarmOngoingNotification.
        var alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(AlarmOngoingNotification.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        var refresh = run(ONGOING, work(ONGOING, 1).get(0));
        // The service posts the notification before its fetch ends. The loop polls for up to about
        // 5 s while the refresh is still running.
        for (int i = 0; i < 500 && notification(1122) == null; i++) Thread.sleep(10);
        var view = notification(1122).contentView.apply(app, null);
        assertEquals(ApplicationModules.getAddressList(app).get(0).getFormatted_address(), text(view, R.id.tv_address_name));
        assertFalse(text(view, R.id.tv_time_system).isEmpty());
        // Before the fetch ends, the notification shows placeholders: "--" and a placeholder icon.
        assertEquals("--", text(view, R.id.tv_temperature));
        assertEquals("ic_cloudy_min", icon());
        finish(refresh);
        String[] shown = temperature().split("°");
        assertTrue(shown[1].startsWith((AppUtils.isFahrenheit(app) ? "F" : "C") + " ("));
        int t = Integer.parseInt(shown[0]);
        // After the fetch, the text reads like "23°C (…)" and the small icon name is "f" plus the
        // value, or "ft" plus its absolute value when negative, e.g. -5 gives "ft5".
        assertEquals(t < 0 ? "ft" + -t : "f" + t, icon());
        // refresh button, alarm, 15-minute job
        new ClockReceiver().onReceive(app, new Intent("REFRESH_ONGOING_NOTIFICATION"));
        app.sendBroadcast(new Intent().setClass(app, AlarmOngoingNotification.class));
        runJob(ONGOING_TAG);
        // Each of the three triggers enqueues one ongoing work item, three in all.
        work(ONGOING, 3);
        NotificationHelper.disableOngoingNotification(app);
        // Disabling must remove the job, the notification and the alarm together.
        assertEquals(0, jobs(ONGOING_TAG));
        assertNull(notification(1122));
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    @Test
    public void ongoingIconUnitAndCacheRules() throws Exception {
        // Each row holds the Fahrenheit flag, the stored °F value, the expected text and the
        // expected icon. 73.4°F gives 23°C, and the rows expect the icon to stop at f99 for 120°F
        // and at ft130 for -157°C.
        String[][] cases = {{"true", "23.4", "23°F", "f23"}, {"true", "-5.2", "-5°F", "ft5"},
                {"true", "120", "120°F", "f99"}, {"false", "73.4", "23°C", "f23"}, {"false", "-250", "-157°C", "ft130"}};
        for (String[] c : cases) {
            PreferenceHelper.saveStringSPR("KEY_TEMPERATURE_F", c[0], app);
            // Every pass stores new weather, so each case renders from its own freshly saved
            // value.
            seedAddress(c[1]);
            // stored < 15 min ago: no request (none could end here)
            run(ONGOING, new Intent()).get(5, TimeUnit.SECONDS);
            assertEquals(c[2] + " (Clear)", temperature());
            assertEquals(c[3], icon());
        }
    }

    @Test
    public void dailyNotification() throws Exception {
        firstRun(R.id.tgNotifi_settings);
        Intent work = null;
        for (int i = 0; i < 3; i++) {
            // Each daily job carries its start as a millisecond offset: 6, 12 and 18 hours for i =
            // 0, 1, 2.
            assertEquals(TimeUnit.HOURS.toMillis(6 + 6 * i), request(TAGS[i]).getExtras().getLong("EXTRA_START_MS", -1));
            runJob(TAGS[i]);
            // Running a daily job enqueues exactly one DailyNotificationService item, tagged with
            // the hour it stands for.
            work = work(DailyNotificationService.class, 1).get(0);
            assertEquals(6 + 6 * i, work.getIntExtra("HOUR_OF_DAY", -1));
        }
        // Only the last item (hour 18) is handled, so the notification's time must fall at 18
        // o'clock.
        finish(run(DailyNotificationService.class, work));
        var n = notification(1123);
        assertEquals(ApplicationModules.getAddressList(app).get(0).getFormatted_address(), n.extras.getString(Notification.EXTRA_TITLE));
        // The text must read like "23°C / 14°C Clear": two signed temperatures with unit, then a
        // summary.
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).matches("-?\\d+°[CF] / -?\\d+°[CF] .+"));
        assertEquals("18", new java.text.SimpleDateFormat("H").format(n.when));
        NotificationHelper.disableDailyNotification(app);
        assertEquals(0, jobs(TAGS));
    }

    @Test
    public void bootReappliesSettings() {
        seedAddress("73.4");
        set("KEY_ONGOING_NOTIFICATION", false);
        screen(ACTION_BOOT_COMPLETED);
        // With every feature off, a boot must schedule nothing and register no lock-screen
        // receiver.
        assertEquals(0, jobs(ONGOING_TAG) + jobs(TAGS) + receivers(LockScreenReceiver.class));
        work(ONGOING, 0);
        ShadowSettings.setCanDrawOverlays(true);
        WeatherNewsHelper.setEnabled(app, true);
        for (String key : new String[]{"KEY_ONGOING_NOTIFICATION", "KEY_DAILY_NOTIFICATION", "KEY_LOCK_SCREEN"}) set(key, true);
        screen(ACTION_BOOT_COMPLETED);
        work(ONGOING, 1);
        // 4 = one ongoing job plus the three daily jobs.
        assertEquals(4, jobs(ONGOING_TAG) + jobs(TAGS));
        assertEquals(1, receivers(LockScreenReceiver.class));
        assertEquals(1, receivers(ScreenStateReceiver.class));
        screen(ACTION_BOOT_COMPLETED);
        // A further boot must not add a second ongoing job; the daily count is not rechecked here.
        assertEquals("the ongoing job replaces its earlier one", 1, jobs(ONGOING_TAG));
    }

    @Test
    public void lockScreenAndAudioFocus() throws Exception {
        var focus = lockOn();
        for (int change : new int[]{AUDIOFOCUS_LOSS, AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, AUDIOFOCUS_GAIN}) {
            focus.onAudioFocusChange(change);
            // Loss, ducking and regained focus must each start LockScreenService.
            assertEquals(LOCK, shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
        var service = Robolectric.buildService(LockScreenService.class).create().startCommand(0, 1);
        var overlay = overlays(service.get()).get(0);
        assertEquals("Paris", text(overlay, R.id.tv_overlay_address));
        // The overlay converts the seeded 73.4°F and shows 23°C in the default unit.
        assertEquals("23°C", text(overlay, R.id.tv_overlay_temperature));
        overlay.findViewById(R.id.btn_overlay_close).performClick();
        // Index 1 is used because the screen-off broadcast from lockOn is recorded first.
        assertEquals("solvoza.radarapp.weather.weather.unlock", shadowOf(app).getBroadcastIntents().get(1).getAction());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertTrue(overlays(service.get()).isEmpty());
        // transient loss: ringing/call stops it
        for (int mode : new int[]{MODE_NORMAL, MODE_RINGTONE, MODE_IN_CALL}) {
            app.getSystemService(AudioManager.class).setMode(mode);
            focus.onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT);
            // The sleep gives the service time to react before the stopped-service queue is read.
            Thread.sleep(500);
            // Transient loss must stop the service only while ringing or in a call.
            // getNextStoppedService consumes the entry, so each mode is judged on its own.
            assertEquals(mode != MODE_NORMAL, shadowOf(app).getNextStoppedService() != null);
        }
        // switched off: stopped
        set("KEY_LOCK_SCREEN", false);
        screen(ACTION_SCREEN_ON);
        assertEquals(LOCK, shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void screenOnOncePerMinuteAndNews() throws Exception {
        seedAddress("73.4");
        screen(ACTION_SCREEN_ON);
        // The first screen-on enqueues an ongoing refresh. USER_PRESENT within the same minute
        // adds none until last_time_screen_on is moved 61 s back.
        work(ONGOING, 1);
        screen(ACTION_USER_PRESENT);
        work(ONGOING, 0);
        SharedPreference.setLong(app, "last_time_screen_on", System.currentTimeMillis() - 61000);
        screen(ACTION_USER_PRESENT);
        work(ONGOING, 1);
        newsWindow(6);
        ShadowSettings.setCanDrawOverlays(true);
        screen(ACTION_SCREEN_ON);
        // newsWindow(6) opens the window, overlays are allowed, and screen-on enqueues one news
        // item. Running it must show the news overlay for the seeded address.
        finish(run(NEWS, work(NEWS, 1).get(0)));
        idle();
        assertEquals("Paris", text(overlays(app).get(0), R.id.tv_overlay_address));
        screen(ACTION_SCREEN_ON);
        // The second screen-on enqueues no further news work.
        work(NEWS, 0);
        // Only local hours 5 through 8 allow news, so 4 and 9 must fail.
        assertTrue(newsWindow(5) && newsWindow(8));
        assertFalse(newsWindow(4) || newsWindow(9));
        for (Runnable off : new Runnable[]{() -> SharedPreference.setLong(app, "wtnews_5h9h", 0),
                () -> WeatherNewsHelper.setEnabled(app, false), () -> WeatherNewsHelper.setShownToday(app)}) {
            newsWindow(8);
            // Each switch is reset to an open window first, then turned off on its own, and each
            // must by itself block the news.
            off.run();
            assertFalse(WeatherNewsHelper.canShowWeatherNews(app));
        }
    }

    private void firstRun(int toggle) {
        var activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // News is expected to be on by default after a first start.
        assertTrue(WeatherNewsHelper.isEnabled(app));
        // This waits up to 15 s for the first run to resolve a current address before toggling and
        // tapping Done.
        assertTrue(TestSupport.await(() -> ApplicationModules.getCurrentAddress(app) != null, 15000));
        ((CompoundButton) activity.findViewById(toggle)).setChecked(true);
        activity.findViewById(R.id.tvDone).performClick();
        idle();
    }

    /** Current address Paris, fresh weather (°F, Clear), ongoing on. */
    private void seedAddress(String fahrenheit) {
        var address = new Address();
        address.setFormatted_address("Paris");
        address.setGeometry(new Geometry(new Location(48.85, 2.35)));
        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", app);
        set("KEY_CURRENT_LOCATION", true);
        set("KEY_ONGOING_NOTIFICATION", true);
        // Only a currently block is stored, with the given °F value. Its fresh save time keeps the
        // ongoing service from requesting new weather.
        ApplicationModules.getInstance().saveWeatherData(app, "CURRENT_ADDRESS", AppUtils.parseWeatherEntity(
                "{\"currently\":{\"temperature\":" + fahrenheit + ",\"summary\":\"Clear\",\"icon\":\"clear-day\"}}"));
    }

    private void set(String key, boolean on) {
        PreferenceHelper.saveBooleanSPR(key, on, app);
    }

    private AudioManager.OnAudioFocusChangeListener lockOn() {
        seedAddress("73.4");
        set("KEY_LOCK_SCREEN", true);
        // Registering by hand means the screen-off broadcast below reaches the screen receiver.
        BaseApplication.registerScreenReceiver(app);
        screen(ACTION_SCREEN_OFF);
        // Services started during setup are cleared, so the audio-focus loop sees only the starts
        // it causes.
        shadowOf(app).clearStartedServices();
        return shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
    }

    /** News on, flag on, not shown yet, at this hour: can it show? */
    private boolean newsWindow(int hour) {
        // The current UTC hour of the day, e.g. 14 at 14:30 UTC.
        long utcHour = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis()) % 24;
        // This sets the local hour to the requested one. With UTC 14 and hour 6, the offset is -8
        // h, so local time is 06:xx.
        TimeZone.setDefault(new SimpleTimeZone((int) TimeUnit.HOURS.toMillis(hour - utcHour), "news"));
        WeatherNewsHelper.setEnabled(app, true);
        SharedPreference.setLong(app, "wtnews_5h9h", 1);
        // Clearing the shown-day marker makes news count as not yet shown today.
        SharedPreference.setString(app, "KEY_WEATHER_NEWS_SHOWN_DAY", "");
        return WeatherNewsHelper.canShowWeatherNews(app);
    }

    private void screen(String action) {
        app.sendBroadcast(new Intent(action));
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int jobs(String... tags) {
        return Arrays.stream(tags).mapToInt(tag -> JobManager.instance().getAllJobRequestsForTag(tag).size()).sum();
    }

    private JobRequest request(String tag) {
        return JobManager.instance().getAllJobRequestsForTag(tag).iterator().next();
    }

    private long receivers(Class<?> type) {
        return shadowOf(app).getRegisteredReceivers().stream().filter(w -> type.isInstance(w.broadcastReceiver)).count();
    }

    private List<Intent> work(Class<?> service, int expected) {
        var found = new ArrayList<>(WorkQueue.WORK);
        found.removeIf(intent -> !intent.getComponent().getClassName().equals(service.getName()));
        // Claimed items are removed, so the next call counts only work enqueued after this one.
        WorkQueue.WORK.removeAll(found);
        assertEquals(expected, found.size());
        return found;
    }

    /** Runs onHandleWork off the main thread. */
    private Future<?> run(Class<?> service, Intent intent) throws Exception {
        // The service is created through Robolectric so its lifecycle runs before onHandleWork is
        // called directly.
        var instance = Robolectric.buildService((Class) service).create().get();
        var handle = service.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        var task = new FutureTask<>(() -> handle.invoke(instance, intent));
        var thread = new Thread(task);
        // A daemon thread cannot keep the JVM alive if the work never finishes. The test thread
        // stays free to idle the main looper.
        thread.setDaemon(true);
        thread.start();
        return task;
    }

    private void finish(Future<?> task) throws Exception {
        // This waits up to 20 s while idling the main looper. get() then rethrows any failure from
        // onHandleWork.
        assertTrue(TestSupport.await(task::isDone, 20000));
        task.get();
    }

    private void runJob(String tag) {
        var request = request(tag);
        var service = Robolectric.buildService(PlatformJobService.class).get();
        // The request runs directly through android-job's common proxy, without waiting for the
        // scheduler. The idle lets work it posts to the main thread finish.
        new JobProxy.Common(service, new JobCat(tag), request.getJobId()).executeJobRequest(request, null);
        idle();
    }

    private Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private String temperature() {
        return text(notification(1122).contentView.apply(app, null), R.id.tv_temperature);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String icon() {
        // This returns the resource entry name of the small icon, such as "f23", not its numeric
        // id.
        return app.getResources().getResourceEntryName(notification(1122).getSmallIcon().getResId());
    }

    private List<View> overlays(Context context) {
        // This reads the views the shadow window manager holds, which the overlay tests treat as
        // the overlays on screen.
        return ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(WindowManager.class))).getViews();
    }
}
