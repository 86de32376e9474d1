/*
 * Shows a fixed guide screen with no logic beyond inflating its layout.
 */
package solvoza.radarapp.weather.widget_guide;

import android.os.Bundle;

import solvoza.radarapp.weather.R;
import solvoza.radarapp.weather.activities.BaseActivity;

/**
 * Tells how to add the app's widget to the home screen.
 */
public class AppWidgetsGuideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BaseActivity's own setup runs first, before the layout is set.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widgets_guide);
    }
}
