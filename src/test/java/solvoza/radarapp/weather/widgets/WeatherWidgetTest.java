/*
 * Robolectric tests that drive the home-screen weather widget end to end. A widget is created
 * through the shadow AppWidgetManager, then clicks, broadcasts and option changes are sent to it,
 * and the assertions read the views the host holds for that widget id. Addresses are stored with
 * Preference, and weather is stored either through ApplicationModules or by writing the raw
 * preference JSON. The main looper only advances when a test idles it, so every action is followed
 * by idle() before anything is checked. A refresh runs WidgetService's work on a worker thread
 * while the test keeps pumping the main looper.
 */
package solvoza.radarapp.weather.widgets;

import android.app.Application;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.utility.SharedPreference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import solvoza.radarapp.weather.R;
import solvoza.radarapp.weather.TestSupport;
import solvoza.radarapp.weather.activities.SettingActivity;
import solvoza.radarapp.weather.database.ApplicationModules;
import solvoza.radarapp.weather.database.Preference;
import solvoza.radarapp.weather.models.Location.Address;
import solvoza.radarapp.weather.models.Location.Geometry;
import solvoza.radarapp.weather.models.Location.Location;
import solvoza.radarapp.weather.models.weather.WeatherEntity;
import solvoza.radarapp.weather.service.WidgetService;
import solvoza.radarapp.weather.utils.AppUtils;
import solvoza.radarapp.weather.widgets.hourly.WidgetHourlyService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WeatherWidgetTest.PartialUpdateHost.class)
public class WeatherWidgetTest {
    /** A host applies a partial update onto the views it shows, as a launcher does. */
    @Implements(AppWidgetManager.class)
    public static class PartialUpdateHost extends ShadowAppWidgetManager {
        /**
         * reapply applies only the actions carried by this RemoteViews onto the view already
         * shown, so anything the partial update leaves untouched keeps its earlier value.
         */
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }

    /**
     * The formatted address also serves as the address id under which weather is stored and looked
     * up.
     */
    private static final String PARIS = "Paris, France";
    private Application app;
    private AppWidgetManager manager;
    /**
     * Each test sets this from createWidget before any of the view helpers are used.
     */
    private int id;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(app);
        TestSupport.resetDevice();
    }

    /**
     * Addresses are kept in the order they are added, and next/previous step through that order;
     * in the first test, next goes from Paris to London.
     */
    private void addAddress(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        Preference.addAddress(app, address);
    }

    /**
     * Only the timezone, the offset (hours, as text, e.g. "5.5") and a minimal currently block are
     * given. saveWeatherData stamps the save time, so this weather always counts as fresh.
     */
    private void saveWeather(String addressId, String timezone, String offset) {
        WeatherEntity entity = AppUtils.parseWeatherEntity("{\"timezone\":\"" + timezone + "\",\"offset\":\"" + offset
                + "\",\"currently\":{\"summary\":\"Clear\",\"icon\":\"clear-day\",\"temperature\":50}}");
        ApplicationModules.getInstance().saveWeatherData(app, addressId, entity);
    }

    /**
     * This always looks up the host's current view for the widget, so it still works after the
     * host rebuilds the view.
     */
    private View view(int viewId) {
        return shadowOf(manager).getViewFor(id).findViewById(viewId);
    }

    private String text(int viewId) {
        return ((TextView) view(viewId)).getText().toString();
    }

    /**
     * The idle lets the work posted by the click run before the caller asserts.
     */
    private void click(int viewId) {
        view(viewId).performClick();
        idle();
    }

    /**
     * This runs everything that is due now on the main looper; delayed tasks stay queued.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * These tests take a pending job with id 114 to mean that a widget refresh has been queued.
     */
    private boolean refreshQueued() {
        return shadowOf((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(114) != null;
    }

    /**
     * Only the maximum height is put in the options; the provider's layout choice is driven by
     * that value alone here.
     */
    private void resize(int maxHeight) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeight);
        app.sendBroadcast(new Intent(app, WeatherWidgetProvider.class).setAction(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        idle();
    }

    @Test
    public void widgetShowsMovesRefreshesAndListsTheForecast() throws Exception {
        TestSupport.startStandIns();
        addAddress(PARIS, 48.85, 2.35);
        addAddress("London, UK", 51.5, -0.12);
        // No weather has been stored yet, so the widget draws the address with the "--"
        // placeholder temperature.
        id = shadowOf(manager).createWidget(WeatherWidgetProvider.class, R.layout.widget_weather);
        assertEquals(PARIS, text(R.id.tv_widget_address));
        assertEquals("--", text(R.id.tv_widget_temperature));

        click(R.id.iv_next_widget);
        assertEquals("London, UK", text(R.id.tv_widget_address));
        click(R.id.iv_previous_widget);
        assertEquals(PARIS, text(R.id.tv_widget_address));

        // Refresh: the widget shows its refreshing state and queues WidgetService, run here as the system would.
        // A host that rebuilds the widget meanwhile still shows it whole.
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
        // With recreation on, the shadow rebuilds the view from each update instead of merging it.
        // If the update showing the refreshing state carried only that state, the address would
        // disappear, and the check below would catch it.
        click(R.id.iv_refresh_widget);
        // Recreation is turned off again so that later partial updates merge onto the shown view.
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(false);
        assertEquals(PARIS, text(R.id.tv_widget_address));
        assertEquals(View.VISIBLE, view(R.id.iv_refresh_widget_animation).getVisibility());
        assertTrue(refreshQueued());
        WidgetService service = Robolectric.setupService(WidgetService.class);
        // onHandleWork is not public, so it is called by reflection instead of waiting for the
        // scheduler to run job 114.
        Method work = WidgetService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        // These extras reproduce the ones the refresh tap queues: the refresh action and the id of
        // the address shown.
        Intent intent = new Intent().putExtra("solvoza.radarapp.weather.WIDGET_REFRESH", "solvoza.radarapp.weather.WIDGET_REFRESH")
                .putExtra("ADDRESS_ID", PARIS);
        // The work runs off the test thread while the loop below advances the main looper, so
        // anything it hands to the main thread can complete.
        Thread worker = new Thread(() -> {
            try {
                work.invoke(service, intent);
            } catch (Exception e) {
                // A failure here only ends the worker thread; it then shows up as the isAlive or
                // null-weather assertions failing.
                throw new RuntimeException(e);
            }
        });
        worker.start();
        // This allows at most 300 rounds of 100 ms of looper time with 20 ms real sleeps: 30 s
        // simulated and about 6 s of real waiting.
        for (int i = 0; i < 300 && worker.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // This drains whatever the worker posted just before it finished.
        idle();
        assertFalse(worker.isAlive());
        WeatherEntity saved = ApplicationModules.getInstance().getWeatherData(app, PARIS);
        assertNotNull(saved);
        assertEquals(View.GONE, view(R.id.iv_refresh_widget_animation).getVisibility());
        // The stored temperature is in Fahrenheit and the widget shows rounded Celsius; for
        // example, 50 °F is drawn as "10°C".
        long celsius = Math.round(AppUtils.fahrenheitToCelsius(saved.getCurrently().getTemperature()));
        assertEquals(celsius + "°C", text(R.id.tv_widget_temperature));
        // London has no weather yet: none of Paris's is left on it.
        click(R.id.iv_next_widget);
        // The three texts joined must equal "--", so the temperature is the placeholder and the
        // summary and wind are both empty.
        assertEquals("--", text(R.id.tv_widget_temperature) + text(R.id.tv_widget_summary) + text(R.id.tv_widget_wind));
        assertNull(((ImageView) view(R.id.iv_widget_icon)).getDrawable());
        // This returns to Paris, whose weather the hourly list below reads.
        click(R.id.iv_previous_widget);

        // The hourly list pages through the stored hours; a row's "next" moves it on.
        RemoteViewsService.RemoteViewsFactory hourly = Robolectric.setupService(WidgetHourlyService.class)
                .onGetViewFactory(new Intent().putExtra("appWidgetId", id));
        // Rows are produced only after onDataSetChanged, and one page holds 4 hours.
        hourly.onDataSetChanged();
        assertEquals(4, hourly.getCount());
        // This is the broadcast a row's next action sends. It moves the page on by 4, so the first
        // row afterwards is the fifth stored hour, at index 4.
        app.sendBroadcast(new Intent(app, WeatherWidgetProvider.class).putExtra("appWidgetId", id)
                .putExtra("solvoza.radarapp.weather.WIDGET_ACTION", "solvoza.radarapp.weather.WIDGET_HOURLY_NEXT"));
        idle();
        hourly.onDataSetChanged();
        // Applying with a null parent inflates the row on its own so its text can be read.
        View fifthRow = hourly.getViewAt(0).apply(app, null);
        SimpleDateFormat hour = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // Hours are shown in the address's own zone, so the expected text is formatted in the
        // stored timezone.
        hour.setTimeZone(TimeZone.getTimeZone(saved.getTimezone()));
        // Hour times are stored in seconds, hence the × 1000.
        assertEquals(hour.format(new Date(saved.getHourly().getData().get(4).getTime() * 1000)),
                ((TextView) fifthRow.findViewById(R.id.tv_item_time)).getText().toString());

        // Date tap opens the calendar; with the alarm tap turned off, the hour opens the settings.
        click(R.id.tv_widget_date);
        // An ACTION_VIEW intent is what the date tap starts.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        // With the alarm tap turned off, the hour tap falls through to the settings screen.
        SharedPreference.setBoolean(app, WidgetSettings.KEY_ALARM_CLICK, false);
        click(R.id.tv_widget_hour);
        assertEquals(SettingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Power save shows the warning, whose tap explains it; the clock tick redraws (dark background).
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        // The dark-background switch is written straight under its raw preference key.
        SharedPreference.setBoolean(app, "KEY_DARK_BACKGROUND_ENABLE", true);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // The redraw after the tick is awaited for up to 5 s instead of being checked right away.
        assertTrue(TestSupport.await(() -> view(R.id.iv_widget_warning).getVisibility() == View.VISIBLE, 5000));
        // getCreatedFromResId confirms that the background was drawn from the dark drawable
        // resource.
        assertEquals(R.drawable.dark_widget_bg, shadowOf(((ImageView) view(R.id.iv_background_widget)).getDrawable()).getCreatedFromResId());
        click(R.id.iv_widget_warning);
        assertEquals(app.getString(R.string.msg_power_save_mode_is_active), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAddressTheEmptyViewOpensSettings() {
        // No address has been added, so the provider draws the not-found view.
        id = shadowOf(manager).createWidget(WeatherWidgetProvider.class, R.layout.widget_weather);
        assertEquals(app.getString(R.string.lbl_location_not_found), text(R.id.tv_location_not_found));
        click(R.id.rl_widget);
        assertEquals(SettingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resizeShowsMoreAtTheTwoRowThresholds() {
        addAddress(PARIS, 48.85, 2.35);
        id = shadowOf(manager).createWidget(WeatherWidgetProvider.class, R.layout.widget_weather);
        // Each row is a max height followed by the expected details, hourly and daily visibility.
        // The heights sit on either side of the cut points, so the first cut lies in (197, 224]
        // and the second in (224, 270]; the exact values are not pinned.
        int[][] cases = {{197, View.GONE, View.GONE, View.GONE}, {224, View.VISIBLE, View.VISIBLE, View.GONE},
                {270, View.VISIBLE, View.VISIBLE, View.VISIBLE}};
        // The cases run from smallest to largest height, so each resize has to reveal views that
        // the previous one hid.
        for (int[] c : cases) {
            resize(c[0]);
            assertEquals("details at " + c[0], c[1], view(R.id.ll_widget_details).getVisibility());
            assertEquals("hourly at " + c[0], c[2], view(R.id.widget_hourly_list).getVisibility());
            assertEquals("daily at " + c[0], c[3], view(R.id.widget_daily_list).getVisibility());
        }
    }

    @Test
    public void hourFollowsTheAddressTimeZone() {
        addAddress(PARIS, 48.85, 2.35);
        // A stored offset that disagrees with the zone is replaced in daylight time only.
        saveWeather(PARIS, "Europe/Paris", "5");
        long before = System.currentTimeMillis();
        // The time is taken before drawing so the check can accept either the minute at this point
        // or the one current at assertion time.
        id = shadowOf(manager).createWidget(WeatherWidgetProvider.class, R.layout.widget_weather);
        TimeZone paris = TimeZone.getTimeZone("Europe/Paris");
        // In summer, the zone's own +2 h (7,200,000 ms) is expected; in winter, the stored 5 h
        // (18,000,000 ms) is kept.
        assertHourShown(before, paris.inDaylightTime(new Date(before)) ? paris.getOffset(before) : 5 * 3600000L);
        // A half-hour zone without daylight time keeps its stored offset.
        saveWeather(PARIS, "Asia/Kolkata", "5.5");
        before = System.currentTimeMillis();
        // This redraws every placed widget with the newly stored weather.
        WidgetHelper.updateWidgets(app);
        idle();
        // 5.5 h × 3,600,000 = 19,800,000 ms. Kolkata has no daylight time, so the stored offset is
        // used as it stands.
        assertHourShown(before, 19800000L);
    }

    // The minute may turn while the widget is drawn.
    private void assertHourShown(long before, long offset) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // Formatting in UTC after adding the offset by hand yields the wall-clock time the widget
        // should show.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String shown = text(R.id.tv_widget_hour);
        assertTrue(shown, shown.equals(format.format(new Date(before + offset)))
                || shown.equals(format.format(new Date(System.currentTimeMillis() + offset))));
    }

    @Test
    public void drawingRefreshesOnlyStaleWeather() throws Exception {
        addAddress(PARIS, 48.85, 2.35);
        // Weather 29 minutes old is still fresh, so drawing the widget must not queue a refresh.
        storeWeatherAged(29);
        id = shadowOf(manager).createWidget(WeatherWidgetProvider.class, R.layout.widget_weather);
        assertFalse(refreshQueued());
        // At 31 minutes it counts as stale, so the staleness limit lies somewhere between the two
        // ages.
        storeWeatherAged(31);
        WidgetHelper.updateWidgets(app);
        idle();
        assertTrue(refreshQueued());
    }

    @Test
    public void aCurrentLocationRefreshWithoutLocationUseEndsAtOnce() throws Exception {
        Address here = new Address();
        // This address has no coordinates and the app holds no location permission here, so the
        // refresh cannot obtain a position.
        here.isCurrentAddress = true;
        WidgetService service = Robolectric.setupService(WidgetService.class);
        service.refreshWidget(here);
        // Two seconds of looper time is enough; the assertion message says the alternative would
        // be holding busy for two minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // busy is private, so it is read by reflection.
        Field busy = WidgetService.class.getDeclaredField("busy");
        busy.setAccessible(true);
        assertFalse("finished, not held for two minutes", busy.getBoolean(service));
    }

    // saveWeatherData stamps the time of saving, so aged weather is written as it is stored.
    private void storeWeatherAged(int minutes) throws Exception {
        // The stored weather is a JSON map from address id to weather JSON. This new map holds
        // only Paris, so it replaces whatever was stored before.
        String json = "{\"timezone\":\"Europe/Paris\",\"offset\":\"1\",\"currently\":{\"icon\":\"rain\",\"temperature\":50},"
                + "\"updatedTime\":" + (System.currentTimeMillis() - minutes * 60000L) + "}";
        SharedPreference.setString(app, "solvoza.radarapp.weatherWEATHER_DATA", new JSONObject().put(PARIS, json).toString());
    }
}
