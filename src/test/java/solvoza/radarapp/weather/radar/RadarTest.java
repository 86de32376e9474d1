/*
 * Tests the radar screen. openRadar saves an address, opens MainActivity and follows its radar
 * intent into RadarActivity. The RecordingWebView shadow collects every URL and javascript:
 * command the activity hands to the WebView. The page's layer report is simulated by calling the
 * Android bridge directly, and the type menu, its colors and the commands sent on a switch are
 * then checked. Further tests cover RadarConstants' overlay and metric mapping, how DropMenuView
 * adjusts the stored type to the reported layers, and the WebViewClient's link and progress
 * handling. idle() must follow any step that posts work to the main looper.
 */
package solvoza.radarapp.weather.radar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.utility.SharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import solvoza.radarapp.weather.MainActivity;
import solvoza.radarapp.weather.R;
import solvoza.radarapp.weather.TestSupport;
import solvoza.radarapp.weather.database.Preference;
import solvoza.radarapp.weather.database.PreferenceHelper;
import solvoza.radarapp.weather.models.Location.Address;
import solvoza.radarapp.weather.models.Location.Geometry;
import solvoza.radarapp.weather.models.Location.Location;
import solvoza.radarapp.weather.radar.dropdown.DropMenuView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solvoza.radarapp.weather.radar.utils.RadarConstants.getMetricParam;
import static solvoza.radarapp.weather.radar.utils.RadarConstants.getMetricValue;
import static solvoza.radarapp.weather.radar.utils.RadarConstants.getOverlayName;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RadarTest.RecordingWebView.class)
public class RadarTest {

    /** Keeps every URL and script the app gives the WebView. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so it lives across activities and tests; each check clears it first.
         */
        static final List<String> loaded = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            loaded.add(url);
            // Calling super keeps ShadowWebView's own tracking, so getLastLoadedUrl still works.
            super.loadUrl(url);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private RadarActivity activity;

    /** Opens the radar from the main screen's radar entry, for the saved address. */
    private void openRadar() throws Exception {
        Address address = new Address();
        address.setFormatted_address("Hanoi, Vietnam");
        address.setGeometry(new Geometry(new Location(21.03, 105.85)));
        Preference.addAddress(context, address);
        TestSupport.startStandIns();
        TestSupport.resetDevice();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showWeatherRadar();
        // Building RadarActivity from the intent MainActivity started gives it exactly the extras
        // the main screen passes.
        activity = Robolectric.buildActivity(RadarActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
    }

    private static void idle() {
        // Runs the tasks waiting on the main looper, such as those posted by clicks and bridge
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private void assertVisibility(int visibility, int... ids) {
        for (int id : ids) assertEquals(visibility, view(id).getVisibility());
    }

    private TextView row(int position) {
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out the window at 1080 by 1920 gives the menu rows view holders;
        // without a layout pass findViewHolderForAdapterPosition returns null.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        RecyclerView menu = (RecyclerView) view(R.id.rv_drop_menu);
        return menu.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_type_map_radar);
    }

    @Test
    public void radarScreenShowsAddressAndSwitchesTypes() throws Exception {
        // °F, Mph and TEMPERATURE are stored before the radar opens, so the first page URL and
        // later commands reflect them.
        PreferenceHelper.saveBooleanSPR("KEY_TEMPERATURE_F", true, context);
        SharedPreference.setString(context, "WIND_SPEED_UNIT", "Mph");
        PreferenceHelper.setRadarType(context, "TEMPERATURE");
        openRadar();
        int[] buttons = {R.id.tv_type_radar, R.id.btn_drop_menu_radar, R.id.btn_radar_reload};

        assertEquals("Hanoi, Vietnam", ((TextView) view(R.id.tv_address_radar)).getText().toString());
        WebView webView = (WebView) view(R.id.web_view_radar);
        String page = shadowOf(webView).getLastLoadedUrl();
        // The first page URL carries the address coordinates, the temp overlay and the
        // percent-encoded °F metric.
        assertTrue(page, page.startsWith("https://maps.provider.example/en/apiv2/view.php?lat=21.03&lng=105.85&overlay=temp&metric=%C2%B0F&"));
        // The type, menu and reload buttons stay hidden until the page reports its layers.
        assertVisibility(View.GONE, buttons);

        // The page reports its layers through the "Android" bridge.
        RadarJsBridge bridge = (RadarJsBridge) shadowOf(webView).getJavascriptInterface("Android");
        // Four layers are reported, but the menu below offers three and satellite gets no row.
        bridge.returnAndroid("{\"layouts\":[{\"name\":\"temp\"},{\"name\":\"satellite\"},{\"name\":\"wind\"},{\"name\":\"rain\"}]}");
        idle();
        assertVisibility(View.VISIBLE, buttons);

        click(R.id.iv_drop_menu);
        RecyclerView menu = (RecyclerView) view(R.id.rv_drop_menu);
        // The menu is a two-column grid holding Wind, Rain and Temperature in that order.
        assertEquals(2, ((GridLayoutManager) menu.getLayoutManager()).getSpanCount());
        assertEquals(3, menu.getAdapter().getItemCount());
        assertEquals("Wind", row(0).getText().toString());
        assertEquals("Rain", row(1).getText().toString());
        assertEquals("Temperature", row(2).getText().toString());
        // The current type, Temperature, is drawn black and the others white.
        assertEquals(Color.BLACK, row(2).getCurrentTextColor());
        assertEquals(Color.WHITE, row(0).getCurrentTextColor());

        RecordingWebView.loaded.clear();
        ((View) row(0).getParent()).performClick();
        idle();
        assertEquals("WIND", PreferenceHelper.getRadarType(context));
        assertEquals("Wind", ((TextView) view(R.id.tv_type_radar)).getText().toString());
        assertVisibility(View.GONE, R.id.fr_drop_menu_radar);
        // Switching sends exactly two commands: set the overlay, then set its metric from the
        // stored Mph unit, written as mph.
        assertEquals(Arrays.asList("javascript:W.store.set('overlay', 'wind')",
                "javascript:W.overlays.wind.setMetric('mph')"), RecordingWebView.loaded);

        click(R.id.iv_drop_menu);
        // After the switch the black highlight moves to Wind.
        assertEquals(Color.BLACK, row(0).getCurrentTextColor());
        assertEquals(Color.WHITE, row(2).getCurrentTextColor());
        click(R.id.iv_close_radar);
        assertVisibility(View.GONE, R.id.fr_drop_menu_radar);

        RecordingWebView.loaded.clear();
        click(R.id.btn_radar_reload);
        // Reload sends the saved address's coordinates to the map as its first command.
        assertEquals("javascript:W.maps.setView([21.03,105.85])", RecordingWebView.loaded.get(0));

        // Without network the menu refuses to open and says so.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network the click shows the network_not_found toast and leaves the menu
        // hidden.
        click(R.id.iv_drop_menu);
        assertVisibility(View.GONE, R.id.fr_drop_menu_radar);
        assertEquals(context.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());

        // A broken report hides the buttons.
        bridge.returnAndroid("{\"layers\":");
        idle();
        // A report that is not valid JSON hides the buttons again.
        assertVisibility(View.GONE, buttons);

        click(R.id.btn_back_radar);
        // The back button finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void overlayAndMetricFollowTypeAndUnits() {
        assertEquals("temp", getOverlayName("TEMPERATURE"));
        // An unknown type falls back to the wind overlay.
        assertEquals("wind", getOverlayName("no such type"));

        // With nothing stored, temperature uses °C and wind uses km/h.
        assertEquals("°C", getMetricValue(context, "TEMPERATURE"));
        assertEquals("km/h", getMetricValue(context, "WIND"));
        PreferenceHelper.saveBooleanSPR("KEY_TEMPERATURE_F", true, context);
        // The type name is matched regardless of case.
        assertEquals("°F", getMetricValue(context, "temperature"));
        // Each pair is a stored wind unit and the metric expected for it; by this table Fts gives
        // m/s.
        String[][] wind = {{"Mph", "mph"}, {"Kmh", "km/h"}, {"Ms", "m/s"}, {"Knot", "kt"}, {"Fts", "m/s"}};
        for (String[] unit : wind) {
            SharedPreference.setString(context, "WIND_SPEED_UNIT", unit[0]);
            assertEquals(unit[0], unit[1], getMetricValue(context, "WIND"));
        }
        // The last unit written, Fts, gives m/s, escaped as m%2Fs after the &metric= prefix.
        assertEquals("&metric=m%2Fs", getMetricParam(context, "WIND"));
        // Types without a unit: no metric, no URL parameter.
        assertEquals("", getMetricValue(context, "RAIN"));
        assertEquals("", getMetricParam(context, "CLOUDS"));
    }

    @Test
    public void storedTypeSurvivesOnlyWhenThePageHasItsLayer() {
        List<String> layers = Arrays.asList("rain", "temp");
        // A listener that does nothing; only the constructor's effect on the stored type is
        // checked.
        RadarTypeListener ignore = type -> { };
        // Each case is the stored type and the type expected after construction with layers rain
        // and temp: TEMPERATURE has its temp layer and stays, while CLOUDS and the empty type
        // become RAIN.
        String[][] cases = {{"TEMPERATURE", "TEMPERATURE"}, {"CLOUDS", "RAIN"}, {"", "RAIN"}};
        for (String[] stored : cases) {
            PreferenceHelper.setRadarType(context, stored[0]);
            new DropMenuView(context, layers, ignore);
            assertEquals(stored[0], stored[1], PreferenceHelper.getRadarType(context));
        }
        // No known layer: the stored type stays.
        PreferenceHelper.setRadarType(context, "CLOUDS");
        // The only reported layer is satellite, and the stored CLOUDS is kept.
        new DropMenuView(context, Arrays.asList("satellite"), ignore);
        assertEquals("CLOUDS", PreferenceHelper.getRadarType(context));
    }

    @Test
    public void outsideLinksOpenInTheBrowserAndThePageStays() throws Exception {
        openRadar();
        WebView webView = (WebView) view(R.id.web_view_radar);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // URLs on the radar page's own host and about:blank stay in the WebView, so the method
        // returns false.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://maps.provider.example/en/apiv2/view.php?lat=1"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "about:blank"));
        // Any other link returns true and starts an ACTION_VIEW intent carrying that URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.example.org/forecast"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.example.org/forecast", opened.getDataString());

        // Internal URLs show no progress; the page does.
        client.onPageStarted(webView, "javascript:W.maps.setView([1,2])", null);
        // A javascript: command leaves the progress view hidden, while loading the radar page
        // shows it.
        assertVisibility(View.GONE, R.id.rl_progress);
        client.onPageStarted(webView, "https://maps.provider.example/en/apiv2/view.php", null);
        assertVisibility(View.VISIBLE, R.id.rl_progress);
    }
}
