/*
 * Shows a weather radar map for one saved address inside a WebView, with a drop menu for choosing
 * the radar type. RadarPresenter looks up the address and pushes its coordinates back through
 * RadarView before the page URL is built. Each later change is sent to the loaded page as a
 * JavaScript call: overlay, metric or map centre. The page reports its layers back through
 * RadarJsBridge, which calls setLayers. A shared Handler runs a 90 second load timeout and a
 * one-time delayed re-apply of metric and position after the first page load.
 */
package solvoza.radarapp.weather.radar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.utility.DebugLog;
import com.utility.UtilsLib;

import solvoza.radarapp.weather.R;
import solvoza.radarapp.weather.database.PreferenceHelper;
import solvoza.radarapp.weather.models.AppSettings;
import solvoza.radarapp.weather.models.Location.Address;
import solvoza.radarapp.weather.models.radar.RadarType;
import solvoza.radarapp.weather.activities.BaseActivity;
import solvoza.radarapp.weather.radar.utils.RadarConstants;
import solvoza.radarapp.weather.radar.utils.RadarConstants.RadarLayer;
import solvoza.radarapp.weather.radar.dropdown.DropMenuView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static solvoza.radarapp.weather.radar.utils.RadarConstants.DEFAULT_LAYERS;
import static solvoza.radarapp.weather.radar.utils.RadarConstants.DEFAULT_RADAR_TYPE;
import static solvoza.radarapp.weather.radar.utils.RadarConstants.getMetricParam;
import static solvoza.radarapp.weather.radar.utils.RadarConstants.getMetricValue;
import static solvoza.radarapp.weather.radar.utils.RadarConstants.getOverlayName;
import static solvoza.radarapp.weather.radar.utils.RadarConstants.getRadarTypeTitle;
import static solvoza.radarapp.weather.radar.utils.RadarConstants.handleUrl;
import static solvoza.radarapp.weather.radar.utils.RadarConstants.isInternalUrl;

public class RadarActivity extends BaseActivity implements LayersListener, RadarView {
    @BindView(R.id.btn_back_radar)
    LinearLayout btnBackRadar;
    @BindView(R.id.tv_address_radar)
    TextView tvAddressRadar;
    @BindView(R.id.tv_type_radar)
    TextView tvTypeRadar;
    @BindView(R.id.iv_drop_menu)
    ImageView ivDropMenu;
    @BindView(R.id.iv_close_radar)
    ImageView ivCloseRadar;
    @BindView(R.id.btn_drop_menu_radar)
    LinearLayout btnDropMenuRadar;
    @BindView(R.id.view_title_radar)
    LinearLayout viewTitleRadar;
    @BindView(R.id.web_view_radar)
    WebView webViewRadar;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.tv_progress)
    TextView tvProgress;
    @BindView(R.id.rl_progress)
    RelativeLayout rlProgress;
    @BindView(R.id.btn_radar_reload)
    ImageView btnRadarReload;
    @BindView(R.id.btn_radar_gift)
    ImageView btnRadarGift;
    @BindView(R.id.fr_drop_menu_radar)
    FrameLayout frDropMenuRadar;
    @BindView(R.id.rl_content_radar)
    RelativeLayout rlContentRadar;
    /**
     * Created in onCreate and released in onDestroy; its loadRadar call sets latitude and
     * longitude through moveRadarToPosition.
     */
    private RadarPresenter presenter;
    private String addressName;
    private Context context;
    /**
     * Tracks whether the drop menu is shown, so the same two buttons can open or close it.
     */
    private boolean dropMenuOpen = false;
    private DropMenuView radarMenu;
    /**
     * Becomes true after the first onPageFinished, so the delayed prepareRadar pass runs once per
     * activity.
     */
    private boolean refreshScheduled = false;
    /**
     * Stays 0 unless the presenter finds an address; moveRadarToPosition keeps the last values for
     * reload and the delayed re-centre.
     */
    private double latitude = 0;
    private double longitude = 0;
    /**
     * Created lazily by scheduleTimeout or onPageFinished; onDestroy clears every callback posted
     * on it.
     */
    private Handler handler;
    /**
     * Type string sent to getOverlayName and getMetricValue; onCreate replaces this default with
     * the stored preference.
     */
    private String radarType = DEFAULT_RADAR_TYPE;
    /**
     * Starts from DEFAULT_LAYERS and is refilled in place by setLayers; showDropMenu passes this
     * same list to each new menu.
     */
    private List<String> layerNames = new ArrayList<>(Arrays.asList(DEFAULT_LAYERS));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar);
        ButterKnife.bind(this);
        context = this;
        // Read before setupWebView, so the first page URL already carries the saved overlay and
        // metric.
        radarType = PreferenceHelper.getRadarType(context);
        readAddressFromIntent();

        // The presenter must be attached and loaded before setupWebView: loadRadar calls
        // moveRadarToPosition, which sets the coordinates that go into the initial URL. With no
        // address found, the URL uses 0,0.
        presenter = new RadarPresenter(context, addressName);
        presenter.attachView(this);
        presenter.loadRadar();

        setupWebView();
        tvTypeRadar.setText(getRadarTypeTitle(context, radarType));
    }

    /**
     * Leaves addressName null when there are no extras or no ADDRESS_NAME key; the presenter then
     * looks up a null name.
     */
    private void readAddressFromIntent() {
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) return;
        if (bundle.containsKey("ADDRESS_NAME")) {
            addressName = getIntent().getStringExtra("ADDRESS_NAME");
        }
    }

    private void toggleDropMenu() {
        // Connectivity is checked only when opening; closing always works, even offline, and a
        // failed open leaves dropMenuOpen false.
        if (!dropMenuOpen && !UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        dropMenuOpen = !dropMenuOpen;
        if (dropMenuOpen)
            showDropMenu();
        else hideDropMenu();
    }

    /**
     * A new DropMenuView is built on every open, so it reflects the current layerNames;
     * hideDropMenu removes it again.
     */
    private void showDropMenu() {
        frDropMenuRadar.setVisibility(View.VISIBLE);
        ivCloseRadar.setVisibility(View.VISIBLE);
        ivDropMenu.setVisibility(View.GONE);

        if (frDropMenuRadar != null) {
            radarMenu = new DropMenuView(getActivityContext(), layerNames, this);
            frDropMenuRadar.addView(radarMenu);
        }
    }

    private void hideDropMenu() {
        // Removing all children drops the menu built by showDropMenu, so the next open starts
        // fresh.
        frDropMenuRadar.removeAllViews();
        frDropMenuRadar.setVisibility(View.GONE);
        ivCloseRadar.setVisibility(View.GONE);
        ivDropMenu.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.btn_back_radar)
    void onBack() {
        onBackPressed();
    }

    /**
     * Re-centres on the last stored coordinates; moveRadarToPosition also re-applies the current
     * overlay.
     */
    @OnClick(R.id.btn_radar_reload)
    void onReload() {
        moveRadarToPosition(latitude, longitude);
    }

    @OnClick(R.id.btn_radar_gift)
    void onShowGift() {
    }

    /**
     * Both the open arrow and the close icon call the same toggle, and each swaps its visibility
     * with the other.
     */
    @OnClick({R.id.iv_drop_menu, R.id.iv_close_radar})
    void onShowMenuRadarOverlayType() {
        toggleDropMenu();
    }

    /**
     * The parameter shadows the radarType field, so the field is updated through this.
     */
    @Override
    public void onRadarTypeSelected(RadarType radarType) {
        // Reset by hand because hideDropMenu does not touch the flag; without it the next tap
        // would try to close an already hidden menu.
        dropMenuOpen = false;
        tvTypeRadar.setText(radarType.title);
        hideDropMenu();
        this.radarType = radarType.type;
        changeLayer(radarType.type);
    }

    //region callbacks
    void changeLayer(String radarType) {
        // Builds a script such as W.store.set('overlay', '<name>') from getOverlayName, runs it in
        // the page, then updates the metric for the same type.
        StringBuilder sb = new StringBuilder();
        sb.append("W.store.set('overlay', '").append(getOverlayName(radarType)).append("')");

        webViewRadar.loadUrl("javascript:" + sb.toString());

        DebugLog.loge("changeLayer\n" + sb.toString());

        changeMetric(radarType);
    }

    /**
     * If getMetricValue returns an empty string, no script is sent and the overlay keeps the
     * page's metric.
     */
    void changeMetric(String radarType) {
        String metric = getMetricValue(getActivityContext(), radarType);
        if (metric.isEmpty()) return;

        StringBuilder sb = new StringBuilder();
        // The overlay name is part of the object path, so the script becomes
        // W.overlays.<name>.setMetric('<metric>').
        sb.append("W.overlays." + getOverlayName(radarType) + ".setMetric('").append(metric).append("')");

        webViewRadar.loadUrl("javascript:" + sb.toString());
        DebugLog.loge("changeMetric:\n" + sb.toString());
    }

    /**
     * Called by RadarJsBridge from the page's script, which runs off the UI thread; view changes
     * are therefore posted to tvTypeRadar. A null list is treated as empty, which hides the
     * buttons.
     */
    @Override
    public void setLayers(List<String> layers) {
        layerNames.clear();
        if (layers != null) {
            layerNames.addAll(layers);
        }

        // The views are null after the bindings are cleared, and a late bridge call then stops
        // here once the list is updated.
        if (btnDropMenuRadar == null || tvTypeRadar == null) return;
        if (UtilsLib.isEmptyList(layerNames)) {
            tvTypeRadar.post(this::hideMenuButtons);
        } else {
            tvTypeRadar.post(this::showMenuButtons);
        }
    }

    /**
     * Used when the page reports no layers: the type title, menu and reload buttons are hidden
     * together.
     */
    private void hideMenuButtons() {
        tvTypeRadar.setVisibility(View.GONE);
        btnDropMenuRadar.setVisibility(View.GONE);
        btnRadarReload.setVisibility(View.GONE);
    }

    private void showMenuButtons() {
        btnDropMenuRadar.setVisibility(View.VISIBLE);
        tvTypeRadar.setVisibility(View.VISIBLE);
        btnRadarReload.setVisibility(View.VISIBLE);
    }

    /**
     * The type title is read again from preferences rather than from the radarType field.
     */
    @Override
    public void onAddressChanged(Address address) {
        tvAddressRadar.setText(address.getFormatted_address());
        tvTypeRadar.setText(getRadarTypeTitle(context, PreferenceHelper.getRadarType(context)));
    }

    //endregion
    @Override
    public void moveRadarToPosition(double latitude, double longitude) {
        // Stores the coordinates first, so reload and the delayed re-centre reuse them even if the
        // script fails.
        try {
            this.latitude = latitude;
            this.longitude = longitude;

            StringBuilder sb = new StringBuilder();
            // For example, 10.5 and 106.7 give W.maps.setView([10.5,106.7]).
            sb.append("W.maps.setView([").append(latitude).append(",").append(longitude).append("])");

            webViewRadar.loadUrl("javascript:" + sb.toString());
            DebugLog.loge("moveRadarToPosition:\n" + sb.toString());

            // Re-sends the overlay after every move, so each reposition also restores the selected
            // layer.
            changeLayer(radarType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSettingsChanged(AppSettings settings) {
    }

    //region webview
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void setupWebView() {
        // Built from the fields as they are after loadRadar. With no address this is
        // lat=0.0&lng=0.0; getMetricParam supplies any extra metric query part.
        String url = "https://maps.provider.example/en/apiv2/view.php" + "?lat=" + this.latitude + "&lng=" + longitude + "&overlay=" + getOverlayName(radarType) + getMetricParam(getActivityContext(), radarType) + "&application_id=YOUR_APPLICATION_ID";

        // The buttons stay hidden until the page reports a non-empty layer list through setLayers.
        tvTypeRadar.setVisibility(View.GONE);
        btnDropMenuRadar.setVisibility(View.GONE);
        btnRadarReload.setVisibility(View.GONE);

        DebugLog.loge(url);

        WebSettings webSettings = webViewRadar.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);

        // Exposed to the page as the global Android object, so the page script calls
        // Android.returnAndroid(json).
        webViewRadar.addJavascriptInterface(new RadarJsBridge(this, this), "Android");
        webViewRadar.loadUrl(url);
        try {
            webViewRadar.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
        webViewRadar.setWebChromeClient(new WebChromeClient() {
            @Override
            @SuppressLint("DefaultLocale")
            public void onProgressChanged(WebView view, int progress) {
                try {
                    // A progress of 45 shows as 45%.
                    tvProgress.setText(String.format("%d%%", progress));
                } catch (Exception ignored) {
                }
            }
        });

        webViewRadar.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // When handleUrl returns true, the WebView does not load the URL itself.
                DebugLog.loge("shouldOverrideUrlLoading: " + url);
                return handleUrl(getActivityContext(), url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Internal URLs return early, so navigating within the map page neither hides the
                // view nor arms the timeout.
                if (isInternalUrl(url)) return;
                super.onPageStarted(view, url, favicon);
                webViewRadar.setVisibility(View.INVISIBLE);
                rlProgress.setVisibility(View.VISIBLE);
                // Each external load restarts the 90 second timeout.
                scheduleTimeout();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    // The handler may not exist yet if only internal URLs started, and it is
                    // needed for the postDelayed call below.
                    if (handler == null) handler = new Handler();
                    handler.removeCallbacks(loadTimeout);
                } catch (Exception ignored) {
                }
                if (rlProgress != null) {
                    rlProgress.setVisibility(View.GONE);
                    webViewRadar.setVisibility(View.VISIBLE);
                }

                // After the first load, re-apply the metric and position once the map is ready
                if (refreshScheduled == false) {
                    refreshScheduled = true;
                    // Runs 2500 ms after the first finished load.
                    handler.postDelayed(this::prepareRadar, 2500);
                }
            }

            // Skips everything when rlProgress is null, that is after the bindings are cleared.
            // For a non-temperature type it sets the temperature overlay's metric, then
            // re-centres, which also re-sends the current overlay.
            private void prepareRadar() {
                if (rlProgress != null) {
                    if (!radarType.equalsIgnoreCase(RadarConstants.RadarLayer.TEMPERATURE.toString())) {
                        changeMetric(RadarLayer.TEMPERATURE.toString());
                    }
                    moveRadarToPosition(latitude, longitude);

                    // A second re-centre 1500 ms later, about 4 seconds after the first page
                    // finished.
                    handler.postDelayed(this::centerRadar, 1500);
                }
            }

            private void centerRadar() {
                moveRadarToPosition(latitude, longitude);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                DebugLog.loge("");
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                DebugLog.loge("");
            }
        });
    }


    // Stops a page load that has not finished in time
    Runnable loadTimeout = new Runnable() {
        @Override
        public void run() {
            // After 90 seconds without onPageFinished, the load is stopped and the progress panel
            // removed.
            if (webViewRadar != null) {
                webViewRadar.stopLoading();
                rlProgress.setVisibility(View.GONE);
            }
        }
    };

    private void scheduleTimeout() {
        // Any pending timeout is removed first, so only one is queued at a time; 90 * 1000 is
        // 90000 ms.
        if (handler == null) handler = new Handler();
        handler.removeCallbacks(loadTimeout);
        handler.postDelayed(loadTimeout, 90 * 1000);
    }

    //endregion

    @Override
    protected void onDestroy() {
        try {
            // Passing null removes every runnable on the handler, both the timeout and the delayed
            // prepare and centre calls, so none of them reach the destroyed WebView.
            if (handler != null) handler.removeCallbacksAndMessages(null);
            webViewRadar.stopLoading();
            webViewRadar.destroy();
            // Failures are swallowed so that super.onDestroy still runs.
            presenter.release();
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }
}
