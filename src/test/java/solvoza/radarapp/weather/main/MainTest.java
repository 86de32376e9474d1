package solvoza.radarapp.weather.main;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evernote.android.job.JobManager;
import com.utility.SharedPreference;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import solvoza.radarapp.weather.MainActivity;
import solvoza.radarapp.weather.R;
import solvoza.radarapp.weather.TestSupport;
import solvoza.radarapp.weather.activities.SettingActivity;
import solvoza.radarapp.weather.adapter.DailyChartAdapter;
import solvoza.radarapp.weather.database.ApplicationModules;
import solvoza.radarapp.weather.database.Preference;
import solvoza.radarapp.weather.database.PreferenceHelper;
import solvoza.radarapp.weather.jobs.DailyNotificationJob;
import solvoza.radarapp.weather.models.Event;
import solvoza.radarapp.weather.models.Location.Address;
import solvoza.radarapp.weather.models.Location.Geometry;
import solvoza.radarapp.weather.models.Location.Location;
import solvoza.radarapp.weather.radar.RadarActivity;
import solvoza.radarapp.weather.widgets.WidgetSettings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private static final String CACHE = "solvoza.radarapp.weatherWEATHER_DATA";
    private Application app;

    @Before
    public void setUp() {
        TestSupport.startStandIns();
        app = RuntimeEnvironment.getApplication();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    // As after first-run settings: the current address (first in the list), remembered.
    private void savedUser(String name, double lat, double lng) {
        Address a = new Address();
        a.setFormatted_address(name);
        a.setCountry_code("US");
        a.setGeometry(new Geometry(new Location(lat, lng)));
        PreferenceHelper.saveObjectSPR(a, "KEY_OBJECT_ADDRESS", app);
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
    }

    // A stored forecast for the current address, updatedMillis ago (°F, three days).
    private void cache(long ageMillis) throws Exception {
        String w = "{\"timezone\":\"America/New_York\",\"offset\":\"-5\",\"updatedTime\":" + (System.currentTimeMillis() - ageMillis)
                + ",\"currently\":{\"temperature\":50,\"summary\":\"Stored\"},\"daily\":{\"data\":["
                + "{\"temperatureMin\":32,\"temperatureMax\":50},{\"temperatureMin\":41,\"temperatureMax\":59},{\"temperatureMin\":50,\"temperatureMax\":68}]}}";
        SharedPreference.setString(app, CACHE, new JSONObject().put("CURRENT_ADDRESS", w).toString());
    }

    @Test
    public void firstRunSettings() {
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ToggleButton f = a.findViewById(R.id.tgTemperature_setting);
        for (int id : new int[]{R.id.tgTemperature_setting, R.id.tg_format_time_setting, R.id.tgLock_settings, R.id.tgNotifi_settings, R.id.tg_notifi_second_settings}) {
            ToggleButton t = a.findViewById(id);
            assertTrue(t.getTextOn().length() > 0 && t.getTextOff().length() > 0);
        }
        // loopback is New York for the stand-in's IP lookup
        assertTrue(TestSupport.await(f::isChecked, 20000));
        assertEquals("mph", text(a, R.id.tv_wind_speed_format));
        assertEquals("US", ApplicationModules.getCurrentAddress(a).getCountry_code());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_share_location_data_description).getVisibility());

        a.findViewById(R.id.rl_wind_speed_format).performClick();
        assertEquals("[mph, km/h, m/s, knot, ft/s]", dialog().getItems().toString());
        RecyclerView rows = dialog().getRecyclerView();
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 1000);
        rows.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("m/s", text(a, R.id.tv_wind_speed_format));
        assertEquals("Ms", SharedPreference.getString(a, "WIND_SPEED_UNIT", ""));

        a.findViewById(R.id.tvDone).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("true", PreferenceHelper.getStringKey("KEY_REMEMBER", a));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_TEMPERATURE_F", a));
        assertTrue(SharedPreference.getString(a, "KEY_SETTINGS", "").contains("\"isTemperatureF\":true"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void secondLaunchGoesToMainWithWidgetLocation() {
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        Intent in = new Intent(app, SettingActivity.class).putExtra("KEY_LOCATION_WIDGET", "Paris");
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class, in).create().get();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Paris", next.getStringExtra("KEY_LOCATION_WIDGET"));
        assertTrue(next.getBooleanExtra("KEY_HAS_WIDGET", false));
        assertTrue(a.isFinishing());
    }

    @Test
    public void countryRulesAndNotificationBranch() {
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).create().get();
        a.onSuccess(solvoza.radarapp.weather.network.RequestType.CURRENT_LOCATION_IP,
                "{\"country_code\":\"GB\",\"city\":\"London\",\"country\":\"UK\",\"latitude\":51.5,\"longitude\":-0.12}", "");
        // GB: mph, not °F, share offered
        assertFalse(((ToggleButton) a.findViewById(R.id.tgTemperature_setting)).isChecked());
        assertEquals("mph", text(a, R.id.tv_wind_speed_format));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_share_location_data_description).getVisibility());
        a.findViewById(R.id.tvDone).performClick();
        assertEquals(app.getString(R.string.txt_enable_notification), ShadowToast.getTextOfLatestToast());
        assertTrue(JobManager.instance().getAllJobRequestsForTag(DailyNotificationJob.TAG_DAILY_NOTIFICATION_1).isEmpty());

        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(true);
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "false", app);
        SettingActivity b = Robolectric.buildActivity(SettingActivity.class).create().get();
        b.onSuccess(solvoza.radarapp.weather.network.RequestType.CURRENT_LOCATION_IP,
                "{\"country_code\":\"JP\",\"city\":\"Tokyo\",\"country\":\"Japan\",\"latitude\":35.6,\"longitude\":139.6}", "");
        assertEquals(View.GONE, b.findViewById(R.id.tv_share_location_data_description).getVisibility());
        b.findViewById(R.id.tgNotifi_settings).performClick();
        b.findViewById(R.id.tvDone).performClick();
        for (String tag : new String[]{DailyNotificationJob.TAG_DAILY_NOTIFICATION_1, DailyNotificationJob.TAG_DAILY_NOTIFICATION_2, DailyNotificationJob.TAG_DAILY_NOTIFICATION_3}) {
            assertEquals(1, JobManager.instance().getAllJobRequestsForTag(tag).size());
        }
    }

    @Test
    public void mainScreen() {
        savedUser("New York, NY", 40.71, -74.0);
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(m.findViewById(R.id.toolbar));
        assertNotNull(m.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer));
        assertTrue(TestSupport.await(() -> m.findViewById(R.id.progress_loading).getVisibility() == View.GONE, 20000));
        assertEquals(View.GONE, m.findViewById(R.id.rl_splash).getVisibility());
        assertEquals("New York, NY", text(m, R.id.tv_address_name));
        assertTrue(text(m, R.id.tv_temperature), text(m, R.id.tv_temperature).matches("-?\\d+°C"));
        assertFalse(text(m, R.id.tv_summary).isEmpty());
        assertEquals(8, ((RecyclerView) m.findViewById(R.id.rv_daily_chart)).getAdapter().getItemCount());
        assertNotNull(ApplicationModules.getInstants().getWeatherData(m, "CURRENT_ADDRESS"));

        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE_F", "true", m);
        m.refreshSettings();
        assertTrue(text(m, R.id.tv_temperature).endsWith("°F"));
        m.showWeatherRadar();
        Intent radar = shadowOf(m).getNextStartedActivity();
        assertEquals(RadarActivity.class.getName(), radar.getComponent().getClassName());
        assertEquals("New York, NY", radar.getStringExtra("ADDRESS_NAME"));
        m.updateNewsState(true);
        assertTrue(m.newsTurnOffPending);

        SharedPreference.setBoolean(m, "KEY_DARK_BACKGROUND_ENABLE", true);
        EventBus.getDefault().post(Event.DARK_BACKGROUND_ENABLE);
        assertEquals(View.VISIBLE, m.findViewById(R.id.iv_dark_background).getVisibility());
        EventBus.getDefault().post(Event.CHECK_AUTO_START_MANAGER);
        View warning = m.findViewById(R.id.iv_warning_auto_start_manager);
        assertEquals(View.VISIBLE, warning.getVisibility());
        warning.performClick();
        assertEquals(app.getString(R.string.lbl_enable_auto_start_content), dialog().getContentView().getText().toString());

        // a second open within 15 minutes draws the stored forecast with no request
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.progress_loading).getVisibility());
        assertEquals(text(m, R.id.tv_temperature), text(again, R.id.tv_temperature));
    }

    @Test
    public void widgetSettings() {
        savedUser("New York, NY", 40.71, -74.0);
        Intent in = new Intent(app, MainActivity.class).putExtra("OPEN_WIDGET_SETTINGS", "OPEN_WIDGET_SETTINGS");
        Robolectric.buildActivity(MainActivity.class, in).setup();
        MaterialDialog d = dialog();
        assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(d.getSelectedIndices()));
        d.setSelectedIndices(new Integer[]{0, 2});
        d.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(WidgetSettings.isSettingIconEnabled(app));
        assertFalse(WidgetSettings.isCalendarClickEnabled(app));
        assertTrue(WidgetSettings.isAlarmClickEnabled(app));
    }

    @Test
    public void locationScreen() {
        savedUser("New York, NY", 40.71, -74.0);
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = m.findViewById(R.id.drawer_layout);
        m.findViewById(R.id.llLocation).performClick();
        assertEquals(View.VISIBLE, m.findViewById(R.id.ll_location_screen).getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));

        TextView search = m.findViewById(R.id.et_search_location);
        ListView list = m.findViewById(R.id.lv_search_location);
        search.setText("Toronto");
        assertTrue(TestSupport.await(() -> list.getCount() > 0, 20000));
        assertEquals("Toronto, Ontario, Canada", list.getItemAtPosition(0));
        search.setText(" ");
        TestSupport.await(() -> false, 300);
        assertEquals(0, list.getCount());

        // the online result was stored: a local search finds it now
        assertTrue(TestSupport.await(() -> SharedPreference.getString(m, "ADDRESS_SEARCHED", "").contains("Toronto"), 5000));
        List<Address> local = new ArrayList<>();
        ApplicationModules.getInstants().searchLocal(m, "toron", (q, found) -> local.addAll(found));
        assertTrue(TestSupport.await(() -> !local.isEmpty(), 5000));

        search.setText("Toronto");
        assertTrue(TestSupport.await(() -> list.getCount() > 0, 20000));
        list.performItemClick(null, 0, 0);
        assertEquals("Toronto, Ontario, Canada", Preference.getAddressList(m).get(0).getFormatted_address());
        assertEquals(View.VISIBLE, m.findViewById(R.id.ll_home).getVisibility());
        assertEquals("Toronto, Ontario, Canada", text(m, R.id.tv_address_name));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
        assertTrue(TestSupport.await(() -> text(m, R.id.tv_temperature).endsWith("°C"), 20000));
    }

    @Test
    public void homeRules() throws Exception {
        savedUser("New York, NY", 40.71, -74.0);
        Address paris = new Address();
        paris.setFormatted_address("Paris, France");
        paris.setGeometry(new Geometry(new Location(48.85, 2.35)));
        Preference.addAddress(app, paris);
        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE_F", "true", app);
        // the widget's address wins over the first one; an unknown one falls back to the first
        Intent in = new Intent(app, MainActivity.class).putExtra("KEY_LOCATION_WIDGET", "Paris, France");
        assertEquals("Paris, France", text(Robolectric.buildActivity(MainActivity.class, in).setup().get(), R.id.tv_address_name));
        in.putExtra("KEY_LOCATION_WIDGET", "Nowhere");

        // fresh cache: drawn at once, no request; chart bars scaled over 32..68 °F in 120px
        cache(60 * 1000);
        MainActivity m = Robolectric.buildActivity(MainActivity.class, in).setup().get();
        assertEquals("New York, NY", text(m, R.id.tv_address_name));
        assertEquals(View.GONE, m.findViewById(R.id.progress_loading).getVisibility());
        TestSupport.await(() -> false, 1000);
        assertEquals("Stored", text(m, R.id.tv_summary));
        RecyclerView rv = m.findViewById(R.id.rv_daily_chart);
        DailyChartAdapter adapter = (DailyChartAdapter) rv.getAdapter();
        int[][] expected = {{54, 54}, {54, 27}, {54, 0}};
        for (int i = 0; i < 3; i++) {
            DailyChartAdapter.DailyChartViewHolder h = adapter.createDailyViewHolder(rv, 0);
            adapter.bindDailyItem(h, i);
            assertEquals(expected[i][0], h.chartImage.getLayoutParams().height);
            assertEquals(expected[i][1], ((android.widget.LinearLayout.LayoutParams) h.maxTempText.getLayoutParams()).topMargin);
        }

        // stale cache (16 minutes): drawn, then replaced by the stand-in's forecast
        cache(16 * 60 * 1000);
        MainActivity stale = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(TestSupport.await(() -> !text(stale, R.id.tv_summary).equals("Stored"), 20000));
        assertEquals(8, ((RecyclerView) stale.findViewById(R.id.rv_daily_chart)).getAdapter().getItemCount());
    }
}
