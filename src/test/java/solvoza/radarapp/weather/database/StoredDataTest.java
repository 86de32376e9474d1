/*
 * Exercises the app's local storage layer under Robolectric. It covers the city search over seeded
 * and saved places, the weather and hourly caches, the in-memory DataCache, and the saved-address
 * list with its current-location entry. It also checks string-backed boolean preferences and how
 * Cuebiq consent setup reacts to the share choice and to Remote Config flags. Each test writes
 * through one entry point and reads back through another, often on a new ApplicationModules
 * instance, so what is checked is state kept in storage rather than in one object.
 */
package solvoza.radarapp.weather.database;

import android.app.Activity;
import android.app.Application;

import com.cuebiq.cuebiqsdk.CuebiqSDK;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.utility.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import solvoza.radarapp.weather.TestSupport;
import solvoza.radarapp.weather.consent.CuebiqConsent;
import solvoza.radarapp.weather.consent.remoteconfig.RemoteConfigManager;
import solvoza.radarapp.weather.models.Location.Address;
import solvoza.radarapp.weather.models.Location.Geometry;
import solvoza.radarapp.weather.models.Location.Location;
import solvoza.radarapp.weather.models.search.SearchAddress;
import solvoza.radarapp.weather.models.search.SearchAddressEntity;
import solvoza.radarapp.weather.models.weather.WeatherEntity;
import solvoza.radarapp.weather.utils.AppUtils;
import solvoza.radarapp.weather.utils.PlaceStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StoredDataTest {

    /**
     * Robolectric's application context, passed as the Context to every storage call in these
     * tests.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /** Runs searchLocal on a fresh instance, as a caller would, and waits for its answer. */
    private List<String> search(String query) {
        // searchLocal answers through a callback, so the list is parked here and polled for up to
        // 5000 ms; only a null reference means no answer yet, so an empty list still ends the
        // wait.
        AtomicReference<List<Address>> found = new AtomicReference<>();
        new ApplicationModules().searchLocal(context, query, (q, list) -> found.set(list));
        assertTrue(TestSupport.await(() -> found.get() != null, 5000));
        // Only the formatted names are returned, which keeps the assertions free of coordinates.
        List<String> names = new ArrayList<>();
        for (Address address : found.get()) {
            names.add(address.getFormatted_address());
        }
        return names;
    }

    /**
     * Builds a minimal Address with a name and coordinates; for a non-current address getAddressId
     * returns this name, as the assertions below show.
     */
    private static Address address(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    @Test
    public void storedDataServesSearchWeatherAndCache() throws Exception {
        // First-run seeding of the bundled cities, then a search on a new instance.
        PlaceStorage.saveFamousCities(context, AppUtils.readFile(context, "Famous_Cities"));
        // The query "ha" must match word starts: "Ha Noi" and "Hamburg" begin a word with it,
        // while "Doha" only holds it mid-word and is left out.
        List<String> names = search("ha");
        assertTrue(names.contains("Ha Noi, Vietnam"));
        assertTrue(names.contains("Hamburg, Germany"));
        assertFalse(names.contains("Doha, Qatar"));

        // An online result saved under its search is found locally afterwards.
        SearchAddressEntity entity = new SearchAddressEntity();
        entity.address_name = "Springfield, Illinois, USA";
        entity.latitude = 39.78;
        entity.longitude = -89.65;
        SearchAddress searchAddress = new SearchAddress();
        searchAddress.key = "Springfield";
        searchAddress.results = Arrays.asList(entity);
        // blockingSubscribe waits for the save to finish before searching; the result stored under
        // "Springfield" is then found by the lowercase prefix "spring", so matching ignores case.
        ApplicationModules.getInstance().saveAddressSearched(context, searchAddress).blockingSubscribe();
        assertEquals(Arrays.asList("Springfield, Illinois, USA"), search("spring"));

        // The forecast as the proxy sends it is cached and read back by another instance.
        String json = "{\"latitude\":21.03,\"longitude\":105.85,\"timezone\":\"Asia/Bangkok\",\"offset\":7,"
                + "\"currently\":{\"time\":1700000000,\"summary\":\"Clear\",\"icon\":\"clear-day\",\"temperature\":77.5},"
                + "\"daily\":{\"data\":[{\"time\":1700000000,\"temperatureMin\":70,\"temperatureMax\":85}]}}";
        // Saved through a new instance and read through the singleton, so the cached forecast must
        // come from storage, not from object state.
        new ApplicationModules().saveWeatherData(context, "Hanoi", DataUtils.parserObject(json, WeatherEntity.class));
        WeatherEntity stored = ApplicationModules.getInstance().getWeatherData(context, "Hanoi");
        assertEquals(77.5, stored.getCurrently().getTemperature(), 0);
        assertEquals(85, stored.getDaily().getData().get(0).getTemperatureMax(), 0);
        // The offset comes back as a String, so it is parsed before being compared with the 7 from
        // the JSON.
        assertEquals(7f, Float.parseFloat(stored.getOffset()), 0);
        // The update time is stamped when the data is saved rather than read from the JSON, so it
        // must be less than a minute old.
        assertTrue(System.currentTimeMillis() - stored.getUpdatedTime() < 60000);

        // Hourly entries: the cleanup drops past hours and unreadable keys, keeps future ones.
        long nowSec = System.currentTimeMillis() / 1000;
        ApplicationModules modules = ApplicationModules.getInstance();
        modules.saveHourlyWeatherData(context, nowSec - 3600, "Hanoi", stored);
        modules.saveHourlyWeatherData(context, nowSec + 3600, "Hanoi", stored);
        modules.saveHourlyWeatherData(context, "soon", "Hanoi", stored);
        modules.clearOldDataOfHourlyWeather(context);
        // The cleanup runs asynchronously, so the past entry is polled for up to 5000 ms; once it
        // is gone, the other two checks run without waiting.
        assertTrue(TestSupport.await(() -> modules.getHourlyWeatherData(context, nowSec - 3600, "Hanoi") == null, 5000));
        assertNull(modules.getHourlyWeatherData(context, "soon", "Hanoi"));
        assertNotNull(modules.getHourlyWeatherData(context, nowSec + 3600, "Hanoi"));

        // DataCache pops what was pushed, once, by class, int and String key.
        DataCache cache = DataCache.getInstance();
        // An object pushed on its own is filed under its class, so popping by
        // SearchAddressEntity.class returns it once and then null.
        cache.push(entity);
        cache.push(3, "three");
        cache.push("key", 4);
        assertEquals(entity, cache.pop(SearchAddressEntity.class));
        assertNull(cache.pop(SearchAddressEntity.class));
        assertEquals("three", cache.pop(3));
        assertEquals(Integer.valueOf(4), cache.pop("key"));
        // pop removes the entry, so a later get on the same key yields null.
        assertNull(cache.get("key"));
    }

    @Test
    public void searchMatchesWordStartsOnly() throws Exception {
        PlaceStorage.saveFamousCities(context, AppUtils.readFile(context, "Famous_Cities"));
        // "Nội" with its diacritic still matches "Ha Noi, Vietnam", while "oi" occurs only inside
        // a word and matches nothing.
        assertEquals(Arrays.asList("Ha Noi, Vietnam"), search("Nội"));
        assertTrue(search("oi").isEmpty());
    }

    @Test
    public void currentAddressComesFirstUnderItsFixedId() {
        Preference.addAddress(context, address("Paris, France", 48.85, 2.35));
        // The current-location entry is not yet enabled, so the list holds only the one saved
        // address.
        assertEquals(1, ApplicationModules.getAddressList(context).size());

        // Without a stored position the current entry is a placeholder.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
        // Once current location is enabled, its entry comes first even before a position is
        // stored, as "Current location" with null geometry.
        Address placeholder = ApplicationModules.getAddressList(context).get(0);
        assertEquals("Current location", placeholder.getFormatted_address());
        assertNull(placeholder.getGeometry());

        // With a position stored under KEY_OBJECT_ADDRESS, the first entry takes its name, and the
        // fixed id CURRENT_ADDRESS maps back to it through getAddressByName.
        PreferenceHelper.saveObjectSPR(address("Lyon, France", 45.76, 4.83), "KEY_OBJECT_ADDRESS", context);
        List<Address> list = ApplicationModules.getAddressList(context);
        assertEquals("Lyon, France", list.get(0).getFormatted_address());
        assertEquals("Paris, France", list.get(1).getFormatted_address());
        assertEquals("CURRENT_ADDRESS", ApplicationModules.getAddressId(list.get(0)));
        assertEquals("Paris, France", ApplicationModules.getAddressId(list.get(1)));
        assertEquals("Lyon, France", ApplicationModules.getAddressByName(context, "CURRENT_ADDRESS").getFormatted_address());
        // Looking up a saved name returns that stored entry, which is not flagged as current.
        assertFalse(ApplicationModules.getAddressByName(context, "Paris, France").isCurrentAddress);
    }

    @Test
    public void booleansStoredAsStringsAgreeAcrossReaders() {
        // saveBooleanSPR writes the text "true", so the string reader and the boolean readers
        // agree; an unset key reads as false.
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, context);
        assertEquals("true", PreferenceHelper.getStringKey("KEY_LOCK_SCREEN", context));
        assertTrue(PreferenceHelper.isLockScreenEnable(context));
        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", context);
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_DAILY_NOTIFICATION", context));
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_ONGOING_NOTIFICATION", context));
    }

    @Test
    public void consentFollowsShareChoiceAndRemoteFlags() throws Exception {
        RemoteConfigManager config = RemoteConfigManager.getInstance();
        config.fetchRemoteConfig(context);
        // Waits until the fetch has stored the wtnews flag, so the fetch is complete before the
        // flag values below are changed.
        assertTrue(TestSupport.await(() -> config.readWtNewsFlag(context), 5000));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // FirebaseRemoteConfig's private values map is read by reflection so that flags can be set
        // without a fetch; this depends on that field name.
        Field field = FirebaseRemoteConfig.class.getDeclaredField("values");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, String> values = (Map<String, String>) field.get(FirebaseRemoteConfig.getInstance());
        try {
            // Defaults: SDK on, GDPR consent taken as given.
            CuebiqConsent.configureCuebiq(activity);
            assertTrue(CuebiqSDK.isCollectionEnabled(activity));
            assertEquals(CuebiqSDK.CONSENT_GIVEN, CuebiqSDK.getConsent(activity));

            // With must_show_GDPR_compliance at "1", consent is set to asked rather than given.
            values.put("must_show_GDPR_compliance", "1");
            CuebiqConsent.configureCuebiq(activity);
            assertEquals(CuebiqSDK.CONSENT_ASKED, CuebiqSDK.getConsent(activity));

            // Turning sharing off disables collection no matter what the remote flags say.
            PreferenceHelper.setShareLocationData(activity, false);
            CuebiqConsent.configureCuebiq(activity);
            assertFalse(CuebiqSDK.isCollectionEnabled(activity));

            PreferenceHelper.setShareLocationData(activity, true);
            // Sharing is on again, but enable_cuebiq_sdk at "0" still keeps collection off, so
            // both the user choice and the flag must allow it.
            values.put("enable_cuebiq_sdk", "0");
            CuebiqConsent.configureCuebiq(activity);
            assertFalse(CuebiqSDK.isCollectionEnabled(activity));
        } finally {
            // Both flags are reset even if an assertion fails, so the singleton's altered values
            // do not leak into other tests.
            values.put("must_show_GDPR_compliance", "0");
            values.put("enable_cuebiq_sdk", "1");
        }
    }
}
