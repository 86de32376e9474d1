/*
 * Drives the settings and main screens under Robolectric. Each test seeds preferences or a cached
 * forecast through the helpers, builds an activity and works its views. It then checks text,
 * visibility, started intents, stored preferences and scheduled jobs. setUp calls
 * TestSupport.startStandIns and resetDevice before every test, so answers such as the IP lookup
 * placing the device in New York are available. open runs the full lifecycle while created stops
 * after onCreate, and dialog() reads whichever dialog appeared last, so read it right after the
 * click that opens it.
 */
package solvoza.radarapp.weather.main;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.*;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evernote.android.job.JobManager;
import com.utility.SharedPreference;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;
import java.util.stream.IntStream;

import solvoza.radarapp.weather.*;
import solvoza.radarapp.weather.activities.SettingActivity;
import solvoza.radarapp.weather.adapter.DailyChartAdapter;
import solvoza.radarapp.weather.database.*;
import solvoza.radarapp.weather.models.Event;
import solvoza.radarapp.weather.models.Location.*;
import solvoza.radarapp.weather.radar.RadarActivity;
import solvoza.radarapp.weather.receiver.LockScreenReceiver;
import solvoza.radarapp.weather.widgets.WidgetSettings;

import static android.support.v4.view.GravityCompat.START;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static solvoza.radarapp.weather.jobs.DailyNotificationJob.*;
import static solvoza.radarapp.weather.network.RequestType.CURRENT_LOCATION_IP;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Set in setUp; serves as the context for preference writes and for the shadow notification
     * and receiver lookups.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.startStandIns();
        TestSupport.resetDevice();
        app = RuntimeEnvironment.getApplication();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int vis(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Casts the dialog Robolectric saw last; if that dialog is not a MaterialDialog the cast
     * throws.
     */
    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * setup() takes the activity through create, start and resume, so work begun on resume has
     * already started when this returns.
     */
    private static <T extends Activity> T open(Class<T> c, Intent in) {
        return Robolectric.buildActivity(c, in).setup().get();
    }

    /**
     * Stops after onCreate, which is enough to see SettingActivity forward at once or to feed it
     * answers through onSuccess by hand.
     */
    private static SettingActivity created(Intent in) {
        return Robolectric.buildActivity(SettingActivity.class, in).create().get();
    }

    /**
     * Sets what the shadow NotificationManager reports; countryRulesAndNotificationBranch uses it
     * to steer which branch Done takes.
     */
    private void notifications(boolean on) {
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(on);
    }

    // As after first-run settings: New York is the current address, the first of the list.
    private void savedUser() {
        Address a = new Address();
        a.setFormatted_address("New York, NY");
        a.setCountry_code("US");
        a.setGeometry(new Geometry(new Location(40.71, -74.0)));
        PreferenceHelper.saveObjectSPR(a, "KEY_OBJECT_ADDRESS", app);
        // Marks the saved address as the current location, next to the address object stored under
        // KEY_OBJECT_ADDRESS.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
    }

    // A stored forecast (°F, three days) for the current address, ageMillis old.
    private void cache(long ageMillis) throws Exception {
        // updatedTime is now minus ageMillis, which decides fresh against stale in homeRules; the
        // days have lows 32, 41, 50 and highs 50, 59, 68, so each day spans 18 degrees.
        String w = "{\"updatedTime\":" + (System.currentTimeMillis() - ageMillis) + ",\"currently\":{\"temperature\":50,\"summary\":\"Stored\"},"
                + "\"daily\":{\"data\":[{\"temperatureMin\":32,\"temperatureMax\":50},{\"temperatureMin\":41,\"temperatureMax\":59},{\"temperatureMin\":50,\"temperatureMax\":68}]}}";
        // The forecast goes in as a string value under CURRENT_ADDRESS inside one JSON object, and
        // that object is saved as a string under the weather-data key.
        SharedPreference.setString(app, "solvoza.radarapp.weatherWEATHER_DATA", new JSONObject().put("CURRENT_ADDRESS", w).toString());
    }

    @Test
    public void firstRunSettings() {
        SettingActivity a = open(SettingActivity.class, null);
        // Every toggle needs both an on label and an off label; an empty one fails the length
        // check.
        for (int id : new int[]{R.id.tgTemperature_setting, R.id.tg_format_time_setting, R.id.tgLock_settings, R.id.tgNotifi_settings, R.id.tg_notifi_second_settings}) {
            ToggleButton t = a.findViewById(id);
            assertTrue(t.getTextOn().length() > 0 && t.getTextOff().length() > 0);
        }
        // the stand-ins place loopback in New York: °F, mph, share offered
        assertTrue(TestSupport.await(((ToggleButton) a.findViewById(R.id.tgTemperature_setting))::isChecked, 20000));
        assertEquals("mph", text(a, R.id.tv_wind_speed_format));
        assertEquals("US", ApplicationModules.getCurrentAddress(a).getCountry_code());
        assertEquals(VISIBLE, vis(a, R.id.tv_share_location_data_description));

        click(a, R.id.rl_wind_speed_format);
        assertEquals("[mph, km/h, m/s, knot, ft/s]", dialog().getItems().toString());
        RecyclerView rows = dialog().getRecyclerView();
        // Giving the list a size lets it create view holders; findViewHolderForAdapterPosition
        // returns null for rows that were never laid out.
        rows.layout(0, 0, 480, 1000);
        // Position 2 of mph, km/h, m/s, knot, ft/s is m/s, shown as m/s on the row and stored in
        // WIND_SPEED_UNIT as Ms.
        rows.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("m/s Ms", text(a, R.id.tv_wind_speed_format) + " " + SharedPreference.getString(a, "WIND_SPEED_UNIT", ""));
        // the user's units outlast a later detection
        click(a, R.id.tgTemperature_setting);
        // A second US answer, fed straight into onSuccess, must leave both manual choices alone:
        // the wind unit stays m/s and the temperature toggle stays off, although a US answer
        // turned °F on before.
        a.onSuccess(CURRENT_LOCATION_IP, "{\"country_code\":\"US\",\"city\":\"New York\",\"latitude\":40.7,\"longitude\":-74.0}", "");
        assertEquals("m/s Ms", text(a, R.id.tv_wind_speed_format) + " " + SharedPreference.getString(a, "WIND_SPEED_UNIT", ""));
        assertFalse(((ToggleButton) a.findViewById(R.id.tgTemperature_setting)).isChecked());

        // Overlay permission is granted before the lock toggle is switched, so that Done can
        // register the LockScreenReceiver checked below.
        ShadowSettings.setCanDrawOverlays(true);
        click(a, R.id.tgLock_settings);
        click(a, R.id.tvDone);
        // Done registers the receiver on the application, starts MainActivity, sets KEY_REMEMBER
        // and writes the chosen settings as JSON under KEY_SETTINGS, here with Celsius.
        assertTrue("lock screen receiver registered", shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver instanceof LockScreenReceiver));
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("true", PreferenceHelper.getStringKey("KEY_REMEMBER", a));
        assertTrue(SharedPreference.getString(a, "KEY_SETTINGS", "").contains("\"isTemperatureF\":false"));
    }

    @Test
    public void secondLaunchGoesToMainWithWidgetLocation() {
        // With KEY_REMEMBER already true, SettingActivity forwards to MainActivity from onCreate
        // alone.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        Intent in = new Intent(app, SettingActivity.class).putExtra("KEY_LOCATION_WIDGET", "Paris");
        SettingActivity a = created(in);
        Intent next = shadowOf(a).getNextStartedActivity();
        // The widget's location extra is passed on unchanged and KEY_HAS_WIDGET is added as true;
        // the settings activity then finishes.
        assertEquals(MainActivity.class.getName() + " Paris true", next.getComponent().getClassName() + " "
                + next.getStringExtra("KEY_LOCATION_WIDGET") + " " + next.getBooleanExtra("KEY_HAS_WIDGET", false));
        assertTrue(a.isFinishing());
    }

    @Test
    public void countryRulesAndNotificationBranch() {
        // Notifications are switched off before the activity is created, so Done shows a toast
        // instead of scheduling jobs.
        notifications(false);
        SettingActivity a = created(null);
        click(a, R.id.rl_wind_speed_format);
        // The wind unit dialog preselects the unit the row already shows.
        assertEquals("the row's unit preselected", text(a, R.id.tv_wind_speed_format), dialog().getItems().get(dialog().getSelectedIndex()).toString());
        // Only onCreate ran, so the country is supplied by calling onSuccess directly with a GB
        // answer.
        a.onSuccess(CURRENT_LOCATION_IP, "{\"country_code\":\"GB\",\"city\":\"London\",\"latitude\":51.5,\"longitude\":-0.1}", "");
        // GB: mph but °C, share offered
        assertFalse(((ToggleButton) a.findViewById(R.id.tgTemperature_setting)).isChecked());
        assertEquals("mph", text(a, R.id.tv_wind_speed_format));
        assertEquals(VISIBLE, vis(a, R.id.tv_share_location_data_description));
        click(a, R.id.tvDone);
        assertEquals(app.getString(R.string.txt_enable_notification), ShadowToast.getTextOfLatestToast());
        // No request under the first daily tag shows that Done scheduled nothing while
        // notifications were off.
        assertTrue(JobManager.instance().getAllJobRequestsForTag(TAG_DAILY_NOTIFICATION_1).isEmpty());

        notifications(true);
        // KEY_REMEMBER is set to false so the second activity stays on settings instead of
        // forwarding as in secondLaunchGoesToMainWithWidgetLocation.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "false", app);
        SettingActivity b = created(null);
        b.onSuccess(CURRENT_LOCATION_IP, "{\"country_code\":\"JP\",\"city\":\"Tokyo\",\"latitude\":35.6,\"longitude\":139.6}", "");
        // For JP the share-location description is hidden, while US and GB show it.
        assertEquals(GONE, vis(b, R.id.tv_share_location_data_description));
        click(b, R.id.tgNotifi_settings);
        click(b, R.id.tvDone);
        // With notifications on and the toggle switched, Done schedules exactly one job for each
        // of the three daily tags; scheduling twice would give a count of 2.
        for (String tag : new String[]{TAG_DAILY_NOTIFICATION_1, TAG_DAILY_NOTIFICATION_2, TAG_DAILY_NOTIFICATION_3}) {
            assertEquals(1, JobManager.instance().getAllJobRequestsForTag(tag).size());
        }
    }

    @Test
    public void mainScreen() {
        savedUser();
        MainActivity m = open(MainActivity.class, null);
        // The loading spinner hides only once the forecast is drawn, which can take up to 20
        // seconds.
        assertTrue(TestSupport.await(() -> vis(m, R.id.progress_loading) == GONE, 20000));
        assertEquals(GONE, vis(m, R.id.rl_splash));
        Toolbar bar = m.findViewById(R.id.toolbar);
        // Toolbar keeps its title in a TextView child it creates itself, so the first TextView
        // child is taken as the title.
        TextView title = (TextView) IntStream.range(0, bar.getChildCount()).mapToObj(bar::getChildAt).filter(v -> v instanceof TextView).findFirst().get();
        assertEquals("light title on the blue bar", Color.WHITE, title.getCurrentTextColor());
        assertEquals("New York, NY", text(m, R.id.tv_address_name));
        // Celsius is the default, so the text must be an optional minus sign, digits and °C; on
        // failure the message shows the actual text.
        assertTrue(text(m, R.id.tv_temperature), text(m, R.id.tv_temperature).matches("-?\\d+°C"));
        assertFalse(text(m, R.id.tv_summary).isEmpty());
        // Eight daily chart items, while the cached forecast in homeRules holds only three days.
        assertEquals(8, ((RecyclerView) m.findViewById(R.id.rv_daily_chart)).getAdapter().getItemCount());
        // The fetched forecast is kept under CURRENT_ADDRESS, the same key that cache() writes.
        assertNotNull(ApplicationModules.getInstance().getWeatherData(m, "CURRENT_ADDRESS"));

        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE_F", "true", m);
        // refreshSettings rereads the unit preference and redraws the temperature in °F.
        m.refreshSettings();
        assertTrue(text(m, R.id.tv_temperature).endsWith("°F"));
        m.showWeatherRadar();
        Intent radar = shadowOf(m).getNextStartedActivity();
        // The radar starts for the current address, whose name travels in the ADDRESS_NAME extra.
        assertEquals(RadarActivity.class.getName() + "New York, NY", radar.getComponent().getClassName() + radar.getStringExtra("ADDRESS_NAME"));

        SharedPreference.setBoolean(m, "KEY_DARK_BACKGROUND_ENABLE", true);
        // The preference is written before the post, and the posted Event makes MainActivity show
        // the dark background view.
        EventBus.getDefault().post(Event.DARK_BACKGROUND_ENABLE);
        assertEquals(VISIBLE, vis(m, R.id.iv_dark_background));
        // CHECK_AUTO_START_MANAGER shows the warning icon, and clicking it opens a dialog with the
        // auto-start explanation.
        EventBus.getDefault().post(Event.CHECK_AUTO_START_MANAGER);
        assertEquals(VISIBLE, vis(m, R.id.iv_warning_auto_start_manager));
        click(m, R.id.iv_warning_auto_start_manager);
        assertEquals(app.getString(R.string.lbl_enable_auto_start_content), dialog().getContentView().getText().toString());

    }

    @Test
    public void widgetSettings() {
        savedUser();
        // The OPEN_WIDGET_SETTINGS extra makes MainActivity open the widget settings dialog on
        // start.
        open(MainActivity.class, new Intent(app, MainActivity.class).putExtra("OPEN_WIDGET_SETTINGS", "OPEN_WIDGET_SETTINGS"));
        MaterialDialog d = dialog();
        assertEquals(3, d.getSelectedIndices().length);
        // All three options start selected; keeping 0 and 2 and confirming turns off only the
        // middle one, so the settings icon is on, calendar click off and alarm click on.
        d.setSelectedIndices(new Integer[]{0, 2});
        d.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("true false true", WidgetSettings.isSettingIconEnabled(app) + " " + WidgetSettings.isCalendarClickEnabled(app) + " " + WidgetSettings.isAlarmClickEnabled(app));
    }

    @Test
    public void locationScreen() {
        savedUser();
        MainActivity m = open(MainActivity.class, null);
        DrawerLayout drawer = m.findViewById(R.id.drawer_layout);
        click(m, R.id.llLocation);
        assertEquals(VISIBLE, vis(m, R.id.ll_location_screen));
        // While the location screen is shown, the navigation drawer stays locked closed.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(START));

        TextView search = m.findViewById(R.id.et_search_location);
        ListView list = m.findViewById(R.id.lv_search_location);
        search.setText("Toronto");
        // Results come from an online search, so the list is polled for up to 20 seconds.
        assertTrue(TestSupport.await(() -> list.getCount() > 0, 20000));
        assertEquals("Toronto, Ontario, Canada", list.getItemAtPosition(0));
        // A blank query empties the list; await with a condition that is never true works as a 300
        // ms wait before the check.
        search.setText(" ");
        TestSupport.await(() -> false, 300);
        assertEquals(0, list.getCount());

        // the online result was stored: a local search finds it now
        assertTrue(TestSupport.await(() -> SharedPreference.getString(m, "ADDRESS_SEARCHED", "").contains("Toronto"), 5000));
        List<Address> local = new ArrayList<>();
        // searchLocal matches the partial lowercase query toron against the stored Toronto entry
        // and hands the matches to its callback.
        ApplicationModules.getInstance().searchLocal(m, "toron", (q, found) -> local.addAll(found));
        assertTrue(TestSupport.await(() -> !local.isEmpty(), 5000));

        search.setText("Toronto");
        assertTrue(TestSupport.await(() -> list.getCount() > 0, 20000));
        // Picking the first result puts Toronto at the head of the address list, shows it in the
        // header, unlocks the drawer and loads its weather in °C.
        list.performItemClick(null, 0, 0);
        assertEquals("Toronto, Ontario, Canada", Preference.getAddressList(m).get(0).getFormatted_address());
        assertEquals("Toronto, Ontario, Canada", text(m, R.id.tv_address_name));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(START));
        assertTrue(TestSupport.await(() -> text(m, R.id.tv_temperature).endsWith("°C"), 20000));
    }

    @Test
    public void homeRules() throws Exception {
        savedUser();
        // Paris is saved as a second address after New York, and °F is switched on.
        Address paris = new Address();
        paris.setFormatted_address("Paris, France");
        paris.setGeometry(new Geometry(new Location(48.85, 2.35)));
        Preference.addAddress(app, paris);
        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE_F", "true", app);
        // the widget's address wins over the first one; an unknown one falls back to the first
        Intent in = new Intent(app, MainActivity.class).putExtra("KEY_LOCATION_WIDGET", "Paris, France");
        assertEquals("Paris, France", text(open(MainActivity.class, in), R.id.tv_address_name));
        // The same intent is reused with an address that is not saved, so the next launch falls
        // back to the first address, New York.
        in.putExtra("KEY_LOCATION_WIDGET", "Nowhere");

        // a fresh cache (under 15 minutes) is drawn at once and kept; bars scaled over 32..68 °F in 120px (3px a degree)
        cache(60 * 1000);
        MainActivity m = open(MainActivity.class, in);
        assertEquals("New York, NY", text(m, R.id.tv_address_name));
        // A cache one minute old is drawn at once, so no loading spinner shows.
        assertEquals(GONE, vis(m, R.id.progress_loading));
        // The one-second wait gives any refresh time to run; the summary still reads Stored, so
        // the fresh cache was kept.
        TestSupport.await(() -> false, 1000);
        assertEquals("Stored", text(m, R.id.tv_summary));
        RecyclerView rv = m.findViewById(R.id.rv_daily_chart);
        DailyChartAdapter adapter = (DailyChartAdapter) rv.getAdapter();
        // Top margins count down from the highest high, 68 °F, at 3 px a degree: (68-50)*3 = 54,
        // (68-59)*3 = 27, (68-68)*3 = 0.
        int[] topMargins = {54, 27, 0};
        for (int i = 0; i < 3; i++) {
            // Each holder is created and bound by hand, so every day's layout parameters can be
            // read without a layout pass.
            DailyChartAdapter.DailyChartViewHolder h = adapter.createDailyViewHolder(rv, 0);
            adapter.bindDailyItem(h, i);
            // Every bar is 54 px tall because each day spans 18 °F, and 18 * 3 = 54.
            assertEquals(54, h.chartImage.getLayoutParams().height);
            assertEquals(topMargins[i], ((LinearLayout.LayoutParams) h.maxTempText.getLayoutParams()).topMargin);
        }

        // stale cache (16 minutes): replaced by the stand-in's forecast
        cache(16 * 60 * 1000);
        // With no extra this launch uses New York; the cache is 16 minutes old, past the 15-minute
        // limit, so a fetch replaces the Stored summary and brings eight days.
        MainActivity stale = open(MainActivity.class, null);
        assertTrue(TestSupport.await(() -> !text(stale, R.id.tv_summary).equals("Stored"), 20000));
        assertEquals(8, ((RecyclerView) stale.findViewById(R.id.rv_daily_chart)).getAdapter().getItemCount());
    }
}
