/*
 * Builds and drives the app's navigation drawer: it inflates a panel of menu rows and setting
 * toggles, sends row clicks through onClick to the host activity, dialogs or helper classes, and
 * writes toggle changes to preferences. The host must be a MainActivity that also implements
 * NavigationDrawerCallbacks; onAttach and onCreate cast to these types, onCreate registers an
 * unlock broadcast receiver and the EventBus, and onCreateView binds the views and registers this
 * fragment as the activity's lock screen listener. The activity must call setUp with its
 * DrawerLayout before the drawer can be closed, locked or synced with the toolbar. The
 * ignoreToggleEvents flag is shared between code that sets toggles from stored values and the lock
 * screen listener, so those updates are not saved back or announced again. Choosing a language
 * first resolves a country code from the SIM, the network or an IP lookup, then shows a list of
 * languages and restarts the app when the choice changes.
 */
package solvoza.radarapp.weather.fragments;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import solvoza.radarapp.weather.BaseApplication;
import solvoza.radarapp.weather.FeatureFlags;
import solvoza.radarapp.weather.MainActivity;
import solvoza.radarapp.weather.R;
import solvoza.radarapp.weather.consent.CuebiqConsent;
import solvoza.radarapp.weather.database.ApplicationModules;
import solvoza.radarapp.weather.database.PreferenceHelper;
import solvoza.radarapp.weather.models.Event;
import solvoza.radarapp.weather.models.Location.Address;
import solvoza.radarapp.weather.models.Settings;
import solvoza.radarapp.weather.network.HttpFetcher;
import solvoza.radarapp.weather.news.WeatherNewsHelper;
import solvoza.radarapp.weather.utils.AppContextProvider;
import solvoza.radarapp.weather.utils.AppHelper;
import solvoza.radarapp.weather.utils.AppUtils;
import solvoza.radarapp.weather.utils.CountryCodes;
import solvoza.radarapp.weather.utils.MoreAppsHelper;
import solvoza.radarapp.weather.utils.NotificationHelper;
import solvoza.radarapp.weather.utils.NotificationPermissionChecker;
import solvoza.radarapp.weather.utils.ads.AdHelper;
import solvoza.radarapp.weather.weather.callbacks.LockScreenListener;
import solvoza.radarapp.weather.widget_guide.AppWidgetsGuideActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NavigationDrawerFragment extends BaseFragment implements View.OnClickListener, LockScreenListener {

  /**
   * Position of the selected drawer item. It starts at 1, the value the home row passes to
   * selectItem, is restored in onCreate and is saved in onSaveInstanceState.
   */
  private int currentPosition = 1;
  /**
   * Set to the host activity in onAttach and cleared in onDetach. selectItem checks it for null,
   * so selections made while detached are not forwarded.
   */
  private NavigationDrawerCallbacks callbacks;
  /**
   * Assigned only in setUp. Until then closeDrawer and selectItem skip closing the drawer.
   */
  public DrawerLayout drawerLayout;
  private ActionBarDrawerToggle drawerToggle;
  public View drawerView;
  private View rootView;
  /**
   * Read from default preferences in onCreate and set once in onDrawerOpened, so the preference
   * write happens only on the first opening.
   */
  private boolean navigationDrawerLearned;
  /**
   * Told about lock screen changes the user makes with the toggle. It must be set through
   * setLockScreenListener before the user can flip that toggle.
   */
  private LockScreenListener lockScreenListener;
  private ToggleButton tgLockScreen;
  private ToggleButton tgAlarm;
  private ToggleButton tgNotifiOngoing;
  private ToggleButton tgDailyWeatherNews;
  private ToggleButton tgDarkBackground;
  private ViewGroup llBannerBottomMenu;
  private AdView adView;
  private RelativeLayout rlGetFullVersion;
  private RelativeLayout rlLockScreen;
  /**
   * Bound by ButterKnife in onCreateView. initViews hides the row first, then
   * updateShareLocationVisibility decides whether to show it.
   */
  @BindView(R.id.tg_share_location_data)
  ToggleButton tgShareLocationData;
  @BindView(R.id.rl_share_location_data)
  RelativeLayout rlShareLocationData;
  /**
   * Starts true and is cleared one second after initViews. Until then the ongoing notification
   * listener ignores every change event.
   */
  private boolean skipOngoingChanges = true;
  /**
   * Number of banner retries already made. It stays between 0 and 2, and resets to 0 when an ad
   * loads or after the final retry fails.
   */
  private int adRetryCount = 0;
  /**
   * When true, the next lock screen toggle event is ignored, and the listener resets the flag as
   * it returns. The lock screen listener is the only one that reads it.
   */
  private boolean ignoreToggleEvents = false;
  /**
   * Passed to UtilsLib.convertPixelsToDp in loadBannerAd. A result under 320 skips the banner, and
   * the default of 0 gives 0, so no banner loads until a width is set.
   */
  private float screenWidthDp = 0;
  private String lockSource;
  /**
   * Created in onCreate, before initViews and the notification toggle listeners use it to decide
   * whether those toggles may act.
   */
  private NotificationPermissionChecker notificationPermissionChecker;
  @BindView(R.id.ll_auto_start_manager)
  LinearLayout llAutoStartManager;
  @BindView(R.id.rl_auto_start_manager)
  RelativeLayout rlAutoStartManager;
  /**
   * Kept as a field so setRateVisible can change it later. It is null until initViews runs, and
   * setRateVisible checks for that.
   */
  private LinearLayout llRate;
  /**
   * Cast from the host in onCreate, so a host that is not a MainActivity fails there. The same
   * instance registers and unregisters the receiver.
   */
  private MainActivity mainActivity;
  /**
   * Returned by ButterKnife.bind in onCreateView and released in onDestroyView.
   */
  Unbinder unbinder;

  // refreshes the lock screen and daily notification toggles when the unlock broadcast arrives
  private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Set before setChecked so the lock screen listener does not save or announce a value it has
      // just read, and cleared after it, as in onLockScreenChanged, for when no change event fires.
      // Boolean.parseBoolean yields true only for "true" in any case; null or any other stored text
      // unchecks the toggle.
      ignoreToggleEvents = true;
      tgLockScreen.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_LOCK_SCREEN", getActivity())));
      ignoreToggleEvents = false;
      // The alarm listener does not check ignoreToggleEvents. If the stored value differs from the
      // toggle, its listener runs and saves that same value again.
      tgAlarm.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
    }
  };

  /**
   * Only loadBannerAd reads this value, so it must be set before a banner is requested.
   */
  public void setScreenWidthDp(float screenWidthDp) {
    this.screenWidthDp = screenWidthDp;
  }

  public void setLockScreenListener(LockScreenListener lockScreenListener) {
    this.lockScreenListener = lockScreenListener;
  }

  /**
   * Reloads every toggle from storage each time the fragment resumes, so changes made on other
   * screens appear here. ToggleButton fires its listener only when the state really changes. While
   * the flag is set, the lock screen listener swallows its event. The other toggles still run
   * their listeners if their stored value differs from what is shown.
   */
  @Override
  public void onResume() {
    super.onResume();
    ignoreToggleEvents = true;
    tgAlarm.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
    tgNotifiOngoing.setChecked(PreferenceHelper.getBooleanSPR("KEY_ONGOING_NOTIFICATION", getActivity()));
    tgLockScreen.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
    tgDailyWeatherNews.setChecked(WeatherNewsHelper.isEnabled(getContext()));
    tgDarkBackground.setChecked(SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false));
    ignoreToggleEvents = false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must exist before onCreateView, because initViews asks it whether notifications are
    // permitted.
    notificationPermissionChecker = new NotificationPermissionChecker(getContext());
    navigationDrawerLearned = PreferenceManager.getDefaultSharedPreferences(getActivity())
        .getBoolean("navigation_drawer_learned", false);
    // Restores the position under the key that onSaveInstanceState writes. A fresh start keeps the
    // default of 1.
    if (savedInstanceState != null) {
      currentPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
    }
    mainActivity = ((MainActivity) getActivity());
    // register unlockReceiver
    mainActivity.registerReceiver(unlockReceiver, new IntentFilter("solvoza.radarapp.weather.weather.unlock"));
    // Lets onOptionsItemSelected receive toolbar items, so drawerToggle can handle the home
    // button.
    setHasOptionsMenu(true);
    // Paired with the unregister call in onDestroy. Events can arrive before onCreateView has run,
    // which is why onMessageEvent checks the view for null.
    EventBus.getDefault().register(this);
  }

  @Override
  public void onDestroy() {
    // The receiver is unregistered on the same activity it was registered on in onCreate.
    mainActivity.unregisterReceiver(unlockReceiver);
    EventBus.getDefault().unregister(this);
    super.onDestroy();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The ButterKnife unbinder clears the bound fields. updateShareLocationVisibility and
    // showAutoStartManager check those fields for null so later calls do nothing.
    unbinder.unbind();
  }

  /**
   * Runs on the main thread. Setting the news toggle here runs its listener. If news is now
   * enabled, the listener finds it already enabled and does nothing. If it is now disabled, the
   * listener skips the dialog and only calls hideAutoStartManager.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(Event event) {
    if (event == Event.WEATHER_NEWS_STATUS_CHANGED && tgDailyWeatherNews != null) {
      tgDailyWeatherNews.setChecked(WeatherNewsHelper.isEnabled(getContext()));
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved under the same key onCreate restores currentPosition from.
    outState.putInt("selected_navigation_drawer_position", currentPosition);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
    // Binding must come before initViews, which uses the ButterKnife fields rlAutoStartManager and
    // rlShareLocationData.
    unbinder = ButterKnife.bind(this, rootView);
    setHasOptionsMenu(true);
    initViews();
    // Relies on mainActivity already being assigned in onCreate.
    mainActivity.registerLockScreenListener(this);
    return rootView;
  }

  public void initViews() {
    LinearLayout llNavigation = rootView.findViewById(R.id.llNavigation);
    LinearLayout llHome = rootView.findViewById(R.id.llHome);
    LinearLayout llShare = rootView.findViewById(R.id.llShare);
    LinearLayout llMoreApp = rootView.findViewById(R.id.llMoreApp);
    LinearLayout llLocation = rootView.findViewById(R.id.llLocation);
    LinearLayout llFullVersion = rootView.findViewById(R.id.ll_get_full_version);
    LinearLayout llWeatherRadar = rootView.findViewById(R.id.llWeatherRadar);
    LinearLayout llUnitSettings = rootView.findViewById(R.id.ll_unit_settings);
    LinearLayout llReportProblem = rootView.findViewById(R.id.ll_report_problem);
    LinearLayout llWeatherWidgets = rootView.findViewById(R.id.ll_weather_widgets);
    LinearLayout llLanguagesSettings = rootView.findViewById(R.id.ll_languages_settings);
    llRate = rootView.findViewById(R.id.llRate);
    rlAutoStartManager.setVisibility(View.GONE);
    rlShareLocationData.setVisibility(View.GONE);
    rlGetFullVersion = rootView.findViewById(R.id.rl_get_full_version);
    rlLockScreen = rootView.findViewById(R.id.rl_lock_screen);
    llBannerBottomMenu = rootView.findViewById(R.id.ll_banner_bottom_menu);
    tgLockScreen = rootView.findViewById(R.id.tg_lock_screen);
    tgAlarm = rootView.findViewById(R.id.tg_alarm);
    tgNotifiOngoing = rootView.findViewById(R.id.tg_notifi_ongoing);
    tgDailyWeatherNews = rootView.findViewById(R.id.tg_daily_weather_news);
    tgDarkBackground = rootView.findViewById(R.id.tg_dark_background);
    TextView tvVersion = rootView.findViewById(R.id.tv_version);
    // If the package lookup fails, the exception is swallowed and the version text keeps the
    // layout's value.
    try {
      PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
      tvVersion.setText(getResources().getString(R.string.app_version) + " " + pInfo.versionName);
    } catch (Exception ignored) {
    }
    // The radar row is hidden below API level 21, so its click handler can never be reached there.
    if (Build.VERSION.SDK_INT < 21) {
      llWeatherRadar.setVisibility(View.GONE);
    }
    llLocation.setOnClickListener(this);
    llNavigation.setOnClickListener(this);
    llHome.setOnClickListener(this);
    llShare.setOnClickListener(this);
    llRate.setOnClickListener(this);
    llMoreApp.setOnClickListener(this);
    llFullVersion.setOnClickListener(this);
    llWeatherRadar.setOnClickListener(this);
    llUnitSettings.setOnClickListener(this);
    llReportProblem.setOnClickListener(this);
    llWeatherWidgets.setOnClickListener(this);
    llLanguagesSettings.setOnClickListener(this);
    rootView.findViewById(R.id.iv_auto_start_description).setOnClickListener(this);
    new TypeToken<Settings>() {
    }.getType();
    // Without notification permission the two notification toggles cannot be tapped. setChecked
    // from code still works and still runs their listeners.
    if (notificationPermissionChecker.isPermitted()) {
      tgAlarm.setClickable(true);
      tgNotifiOngoing.setClickable(true);
    } else {
      tgAlarm.setClickable(false);
      tgNotifiOngoing.setClickable(false);
    }
    // These initial values are set before any listener is attached, so they trigger no saves or
    // side effects.
    tgAlarm.setChecked(PreferenceHelper.getBooleanSPR("KEY_DAILY_NOTIFICATION", getActivity()));
    tgNotifiOngoing.setChecked(AppUtils.isOngoingNotificationEnabled(getActivity()));
    tgLockScreen.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
    tgShareLocationData.setChecked(PreferenceHelper.isShareLocationData(getContext()));
    updateShareLocationVisibility();

    // Saves the user's choice, then applies the consent configuration again with the new value.
    tgShareLocationData.setOnCheckedChangeListener((buttonView, isChecked) -> {
      PreferenceHelper.setShareLocationData(getContext(), isChecked);
      CuebiqConsent.configureCuebiq(getActivity());
    });
    // The first check consumes a pending ignore request. Without it, a state loaded from storage
    // would be saved again, or the lock screen would be stopped.
    tgLockScreen.setOnCheckedChangeListener((buttonView, isChecked) -> {
      if (ignoreToggleEvents) {
        ignoreToggleEvents = false;
        return;
      }
      if (isChecked) {
        // check permission
        if (AppUtils.canLockScreen(getActivity())) {
          PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
          lockScreenListener.onLockScreenChanged(true, "LOCK_SETTINGS");
          showLockScreenToast();
        } else {
          // Without permission, nothing is saved. The flag makes the next change event, such as
          // the toggle being reset from storage on resume, be swallowed instead of read as the
          // user turning the lock screen off.
          ignoreToggleEvents = true;
          AppUtils.requestLockScreenPermission(getActivity());
        }
      } else {
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
        AppUtils.stopLockScreen(getActivity());
        lockScreenListener.onLockScreenChanged(false, "LOCK_SETTINGS");
      }
      ((MainActivity) getContext()).refreshSettings();
    });
    // Stores "true" or "false" as text, which matches the Boolean.parseBoolean reads in the unlock
    // receiver. Without permission it only shows a toast and stores nothing.
    tgAlarm.setOnCheckedChangeListener((buttonView, isChecked) -> {

      if (notificationPermissionChecker.isPermitted()) {
        if (isChecked) {
          NotificationHelper.enableDailyNotification(getContext());
          PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", getActivity());
        } else {
          NotificationHelper.disableDailyNotification(getContext());
          PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", getActivity());
          // Called only when turning a feature off, because the auto start row may hide only once
          // no background feature is left enabled.
          hideAutoStartManager();
        }
        ((MainActivity) getContext()).refreshSettings();
      } else {
        Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG)
            .show();
      }
    });
    // skipOngoingChanges blocks this listener during the first second after view creation. That
    // covers the setChecked call in onResume, which follows onCreateView, so it cannot enable or
    // disable the notification.
    tgNotifiOngoing.setOnCheckedChangeListener((buttonView, isChecked) -> {
      if (skipOngoingChanges) {
        return;
      }
      if (notificationPermissionChecker.isPermitted()) {
        if (isChecked) {
          NotificationHelper.enableOngoingNotification(getContext());
          PreferenceHelper.saveBooleanSPR("KEY_ONGOING_NOTIFICATION", true, getActivity());
        } else {
          NotificationHelper.disableOngoingNotification(getContext());
          PreferenceHelper.saveBooleanSPR("KEY_ONGOING_NOTIFICATION", false, getActivity());
          hideAutoStartManager();
        }
        ((MainActivity) getContext()).refreshSettings();
      } else {
        Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
      }
    });
    // Turning news on calls setEnabled and updateNewsState only if news is not already on, so
    // setChecked(true) from code changes nothing. Example of turning it off: the user unchecks,
    // newsTurnOffPending is false, and the dialog opens and checks the toggle again. The listener
    // then sees news already on and returns. If the user taps Turn off, setEnabled(false) runs and
    // then setChecked(false). The listener now sees news disabled, skips the dialog and only calls
    // hideAutoStartManager.
    tgDailyWeatherNews.setOnCheckedChangeListener((buttonView, isChecked) -> {
      if (isChecked) {
        if (!WeatherNewsHelper.isEnabled(getContext())) {
          WeatherNewsHelper.setEnabled(getContext(), true);
          ((MainActivity) getContext()).updateNewsState(false);
        }
      } else {
        if (WeatherNewsHelper.isEnabled(getContext())) {
          if (((MainActivity) getContext()).newsTurnOffPending) {
            WeatherNewsHelper.setEnabled(getContext(), false);
            // The toggle is already unchecked here, so this call fires no second event.
            tgDailyWeatherNews.setChecked(false);
            ((MainActivity) getContext()).newsTurnOffPending = false;
          } else {
            showTurnOffNewsDialog();
          }
        }
        hideAutoStartManager();
      }
    });

    // Both branches write the same key that onResume reads with a default of false. Every change
    // posts DARK_BACKGROUND_ENABLE on the EventBus and then calls AppUtils.refreshApp.
    tgDarkBackground.setOnCheckedChangeListener((buttonView, isChecked) -> {
      if (isChecked) {
        SharedPreference.setBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", true);
      } else {
        SharedPreference.setBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false);
      }
      EventBus.getDefault().post(Event.DARK_BACKGROUND_ENABLE);
      AppUtils.refreshApp(getContext());
    });

    updateFullVersionVisibility();

    // the ongoing notification toggle ignores changes until this delay has passed
    new Handler().postDelayed(() -> {
      // Opens the ongoing notification toggle to user changes once the delay has passed.
      skipOngoingChanges = false;
    }, 1000);
  }

  /**
   * Shows the row only when there is a current address and its country code, in lower case,
   * appears in CountryCodes.countryCodes. A null address hides it. The first check makes this do
   * nothing before binding or after unbinding.
   */
  public void updateShareLocationVisibility() {
    if (rlShareLocationData == null) return;
    Address currentAddress = ApplicationModules.getCurrentAddress(getContext());
    if (currentAddress != null && Arrays.asList(CountryCodes.countryCodes).contains(currentAddress.getCountry_code().toLowerCase())) {
      rlShareLocationData.setVisibility(View.VISIBLE);
    } else {
      rlShareLocationData.setVisibility(View.GONE);
    }
  }

  /**
   * Nothing loads when ads are turned off, there is no network, or the converted width is under
   * 320. Each retry calls this method again, so these checks are repeated every time.
   */
  public void loadBannerAd(String adId) {
    if (FeatureFlags.adsEnabled && UtilsLib.isNetworkConnect(getContext())) {
      DebugLog.loge("width: " + UtilsLib.convertPixelsToDp(getContext(), screenWidthDp));
      if (UtilsLib.convertPixelsToDp(getContext(), screenWidthDp) < 320) {
        return;
      }
      adView = AdHelper.createBanner(getContext(), adId, new AdListener() {

        @Override
        public void onAdFailedToLoad(int errorCode) {
          super.onAdFailedToLoad(errorCode);
          if (adView != null) {
            adView.setVisibility(View.GONE);
          }

          DebugLog.loge("\n---\nadsId: " + adId + "\n" +
              "tryToReloadBannerAds: " + adRetryCount + "\n---");
          // Example: the first failure raises the count to 1 and loads the retry_1 id. A second
          // failure raises it to 2 and loads retry_2. A third failure finds the count at 2, resets
          // it to 0 and stops. The failed view is removed from its parent before the next banner
          // is attached.
          if (adRetryCount < 2) {
            if (adView != null) {
              if (adView != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
              }
            }
            adRetryCount++;
            if (adRetryCount == 1) {
              loadBannerAd(getString(R.string.banner_id_main_retry_1));
            } else if (adRetryCount == 2) {
              loadBannerAd(getString(R.string.banner_id_main_retry_2));
            }
          } else {
            adRetryCount = 0;
          }
        }

        @Override
        public void onAdLoaded() {
          super.onAdLoaded();
          // Resetting here gives later failures two fresh retries.
          adRetryCount = 0;
          if (adView != null) {
            adView.setVisibility(View.VISIBLE);
          }
        }
      });

      // Passes the new banner and the bottom menu container to AdHelper.attachBanner, even before
      // the ad has loaded. Success and failure change its visibility later.
      AdHelper.attachBanner(llBannerBottomMenu, adView);
    }
  }

  /**
   * Both flags are checked independently. If both are set, the full version row ends up hidden
   * because the hide check runs last, and the lock screen row stays hidden because the show flag
   * was set.
   */
  public void updateFullVersionVisibility() {
    if (FeatureFlags.showFullVersionButton) {
      rlLockScreen.setVisibility(View.GONE);
      rlGetFullVersion.setVisibility(View.VISIBLE);
    }
    if (FeatureFlags.hideFullVersionButton) {
      rlGetFullVersion.setVisibility(View.GONE);
    }
  }

  /**
   * A value of true hides the rate row and false shows it. Calls made before initViews are ignored
   * because llRate is still null.
   */
  public void setRateVisible(boolean hidden) {
    if (llRate != null) {
      if (hidden)
        llRate.setVisibility(View.GONE);
      else
        llRate.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Besides the toast, it registers the screen receiver through BaseApplication once the lock
   * screen has been saved as on.
   */
  private void showLockScreenToast() {
    Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
    BaseApplication.registerScreenReceiver(getContext());
  }

  /**
   * Checks the toggle again first, so the switch stays on unless the user confirms. Keep only
   * closes the dialog, while Turn off disables news and then unchecks the toggle.
   */
  public void showTurnOffNewsDialog() {
    tgDailyWeatherNews.setChecked(true);
    new MaterialDialog.Builder(getContext())
        .title(R.string.lbl_daily_weather_news)
        .content(R.string.lbl_confirm_turn_off_weather_news)
        .negativeText(R.string.txt_turn_off)
        .onNegative((dialog, which) -> {
          WeatherNewsHelper.setEnabled(getContext(), false);
          tgDailyWeatherNews.setChecked(false);
        })
        .positiveText(R.string.txt_keep)
        .build()
        .show();
  }

  public void showAutoStartManager() {
    if (rlAutoStartManager != null) {
      rlAutoStartManager.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The row is hidden only when the ongoing notification, alarm, background weather and location
   * service are all off. If any one is on, the call only logs and the row stays visible.
   */
  public void hideAutoStartManager() {
    if (!AppUtils.isOngoingNotificationEnabled(getContext()) &&
        !AppUtils.isAlarmEnabled(getContext()) &&
        !AppUtils.isBackgroundWeatherEnabled(getContext()) &&
        !AppUtils.isLocationServiceEnabled(getContext())) {
      if (rlAutoStartManager != null) {
        rlAutoStartManager.setVisibility(View.GONE);
      }

    } else {
      DebugLog.loge("RETURN when has at less one background running function have enabled");
    }
  }

  /**
   * Removes any fragment already tagged "dialog" and adds the transaction to the back stack. It
   * then passes that transaction to the new dialog's show 500 ms later with the same tag, so the
   * next call can find and replace it.
   */
  private void showUnitSettingsDialog() {
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    Fragment prev = getFragmentManager().findFragmentByTag("dialog");
    if (prev != null) {
      ft.remove(prev);
    }
    ft.addToBackStack(null);
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        UnitSettingsDialogFragment fragment = UnitSettingsDialogFragment.newInstance();
        fragment.show(ft, "dialog");
      }
    }, 500);
  }

  /**
   * Builds the list top down: Auto, English, then the device language if it is supported and not
   * English, then the other supported languages sorted by name, with English left out. Each name
   * is shown in its own language. For example, with a device language of fr, French appears both
   * near the top and in its sorted place.
   */
  private void showLanguageDialog(String countryByIp) {
    String[] languageValues = getContext().getResources().getStringArray(R.array.key_language_support);
    boolean checked = false;
    List<String> languageList = new ArrayList<>();
    String currentLanguage = getContext().getString(R.string.lbl_auto);
    String deviceLanguageCode = AppUtils.getAppLanguage(getContext(), countryByIp);
    for (String language : languageValues) {
      String[] countryLanguage = language.split("-");
      Locale locale;
      if (countryLanguage.length > 1) {
        locale = new Locale(countryLanguage[0], countryLanguage[1]);
      } else {
        locale = new Locale(language);
      }
      // Finds the name of the saved language. If none of the values match, currentLanguage stays
      // as the Auto label and the Auto entry is preselected.
      if (language.equalsIgnoreCase(AppContextProvider.getLanguage(getContext()))) {
        currentLanguage = locale.getDisplayName(locale);
      }
      // English is added separately at the top
      if (!language.equalsIgnoreCase("en")) {
        if (language.equalsIgnoreCase(deviceLanguageCode)) checked = true;
        languageList.add(AppUtils.capitalize(locale.getDisplayName(locale)));
      }
    }
    // sort list
    Collections.sort(languageList);
    // add device language
    if (!deviceLanguageCode.equalsIgnoreCase("en") && checked) {
      languageList.add(0, AppUtils.capitalize(new Locale(deviceLanguageCode).getDisplayName(new Locale(deviceLanguageCode))));
    }
    // add English
    languageList.add(0, AppUtils.capitalize(new Locale("en").getDisplayName(new Locale("en"))));
    // add Auto
    languageList.add(0, AppUtils.capitalize(getContext().getString(R.string.lbl_auto)));
    int selectedIndex = 0;
    for (int i = 0; i < languageList.size(); i++) {
      // The list entries are capitalized, but currentLanguage is not, so the comparison must
      // ignore case.
      if (languageList.get(i).equalsIgnoreCase(currentLanguage)) {
        selectedIndex = i;
        break;
      }
    }
    AppContextProvider.getLanguage(getContext());
    // Copied into a final variable so the positive button lambda can check whether the selection
    // changed. An unchanged choice does nothing.
    final int initialIndex = selectedIndex;
    new MaterialDialog.Builder(getContext())
        .title(R.string.lbl_select_language)
        .items(languageList)
        .itemsCallbackSingleChoice(selectedIndex, (dialog, view, i, charSequence) -> true)
        .positiveText(R.string.Done)
        .onPositive((dialog, which) -> {
          if (dialog.getSelectedIndex() != initialIndex) {
            // Index 0 is always Auto, because Auto is the last entry inserted at the front of the
            // list.
            if (dialog.getSelectedIndex() == 0) {
              AppContextProvider.setLanguage(getContext(), "auto");
              showRestartDialog();
            } else {
              // Maps the chosen display name back to a supported value by rebuilding each Locale
              // the same way as above. The first value whose name matches is saved, and the app
              // restarts.
              String language = languageList.get(dialog.getSelectedIndex());
              for (String languageValue : languageValues) {
                String[] countryLanguage = languageValue.split("-");
                Locale locale;
                if (countryLanguage.length > 1) {
                  locale = new Locale(countryLanguage[0], countryLanguage[1]);
                } else {
                  locale = new Locale(languageValue);
                }
                if (language.equalsIgnoreCase(locale.getDisplayName(locale))) {
                  AppContextProvider.setLanguage(getContext(), languageValue);
                  showRestartDialog();
                  break;
                }
              }
            }
          }
        })
        .show();
  }

  /**
   * Shows a dialog that cannot be dismissed and, after 3 seconds, rebuilds the app so the new
   * language applies. The ongoing notification is enabled again only if its toggle is checked.
   * CLEAR_TASK with NEW_TASK removes the current task before MainActivity starts again.
   */
  private void showRestartDialog() {
    final MaterialDialog progressDialog = new MaterialDialog.Builder(getContext())
        .content(R.string.msg_restart_to_change_config)
        .cancelable(false)
        .canceledOnTouchOutside(false)
        .show();
    new Handler().postDelayed(() -> {
      progressDialog.dismiss();
      if (tgNotifiOngoing.isChecked()) {
        NotificationHelper.enableOngoingNotification(getContext());
      }
      AppUtils.refreshApp(getContext());
      Intent intent = new Intent(getContext(), MainActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      getContext().startActivity(intent);
    }, 3000);
  }


  /**
   * concat subscribes to the IP lookup only after the SIM source completes. first then takes the
   * first non-empty code and disposes the rest, so the network request is skipped when the SIM or
   * network gives a code. If neither source emits anything, "US" is used. The lookup runs on the
   * io scheduler and the dialog opens on the main thread.
   */
  @SuppressLint("CheckResult") void detectCountry() {
    Observable.concat(simCountryObservable(), countryByIpObservable())
        .filter(s -> !TextUtils.isEmpty(s))
        .first("US")
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(
            this::applyCountry,
            this::fallbackCountry
        );
  }

  private void applyCountry(String countryCode) throws Exception {
    showLanguageDialog(countryCode);
  }

  /**
   * An error in either source ends up here and uses the same "US" default that first supplies.
   */
  private void fallbackCountry(Throwable throwable) throws Exception {
    showLanguageDialog("US");
  }

  public Observable<String> countryByIpObservable() {
    return Observable.create((ObservableOnSubscribe<String>) this::fetchCountryByIp);

  }

  /**
   * A code already stored under KEY_COUNTRY_CODE_BY_IP is emitted as stored, with no network call.
   * A fetched code is stored as received and emitted in lower case. If the fetch throws, the inner
   * catch emits nothing, so the stream completes empty and falls back to "US".
   */
  private void fetchCountryByIp(ObservableEmitter emitter) throws Exception {
    try {
      String country = SharedPreference.getString(getContext(), "KEY_COUNTRY_CODE_BY_IP", "");
      if (!country.isEmpty()) {
        emitter.onNext(country);
      } else {
        try {
          HttpFetcher httpFetcher = new HttpFetcher();
          String countryCodeByIp = httpFetcher.fetch("http://gsp1.apple.com/pep/gcc");
          if (countryCodeByIp != null && !countryCodeByIp.isEmpty()) {
            SharedPreference.setString(getContext(), "KEY_COUNTRY_CODE_BY_IP", countryCodeByIp);
          }
          emitter.onNext(countryCodeByIp.toLowerCase());
        } catch (Exception e) {
        }
      }
    } catch (Exception ignore) {
      emitter.onNext("");
    }

    emitter.onComplete();
  }

  private Observable<String> simCountryObservable() {
    return Observable.create((ObservableOnSubscribe<String>) this::fetchSimCountry);
  }

  private void fetchSimCountry(ObservableEmitter emitter) throws Exception {
    try {
      // Only two-letter ISO codes are accepted. Lower-casing with Locale.US avoids case rules that
      // depend on the device locale. An exception emits "", which the filter in detectCountry
      // drops.
      TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
      String simCountry = telephonyManager.getSimCountryIso();
      if (simCountry != null && simCountry.length() == 2) {
        // SIM country code is available
        emitter.onNext(simCountry.toLowerCase(Locale.US));
      } else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
        // not a CDMA phone: fall back to the network country
        String networkCountry = telephonyManager.getNetworkCountryIso();
        if (networkCountry != null && networkCountry.length() == 2) {
          // network country code is available
          emitter.onNext(networkCountry.toLowerCase(Locale.US));
        }
      }
    } catch (Exception ignore) {
      emitter.onNext("");
    }
    emitter.onComplete();
  }

  /**
   * Does nothing until setUp has provided the DrawerLayout.
   */
  private void closeDrawer() {
    if (drawerLayout != null) {
      drawerLayout.closeDrawer(drawerView);
    }
  }

  /**
   * Most rows close the drawer before acting. Home passes true to selectItem, which closes the
   * drawer itself when a layout is present, and then closes it again here.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.iv_auto_start_description:
        showAutoStartDialog();
        break;
      case R.id.llHome:
        selectItem(1, true);
        closeDrawer();
        break;
      case R.id.llLocation:
        closeDrawer();
        // LOCK_MODE_LOCKED_CLOSED keeps the user from swiping the drawer open while position 0 is
        // shown, until some other code changes the lock mode.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        selectItem(0, true);
        break;
      case R.id.llWeatherRadar:
        closeDrawer();
        if (getContext() instanceof MainActivity) {
          ((MainActivity) getContext()).showWeatherRadar();
        }
        break;
      case R.id.ll_unit_settings:
        closeDrawer();
        showUnitSettingsDialog();
        break;
      case R.id.ll_languages_settings:
        closeDrawer();
        // The language dialog opens only after the country lookup finishes.
        detectCountry();
        break;
      case R.id.llMoreApp:
        closeDrawer();
        MoreAppsHelper.showMoreApps(getContext());
        break;
      case R.id.ll_report_problem:
        closeDrawer();
        MoreAppsHelper.reportProblem(getContext());
        break;
      case R.id.ll_get_full_version:
        closeDrawer();
        MoreAppsHelper.openFullVersion(getContext());
        break;
      case R.id.ll_weather_widgets:
        closeDrawer();
        startActivity(new Intent(getContext(), AppWidgetsGuideActivity.class));
        break;
      case R.id.llRate:
        closeDrawer();
        AppUtils.rateApp(getContext());
        break;
      case R.id.llShare:
        closeDrawer();
        MoreAppsHelper.shareApp(getActivity());
        break;
    }
  }

  private void showAutoStartDialog() {
    new MaterialDialog.Builder(getContext())
        .content(R.string.lbl_enable_auto_start_content)
        .positiveText(R.string.lbl_ok_got_it)
        .build()
        .show();

  }

  /**
   * The activity passes the id of the view that holds this fragment and its DrawerLayout. The
   * toggle's callbacks invalidate the options menu only while the fragment is added, because
   * getActivity may be unavailable otherwise.
   */
  public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
    drawerView = getActivity().findViewById(fragmentId);
    // drawerLayout and drawerView belong to this instance, so they go with the activity.
    this.drawerLayout = drawerLayout;
    drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
        R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
      @Override
      public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        if (!NavigationDrawerFragment.this.isAdded()) {
          return;
        }
        getActivity().supportInvalidateOptionsMenu();
      }

      @Override
      public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        if (!NavigationDrawerFragment.this.isAdded()) {
          return;
        }

        // The learned flag is written once, under the same key onCreate reads at creation.
        if (!navigationDrawerLearned) {
          navigationDrawerLearned = true;
          SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
          sp.edit().putBoolean("navigation_drawer_learned", true).apply();
        }
        getActivity().supportInvalidateOptionsMenu();
      }
    };
    // Posting makes these calls wait until the DrawerLayout has processed its pending work, so
    // syncState reads the drawer's actual open or closed state.
    drawerLayout.post(new Runnable() {
      @Override
      public void run() {
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.syncState();
      }
    });
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Replaces the bare cast failure with a message that names the interface the host must
    // implement.
    try {
      callbacks = (NavigationDrawerCallbacks) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // After this, selectItem still records the position but no longer notifies the activity.
    callbacks = null;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // drawerToggle is created in setUp, so setUp must have run before any menu item reaches this
    // method.
    if (drawerToggle.onOptionsItemSelected(item)) {
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Records the position that onSaveInstanceState will save, closes the drawer when asked and a
   * layout exists, then notifies the host if one is attached.
   */
  public void selectItem(int position, boolean closeNavigationDrawer) {
    currentPosition = position;
    if (drawerLayout != null) {
      if (closeNavigationDrawer) {
        drawerLayout.closeDrawer(drawerView);
      }
    }
    if (callbacks != null) {
      callbacks.onNavigationDrawerItemSelected(position);
    }
  }

  /**
   * The host activity must implement this; onAttach enforces it. The position is 0 for the
   * location row and 1 for home.
   */
  public static interface NavigationDrawerCallbacks {

    void onNavigationDrawerItemSelected(int position);
  }

  @OnClick(R.id.rl_get_full_version)
  public void onViewClicked() {
    // Reads fullVersionUrl from the host, which must be a MainActivity.
    AppHelper.openUrl(getContext(), ((MainActivity) getContext()).fullVersionUrl);
  }

  /**
   * Mirrors a lock screen change reported from elsewhere without saving it again or announcing it.
   * The flag makes the toggle listener return early, and the source is kept in lockSource.
   */
  @Override
  public void onLockScreenChanged(boolean isLockScreen, String source) {
    ignoreToggleEvents = true;
    tgLockScreen.setChecked(isLockScreen);
    ignoreToggleEvents = false;
    this.lockSource = source;
  }
}
