/*
 * First-run settings screen. When a previous Done saved KEY_REMEMBER, it forwards straight to
 * MainActivity. Otherwise it shows toggles for temperature unit, time format, lock screen and two
 * notification types, plus a wind-speed dialog. Toggle listeners copy choices into the settings
 * object, which onDoneClick persists before it starts or stops notifications, clears the API
 * caches and opens MainActivity. In the background it fetches a country code by IP, seeds famous
 * cities from a bundled file and detects the system time and date formats. Each resume starts
 * location detection, and onSuccess uses the detected country to preset units unless unitsChosen
 * is already set.
 */
package solvoza.radarapp.weather.activities;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.auto.link.textview.AutoLinkMode;
import com.auto.link.textview.AutoLinkTextView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import solvoza.radarapp.weather.BaseApplication;
import solvoza.radarapp.weather.MainActivity;
import solvoza.radarapp.weather.R;
import solvoza.radarapp.weather.network.HttpFetcher;
import solvoza.radarapp.weather.network.LocationDetector;
import solvoza.radarapp.weather.network.RequestType;
import solvoza.radarapp.weather.consent.remoteconfig.RemoteConfigManager;
import solvoza.radarapp.weather.news.WeatherNewsHelper;
import solvoza.radarapp.weather.database.ApplicationModules;
import solvoza.radarapp.weather.database.PreferenceHelper;
import solvoza.radarapp.weather.utils.CountryCodes;
import solvoza.radarapp.weather.utils.MoreAppsHelper;
import solvoza.radarapp.weather.utils.NotificationHelper;
import solvoza.radarapp.weather.utils.NotificationPermissionChecker;
import solvoza.radarapp.weather.utils.PlaceStorage;
import solvoza.radarapp.weather.utils.AppUtils;
import solvoza.radarapp.weather.utils.UnitCountries;
import solvoza.radarapp.weather.weather.api.AccuWeatherApi;
import solvoza.radarapp.weather.weather.api.AppController;
import solvoza.radarapp.weather.weather.api.WeatherApi;
import solvoza.radarapp.weather.models.FamousCity;
import solvoza.radarapp.weather.models.Location.Address;
import solvoza.radarapp.weather.models.Location.Geometry;
import solvoza.radarapp.weather.models.Location.Location;
import solvoza.radarapp.weather.models.LocationNetwork;
import solvoza.radarapp.weather.models.Precipitation;
import solvoza.radarapp.weather.models.Settings;
import solvoza.radarapp.weather.models.WindSpeed;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

public class SettingActivity extends BaseActivity {

    /**
     * Listeners copy each toggle's state into settings; lockScreenToggle is also unchecked from
     * onActivityResult.
     */
    private ToggleButton temperatureToggle, timeFormatToggle, lockScreenToggle;
    private View windSpeedLayout;
    private TextView windSpeedText;
    private AutoLinkTextView shareDescription;
    private NotificationPermissionChecker notificationChecker;

    /**
     * Collects the user's choices; nothing in it is persisted until onDoneClick.
     */
    private Settings settings = new Settings();
    // Set once the units come from the country found by IP or from the user's own choice, so a
    // later detection does not replace them.
    private boolean unitsChosen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        MoreAppsHelper.cachedData = "";
        RemoteConfigManager.getInstance().fetchRemoteConfig(getApplicationContext());

        // The key defaults to true, so news setup runs only on the first launch that reaches here
        // and is then switched off.
        if(PreferenceHelper.getBoolean(getActivityContext(), "KEY_FIRST_APP_INSTALLED", true)){
            WeatherNewsHelper.initialize(getActivityContext());
            PreferenceHelper.saveBoolean(getActivityContext(), "KEY_FIRST_APP_INSTALLED", false);
        }

        //Load CountryCode
        loadCountryCode();
        //RedirectMain
        if (redirectIfRemembered()) {
            return;
        }

        TextView tvDone = findViewById(R.id.tvDone);
        notificationChecker = new NotificationPermissionChecker(getActivityContext());
        temperatureToggle = findViewById(R.id.tgTemperature_setting);
        timeFormatToggle = findViewById(R.id.tg_format_time_setting);
        lockScreenToggle = findViewById(R.id.tgLock_settings);
        windSpeedText = findViewById(R.id.tv_wind_speed_format);
        shareDescription = findViewById(R.id.tv_share_location_data_description);
        windSpeedLayout = findViewById(R.id.rl_wind_speed_format);

        ToggleButton dailyNotificationToggle = findViewById(R.id.tgNotifi_settings);
        ToggleButton ongoingNotificationToggle = findViewById(R.id.tg_notifi_second_settings);

        //Detect time format
        detectTimeFormat();
        //detect date format
        detectDateFormat();

        preloadFamousCities();

        // Shows the stored wind unit, defaulting to Kmh. A stored string that is not a WindSpeed
        // constant name makes valueOf throw.
        windSpeedText.setText(AppUtils.getWindSpeedText(getActivityContext(), WindSpeed.valueOf(SharedPreference.getString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()))));
        assert temperatureToggle != null;
        temperatureToggle.setOnCheckedChangeListener((buttonView, isF) -> onTemperatureChanged(buttonView, isF));
        assert timeFormatToggle != null;
        timeFormatToggle.setOnCheckedChangeListener((buttonView, is12H) -> onTimeFormatChanged(buttonView, is12H));
        lockScreenToggle.setOnCheckedChangeListener((buttonView, isLockScreen) -> onLockScreenChanged(buttonView, isLockScreen));
        dailyNotificationToggle.setOnCheckedChangeListener((buttonView, isDailyNotification) -> onDailyNotificationChanged(buttonView, isDailyNotification));
        ongoingNotificationToggle.setOnCheckedChangeListener((buttonView, isOngoingNotification) -> onOngoingNotificationChanged(buttonView, isOngoingNotification));

        // Without notification permission, the two notification toggles stay visible but ignore
        // clicks.
        if (notificationChecker.areNotificationsEnabled()) {
            dailyNotificationToggle.setClickable(true);
            ongoingNotificationToggle.setClickable(true);
        } else {
            dailyNotificationToggle.setClickable(false);
            ongoingNotificationToggle.setClickable(false);
        }

        windSpeedLayout.setOnClickListener(v -> onWindSpeedClick(v));
        // Hidden until onSuccess finds the detected country in
        // CountryCodes.SHARE_LOCATION_COUNTRIES.
        shareDescription.setVisibility(View.GONE);
        assert tvDone != null;
        tvDone.setOnClickListener(v -> onDoneClick(v));

        setupShareDescription();
    }

    private void onTemperatureChanged(CompoundButton buttonView, boolean isChecked) {
        settings.isTemperatureF = isChecked;
        // Marks units as chosen so that a later IP-based detection in onSuccess does not override
        // them. This also fires when onSuccess itself checks the toggle.
        unitsChosen = true;
    }

    private void onTimeFormatChanged(CompoundButton buttonView, boolean isChecked) {
        settings.isTimeFormat12 = isChecked;
    }

    private void onLockScreenChanged(CompoundButton buttonView, boolean isChecked) {
        // Asks for overlay permission when the lock screen is enabled without it, but still
        // records true. onActivityResult unchecks the toggle if permission is still missing.
        if (isChecked && !AppUtils.hasOverlayPermission(this)) {
            AppUtils.requestOverlayPermission(this);
        }
        settings.isLockScreen = isChecked;
    }

    private void onDailyNotificationChanged(CompoundButton buttonView, boolean isChecked) {
        settings.isDailyNotification = isChecked;
    }

    private void onOngoingNotificationChanged(CompoundButton buttonView, boolean isChecked) {
        settings.isOngoingNotification = isChecked;
    }

    private void onWindSpeedClick(View v) {
        showWindSpeedDialog();
    }

    private void onDoneClick(View v) {
        // MainActivity is started first, but every write below and all notification changes happen
        // before finish().
        startActivity(new Intent(getActivityContext(), MainActivity.class));
        overridePendingTransition(R.animator.slidein_left, R.animator.slideout_left);
        PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS",
                true, getActivityContext());
        // KEY_REMEMBER is saved as the string "true", which redirectIfRemembered parses on the
        // next launch.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", String.valueOf(true), getCurrentActivity());
        // The whole Settings object is saved, and key fields are also saved singly. Time format,
        // temperature and daily notification go in as strings; lock screen and ongoing
        // notification go in as booleans. Readers must use the matching getter.
        PreferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", getActivityContext());
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", String.valueOf(settings.isTimeFormat12), getCurrentActivity());
        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE_F", String.valueOf(settings.isTemperatureF), getCurrentActivity());
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", settings.isLockScreen, getActivityContext());
        if (settings.isLockScreen) {
            // The screen receiver is registered only when the lock screen is on; nothing here
            // unregisters it when it is off.
            BaseApplication.registerScreenReceiver(getActivityContext());
        }
        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", String.valueOf(settings.isDailyNotification), getActivityContext());
        PreferenceHelper.saveBooleanSPR("KEY_ONGOING_NOTIFICATION", settings.isOngoingNotification, getActivityContext());
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getActivityContext());

        // Daily and ongoing notifications are each started or stopped only with notification
        // permission. Without it, each of the two blocks shows the enable-notification toast.
        if (notificationChecker.areNotificationsEnabled()) {
            if (settings.isDailyNotification) {
                NotificationHelper.startDailyNotification(getActivityContext());
            } else {
                NotificationHelper.stopDailyNotification(getActivityContext());
            }
        } else {
            Toast.makeText(getActivityContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
        }

        if (notificationChecker.areNotificationsEnabled()) {
            if (settings.isOngoingNotification) {
                NotificationHelper.startOngoingNotification(getActivityContext());
            } else {
                NotificationHelper.stopOngoingNotification(getActivityContext());
            }
        } else {
            Toast.makeText(getActivityContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
        }

        // These calls run after the new units are saved, so later weather loads start empty rather
        // than reuse cached responses or requests already pending.
        WeatherApi.clearCache();
        AccuWeatherApi.clearCache();
        AppController.cancelAllRequests();

        finish();
    }

    private void setupShareDescription() {
        try {
            // Turns the partners and privacy policy words inside the description into underlined
            // white links; any failure here is only logged.
            shareDescription.addAutoLinkMode(AutoLinkMode.MODE_CUSTOM);
            shareDescription.enableUnderLine();
            shareDescription.setCustomModeColor(android.support.v4.content.ContextCompat.getColor(SettingActivity.this, R.color.white));
            shareDescription.addCustomWord(getString(R.string.lbl_partners));
            shareDescription.addCustomWord(getString(R.string.lbl_privacy_policy));
            shareDescription.setText(getString(R.string.lbl_share_location_data_description));
            shareDescription.setAutoLinkOnClickListener((mode, value) ->
                            onPrivacyLinkClick(mode, value)
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onPrivacyLinkClick(AutoLinkMode mode, String value) {
        // The partners word opens one page. Any other value, which with the two custom words added
        // can only be the privacy policy word, opens the other.
        if (value.equals(getString(R.string.lbl_partners))) {
            AppUtils.openUrl(SettingActivity.this, "https://redirect.example/redirect?https://www.cuebiq.com/privacypolicy");
        } else {
            AppUtils.openUrl(SettingActivity.this, "https://redirect.example/redirect?https://privacy.example/weather-privacy");
        }
    }

    @SuppressLint("CheckResult")
    public void loadCountryCode() {
        // The request runs on the io scheduler and its result is observed on the main thread.
        // onCountryCodeLoaded ignores the result, so only the saved KEY_COUNTRY_CODE_BY_IP
        // preference matters.
        Observable.create((ObservableOnSubscribe<Object>) value -> {
            try {
                HttpFetcher network = new HttpFetcher();
                String res = network.fetch("http://gsp1.apple.com/pep/gcc");
                // Only a non-empty response is stored. A null response then throws at toLowerCase,
                // and the catch emits an empty string instead.
                if (res != null && !res.isEmpty()) {
                    SharedPreference.setString(getActivityContext(), "KEY_COUNTRY_CODE_BY_IP", res);
                }
                value.onNext(res.toLowerCase());
            } catch (Exception ex) {
                value.onNext("");
            }
            value.onComplete();
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((SettingActivity::onCountryCodeLoaded));
    }

    @SuppressLint("CheckResult")
    public void preloadFamousCities() {
        Observable.create((ObservableOnSubscribe<Boolean>) value -> {
            try {
                // If no famous cities are stored yet, the bundled Famous_Cities file is read and
                // saved.
                List<FamousCity> cities = ApplicationModules.getInstance().getFamousCities(SettingActivity.this);
                if (cities == null || cities.isEmpty()) {
                    PlaceStorage.saveFamousCities(SettingActivity.this, AppUtils.readFile(SettingActivity.this, "Famous_Cities"));
                }
                value.onNext(true);
            } catch (Exception ex) {
                ex.printStackTrace();
                // After onError the emitter is disposed, so the onComplete that follows is ignored
                // and logError receives the failure.
                value.onError(ex);
            }
            value.onComplete();
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((SettingActivity::onFamousCitiesLoaded), SettingActivity::logError);
    }

    private static void logError(Throwable error) throws Exception {
        DebugLog.loge(error.getMessage());
    }

    private static void onFamousCitiesLoaded(Boolean value) throws Exception {
    }

    private static void onCountryCodeLoaded(Object value) throws Exception {
    }

    public void detectTimeFormat() {
        try {
            // A 12-hour format puts an AM/PM marker after a space, as in 3:45 PM, while a 24-hour
            // one such as 15:45 has none. Only the first case sets the 12-hour choice and checks
            // the toggle.
            String timeFormat = DateFormat.getTimeFormat(getApplicationContext()).format(System.currentTimeMillis()).trim();
            if (timeFormat.contains(" ")) {
                settings.isTimeFormat12 = true;
                timeFormatToggle.setChecked(true);
            }
            DebugLog.loge("defaultTimeFormat: " + timeFormat);
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    public void detectDateFormat() {
        try {
            // Uses the system date-format setting when it is present, else the locale's medium
            // format.
            String dateFormatPattern = android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.System.DATE_FORMAT);
            java.text.DateFormat dateFormat = null;
            if (TextUtils.isEmpty(dateFormatPattern)) {
                dateFormat = DateFormat.getMediumDateFormat(getApplicationContext());
            } else {
                dateFormat = new SimpleDateFormat(dateFormatPattern);
            }
            String currentTime = dateFormat.format(System.currentTimeMillis()).trim();
            DebugLog.loge("currentTime: " + currentTime);

            // Formats the current time with each pattern in CountryCodes.DATE_FORMATS and saves
            // the first whose text equals the system's. With no match, DATE_FORMAT is left
            // unchanged. On a day whose day and month numbers are equal, a day-first and a
            // month-first pattern give the same text, and the earlier one in the array wins.
            for (int i = 0; i < CountryCodes.DATE_FORMATS.length; i++) {
                String tmp = UtilsLib.getDateTime(System.currentTimeMillis(), CountryCodes.DATE_FORMATS[i]).trim();
                if (tmp.equals(currentTime)) {
                    SharedPreference.setString(SettingActivity.this, "DATE_FORMAT", CountryCodes.DATE_FORMATS[i]);
                    DebugLog.loge("Date pattern: " + CountryCodes.DATE_FORMATS[i]);
                    break;
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    private void showWindSpeedDialog() {
        List<String> list = WindSpeed.getList(getActivityContext());
        //init
        String value = SharedPreference.getString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        // The preselected index is the stored unit's position in WindSpeed.values(), or 0 when
        // none matches. onWindSpeedSelected maps indices to fixed constants, so both rely on
        // WindSpeed.getList listing units in that same order.
        int selected = 0;
        for (int i = 0; i < WindSpeed.values().length; i++) {
            if (value.equals(WindSpeed.values()[i].toString())) {
                selected = i;
            }
        }

        new MaterialDialog.Builder(getActivityContext())
                .title(R.string.lbl_choose_wind_speed_unit)
                .items(list)
                .itemsCallbackSingleChoice(selected, (dialog, view, which, text) -> onWindSpeedSelected(dialog, view, which, text))
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    private boolean onWindSpeedSelected(MaterialDialog dialog, View view, int which, CharSequence text) {
        // Set before the index check, so even an index outside 0 to 4 stops IP detection from
        // changing units. Unlike the toggles, the unit is written to preferences right away rather
        // than on Done. Returning true lets the dialog accept the choice.
        unitsChosen = true;
        if (which == 0) {
            SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Mph.toString());
            windSpeedText.setText(AppUtils.getWindSpeedText(getActivityContext(), WindSpeed.Mph));
        } else if (which == 1) {
            SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
            windSpeedText.setText(AppUtils.getWindSpeedText(getActivityContext(), WindSpeed.Kmh));
        } else if (which == 2) {
            SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Ms.toString());
            windSpeedText.setText(AppUtils.getWindSpeedText(getActivityContext(), WindSpeed.Ms));
        } else if (which == 3) {
            SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Knot.toString());
            windSpeedText.setText(AppUtils.getWindSpeedText(getActivityContext(), WindSpeed.Knot));
        } else if (which == 4) {
            SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Fts.toString());
            windSpeedText.setText(AppUtils.getWindSpeedText(getActivityContext(), WindSpeed.Fts));
        }
        return true;
    }

    public boolean redirectIfRemembered() {
        // parseBoolean yields false for a missing value or for anything other than "true", so a
        // first launch stays on this screen.
        boolean isRemember = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", this));
        if (isRemember) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // A widget's location extra is passed on to MainActivity together with KEY_HAS_WIDGET
            // set to true.
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("KEY_LOCATION_WIDGET")) {
                intent.putExtra("KEY_LOCATION_WIDGET", getIntent().getExtras().getString("KEY_LOCATION_WIDGET"));
                intent.putExtra("KEY_HAS_WIDGET", true);
            }
            // No transition animation plays, and finish() removes this screen so it is not left
            // behind MainActivity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
        return isRemember;
    }

    @Override
    public void onSuccess(RequestType requestType, String object, String data) {
        super.onSuccess(requestType, object, data);
        // Handles only IP location results whose text contains country_code; the response is
        // parsed into LocationNetwork through a JsonObject.
        if (requestType.equals(RequestType.CURRENT_LOCATION_IP) && object.contains("country_code")) {
            try {
                Gson gson = new Gson();
                JsonObject json = gson.fromJson(object, JsonObject.class);
                LocationNetwork network = gson.fromJson(json, new TypeToken<LocationNetwork>() {
                }.getType());
                String code = "";
                if (network != null) {
                    code = network.country_code;
                    Address address = ApplicationModules.getCurrentAddress(getActivityContext());
                    // An address is built from the IP result only when none is stored, so a
                    // location already saved is kept.
                    if (address == null) {
                        //if user has not set location yet, save this currentLocation
                        address = new Address();
                        address.isCurrentAddress = true;
                        try {
                            address.setCountry_code(network.country_code);
                            address.setFormatted_address(network.getCity() + "," + network.getCountry());
                            address.setGeometry(new Geometry(new Location(network.getLatitude(), network.getLongitude())));
                            PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", getActivityContext());
                            PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, this);

                        } catch (Exception e) {
                            // If building the address fails partway, a missing formatted address
                            // falls back to the current-location label. The address is saved below
                            // in either case, so on success it is saved twice.
                            if (address.getFormatted_address() == null || address.getFormatted_address().isEmpty()) {
                                address.setFormatted_address(getString(R.string.txt_current_location));
                            }
                        }
                        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", getActivityContext());
                    }
                }

                List<String> list = Arrays.asList(CountryCodes.SHARE_LOCATION_COUNTRIES);
                // The share-country check compares in lowercase, while the unit lists below
                // compare the code exactly as received.
                if (list.contains(code.toLowerCase())) {
                    shareDescription.setVisibility(View.VISIBLE);
                }
                //degree & speed
                if (unitsChosen) return;
                unitsChosen = true;
                // A Fahrenheit country checks the temperature toggle, whose listener also records
                // the choice in settings.
                for (int i = 0; i < UnitCountries.FAHRENHEIT_COUNTRIES.length; i++) {
                    if (UnitCountries.FAHRENHEIT_COUNTRIES[i].equals(code)) {
                        settings.isTemperatureF = true;
                        temperatureToggle.setChecked(true);
                        break;
                    }
                }
                for (int i = 0; i < UnitCountries.MPH_COUNTRIES.length; i++) {
                    if (UnitCountries.MPH_COUNTRIES[i].equals(code)) {
                        // An mph country also switches precipitation to inches, and the return
                        // ends handling after the first match.
                        SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Mph.toString());
                        SharedPreference.setString(getActivityContext(), "PRECIPITATION_UNIT", Precipitation.in.toString());
                        windSpeedText.setText(AppUtils.getWindSpeedText(getActivityContext(), WindSpeed.Mph));
                        return;
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts a location lookup on every resume with this activity passed in;
        // CURRENT_LOCATION_IP results are handled in onSuccess.
        new LocationDetector(this).detectLocation(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent fileUri) {
        // For request code 1102, missing overlay permission unchecks the lock-screen toggle, and
        // its listener then records false in settings.
        if (requestCode == 1102) {
            if (!AppUtils.hasOverlayPermission(this)) {
                lockScreenToggle.setChecked(false);
            }
        }
        super.onActivityResult(requestCode, resultCode, fileUri);
    }

    @Override
    protected synchronized void finishOnce() {
        // Back presses reach here through BaseActivity.onKeyDown, and finish() is called after the
        // guarded base call on every press.
        super.finishOnce();
        finish();
    }

}
