/*
 * Shows one saved address's weather on a home view, swaps in a location view for searching and
 * adding addresses, and edits widget options in a dialog. onCreate binds views, sets up the
 * drawer, reads a widget's address name and settings request from the intent, then calls loadHome,
 * which draws cached weather at once and asks WeatherFetcher for fresh data; onSuccess and onError
 * come back here and drop the splash. Search text flows through searchLocation to local lookups
 * and then the geocoder, and a picked row is saved and loaded through loadHome. EventBus events
 * toggle the dark background and the auto-start warning.
 */
package solvoza.radarapp.weather;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.utility.DataUtils;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import solvoza.radarapp.weather.activities.BaseActivity;
import solvoza.radarapp.weather.adapter.DailyChartAdapter;
import solvoza.radarapp.weather.custom.DailyChartItem;
import solvoza.radarapp.weather.database.ApplicationModules;
import solvoza.radarapp.weather.database.Preference;
import solvoza.radarapp.weather.database.PreferenceHelper;
import solvoza.radarapp.weather.fragments.NavigationDrawerFragment;
import solvoza.radarapp.weather.models.CurrentLocation.AddressLocation;
import solvoza.radarapp.weather.models.CurrentLocation.CurrentLocation;
import solvoza.radarapp.weather.models.Event;
import solvoza.radarapp.weather.models.Location.Address;
import solvoza.radarapp.weather.models.Location.Geometry;
import solvoza.radarapp.weather.models.Location.Location;
import solvoza.radarapp.weather.models.search.SearchAddress;
import solvoza.radarapp.weather.models.search.SearchAddressEntity;
import solvoza.radarapp.weather.models.weather.DataDay;
import solvoza.radarapp.weather.models.weather.WeatherEntity;
import solvoza.radarapp.weather.network.RequestType;
import solvoza.radarapp.weather.network.UrlBuilder;
import solvoza.radarapp.weather.network.VolleyHelper;
import solvoza.radarapp.weather.network.WeatherFetcher;
import solvoza.radarapp.weather.radar.RadarActivity;
import solvoza.radarapp.weather.utils.AppUtils;
import solvoza.radarapp.weather.weather.callbacks.LockScreenListener;
import solvoza.radarapp.weather.widgets.WidgetSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The main screen: the home (selected address, its current weather and daily chart), the location
 * screen behind the drawer's Location item, and the widget settings asked for by a widget.
 */
public class MainActivity extends BaseActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks, LockScreenListener {

    /**
     * The progress overlay shown while a weather request is out; hideLoading removes it together
     * with the splash.
     */
    FrameLayout mProgressLoading;
    ImageView ivDarkBackground;
    AppCompatImageView ivWarningAutoStartManager;

    public String fullVersionUrl = "https://play.google.com/store/apps/details?id=solvoza.radarapp.weather.pro";
    // Set by the drawer; while true, switching news off in the drawer needs no confirmation.
    public boolean newsTurnOffPending = false;

    private Unbinder unbinder;
    private NavigationDrawerFragment navigationDrawerFragment;
    private DrawerLayout drawerLayout;
    /**
     * Told the outcome of the overlay permission request in onActivityResult; set through
     * registerLockScreenListener.
     */
    private LockScreenListener lockScreenListener;
    private View splash, homeView, locationView;
    private TextView tvAddressName, tvTemperature, tvSummary;
    private RecyclerView rvDailyChart;
    private EditText etSearchLocation;
    private ArrayAdapter<String> searchAdapter;
    /**
     * Kept in the same order as searchAdapter's rows, so a clicked row's position indexes straight
     * into this list.
     */
    private final List<Address> searchResults = new ArrayList<>();
    /**
     * The latest trimmed search text; local and online answers for any other text arrive late and
     * are dropped.
     */
    private String searchQuery = "";

    // The formatted address asked for (a widget's or a picked one); null selects the first saved one.
    private String selectedAddressName;
    /**
     * The address the home currently shows; null when no address is saved. onSuccess compares a
     * response's tag with its id to drop answers for an address no longer shown.
     */
    private Address address;
    /**
     * Weather of address: the cached copy set by loadHome, replaced when a fresh response for the
     * same address arrives; null when nothing is cached.
     */
    private WeatherEntity weatherEntity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        unbinder = ButterKnife.bind(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        splash = findViewById(R.id.rl_splash);
        homeView = findViewById(R.id.ll_home);
        locationView = findViewById(R.id.ll_location_screen);
        tvAddressName = findViewById(R.id.tv_address_name);
        tvTemperature = findViewById(R.id.tv_temperature);
        tvSummary = findViewById(R.id.tv_summary);
        rvDailyChart = findViewById(R.id.rv_daily_chart);
        rvDailyChart.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationDrawerFragment.setUp(R.id.navigation_drawer, drawerLayout, toolbar);
        navigationDrawerFragment.setLockScreenListener(this);
        navigationDrawerFragment.setScreenWidthDp(getResources().getDisplayMetrics().widthPixels);
        navigationDrawerFragment.loadBannerAd(getString(R.string.banner_id_main));

        // Must run before anything touches etSearchLocation or searchAdapter, as these are created
        // here.
        setupLocationScreen();
        // Paired with the unregister in onDestroy; onMessageEvent receives events only between the
        // two.
        EventBus.getDefault().register(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A widget launch names its address; the name is kept even if it is no longer saved,
            // since selectAddress then falls back to the first address.
            selectedAddressName = extras.getString("KEY_LOCATION_WIDGET");
            if (extras.containsKey("OPEN_WIDGET_SETTINGS")) {
                // The dialog is shown over the home, which loadHome still fills below it.
                showWidgetSettings();
            }
        }
        loadHome();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecked on every resume, so a change to the dark background preference made elsewhere
        // shows up without an event.
        updateDarkBackground();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before unbinding, so no event handler runs against released views.
        EventBus.getDefault().unregister(this);
        unbinder.unbind();
        super.onDestroy();
    }

    // The splash and progress overlays take taps so nothing under them reacts.
    void fakeClick() {
    }

    void showDialogAutoStartManager() {
        // Tapping the positive button hides the auto-start warning icon that
        // CHECK_AUTO_START_MANAGER made visible.
        new MaterialDialog.Builder(this)
                .content(R.string.lbl_enable_auto_start_content)
                .positiveText(R.string.lbl_ok_got_it)
                .onPositive((dialog, which) -> ivWarningAutoStartManager.setVisibility(View.GONE))
                .show();
    }

    /**
     * Runs on the main thread, so it can change views directly; events other than the two handled
     * are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event event) {
        if (event == Event.CHECK_AUTO_START_MANAGER) {
            ivWarningAutoStartManager.setVisibility(View.VISIBLE);
            navigationDrawerFragment.showAutoStartManager();
        } else if (event == Event.DARK_BACKGROUND_ENABLE) {
            updateDarkBackground();
        }
    }

    private void updateDarkBackground() {
        boolean dark = SharedPreference.getBoolean(this, "KEY_DARK_BACKGROUND_ENABLE", false);
        ivDarkBackground.setVisibility(dark ? View.VISIBLE : View.GONE);
    }

    //region home
    private void loadHome() {
        // Picks the address afresh on each call, so a newly picked address or a widget's address
        // takes effect.
        address = selectAddress();
        // Cleared first so the previous address's weather is never drawn for a new one.
        weatherEntity = null;
        if (address != null) {
            tvAddressName.setText(address.getFormatted_address());
            weatherEntity = ApplicationModules.getInstance().getWeatherData(this, ApplicationModules.getAddressId(address));
        }
        // Draws whatever is cached before any request, so the home is filled at once; with no
        // cache it shows "--".
        drawWeather();
        // Without an address, or one without coordinates, no request can be made, so the splash
        // and progress are dropped straight away.
        if (address == null || address.getGeometry() == null) {
            hideLoading();
            return;
        }
        mProgressLoading.setVisibility(View.VISIBLE);
        // The fetcher answers at once with an error while the stored data is under 15 minutes old.
        WeatherFetcher weatherFetcher = new WeatherFetcher(RequestType.WEATHER_REQUEST, this);
        // The address id goes along as the tag so onSuccess can store the answer under it and tell
        // whether it still belongs to the shown address.
        weatherFetcher.setTag(ApplicationModules.getAddressId(address));
        // The cached entity's update time goes along so the fetcher can judge freshness; 0 is sent
        // when nothing is cached.
        weatherFetcher.getWeatherData(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng(),
                weatherEntity == null ? 0 : weatherEntity.getUpdatedTime());
    }

    /**
     * The address asked for by name when it is still saved, else the first of the list (the
     * current address comes first).
     */
    private Address selectAddress() {
        // A name that is no longer saved gives null here and falls through to the first address.
        if (selectedAddressName != null) {
            Address selected = ApplicationModules.getAddressByName(this, selectedAddressName);
            if (selected != null) {
                return selected;
            }
        }
        // Null when the list is empty, which leaves the home blank.
        List<Address> addresses = ApplicationModules.getAddressList(this);
        return addresses.isEmpty() ? null : addresses.get(0);
    }

    private void drawWeather() {
        // Missing data resets the home to "--", an empty summary and no chart rather than leaving
        // an older address's values.
        if (weatherEntity == null || weatherEntity.getCurrently() == null) {
            tvTemperature.setText("--");
            tvSummary.setText("");
            rvDailyChart.setAdapter(null);
            return;
        }
        // The unit is read on every draw, which is what lets refreshSettings switch units without
        // a new request.
        String unit = AppUtils.isFahrenheit(this) ? "°F" : "°C";
        // E.g. a stored 71.6 with Fahrenheit chosen shows "72°F".
        tvTemperature.setText(toUnit(weatherEntity.getCurrently().getTemperature()) + unit);
        tvSummary.setText(AppUtils.getSummaryText(weatherEntity.getCurrently().getSummary(), this));
        if (weatherEntity.getDaily() != null) {
            rvDailyChart.setAdapter(new DailyChartAdapter(this, buildChartItems(weatherEntity.getDaily().getData())));
        }
    }

    private List<DailyChartItem> buildChartItems(List<DataDay> days) {
        // The first pass finds the extremes in the display unit, which every item needs; an empty
        // list builds no items, so the sentinel start values are never used.
        int highest = Integer.MIN_VALUE;
        int lowest = Integer.MAX_VALUE;
        for (DataDay day : days) {
            highest = Math.max(highest, toUnit(day.getTemperatureMax()));
            lowest = Math.min(lowest, toUnit(day.getTemperatureMin()));
        }
        // The 120dp bars plus room for the two labels.
        int containerHeight = UtilsLib.convertDPtoPixel(this, 170);
        List<DailyChartItem> items = new ArrayList<>();
        for (DataDay day : days) {
            // E.g. days of 50 to 70 and 55 to 80 in Fahrenheit give highest 80 and lowest 50, so
            // the first item has span 20 over a range of 30.
            items.add(new DailyChartItem(toUnit(day.getTemperatureMin()), toUnit(day.getTemperatureMax()), highest, lowest, containerHeight));
        }
        return items;
    }

    // Stored temperatures are Fahrenheit.
    private int toUnit(double fahrenheit) {
        // Math.round rounds halves up, so 71.5 becomes 72 and -0.5 becomes 0; converting before
        // rounding keeps Celsius from being rounded twice.
        return (int) Math.round(AppUtils.isFahrenheit(this) ? fahrenheit : AppUtils.fahrenheitToCelsius(fahrenheit));
    }

    private void hideLoading() {
        // Hiding the splash here means it stays up until the first weather answer, an error, or
        // loadHome finding nothing to fetch.
        mProgressLoading.setVisibility(View.GONE);
        splash.setVisibility(View.GONE);
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String tag) {
        // Location and weather answers share this callback; for a location request the tag is
        // handled as the search text it was sent for.
        if (requestType == RequestType.LOCATION_REQUEST) {
            onSearchOnlineResult(tag, response);
            return;
        }
        // Other request types are ignored and leave the loading state untouched.
        if (requestType != RequestType.WEATHER_REQUEST) {
            return;
        }
        WeatherEntity entity = AppUtils.parseWeatherEntity(response);
        if (entity != null) {
            // tag is the id of the address the request was made for.
            ApplicationModules.getInstance().saveWeatherData(this, tag, entity);
            // Only redrawn when it is for the address still shown.
            if (tag.equals(ApplicationModules.getAddressId(address))) {
                weatherEntity = entity;
                drawWeather();
            }
        }
        // Runs even when the response does not parse, so a bad answer still clears the splash and
        // the cached weather stays on screen.
        hideLoading();
    }

    @Override
    public void onError(RequestType requestType, int code, String msg) {
        // A failed location search leaves the list empty; only weather failures end the loading
        // state.
        if (requestType == RequestType.WEATHER_REQUEST) {
            hideLoading();
        }
    }
    //endregion

    //region members the drawer calls
    public void updateNewsState(boolean turnOffPending) {
        newsTurnOffPending = turnOffPending;
    }

    /**
     * Redraws the home with the units just chosen.
     */
    public void refreshSettings() {
        // Units only change how stored values are shown, so redrawing the cached entity is enough
        // and no request is made.
        drawWeather();
    }

    public void showWeatherRadar() {
        Intent intent = new Intent(this, RadarActivity.class);
        // Without an address the radar opens with no ADDRESS_NAME extra.
        if (address != null) {
            intent.putExtra("ADDRESS_NAME", address.getFormatted_address());
        }
        startActivity(intent);
    }

    public void registerLockScreenListener(LockScreenListener listener) {
        // Holds one listener; a later call replaces the earlier one.
        lockScreenListener = listener;
    }

    @Override
    public void onLockScreenChanged(boolean isLockScreen, String source) {
        // The drawer has saved the choice and registered the screen receiver itself.
        DebugLog.logd("lock screen " + isLockScreen + " from " + source);
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Position 0 is the Location item; every other position shows the home.
        if (position == 0) {
            showLocationScreen();
        } else {
            showHome();
        }
    }
    //endregion

    /**
     * The answer to the overlay permission asked for by the drawer's lock screen switch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1102) {
            // Grant is judged by checking the permission itself, not by resultCode.
            boolean granted = AppUtils.hasOverlayPermission(this);
            if (granted) {
                // Saved as the string form the SPR helpers use, which isLockScreenEnable reads
                // back.
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, this);
                BaseApplication.registerScreenReceiver(this);
            }
            // The listener hears the outcome whether or not permission was granted.
            if (lockScreenListener != null) {
                lockScreenListener.onLockScreenChanged(granted, "LOCK_SETTINGS");
            }
        }
        // Called for every request code so results for other codes are still handled by the base
        // classes.
        super.onActivityResult(requestCode, resultCode, data);
    }

    //region widget settings
    private void showWidgetSettings() {
        // Indices 0, 1 and 2 match the order of the three items below; onWidgetSettingsChosen
        // relies on the same order.
        List<Integer> checked = new ArrayList<>();
        if (WidgetSettings.isSettingIconEnabled(this)) checked.add(0);
        if (WidgetSettings.isCalendarClickEnabled(this)) checked.add(1);
        if (WidgetSettings.isAlarmClickEnabled(this)) checked.add(2);
        new MaterialDialog.Builder(this)
                .title(R.string.main_widget_settings)
                .items(getString(R.string.main_widget_setting_icon), getString(R.string.main_widget_calendar_click), getString(R.string.main_widget_alarm_click))
                .itemsCallbackMultiChoice(checked.toArray(new Integer[0]), this::onWidgetSettingsChosen)
                .positiveText(R.string.main_done)
                .show();
    }

    /**
     * Every option is rewritten from the selection, so an unchecked index turns its option off;
     * e.g. which = [0, 2] enables the icon and the alarm click and disables the calendar click.
     */
    private boolean onWidgetSettingsChosen(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
        List<Integer> chosen = Arrays.asList(which);
        SharedPreference.setBoolean(this, WidgetSettings.KEY_SETTING_ICON, chosen.contains(0));
        SharedPreference.setBoolean(this, WidgetSettings.KEY_CALENDAR_CLICK, chosen.contains(1));
        SharedPreference.setBoolean(this, WidgetSettings.KEY_ALARM_CLICK, chosen.contains(2));
        // Widgets are refreshed so they pick up the new options at once.
        AppUtils.refreshWidgets(this);
        // Returning true accepts the selection.
        return true;
    }
    //endregion

    //region location screen
    private void setupLocationScreen() {
        etSearchLocation = findViewById(R.id.et_search_location);
        ListView lvSearchLocation = findViewById(R.id.lv_search_location);
        searchAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        lvSearchLocation.setAdapter(searchAdapter);
        // position indexes searchResults, which showSearchResults keeps aligned with the adapter's
        // rows.
        lvSearchLocation.setOnItemClickListener((parent, view, position, id) -> onLocationPicked(searchResults.get(position)));
        etSearchLocation.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including the clearing in showLocationScreen, starts a new search;
                // trimming means spaces alone count as an empty query.
                searchLocation(s.toString().trim());
            }
        });
    }

    private void showLocationScreen() {
        // Clearing the box fires the watcher, which empties any earlier results.
        etSearchLocation.setText("");
        homeView.setVisibility(View.GONE);
        locationView.setVisibility(View.VISIBLE);
    }

    private void showHome() {
        locationView.setVisibility(View.GONE);
        homeView.setVisibility(View.VISIBLE);
        // The drawer is unlocked here whichever way the home is reached: a drawer item, a picked
        // location or back.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Saved searches and the city lists first; the online search only when they have nothing.
     */
    private void searchLocation(String query) {
        // Recorded before any lookup so late answers can be matched against it.
        searchQuery = query;
        // Old results are cleared at once, so the list never shows rows for earlier text.
        showSearchResults(new ArrayList<>());
        if (query.isEmpty()) {
            return;
        }
        ApplicationModules.getInstance().searchLocal(this, query, (localQuery, addresses) -> {
            // E.g. typing "Par" then "Pari": the answer for "Par" arrives after searchQuery became
            // "Pari" and is dropped.
            if (!localQuery.equals(searchQuery)) {
                return;
            }
            if (addresses.isEmpty()) {
                // Only a local miss reaches the network; the query rides along so
                // onSearchOnlineResult can check it is still current.
                new VolleyHelper().sendRequest(UrlBuilder.buildGeocodeUrl(localQuery), "SEARCH_LOCATION", true, this, RequestType.LOCATION_REQUEST, localQuery);
            } else {
                showSearchResults(addresses);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void onSearchOnlineResult(String query, String response) {
        CurrentLocation found = DataUtils.parserObject(response, CurrentLocation.class);
        // An unparsable answer or one without results leaves the list empty.
        if (found == null || found.getResults() == null) {
            return;
        }
        SearchAddress searchAddress = new SearchAddress();
        searchAddress.key = query;
        searchAddress.results = new ArrayList<>();
        List<Address> addresses = new ArrayList<>();
        for (AddressLocation result : found.getResults()) {
            // Results without coordinates are skipped for both the saved search and the shown
            // list, so the two hold the same entries.
            if (result.getGeometry() == null || result.getGeometry().getLocation() == null) {
                continue;
            }
            SearchAddressEntity entity = new SearchAddressEntity();
            entity.address_name = result.getFormatted_address();
            entity.latitude = result.getGeometry().getLocation().getLat();
            entity.longitude = result.getGeometry().getLocation().getLng();
            searchAddress.results.add(entity);

            Address item = new Address();
            item.setFormatted_address(entity.address_name);
            item.setGeometry(new Geometry(new Location(entity.latitude, entity.longitude)));
            addresses.add(item);
        }
        // Saved on an IO thread whether or not the query is still current; success and failure are
        // only logged.
        ApplicationModules.getInstance().saveAddressSearched(this, searchAddress)
                .subscribeOn(Schedulers.io())
                .subscribe(saved -> DebugLog.logd("search saved: " + query), error -> DebugLog.loge(error));
        // The list is only replaced when the user has not typed on since this request was sent.
        if (query.equals(searchQuery)) {
            showSearchResults(addresses);
        }
    }

    private void showSearchResults(List<Address> addresses) {
        // Both lists are rebuilt in one order, keeping row positions and searchResults indices
        // equal.
        searchResults.clear();
        searchResults.addAll(addresses);
        searchAdapter.clear();
        for (Address item : addresses) {
            searchAdapter.add(item.getFormatted_address());
        }
    }

    private void onLocationPicked(Address picked) {
        // Adding an address already saved under the same id changes nothing.
        Preference.addAddress(this, picked);
        // Setting the name makes selectAddress, and so loadHome, pick this address.
        selectedAddressName = picked.getFormatted_address();
        showHome();
        loadHome();
    }

    /**
     * Back on the location screen returns home; BaseActivity routes the back key here.
     */
    @Override
    protected synchronized void finishOnce() {
        // While the location screen is up, back only returns home; otherwise the base class
        // finishes.
        if (locationView.getVisibility() == View.VISIBLE) {
            showHome();
            return;
        }
        super.finishOnce();
    }
    //endregion
}
