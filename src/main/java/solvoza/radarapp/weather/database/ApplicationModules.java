/*
 * Persists city lists, past address searches and cached weather as JSON strings in shared
 * preferences, and answers local address searches from them. Static helpers build the list of
 * saved addresses, putting the current location first when its preference flag is on, and look an
 * address up by the same id form that getAddressId produces. saveAddressSearched writes three
 * linked maps: id to result, normalized name to id, and normalized search key to id.
 * searchAddressHaveBeenSearchedInLocal reads those maps back, and searchLocal merges its hits with
 * the famous and local city lists off the main thread. Weather is cached per key and hourly
 * weather per time-and-key pair, and clearOldDataOfHourlyWeather prunes hours that have passed.
 */
package solvoza.radarapp.weather.database;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.utility.DataUtils;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import solvoza.radarapp.weather.R;
import solvoza.radarapp.weather.utils.AppUtils;
import solvoza.radarapp.weather.models.FamousCity;
import solvoza.radarapp.weather.models.LocalCity;
import solvoza.radarapp.weather.models.Location.Address;
import solvoza.radarapp.weather.models.Location.Geometry;
import solvoza.radarapp.weather.models.Location.Location;
import solvoza.radarapp.weather.models.search.SearchAddress;
import solvoza.radarapp.weather.models.search.SearchAddressEntity;
import solvoza.radarapp.weather.models.weather.WeatherEntity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationModules {

    /**
     * Preference keys. Each names one JSON string: an array for each of the two city lists, and an
     * object map for the rest.
     */
    private static final String LOCAL_CITIES = "LOCAL_CITIES_DATA";
    private static final String FAMOUS_CITIES = "FAMOUS_CITIES_DATA";

    /**
     * These three keys hold linked JSON objects. ADDRESS_SEARCHED maps an id to a saved result,
     * and the other two map a normalized address name or a normalized search key to that id.
     */
    private static final String ADDRESS_NAME_SEARCH = "ADDRESS_NAME_SEARCH";
    private static final String ADDRESS_KEY_SEARCH = "ADDRESS_KEY_SEARCH";
    private static final String ADDRESS_SEARCHED = "ADDRESS_SEARCHED";

    private static final String WEATHER_DATA = "solvoza.radarapp.weatherWEATHER_DATA";
    private static final String HOURLY_WEATHER_DATA_BY_TIME = "solvoza.radarapp.weatherHOURLY_WEATHER_DATA_BY_TIME";

    private static ApplicationModules applicationModules;

    /**
     * Creates one shared instance on the first call and returns it afterwards; the static helpers
     * below do not need it.
     */
    public static ApplicationModules getInstance() {
        if (applicationModules == null) {
            applicationModules = new ApplicationModules();
        }
        return applicationModules;
    }

    /**
     * Returns "CURRENT_ADDRESS" for the current-location entry and the trimmed formatted address
     * otherwise; getAddressByName recognises both forms. Any exception, such as one from a null
     * address, yields an empty string.
     */
    public static String getAddressId(Address address) {
        try {
            StringBuilder id = new StringBuilder();
            if (address.isCurrentAddress) {
                id.append("CURRENT_ADDRESS");
            } else {
                id.append(address.getFormatted_address());
            }
            return id.toString().trim();
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return "";
    }

    public static List<Address> getAddressList(Context context) {
        try {
            List<Address> mListAddress = new ArrayList<>();

            // When the current-location flag is on, that entry always comes first. If no address
            // is stored, or the stored one has no geometry, a placeholder with the localized label
            // and no geometry stands in.
            if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
                Address address = getCurrentAddress(context);
                if (address == null || address.getGeometry() == null) {
                    address = new Address();
                    address.setFormatted_address(context.getString(R.string.txt_current_location));
                    address.isCurrentAddress = true;
                }
                mListAddress.add(address);
            }

            // Saved addresses follow in the order Preference returns them. Any exception drops the
            // whole list, the current entry included, and an empty list is returned.
            List<Address> addresses = Preference.getAddressList(context);
            mListAddress.addAll(addresses);

            DebugLog.logd("mListAddress: " + mListAddress.size());

            return mListAddress;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Scans getAddressList and returns the first entry whose formatted address equals addressName,
     * or the current-location entry when addressName is "CURRENT_ADDRESS". Returns null for null
     * arguments or no match; an exception on one entry is printed and the scan moves on.
     */
    public static Address getAddressByName(Context context, String addressName) {
        if (context != null && addressName != null) {
            List<Address> mListAddress = getAddressList(context);
            if (mListAddress != null && !mListAddress.isEmpty()) {
                for (Address address : mListAddress) {
                    try {
                        if (address != null && address.getFormatted_address().equals(addressName)) {
                            return address;
                        }

                        if (address.isCurrentAddress) {
                            if (addressName.equals("CURRENT_ADDRESS")) {
                                return address;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    public static Address getCurrentAddress(Context context) {
        try {
            TypeToken<Address> token = new TypeToken<Address>() {
            };
            // The isCurrentAddress flag is set after reading, so getAddressId maps this address to
            // "CURRENT_ADDRESS" whatever the stored copy held.
            Address address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", token.getType(), context);
            if (address != null) {
                address.isCurrentAddress = true;
            }
            return address;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void insertLocalCities(Context context, List<LocalCity> listLocalCities) {
        if (context != null && listLocalCities != null) {
            // Replaces the whole stored list with Gson's JSON array form, which getLocalCities
            // reads back with a List<LocalCity> type token; a null context or list writes nothing.
            String cities = new Gson().toJson(listLocalCities);
            SharedPreference.setString(context, LOCAL_CITIES, cities);
        }
    }
    public void insertFamousCity(Context context, List<FamousCity> listFamousCities) {
        if (context != null && listFamousCities != null) {
            String cities = new Gson().toJson(listFamousCities);
            DebugLog.logd("cities: "+listFamousCities.size());
            // Overwrites the stored famous city list entirely; getFamousCities reads it back.
            SharedPreference.setString(context, FAMOUS_CITIES, cities);
        }
    }


    public List<LocalCity> getLocalCities(Context context) {
        if (context != null) {
            try {
                String localCityData = SharedPreference.getString(context, LOCAL_CITIES, "");
                // An empty stored string means nothing has been saved and gives an empty list;
                // malformed JSON is swallowed with the same result.
                if (!localCityData.isEmpty()){
                    List<LocalCity> localCities = new ArrayList<>();
                    if (!localCityData.isEmpty()) {
                        Type type = new TypeToken<List<LocalCity>>() {}.getType();
                        localCities = new Gson().fromJson(localCityData, type);
                    }
                    return localCities;
                }
            } catch (JsonSyntaxException ignored) {
            }
        }
        return new ArrayList<>();
    }

    public List<FamousCity> getFamousCities(Context context) {
        if (context != null) {
            try {
                // Works like getLocalCities, but any exception, not only malformed JSON, is logged
                // and gives an empty list.
                String famousCityData = SharedPreference.getString(context, FAMOUS_CITIES, "");
                if (!famousCityData.isEmpty()){
                    List<FamousCity> local_cities = new ArrayList<>();
                    if (!famousCityData.isEmpty()) {
                        Type type = new TypeToken<List<FamousCity>>() {}.getType();
                        local_cities = new Gson().fromJson(famousCityData, type);
                    }
                    return local_cities;
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
        return new ArrayList<>();
    }

    // Search local data
    @SuppressLint("CheckResult")
    public void searchLocal(Context context, String query, SearchLocalListener listener) {
        // Runs on the io scheduler and delivers on the main thread. Results are appended in a
        // fixed order: previously searched addresses, then famous cities, then local cities, and
        // duplicates across the three are not removed.
        Observable.create((ObservableOnSubscribe<Object>) em -> {
            try {
                List<Address> addresses = new ArrayList<>();
                // Address have been searched
                searchAddressHaveBeenSearchedInLocal(context, query, addresses);

                List<FamousCity> famousCities = getFamousCities(context);
                List<LocalCity> localCities = getLocalCities(context);

                for (int i = 0; i < famousCities.size(); i++) {
                    // Matches each city's search_name against the normalized query; isMatch
                    // applies the word-prefix rule.
                    if (isMatch(famousCities.get(i).search_name, AppUtils.normalize(query))) {
                        Location location = new Location(famousCities.get(i).latitude, famousCities.get(i).longitude);

                        Address address = new Address();
                        // Each match becomes a new Address carrying the city's display name and a
                        // geometry built from its coordinates, and it is not marked as the current
                        // address.
                        address.setFormatted_address(famousCities.get(i).address_name);
                        address.setGeometry(new Geometry(location));

                        addresses.add(address);
                    }
                }

                for (int i = 0; i < localCities.size(); i++) {
                    if (isMatch(localCities.get(i).search_name, AppUtils.normalize(query))) {
                        Location location = new Location(localCities.get(i).latitude, localCities.get(i).longitude);

                        Address address = new Address();
                        address.setFormatted_address(localCities.get(i).address_name);
                        address.setGeometry(new Geometry(location));

                        addresses.add(address);
                    }
                }

                // The whole list is emitted once, so the listener gets a single callback per call.
                em.onNext(addresses);

            } catch (Exception e) {
                DebugLog.loge(e);
                em.onError(e);
            }
            em.onComplete();
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {
                    if (listener != null) {
                        listener.onSuccess(query, (List<Address>) o);
                    }
                }, throwable -> {
                    // A failure is reported through onSuccess with an empty list, so the listener
                    // sees the same thing as for no matches.
                    if (listener != null) {
                        listener.onSuccess(query, new ArrayList<>());
                    }
                });
    }

    /**
     * Appends to the caller's list rather than returning one. Query matches against saved names
     * and saved search keys are both turned into ids, and the set keeps an id found by both routes
     * from being added twice. Any failure while reading the maps leaves the list as it was.
     */
    public void searchAddressHaveBeenSearchedInLocal(Context context, String query, List<Address> addresses) {
        try {
            JSONObject addressSearched = getAddressSearched(context);
            Set<String> hashSet = new HashSet<>();

            String addressNameJson = SharedPreference.getString(context, ADDRESS_NAME_SEARCH, "{}");
            String addressKeyJson = SharedPreference.getString(context, ADDRESS_KEY_SEARCH, "{}");
            JSONObject addressName = new JSONObject(addressNameJson);
            JSONObject addressKey = new JSONObject(addressKeyJson);

            Iterator<String> keys = addressName.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Keys were stored normalized by saveAddressSearched, so the query is normalized
                // the same way before matching.
                if (isMatch(key, AppUtils.normalize(query))) {
                    hashSet.add(addressName.getString(key));
                }
            }

            Iterator<String> searchKeys = addressKey.keys();
            while (searchKeys.hasNext()) {
                String searchKey = searchKeys.next();
                if (isMatch(searchKey, AppUtils.normalize(query))) {
                    hashSet.add(addressKey.getString(searchKey));
                }
            }
            DebugLog.loge("hashSet: " + hashSet);

            for (String item : hashSet) {
                try {
                    SearchAddressEntity entity;
                    TypeToken<SearchAddressEntity> token = new TypeToken<SearchAddressEntity>() {
                    };

                    // An id with no entry in the ADDRESS_SEARCHED map throws JSONException here,
                    // which skips only that id.
                    entity = new Gson().fromJson(String.valueOf(addressSearched.getJSONObject(item)), token.getType());
                    Location location = new Location(entity.latitude, entity.longitude);

                    Address address = new Address();
                    address.setFormatted_address(entity.address_name);
                    address.setGeometry(new Geometry(location));

                    addresses.add(address);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Word-prefix match: both sides get a leading space, so key must start at the beginning of
     * input or right after a space. For input "new york", key "yo" matches because " yo" is in "
     * new york", but "ork" does not. Both sides are lowercased and key is trimmed.
     */
    private boolean isMatch(String input, String key) {
        return (" " + input.toLowerCase()).contains(" " + key.toLowerCase().trim());
    }

    /**
     * Returns an Observable that writes nothing until it is subscribed, or null when context or
     * searchAddress is null, so callers must check before subscribing. On success it emits true
     * once and completes.
     */
    public Observable saveAddressSearched(Context context, SearchAddress searchAddress) {
        if (context != null && searchAddress != null) {
            return Observable.create((ObservableOnSubscribe<Boolean>) em -> {
                try {
                    if (searchAddress.results != null) {
                        // The existing maps are read first and the new results merged in, so
                        // earlier searches survive; all three maps are written back together after
                        // the loop.
                        String addressSearchedJson = SharedPreference.getString(context, ADDRESS_SEARCHED, "{}");
                        String addressNameJson = SharedPreference.getString(context, ADDRESS_NAME_SEARCH, "{}");
                        String addressKeyJson = SharedPreference.getString(context, ADDRESS_KEY_SEARCH, "{}");
                        JSONObject rootData = new JSONObject(addressSearchedJson);
                        JSONObject addressName = new JSONObject(addressNameJson);
                        JSONObject addressKey = new JSONObject(addressKeyJson);

                        for (int i = 0; i < searchAddress.results.size(); i++) {
                            String entityJson = new Gson().toJson(searchAddress.results.get(i));

                            final StringBuilder id = new StringBuilder();
                            // The id joins latitude and longitude with "ll": 21.03 and 105.85 give
                            // "21.03ll105.85". A later result at the same coordinates therefore
                            // overwrites the earlier entry.
                            id.append(searchAddress.results.get(i).latitude).append("ll").append(searchAddress.results.get(i).longitude);

                            rootData.put(id.toString().trim(), new JSONObject(entityJson));
                            addressName.put(AppUtils.normalize(searchAddress.results.get(i).address_name), id.toString().trim());
                            // Every result is put under the same search key, so after the loop
                            // that key points only at the last result's id.
                            addressKey.put(AppUtils.normalize(searchAddress.key), id.toString().trim());
                        }
                        DebugLog.logd("rootData: " + rootData);
                        DebugLog.logd("mapAddressName: " + addressName);
                        DebugLog.logd("mapKeySearch: " + addressKey);

                        // Save
                        SharedPreference.setString(context, ApplicationModules.ADDRESS_SEARCHED, rootData.toString());
                        SharedPreference.setString(context, ApplicationModules.ADDRESS_NAME_SEARCH, addressName.toString());
                        SharedPreference.setString(context, ApplicationModules.ADDRESS_KEY_SEARCH, addressKey.toString());
                    }
                    // A null results list writes nothing and still reaches em.onNext(true).
                    em.onNext(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    em.onError(e);
                }
                em.onComplete();
            });
        }
        return null;
    }

    /**
     * Returns the id-to-result map, or an empty object for a null context or unparsable data, so
     * callers can read it without a null check.
     */
    public JSONObject getAddressSearched(Context context) {
        if (context != null) {
            try {
                String addressSearchedJson = SharedPreference.getString(context, ADDRESS_SEARCHED, "{}");
                JSONObject rootData = new JSONObject(addressSearchedJson);
                return rootData;
            } catch (Exception ignored) {
            }
        }
        return new JSONObject();
    }

    /**
     * Stamps the entity with the current time before serializing, so the stored copy records when
     * it was saved. The entity is stored as a JSON string value rather than a nested object, and
     * it replaces any earlier entry under the same key.
     */
    public void saveWeatherData(Context context, String key, WeatherEntity weatherEntity) {
        if (context != null && weatherEntity != null) {
            try {
                String weatherData = SharedPreference.getString(context, WEATHER_DATA, "{}");
                JSONObject weatherDataObject = new JSONObject(weatherData);

                DebugLog.loge("saveWeatherData: " + key);

                weatherEntity.setUpdatedTime(System.currentTimeMillis());

                String dataJson = new Gson().toJson(weatherEntity);
                weatherDataObject.put(key, dataJson);

                SharedPreference.setString(context, WEATHER_DATA, weatherDataObject.toString());
            } catch (Exception e) {
                DebugLog.loge(e);
            } catch (OutOfMemoryError e) {
                DebugLog.loge(e);
            }
        }
    }

    public WeatherEntity getWeatherData(Context context, String key) {
        if (context != null) {
            try {
                String weatherData = SharedPreference.getString(context, WEATHER_DATA, "{}");
                JSONObject weatherDataObject = new JSONObject(weatherData);
                if (weatherDataObject.has(key)) {

                    DebugLog.loge("Exist data for: " + key);

                    // The stored value is the Gson text that saveWeatherData wrote, so
                    // String.valueOf returns it ready for parsing. A missing key or any failure
                    // returns null.
                    return DataUtils.parserObject(String.valueOf(weatherDataObject.get(key)), WeatherEntity.class);
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            } catch (OutOfMemoryError e) {
                DebugLog.loge(e);
            }
        }
        return null;
    }

    /**
     * Stores under hoursTime + "_" + key; 3600 and "abc" give "3600_abc", and
     * clearOldDataOfHourlyWeather reads the part before the underscore as seconds. Unlike
     * saveWeatherData, the entity is stored as a nested JSON object and is not time-stamped.
     */
    public void saveHourlyWeatherData(Context context, Object hoursTime, String key, WeatherEntity weatherEntity) {
        if (context != null && weatherEntity != null) {
            try {
                String weatherData = SharedPreference.getString(context, HOURLY_WEATHER_DATA_BY_TIME, "{}");
                JSONObject weatherDataObject = new JSONObject(weatherData);

                String keyTime = hoursTime + "_" + key;

                DebugLog.logd("saveWeatherData: " + keyTime);
                String dataJson = new Gson().toJson(weatherEntity);
                weatherDataObject.put(keyTime, new JSONObject(dataJson));

                SharedPreference.setString(context, HOURLY_WEATHER_DATA_BY_TIME, weatherDataObject.toString());

            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    /**
     * Builds the key the same way as saveHourlyWeatherData, so hoursTime must have the same string
     * form it had when saved. A missing key or any failure returns null.
     */
    public WeatherEntity getHourlyWeatherData(Context context, Object hoursTime, String key) {
        if (context != null) {
            try {
                String weatherData = SharedPreference.getString(context, HOURLY_WEATHER_DATA_BY_TIME, "{}");
                JSONObject weatherDataObject = new JSONObject(weatherData);

                String keyTime = hoursTime + "_" + key;

                if (weatherDataObject.has(keyTime)) {

                    DebugLog.logd("Exist data for: " + keyTime);
                    TypeToken<WeatherEntity> token = new TypeToken<WeatherEntity>() {
                    };
                    return new Gson().fromJson(String.valueOf(weatherDataObject.get(keyTime)), token.getType());
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    @SuppressLint("CheckResult")
    public void clearOldDataOfHourlyWeather(Context context) {
        Observable.create((ObservableOnSubscribe<Object>) em -> {
            try {
                String weatherData = SharedPreference.getString(context, HOURLY_WEATHER_DATA_BY_TIME, "{}");
                JSONObject weatherDataObject = new JSONObject(weatherData);
                JSONObject jsonObjectNew = new JSONObject();

                Iterator<?> keys = weatherDataObject.keys();

                long currentTime = AppUtils.currentTimeMillis();

                while (keys.hasNext()) {
                    try {
                        String key = keys.next().toString();
                        String timeInString = key.split("\\_")[0];
                        // A key whose prefix is not a number throws here. The per-key catch then
                        // drops that entry, because it is never copied into the new object.
                        long timeInLong = Long.parseLong(timeInString) * 1000;
                        if (timeInLong >= currentTime) {
                            jsonObjectNew.put(key, weatherDataObject.getJSONObject(key));
                        } else {
                            DebugLog.loge("Remove old data: " + key);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                SharedPreference.setString(context, ApplicationModules.HOURLY_WEATHER_DATA_BY_TIME, jsonObjectNew.toString());

                em.onNext(true);
            } catch (Exception e) {
                DebugLog.loge(e);
                em.onError(e);
            }
            em.onComplete();
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(success -> {
                    DebugLog.loge("success: " + success);
                }, throwable -> {
                    DebugLog.loge(throwable.getMessage());
                });
    }

    /**
     * Called once on the main thread for each searchLocal call, with the original query and the
     * results; the list is empty on failure.
     */
    public interface SearchLocalListener {
        void onSuccess(String query, List<Address> listLocal);
    }
}
