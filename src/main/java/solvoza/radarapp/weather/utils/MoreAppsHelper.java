/*
 * Handles the drawer's outward actions: opening a more-apps link kept in a static field for the
 * life of the process, reporting a problem by email, opening the full version, and sharing the
 * app. Every launch goes through AppUtils.startActivity, so a missing handler app is logged
 * instead of crashing.
 */
package solvoza.radarapp.weather.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.utility.UtilsLib;

import solvoza.radarapp.weather.MainActivity;
import solvoza.radarapp.weather.R;
import solvoza.radarapp.weather.network.MoreAppsFetcher;

public class MoreAppsHelper {

    /**
     * The more-apps link of this launch; SettingActivity clears it at start.
     */
    public static String cachedData = "";

    public static void saveMoreApps(Context context, String link) {
        // Only the static field is set and nothing is persisted, so the link is gone when the
        // process ends.
        cachedData = link;
    }

    /**
     * Opens the more-apps link, fetching it first when this launch has none.
     */
    public static void showMoreApps(Context context) {
        if (!TextUtils.isEmpty(cachedData)) {
            AppUtils.openUrl(context, cachedData);
            return;
        }
        new MoreAppsFetcher(context, link -> {
            // An empty link from the fetcher shows a toast instead of opening an empty URI.
            if (TextUtils.isEmpty(link)) {
                UtilsLib.showToast(context, context.getString(R.string.msg_more_apps_unavailable));
            } else {
                AppUtils.openUrl(context, link);
            }
        }).fetchMoreApps();
    }

    public static void reportProblem(Context context) {
        // The mailto URI with the support address means only email apps answer ACTION_SENDTO.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.support_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.lbl_report_problem_subject, context.getString(R.string.app_name)));
        AppUtils.startActivity(context, intent);
    }

    /**
     * The same link as the drawer's full version row.
     */
    public static void openFullVersion(Context context) {
        AppUtils.openUrl(context, ((MainActivity) context).fullVersionUrl);
    }

    public static void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        // The shared text is the app name, then a store link to this package on its own line.
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.app_name) + "\nmarket://details?id=" + context.getPackageName());
        AppUtils.startActivity(context, Intent.createChooser(intent, context.getString(R.string.lbl_share_app)));
    }
}
