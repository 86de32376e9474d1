/*
 * Base activity for the app's screens. It routes the base context through AppContextProvider and
 * hides the soft keyboard when a tap lands outside a focused EditText. It forwards activity
 * results to every attached fragment and keeps a static reference to the live activity. It
 * registers with AccuWeatherApi in onCreate and unregisters in onDestroy, and it supplies empty
 * network and update callbacks for subclasses to override. Back key presses skip the default
 * handling and go through finishOnce, whose flag is reset in onStop.
 */
package solvoza.radarapp.weather.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import solvoza.radarapp.weather.network.WeatherListener;
import solvoza.radarapp.weather.network.RequestType;
import solvoza.radarapp.weather.utils.AppContextProvider;
import solvoza.radarapp.weather.weather.api.AccuWeatherApi;
import solvoza.radarapp.weather.weather.base.listener.UpdateListener;

public class BaseActivity extends AppCompatActivity implements Response.ErrorListener, WeatherListener, UpdateListener {

    /**
     * Guards finishOnce. It becomes true once finish() has been requested and is reset to false in
     * onStop, so a later back press can finish again.
     */
    private boolean finishing = false;
    /**
     * Shared across all instances. onDestroy clears it only when it still points at the dying
     * instance, so destroying an older activity does not wipe a newer one's reference.
     */
    private static BaseActivity currentActivity;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // updateContext is called again after a configuration change; its return value is not used
        // here.
        AppContextProvider.updateContext(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The context returned by updateContext becomes this activity's base context, so resources
        // are looked up through it.
        super.attachBaseContext(AppContextProvider.updateContext(base));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) { // hide keyboard
        try {
            // Focus is read before dispatch, so the check below applies only when an EditText was
            // focused as the touch began.
            View v = getCurrentFocus();
            boolean ret = super.dispatchTouchEvent(ev);
            if (v instanceof EditText) {
                // Focus is read again after dispatch because the touch may have moved or cleared
                // it.
                v = getCurrentFocus();
                if (v == null) return ret;
                int scrcoords[] = new int[2];
                v.getLocationOnScreen(scrcoords);
                // Converts the raw screen position into the view's parent coordinates. For
                // example, screen x 50, view left 20 and view screen x 100 give 50 + 20 - 100 =
                // -30. That is left of 20, so the tap counts as outside and the keyboard is hidden
                // on ACTION_UP.
                float x = ev.getRawX() + v.getLeft() - scrcoords[0];
                float y = ev.getRawY() + v.getTop() - scrcoords[1];
                if (ev.getAction() == MotionEvent.ACTION_UP && (x < v.getLeft() || x >= v.getRight() || y < v.getTop() || y > v.getBottom())) {
                    try { // hides virtual keyboard
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                    } catch (Exception e) { }
                }
            }
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the event still goes through the default dispatch.
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null rather than savedInstanceState means the framework restores no saved
        // fragment state for any subclass.
        super.onCreate(null);
        // The static reference is set on create and on resume, and cleared on destroy.
        currentActivity = this;
        // Paired with unregister in onDestroy.
        AccuWeatherApi.register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        try {
            //let fragment handle onActivityResult
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment != null) {
                    fragment.onActivityResult(reqCode, resultCode, data);
                }
            }
        } catch (Exception ex) {
        }

        super.onActivityResult(reqCode, resultCode, data);
    }

    /**
     * These empty callbacks give subclasses default no-op handlers; SettingActivity overrides
     * onSuccess.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onSuccess(RequestType requestType, String object, String result) {
    }

    @Override
    public void onError(RequestType requestType, int code, String msg) {
    }

    @Override
    public void onUpdate() {
    }

    @Override
    protected void onStop() {
        super.onStop();
        finishing = false;
    }

    @Override
    protected void onDestroy() {
        AccuWeatherApi.unregister(this);
        if (currentActivity == this) currentActivity = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is handled here without calling super, and returning false reports the key
        // as not consumed.
        if (KeyEvent.KEYCODE_BACK != keyCode) {
            return super.onKeyDown(keyCode, event);
        } else {
            finishOnce();
            return false;
        }
    }

    /**
     * Synchronized together with the flag, so repeated back presses call finish() at most once
     * until onStop resets the flag.
     */
    protected synchronized void finishOnce() {
        if (finishing) {
            return;
        }
        finishing = true;
        super.finish();
    }

    /**
     * May return null before any BaseActivity is created or after the referenced one is destroyed.
     */
    public static BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    public Context getActivityContext() {
        return this;
    }
}
