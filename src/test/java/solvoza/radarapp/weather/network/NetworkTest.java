/*
 * Exercises the network layer against the answers set up by TestSupport.startStandIns. It covers
 * finding a location with and without permission, reverse geocoding and its stored places, and the
 * weather fetcher's refusal, timeout and age rules. It also covers VolleyHelper's error codes, the
 * more-apps and plain HTTP fetchers, and the URL builders. Asynchronous results land in the shared
 * found list or in a Recorder and are polled with TestSupport.await. The builders wrap each
 * request in a URL-safe Base64 param, which param() decodes so the inner request can be compared
 * as text.
 */
package solvoza.radarapp.weather.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.LocationManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import solvoza.radarapp.weather.R;
import solvoza.radarapp.weather.TestSupport;
import solvoza.radarapp.weather.database.ApplicationModules;
import solvoza.radarapp.weather.database.PreferenceHelper;
import solvoza.radarapp.weather.location.LocationCallback;
import solvoza.radarapp.weather.location.LocationFetcher;
import solvoza.radarapp.weather.models.CurrentLocation.AddressLocation;
import solvoza.radarapp.weather.models.GeoPlace;
import solvoza.radarapp.weather.models.Location.Address;
import solvoza.radarapp.weather.utils.MoreAppsHelper;
import solvoza.radarapp.weather.utils.PlaceStorage;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * JUnit builds a new instance for each test, so found starts empty every time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds an Address on success or the error string on failure, in arrival order; each test
     * casts the first entry to the type it expects.
     */
    private final List<Object> found = new ArrayList<>();
    /**
     * Given to LocationFetcher and AddressLookup; both outcomes go into found, so a single await
     * covers either.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onAddressFound(Address address) {
            found.add(address);
        }

        @Override
        public void onAddressFailed(String error) {
            found.add(error);
        }
    };

    /** Records every answer of a WeatherListener as "OK type tag body" or "ERR type code". */
    private static class Recorder implements WeatherListener {
        final List<String> calls = new ArrayList<>();
        /**
         * Bodies are added only on success, so bodies.get(0) is the first successful answer, not
         * the answer that belongs to calls.get(0).
         */
        final List<String> bodies = new ArrayList<>();

        @Override
        public void onSuccess(RequestType type, String response, String tag) {
            // The tag is empty for a current request and is the requested time for an hourly one,
            // so a current success reads OK WEATHER_REQUEST with a trailing space.
            calls.add("OK " + type + " " + tag);
            bodies.add(response);
        }

        @Override
        public void onError(RequestType type, int errorCode, String msg) {
            calls.add("ERR " + type + " " + errorCode);
        }
    }

    @Before
    public void startStandIns() {
        // Runs before each test so the location, geocoding, weather and other requests get
        // answers.
        TestSupport.startStandIns();
    }

    @Test
    public void currentLocationWithoutPermissionComesFromTheKeyAndTheIpLookup() {
        // No location permission is granted, so the fetcher uses the IP lookup with a key it
        // obtains and saves.
        new LocationFetcher(app, locationCallback).start(app);

        assertTrue(TestSupport.await(() -> !found.isEmpty(), 15000));
        Address address = (Address) found.get(0);
        assertEquals("US", address.getCountry_code());
        assertEquals("New York,United States", address.getFormatted_address());
        assertEquals(40.7128, address.getGeometry().getLocation().getLat(), 1e-4);
        assertEquals("New York,United States", ApplicationModules.getCurrentAddress(app).getFormatted_address());
        // The key used for the lookup stays stored afterwards.
        assertFalse(PreferenceHelper.getApiKeyFindLocation(app).isEmpty());
    }

    @Test
    public void aKeyTheIpLookupRefusesReportsLocationNotFound() {
        // A saved key that the IP lookup refuses makes the fetcher report the location-not-found
        // message and save no current address.
        PreferenceHelper.saveApiKeyFindLocation(app, "not-the-proxy-key");
        new LocationFetcher(app, locationCallback).start(app);

        assertTrue(TestSupport.await(() -> !found.isEmpty(), 15000));
        assertEquals(app.getString(R.string.lbl_location_not_found), found.get(0));
        assertNull(ApplicationModules.getCurrentAddress(app));
    }

    @Test
    public void gpsPathWithoutPlayServicesEndsInLocationNotFound() {
        // Fine-location permission and an enabled GPS provider send the fetcher down the
        // device-location path.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationFetcher fetcher = new LocationFetcher(app, locationCallback);
        fetcher.start(app);
        // The request counts as running as soon as start returns.
        assertTrue(fetcher.isRequesting());

        assertTrue(TestSupport.await(() -> !found.isEmpty(), 5000));
        assertEquals(app.getString(R.string.lbl_location_not_found), found.get(0));
        // After reporting location not found, the fetcher no longer counts as requesting.
        assertFalse(fetcher.isRequesting());
    }

    @Test
    public void aFixIsReverseGeocodedSavedAsAddressAndPlaceAndReported() {
        LocationFetcher fetcher = new LocationFetcher(app, locationCallback);
        // Reverse-geocodes the coordinates directly, without asking the fetcher for a location.
        new AddressLookup(app, fetcher).lookup(48.8566, 2.3522);

        assertTrue(TestSupport.await(() -> !found.isEmpty(), 10000));
        Address address = (Address) found.get(0);
        assertEquals("FR", address.getCountry_code());
        assertEquals(48.8566, address.getGeometry().getLocation().getLat(), 1e-6);
        // The place is stored under the coordinates as four-decimal strings, with the short label
        // from the geocode components and the full formatted address.
        GeoPlace place = PlaceStorage.getPlace(app, "48.8566", "2.3522");
        assertEquals("Île-de-France, France", place.short_address_name);
        assertEquals(address.getFormatted_address(), place.full_address_name);
    }

    @Test
    public void aFixWhoseRoundedCoordinatesWereLookedUpIsAnsweredFromTheStoredPlace() throws Exception {
        Locale device = Locale.getDefault();
        // A German default locale writes decimals with a comma, so this shows the stored place key
        // does not depend on the locale; the default is shared by the whole JVM, hence the restore
        // in finally.
        Locale.setDefault(Locale.GERMANY);
        try {
            LocationFetcher fetcher = new LocationFetcher(app, locationCallback);
            // 48.85661 and 2.35222 round to the same four-decimal key, 48.8566 and 2.3522, as the
            // fix below at 48.856614 and 2.3522219.
            new AddressLookup(app, fetcher).lookup(48.85661, 2.35222);
            assertTrue(TestSupport.await(() -> !found.isEmpty(), 10000));
            found.clear();

            android.location.Location fix = new android.location.Location("gps");
            fix.setLatitude(48.856614);
            fix.setLongitude(2.3522219);
            // The fix is placed in the private lastLocation field by reflection, so start finds a
            // last known location without any provider.
            java.lang.reflect.Field last = LocationFetcher.class.getDeclaredField("lastLocation");
            last.setAccessible(true);
            last.set(fetcher, fix);
            fetcher.start(app);
            // Exactly one answer by the time start returns shows it came from the stored place,
            // with no network round trip.
            assertEquals("answered at once, without a request", 1, found.size());
            assertEquals("FR", ((Address) found.get(0)).getCountry_code());
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void aTimedOutWeatherRequestIsCancelledAndFreesItsFetcher() {
        Recorder recorder = new Recorder();
        WeatherFetcher fetcher = new WeatherFetcher(recorder);
        // Both requests are started, then their timeout tasks are run by hand instead of waiting
        // for the real delay.
        fetcher.getWeatherData(40.71, -74.0, 0);
        fetcher.requestHourlyWeather(40.71, -74.0, 1700000000000L);
        fetcher.timeoutTask.run();
        fetcher.hourlyTimeoutTask.run();
        // Three quiet seconds show the cancelled requests never answer late; each timeout reported
        // -101 for its own request type.
        assertFalse("no late answer", TestSupport.await(() -> recorder.calls.size() > 2, 3000));
        assertEquals("[ERR WEATHER_REQUEST -101, ERR WEATHER_REQUEST_HOURLY -101]", recorder.calls.toString());

        // Repeating both requests works, so a timeout clears the busy state that would otherwise
        // refuse new requests with -101.
        fetcher.getWeatherData(40.71, -74.0, 0);
        fetcher.requestHourlyWeather(40.71, -74.0, 1700000000000L);
        assertTrue(TestSupport.await(() -> recorder.calls.size() == 4, 10000));
        assertTrue(recorder.calls.toString(), recorder.calls.get(2).startsWith("OK") && recorder.calls.get(3).startsWith("OK"));
    }

    @Test
    public void weatherComesFromTheProxyForTheCoordinatesAndTheGivenTime() {
        Recorder recorder = new Recorder();
        WeatherFetcher fetcher = new WeatherFetcher(recorder);
        fetcher.getWeatherData(40.71, -74.0, 0);
        // A second request while the first runs is refused at once.
        fetcher.getWeatherData(40.71, -74.0, 0);
        // The refusal is reported at once and lands before the first request's answer.
        assertEquals("ERR WEATHER_REQUEST -101", recorder.calls.get(0));

        assertTrue(TestSupport.await(() -> recorder.calls.size() == 2, 10000));
        assertEquals("OK WEATHER_REQUEST ", recorder.calls.get(1));
        JsonObject forecast = new Gson().fromJson(recorder.bodies.get(0), JsonObject.class);
        assertEquals(40.71, forecast.get("latitude").getAsDouble(), 1e-9);
        // The answer echoes the requested latitude and carries 48 hourly entries.
        assertEquals(48, forecast.getAsJsonObject("hourly").getAsJsonArray("data").size());

        long time = 1700000000000L;
        fetcher.requestHourlyWeather(40.71, -74.0, time);
        assertTrue(TestSupport.await(() -> recorder.calls.size() == 3, 10000));
        assertEquals("OK WEATHER_REQUEST_HOURLY " + time, recorder.calls.get(2));
        JsonObject past = new Gson().fromJson(recorder.bodies.get(1), JsonObject.class);
        // The hourly request is tagged with the time in milliseconds, while the answer's
        // currently.time is in seconds: 1700000000000 / 1000 = 1700000000.
        assertEquals(time / 1000, past.getAsJsonObject("currently").get("time").getAsLong());
    }

    @Test
    public void recentRequestsAreRefusedWithinFifteenOrThirtyMinutes() {
        Recorder recorder = new Recorder();
        long twentyMinutesAgo = System.currentTimeMillis() - 20 * 60 * 1000;
        // Each request gets its own fetcher, so only the last-update time passed in can cause a
        // refusal.
        new WeatherFetcher(recorder).getWeatherData(1.35, 103.82, System.currentTimeMillis() - 60 * 1000);
        new WeatherFetcher(recorder).getWeatherDataHourly(1.35, 103.82, twentyMinutesAgo);
        // Both are refused at once: current weather one minute old is under the 15-minute limit,
        // and hourly weather twenty minutes old is under the 30-minute limit.
        assertEquals(2, recorder.calls.size());

        // Twenty minutes is old enough for the current weather, so it asks the proxy.
        new WeatherFetcher(recorder).getWeatherData(1.35, 103.82, twentyMinutesAgo);
        // Twenty minutes passes the current-weather limit, so nothing is reported yet; the answer
        // arrives later.
        assertEquals(2, recorder.calls.size());
        assertTrue(TestSupport.await(() -> recorder.calls.size() == 3, 10000));
        assertEquals("OK WEATHER_REQUEST ", recorder.calls.get(2));
    }

    @Test
    public void volleyErrorsMapToTheirCodes() throws Exception {
        Recorder recorder = new Recorder();
        // A listening socket on a free port that never answers; try-with-resources closes it after
        // the loop.
        try (ServerSocket silent = new ServerSocket(0)) {
            // Four failures in order: a refused key, a missing page, a host that cannot resolve
            // and a server that never replies.
            String[] urls = {
                    "https://ipfind.co/me?auth=wrong",
                    "http://wtapi.appvendor.example/missing.php",
                    "http://nowhere.invalid/",
                    "http://127.0.0.1:" + silent.getLocalPort() + "/",
            };
            for (int i = 0; i < urls.length; i++) {
                // Each request is awaited before the next one is sent, so the recorded order
                // matches the URL order.
                new VolleyHelper().sendRequest(urls[i], "TEST_" + i, false, recorder, RequestType.LOCATION_REQUEST);
                int expected = i + 1;
                assertTrue(urls[i], TestSupport.await(() -> recorder.calls.size() == expected, 10000));
            }
        }
        // Asserted codes in order: refused key 401, missing page 100, unresolvable host 201,
        // silent server 408.
        assertEquals("ERR LOCATION_REQUEST 401", recorder.calls.get(0));
        assertEquals("ERR LOCATION_REQUEST 100", recorder.calls.get(1));
        assertEquals("ERR LOCATION_REQUEST 201", recorder.calls.get(2));
        assertEquals("ERR LOCATION_REQUEST 408", recorder.calls.get(3));

        List<Boolean> answers = new ArrayList<>();
        // The overload that takes a success flag and a response reports the missing page with
        // success false.
        new VolleyHelper().sendRequest("http://wtapi.appvendor.example/missing.php", "TEST_KEY", false, (success, response) -> answers.add(success));
        assertTrue(TestSupport.await(() -> !answers.isEmpty(), 10000));
        assertFalse("the first overload reports a failure as one", answers.get(0));
    }

    @Test
    public void moreAppsLinkIsSavedAndReportedAndTheCountryCodeIsFetched() {
        String[] link = {null};
        // The callback receives the more-apps link, which is also kept in
        // MoreAppsHelper.cachedData.
        new MoreAppsFetcher(app, moreApps -> link[0] = moreApps).fetchMoreApps();

        assertTrue(TestSupport.await(() -> link[0] != null, 10000));
        assertEquals("https://play.google.com/store/apps/details?id=solvoza.radarapp.weather", link[0]);
        assertEquals(link[0], MoreAppsHelper.cachedData);

        // HttpFetcher returns the response body as text, and null when the page is missing.
        assertEquals("US", new HttpFetcher().fetch("http://gsp1.apple.com/pep/gcc"));
        assertNull(new HttpFetcher().fetch("http://gsp1.apple.com/pep/missing"));
    }

    @Test
    public void urlBuildersPutTheRequestBehindTheProxy() {
        // Every proxied URL starts with this query; only the type number differs between the
        // builders.
        String head = "version=1&type=%s&app_id=solvoza.radarapp.weather&request=";
        // The current forecast formats coordinates to two decimals, giving -74.00, while the
        // historical URL below uses plain doubles and keeps the time in milliseconds.
        assertEquals(String.format(head, 2) + "https://api.forecast.io/forecast/TOH_KEY/40.71,-74.00",
                param(UrlBuilder.buildForecastUrl(40.71, -74.0)));
        assertEquals(String.format(head, 5) + "https://api.forecast.io/forecast/TOH_KEY/40.71,-74.0,1700000000000",
                param(UrlBuilder.buildHistoricalForecastUrl(40.71, -74.0, 1700000000000L)));
        // Near the Greenwich meridian: no scientific notation.
        assertEquals(String.format(head, 4) + "https://maps.googleapis.com/maps/api/geocode/json?latlng=51.4779,-0.0005&key=TOH_KEY",
                param(UrlBuilder.buildReverseGeocodeUrl(51.4779, -0.0005)));
        // The place name is form-encoded as UTF-8: the space becomes + and the accented letters
        // become percent escapes.
        assertEquals(String.format(head, 4) + "https://maps.googleapis.com/maps/api/geocode/json?address=H%C3%A0+N%E1%BB%99i&key=TOH_KEY",
                param(UrlBuilder.buildGeocodeUrl("Hà Nội")));
        // The default IP lookup goes through the proxy, while buildIpFindUrl with an explicit key
        // returns the direct lookup URL.
        assertEquals(String.format(head, 1) + "https://ipfind.co/me?auth=TOH_KEY", param(UrlBuilder.buildIpFindDefaultUrl()));
        assertEquals("https://ipfind.co/me?auth=k1", UrlBuilder.buildIpFindUrl("k1"));
    }

    @Test
    public void addressLabelAndCountryCodeComeFromTheGeocodeComponents() {
        AddressLocation paris = new Gson().fromJson("{'formatted_address':'Paris, Île-de-France, France','address_components':["
                + "{'long_name':'Paris','short_name':'Paris','types':['locality','political']},"
                + "{'long_name':'Île-de-France','short_name':'IDF','types':['administrative_area_level_1','political']},"
                + "{'long_name':'France','short_name':'FR','types':['country','political']}]}", AddressLocation.class);
        // The label joins the long names of the administrative area and the country, and the code
        // is the country component's short name.
        assertEquals("Île-de-France, France", AddressLookup.buildAddressLabel(paris));
        assertEquals("FR", AddressLookup.getCountryCode(paris));

        // Without components the label falls back to the formatted address and there is no code.
        AddressLocation bare = new Gson().fromJson("{'formatted_address':'Somewhere'}", AddressLocation.class);
        assertEquals("Somewhere", AddressLookup.buildAddressLabel(bare));
        assertEquals("", AddressLookup.getCountryCode(bare));
        // A null location also gives an empty label instead of throwing.
        assertEquals("", AddressLookup.buildAddressLabel(null));
    }

    /**
     * Asserts the proxy prefix, then decodes the rest as URL-safe Base64 into UTF-8 text.
     */
    private static String param(String url) {
        String prefix = "http://wtapi.appvendor.example/api.php?param=";
        assertTrue(url.startsWith(prefix));
        return new String(Base64.getUrlDecoder().decode(url.substring(prefix.length())), StandardCharsets.UTF_8);
    }
}
