/*
 * Drives the navigation drawer of MainActivity under Robolectric. Each test launches the activity
 * and clicks rows and toggles inside the drawer fragment's view. It then advances the paused main
 * looper and checks saved preferences, scheduled jobs, started intents, dialogs and SDK state. The
 * helpers share the activity and the drawer root that launch sets, so launch must run before any
 * click, checked or pref call. Time moves only when a test calls idle, so delayed work happens
 * only after a long enough idle.
 */
package solvoza.radarapp.weather.drawer;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cuebiq.cuebiqsdk.CuebiqSDK;
import com.evernote.android.job.JobManager;
import com.google.android.gms.ads.AdView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import solvoza.radarapp.weather.MainActivity;
import solvoza.radarapp.weather.R;
import solvoza.radarapp.weather.TestSupport;
import solvoza.radarapp.weather.consent.remoteconfig.RemoteConfigManager;
import solvoza.radarapp.weather.database.PreferenceHelper;
import solvoza.radarapp.weather.jobs.DailyNotificationJob;
import solvoza.radarapp.weather.jobs.WeatherJobCreator;
import solvoza.radarapp.weather.models.Event;
import solvoza.radarapp.weather.models.Location.Address;
import solvoza.radarapp.weather.news.WeatherNewsHelper;
import solvoza.radarapp.weather.radar.RadarActivity;
import solvoza.radarapp.weather.utils.AppContextProvider;
import solvoza.radarapp.weather.utils.MoreAppsHelper;
import solvoza.radarapp.weather.widget_guide.AppWidgetsGuideActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * Set by launch and read by every helper below.
     */
    private MainActivity activity;
    /**
     * The drawer fragment's view, where each clicked id is looked up; activity-level views are
     * looked up on activity instead.
     */
    private View root;

    @Before
    public void setUp() throws Exception {
        TestSupport.startStandIns();
        TestSupport.resetDevice();
    }

    private void launch(String countryCode) {
        // A non-null country code stores an address under KEY_OBJECT_ADDRESS before launch, so the
        // drawer sees a location in that country; null launches without one.
        if (countryCode != null) {
            Address address = new Address();
            address.setFormatted_address("Somewhere");
            address.setCountry_code(countryCode);
            PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", org.robolectric.RuntimeEnvironment.getApplication());
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The drawer is the fragment in R.id.navigation_drawer, so its view exists only after
        // setup has created it.
        root = activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        idle(0);
    }

    private static void idle(long millis) {
        // The paused main looper runs only tasks due within the given time; idle(0) runs what is
        // already queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void click(int id) {
        // performClick runs listeners at once; idling afterwards lets posted follow-up work finish
        // before the caller asserts.
        root.findViewById(id).performClick();
        idle(0);
    }

    private boolean checked(int id) {
        return ((ToggleButton) root.findViewById(id)).isChecked();
    }

    private String pref(String key) {
        return PreferenceHelper.getStringKey(key, activity);
    }

    private MaterialDialog dialog() {
        // The cast holds only while the latest dialog is a MaterialDialog; any other dialog would
        // throw ClassCastException.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private Intent started() {
        // Each call consumes the next started intent, so successive calls see launches in order.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void switchesSaveAndApplyTheChoice() {
        // With overlay permission already granted, the lock-screen toggle saves directly instead
        // of asking for it.
        ShadowSettings.setCanDrawOverlays(true);
        launch("us");
        // Taps in the first second after launch are ignored, as
        // toggleGuardsSwallowOnlyTheirOwnChanges shows, so time is advanced before any click.
        idle(1000);

        click(R.id.tg_lock_screen);
        assertEquals("true", pref("KEY_LOCK_SCREEN"));
        assertEquals(activity.getString(R.string.msg_lock_screen_on), ShadowToast.getTextOfLatestToast());
        click(R.id.tg_lock_screen);
        assertEquals("false", pref("KEY_LOCK_SCREEN"));
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        assertNull("no lock screen asked for", shadowOf(activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest());

        // The auto-start row is judged after this event; once the alarm is off again, the row is
        // expected to be hidden.
        EventBus.getDefault().post(Event.CHECK_AUTO_START_MANAGER);
        click(R.id.tg_alarm);
        assertEquals("true", pref("KEY_DAILY_NOTIFICATION"));
        // Enabling schedules exactly one job under the daily tag; disabling cancels it, leaving
        // zero.
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag(DailyNotificationJob.TAG_DAILY_NOTIFICATION_3).size());
        click(R.id.tg_alarm);
        assertEquals("false", pref("KEY_DAILY_NOTIFICATION"));
        assertEquals(0, JobManager.instance().getAllJobRequestsForTag(DailyNotificationJob.TAG_DAILY_NOTIFICATION_3).size());
        assertEquals("auto-start row gone with all background features off", View.GONE, root.findViewById(R.id.rl_auto_start_manager).getVisibility());

        click(R.id.tg_notifi_ongoing);
        assertEquals("true", pref("KEY_ONGOING_NOTIFICATION"));
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag(WeatherJobCreator.JOB_ONGOING_NOTIFICATION).size());

        click(R.id.tg_daily_weather_news);
        assertTrue(WeatherNewsHelper.isEnabled(activity));
        // Turning news off asks first: switch and setting stay on until the dialog answers, and
        // the NEGATIVE button turns both off.
        click(R.id.tg_daily_weather_news);
        assertTrue("asks first", checked(R.id.tg_daily_weather_news) && WeatherNewsHelper.isEnabled(activity));
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        idle(0);
        assertFalse(checked(R.id.tg_daily_weather_news) || WeatherNewsHelper.isEnabled(activity));
        // The setting is changed outside the drawer, and the switch must still follow it.
        WeatherNewsHelper.setEnabled(activity, true);
        idle(0);
        assertTrue("the news event keeps the switch in step", checked(R.id.tg_daily_weather_news));

        click(R.id.tg_dark_background);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_dark_background).getVisibility());

        assertEquals(View.VISIBLE, root.findViewById(R.id.rl_share_location_data).getVisibility());
        // Sharing starts on; turning it off disables Cuebiq collection at once, and turning it on
        // re-enables it with consent given.
        assertTrue("on until turned off", checked(R.id.tg_share_location_data));
        click(R.id.tg_share_location_data);
        assertFalse(PreferenceHelper.isShareLocationData(activity));
        assertFalse(CuebiqSDK.isCollectionEnabled(activity));
        click(R.id.tg_share_location_data);
        assertTrue(PreferenceHelper.isShareLocationData(activity));
        assertTrue(CuebiqSDK.isCollectionEnabled(activity));
        assertEquals(CuebiqSDK.CONSENT_GIVEN, CuebiqSDK.getConsent(activity));
    }

    @Test
    public void lockScreenAsksForOverlayPermission() {
        // Without overlay permission, the tap starts a screen for result with request code 1102
        // and saves nothing until the result comes back.
        ShadowSettings.setCanDrawOverlays(false);
        launch(null);
        click(R.id.tg_lock_screen);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1102, request.requestCode);
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", activity));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        idle(0);
        assertFalse("denied", checked(R.id.tg_lock_screen));

        click(R.id.tg_lock_screen);
        request = shadowOf(activity).getNextStartedActivityForResult();
        // On the second attempt permission is granted before the result arrives, so the switch
        // turns on and the preference is saved.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle(0);
        assertTrue("granted", checked(R.id.tg_lock_screen));
        assertEquals("true", pref("KEY_LOCK_SCREEN"));
    }

    @Test
    public void toggleGuardsSwallowOnlyTheirOwnChanges() {
        ShadowSettings.setCanDrawOverlays(true);
        launch(null);
        // This click comes without idling past one second, so the guard drops the tap and nothing
        // is saved.
        click(R.id.tg_notifi_ongoing);
        assertFalse("first second ignored", PreferenceHelper.getBooleanSPR("KEY_ONGOING_NOTIFICATION", activity));

        // The preference is changed outside the drawer; the unlock broadcast makes the drawer
        // reread it, which turns the alarm switch on without counting as a user change.
        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", activity);
        activity.sendBroadcast(new Intent("solvoza.radarapp.weather.weather.unlock"));
        idle(0);
        assertTrue(checked(R.id.tg_alarm));
        assertFalse(checked(R.id.tg_lock_screen));
        // The refresh left the lock switch unchanged, so no guard may stay armed to swallow this
        // real tap.
        click(R.id.tg_lock_screen);
        assertEquals("the tap after an unchanged refresh counts", "true", pref("KEY_LOCK_SCREEN"));

        // With app notifications blocked, a fresh launch makes the ongoing-notification toggle
        // unclickable.
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        launch(null);
        assertFalse("notifications blocked", root.findViewById(R.id.tg_notifi_ongoing).isClickable());
    }

    @Test
    public void menuRowsOpenTheirScreens() {
        launch("us");
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        View drawerView = activity.findViewById(R.id.navigation_drawer);
        // Opened without animation so the drawer state is set at once.
        drawerLayout.openDrawer(drawerView, false);
        click(R.id.llHome);
        // The close after Home animates, so the decor view is drawn for 20 frames 50 ms apart, one
        // second in all, to let it finish.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 20; frame++) {
            idle(50);
            activity.getWindow().getDecorView().draw(canvas);
        }
        assertFalse(drawerLayout.isDrawerOpen(drawerView));

        click(R.id.llWeatherRadar);
        assertEquals(RadarActivity.class.getName(), started().getComponent().getClassName());
        click(R.id.ll_weather_widgets);
        assertEquals(AppWidgetsGuideActivity.class.getName(), started().getComponent().getClassName());
        click(R.id.ll_report_problem);
        assertEquals(Intent.ACTION_SENDTO, started().getAction());
        click(R.id.llRate);
        assertEquals("market", started().getData().getScheme());
        click(R.id.llShare);
        assertEquals(Intent.ACTION_CHOOSER, started().getAction());
        click(R.id.ll_get_full_version);
        assertEquals(activity.fullVersionUrl, started().getDataString());

        // An empty cache forces a load, and the intent starts only after it, hence the wait of up
        // to 10000 ms; afterwards the cache holds the URL that was opened.
        MoreAppsHelper.cachedData = "";
        click(R.id.llMoreApp);
        assertTrue(TestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000));
        assertEquals(MoreAppsHelper.cachedData, started().getDataString());
        assertFalse(MoreAppsHelper.cachedData.isEmpty());

        click(R.id.ll_unit_settings);
        idle(500);
        DialogFragment units = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        units.getView().findViewById(R.id.rb_fahrenheit).performClick();
        RadioGroup windSpeed = units.getView().findViewById(R.id.rg_wind_speed);
        // The fourth wind-speed option, at index 3, is stored as Knot.
        windSpeed.getChildAt(3).performClick();
        units.getView().findViewById(R.id.rb_12h).performClick();
        assertEquals("true", pref("KEY_TEMPERATURE_F"));
        assertEquals("Knot", com.utility.SharedPreference.getString(activity, "WIND_SPEED_UNIT", ""));
        assertEquals("true", pref("KEY_FORMAT_TIME_12H"));
        units.dismiss();

        // Posting the event shows the auto-start row here; its info icon opens a dialog with the
        // explanation text.
        EventBus.getDefault().post(Event.CHECK_AUTO_START_MANAGER);
        idle(0);
        assertEquals(View.VISIBLE, root.findViewById(R.id.rl_auto_start_manager).getVisibility());
        click(R.id.iv_auto_start_description);
        assertEquals(activity.getString(R.string.lbl_enable_auto_start_content), dialog().getContentView().getText().toString());

        click(R.id.llLocation);
        // Opening the location screen locks the drawer closed.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerLayout.getDrawerLockMode(drawerView));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_location_screen).getVisibility());
    }

    @Test
    public void languageListMapsBackToItsValue() {
        launch(null);
        click(R.id.ll_languages_settings);
        // The language dialog appears asynchronously, so it is polled for up to 10000 ms.
        assertTrue(TestSupport.await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog, 10000));
        MaterialDialog dialog = dialog();
        assertEquals(Arrays.asList("Auto", "English", "Deutsch", "Português (Brasil)"), dialog.getItems().stream().map(CharSequence::toString).collect(java.util.stream.Collectors.toList()));
        // With no language saved, Auto at index 0 is preselected.
        assertEquals(0, dialog.getSelectedIndex());

        // Index 3 is saved as the value pt-BR, not as its label.
        dialog.setSelectedIndex(3);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("pt-BR", AppContextProvider.getLanguage(activity));
        // The restart is delayed, so three seconds are idled before looking for it;
        // FLAG_ACTIVITY_CLEAR_TASK makes the restarted activity replace the old task.
        idle(3000);
        Intent restart = started();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        click(R.id.ll_languages_settings);
        // The old dialog stays the latest until the new one is shown, so the wait is for a
        // different instance with its items loaded.
        assertTrue(TestSupport.await(() -> dialog() != dialog && dialog().getItems() != null, 10000));
        assertEquals("saved language preselected", 3, dialog().getSelectedIndex());

        dialog().setSelectedIndex(2);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle(3000);
        // Index 2, Deutsch, is chosen and the restart intent is launched; the Home row's first
        // child must then show the German label.
        View german = Robolectric.buildActivity(MainActivity.class, started()).setup().get().findViewById(R.id.llHome);
        assertEquals("Startseite", ((TextView) ((ViewGroup) german).getChildAt(0)).getText().toString());
    }

    @Test
    public void bannerRetriesTwiceThenStaysHidden() {
        launch(null);
        ViewGroup banner = root.findViewById(R.id.ll_banner_bottom_menu);
        // After its retries the banner holds a single AdView using the second retry unit id, and
        // it stays hidden.
        assertEquals(1, banner.getChildCount());
        AdView adView = (AdView) banner.getChildAt(0);
        assertEquals(activity.getString(R.string.banner_id_main_retry_2), adView.getAdUnitId());
        assertEquals(View.GONE, adView.getVisibility());
    }

    @Test
    public void shareLocationOnlyForListedCountriesAndRemoteFlagStored() {
        launch("vn");
        // A country outside the list hides the share row, and the remote wtnews flag is already
        // stored by the fetch.
        assertEquals(View.GONE, root.findViewById(R.id.rl_share_location_data).getVisibility());
        assertTrue("wtnews_5h9h stored by the fetch", RemoteConfigManager.getInstance().readWtNewsFlag(activity));
    }
}
